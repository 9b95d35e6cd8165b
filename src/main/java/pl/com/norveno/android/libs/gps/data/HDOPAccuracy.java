/*
 * Accuracy holding an HDOP value that is returned unchanged for both meters and PDOP, and shown as
 * "HDOP: " followed by the raw number.
 */
package pl.com.norveno.android.libs.gps.data;

public class HDOPAccuracy extends GpsAccuracyBase{
    private static final String HDOP_PREFIX = "HDOP: ";


    public HDOPAccuracy(double value) {
        super(value);
    }

    @Override
    public double getValueInMeters() {
        return value;
    }

    @Override
    public double getValueInPdop() {
        return value;
    }

    @Override
    public String getString() {
        return HDOP_PREFIX + value;
    }

}
