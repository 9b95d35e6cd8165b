package pl.com.norveno.android.libs.gps.ntrip;

import android.text.TextUtils;
import android.util.Log;

/**
 * Container for NTrip service descriptor.
 */
public class NTripService {

    private static final String TAG = NTripService.class.getSimpleName();
    private static final String SERIALIZER_SEPARATOR = ";";

    private String code;
    private String name;
    private Protocol protocol;
    private GNSS gnss;
    private double positionLong;
    private double positionLat;
    private boolean needsPosition;

    /**
     * Creates new NTrip service descriptor.
     *
     * @param code mount point code
     * @param name human readable device name
     * @param protocol protocol used to communicate with given device
     * @param gnss GNSS system of given device
     * @param positionLat latitude
     * @param positionLong longitude
     * @param needsPosition whether the service expects the client's position
     */
    public NTripService(String code, String name, Protocol protocol, GNSS gnss, double positionLat, double positionLong, boolean needsPosition) {
        this.name = name;
        this.code = code;
        this.protocol = protocol;
        this.gnss = gnss;
        this.positionLat = positionLat;
        this.positionLong = positionLong;
        this.needsPosition = needsPosition;
    }

    /**
     * Gets protocol enum from given supported protocol name in
     * specified NTrip describing string (STR)
     * @param str NTrip protocol string
     * @return Protocol enum for specified protocol str
     */
    public static Protocol protocolFromString(String str) {
        if(TextUtils.isEmpty(str))
            return null;

        if(str.contains("RTCM 2.3"))
            return Protocol.RTCM23;
        else if(str.contains("RTCM 2"))
            return Protocol.RTCM21;
        else if(str.contains("RTCM 3.1"))
            return Protocol.RTCM31;
        else if(str.contains("RTCM 3"))
            return Protocol.RTCM30;
        else
            return null;
    }

    /**
     * Get GNSS device enum type
     * @param str NTrip's GNSS type string
     * @return GNSS enum type for specified NTrip's GNSS type string
     */
    public static GNSS gnssFromString(String str) {
        if(TextUtils.isEmpty(str))
            return null;

        if(str.contains("GPS+GLO"))
            return GNSS.GPS_GLO;
        else if(str.contains("GPS"))
            return GNSS.GPS;
        else
            return null;
    }

    /**
     * Get mountpoint code
     * @return mountpoint code
     */
    public String getCode() {
        return code;
    }

    /**
     * Gets human readable device name
     * @return NTrip's device name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets base station latitude coordinate
     * @return base position latitude or 0.0
     */
    public double getPositionLat() {
        return positionLat;
    }

    /**
     * Gets base station longitude coordinate
     * @return base position longitude or 0.0
     */
    public double getPositionLong() {
        return positionLong;
    }

    /**
     * Checks if position coordinates are set
     * @return true if some position has been set for this device
     */
    public boolean isPositionValid() {
        return 0.0 != positionLat || 0.0 != positionLong;
    }

    /**
     * Gets the protocol used to communicate with the device
     * @return protocol used by the device
     */
    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * Gets the GNSS system used by the device
     * @return GNSS system used by the device
     */
    public GNSS getGnss() {
        return gnss;
    }

    public boolean needsPosition() {
        return needsPosition;
    }

    /**
     * Serializes NTrip service object to string-based representation
     * @return serialized object
     */
    public String serialize() {
        return code + SERIALIZER_SEPARATOR +
                name + SERIALIZER_SEPARATOR +
                String.valueOf(positionLat) + SERIALIZER_SEPARATOR +
                String.valueOf(positionLong) + SERIALIZER_SEPARATOR +
                protocol.toString() + SERIALIZER_SEPARATOR +
                gnss.toString() + SERIALIZER_SEPARATOR +
                String.valueOf(needsPosition);
    }

    /**
     * Deserializes NTrip service from given serialized object
     * @param s serialized object
     * @return parsed NTrip service or null if deserialization failed
     */
    public static NTripService deserialize(String s) {
        if(TextUtils.isEmpty(s))
            return null;

        String[] tokens = s.split(SERIALIZER_SEPARATOR);
        if(7 != tokens.length) {
            Log.w(TAG, "Invalid serialized NTrip service: " + s);
            return null;
        }

        return new NTripService(
                tokens[0], // code
                tokens[1], // name
                Protocol.valueOf(tokens[4]), // protocol
                GNSS.valueOf(tokens[5]), // gnss
                Double.valueOf(tokens[2]),
                Double.valueOf(tokens[3]),
                Boolean.valueOf(tokens[6])
        );
    }

    /**
     * Enumeration of supported NTrip protocols
     */
    public enum Protocol {
        RTCM21("RTCM 2.1", 2),
        RTCM23("RTCM 2.3", 2),
        RTCM30("RTCM 3.0", 3),
        RTCM31("RTCM 3.1", 3)
        ;

        private String displayString;
        private int majorVersion;

        Protocol(String d, int major) {
            displayString = d;
            majorVersion = major;
        }

        public String getDisplayString() {
            return displayString;
        }

        public int getMajorVersion() {
            return majorVersion;
        }
    }

    /**
     * Enumeration of supported GNSS systems
     */
    public enum GNSS {
        GPS("GPS"),
        GPS_GLO("GPS+GLONASS")
        ;

        private String displayString;

        GNSS(String d) {
            displayString = d;
        }

        public String getDisplayString() {
            return displayString;
        }
    }
}
