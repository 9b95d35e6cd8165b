package pl.com.norveno.android.libs.gps.data;

/**
 * Accuracy held as a single value. A value of 0 or below (NmeaAccuracy.INVALID_ACCURACY holds -1)
 * means no accuracy is known.
 */
public abstract class GpsAccuracyBase implements GpsAccuracy {

	protected double value;

	public GpsAccuracyBase(double value) {
		this.value = value;
	}

	@Override
	public boolean isInvalid() {
		return value <= 0;
	}
}
