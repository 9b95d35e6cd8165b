package pl.com.norveno.android.libs.gps.nmea;

/**
 * Parsed NMEA GST sentence: standard deviations, in meters, of latitude, longitude and height
 * errors.
 */
public class GST {
	public final double latitudeError;
	public final double longitudeError;
	public final double heightError;

	public GST(double latitudeError, double longitudeError, double heightError) {
		this.latitudeError = latitudeError;
		this.longitudeError = longitudeError;
		this.heightError = heightError;
	}
}
