/*
 * Preference keys under which the RTK settings are stored and read through GpsProperties, plus the
 * GPS connection types.
 */
package pl.com.norveno.android.libs.rtk;

public class RtkConstants {
    //configuration
    public final static String rtkUseRover = "rtkUseRover";
    public final static String rtkGpsConnection = "rtkGpsConnection";
    public final static String rtkMeasureMode = "rtkMeasureMode";
    public final static String rtkSelectedGNSS = "rtkSelectedGNSS";
    public final static String rtkSignalMaskOption = "rtkSignalMaskOption";
    public final static String rtkSendPositionEvery = "rtkSendPositionEvery";
    public final static String rtkNTRIPConnection = "rtkNTRIPConnection";
    public final static String rtkAddress = "rtkAddress";
    public final static String rtkPort = "rtkPort";
    public final static String rtkUser = "rtkUser";
    public final static String rtkPassword = "rtkPassword";
    public final static String rtkMountpoint = "rtkMountpoint";
    public final static String rtkSaveToFile = "rtkSaveToFile";

    public enum GpsConnection {
        /**
         * The connection preference stores a constant's name and is read back with valueOf.
         * Renaming a constant therefore makes stored values unreadable.
         */
        NONE, USB, BLUETOOTH, MOCK, P300
    }
}
