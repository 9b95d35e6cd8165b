/*
 * Common view of a fix's accuracy: meters, PDOP, display text and an invalid flag.
 */
package pl.com.norveno.android.libs.gps.data;

public interface GpsAccuracy {
    public double getValueInMeters();
    public double getValueInPdop();
    public String getString();
    public boolean isInvalid();
}
