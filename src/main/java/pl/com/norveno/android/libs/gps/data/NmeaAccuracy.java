/*
 * Accuracy whose stored value is a PDOP; meters are estimated as PDOP times 6, so 1.5 gives 9.0,
 * and the text reads "PDOP: " plus the raw value.
 */
package pl.com.norveno.android.libs.gps.data;

public class NmeaAccuracy extends GpsAccuracyBase{


	private static final int PDOP_METERS_RATIO = 6;
	private static final String PDOP_PREFIX = "PDOP: ";
    /**
     * Shared instance built from -1.
     */
    public static final NmeaAccuracy INVALID_ACCURACY = new NmeaAccuracy(-1);

    public NmeaAccuracy(double value){
        super (value);
    }
    
    @Override
	public double getValueInMeters() {
		return value * PDOP_METERS_RATIO;
	}
	@Override
	public String getString() {
		return PDOP_PREFIX + value;
	}

    @Override
    public double getValueInPdop() {
        return value;
    }
}
