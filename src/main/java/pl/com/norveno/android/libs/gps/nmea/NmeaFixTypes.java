package pl.com.norveno.android.libs.gps.nmea;

/**
 * GSA fix type (field 2): 1 = no fix, 2 = 2D, 3 = 3D. INVALID stands for an empty or unknown value.
 */
public enum NmeaFixTypes {
	INVALID(0, "INVALID"),
	NO_FIX(1, "NO FIX"),
	FIX_2D(2, "2D"),
	FIX_3D(3, "3D");

	public final int id;
	private final String label;

	private NmeaFixTypes(int id, String label) {
		this.id = id;
		this.label = label;
	}

	/**
	 * Any id other than 0 to 3 gives INVALID.
	 */
	public static NmeaFixTypes valueOf(int id) {
		for (NmeaFixTypes type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		return INVALID;
	}

	@Override
	public String toString() {
		return label;
	}
}
