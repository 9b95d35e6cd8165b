package pl.com.norveno.android.libs.gps.nmea;

import java.util.Calendar;

/**
 * Parsed NMEA RMC sentence: time, status, position, speed over ground (knots), track angle, date
 * and magnetic variation.
 */
public class RMC {
	private static final double KNOTS_TO_KMPH = 1.852;

	// time in milis, when the sentence was parsed
	public final long dataTime;
	public final Calendar time;
	/**
	 * A = data valid, V = navigation receiver warning
	 */
	public final char valid;
	public final double lat;
	public final char ns;
	public final double lon;
	public final char ew;
	public final double sogKnots;
	public final double track;
	public final Calendar date;
	public final double magVar;
	public final char magVarDir;

	public RMC(long dataTime, Calendar time, char valid, double lat, char ns, double lon, char ew,
			double sogKnots, double track, Calendar date, double magVar, char magVarDir) {
		this.dataTime = dataTime;
		this.time = time;
		this.valid = valid;
		this.lat = lat;
		this.ns = ns;
		this.lon = lon;
		this.ew = ew;
		this.sogKnots = sogKnots;
		this.track = track;
		this.date = date;
		this.magVar = magVar;
		this.magVarDir = magVarDir;
	}

	/**
	 * RMC has 11 commas up to NMEA 2.2, 12 with the mode indicator of NMEA 2.3 and 13 with the
	 * navigational status of NMEA 4.1.
	 */
	public static boolean validSentenceLength(int numberOfCommas) {
		return numberOfCommas >= 11 && numberOfCommas <= 13;
	}

	/**
	 * Track made good, degrees true.
	 */
	public double getBearing() {
		return track;
	}

	public double getSpeedInKmph() {
		return sogKnots * KNOTS_TO_KMPH;
	}
}
