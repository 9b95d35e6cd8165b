/*
 * Accuracy stored in meters; PDOP is estimated as meters divided by 6, so 12 m gives 2.0, and the
 * text uses two decimals with an English-locale dot, so 3.456 becomes "3.46m".
 */
package pl.com.norveno.android.libs.gps.data;

import java.util.Locale;

public class LocationAccuracy extends GpsAccuracyBase {
    private static final int PDOP_METERS_RATIO = 6;
    private static final String METERS_APPENDIX = "m";

    public LocationAccuracy(double value) {
        super(value);
    }

    @Override
    public String getString() {
        return String.format(Locale.ENGLISH, "%.2f", value) + METERS_APPENDIX;
    }

    @Override
    public double getValueInPdop() {
        return value/PDOP_METERS_RATIO;
    }

    @Override
    public double getValueInMeters() {
        return value;
    }
}
