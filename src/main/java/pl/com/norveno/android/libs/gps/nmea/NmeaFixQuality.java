package pl.com.norveno.android.libs.gps.nmea;

/**
 * GGA fix quality (field 6).
 */
public enum NmeaFixQuality {
	INVALID(0),
	GPS(1),
	DGPS(2),
	PPS(3),
	RTK(4),
	FLOAT_RTK(5),
	ESTIMATED(6),
	MANUAL(7),
	SIMULATION(8);

	public final int value;

	private NmeaFixQuality(int value) {
		this.value = value;
	}

	/**
	 * Any value outside 0 to 8 gives INVALID.
	 */
	public static NmeaFixQuality fromValue(int value) {
		for (NmeaFixQuality quality : values()) {
			if (quality.value == value) {
				return quality;
			}
		}
		return INVALID;
	}

	/**
	 * True for the qualities computed with differential corrections, the ones for which GGA
	 * carries the age of those corrections.
	 */
	public static boolean isDGPS(NmeaFixQuality quality) {
		return DGPS.equals(quality) || RTK.equals(quality) || FLOAT_RTK.equals(quality);
	}
}
