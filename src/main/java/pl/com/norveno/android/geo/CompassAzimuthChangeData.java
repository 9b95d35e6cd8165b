package pl.com.norveno.android.geo;

/**
 * Azimuth read from the compass (radians) with the sensor event time.
 */
public class CompassAzimuthChangeData {
	public final float azimuth;
	public final long timestamp;

	public CompassAzimuthChangeData(float azimuth, long timestamp) {
		this.azimuth = azimuth;
		this.timestamp = timestamp;
	}
}
