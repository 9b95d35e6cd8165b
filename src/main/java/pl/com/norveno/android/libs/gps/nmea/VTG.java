package pl.com.norveno.android.libs.gps.nmea;

/**
 * Parsed NMEA VTG sentence: track made good (true and magnetic) and speed over ground.
 */
public class VTG {
	// time in milis, when the sentence was parsed
	public final long dataTime;
	public final double trackTrue;
	public final double trackMag;
	public final double knots;
	public final double kmh;
	public final char mode;

	public VTG(long dataTime, double trackTrue, double trackMag, double knots, double kmh, char mode) {
		this.dataTime = dataTime;
		this.trackTrue = trackTrue;
		this.trackMag = trackMag;
		this.knots = knots;
		this.kmh = kmh;
		this.mode = mode;
	}

	/**
	 * True track, 0 when not sent.
	 */
	public double getBearing() {
		return trackTrue;
	}

	/**
	 * Magnetic track, 0 when not sent.
	 */
	public double getMagn() {
		return trackMag;
	}

	public double getSpeedKm() {
		return kmh;
	}
}
