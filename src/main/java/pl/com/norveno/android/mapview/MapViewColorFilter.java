package pl.com.norveno.android.mapview;

/**
 * Colour filters of the map view. The stored setting is the ordinal.
 */
public enum MapViewColorFilter {
	NO_FILTER(0), GRAY_SCALE(1), HIGH_CONTRAST(2);

	/** The stored setting: the filter's position, which {@link #valueOf(int)} reads back. */
	public final int filterId;

	MapViewColorFilter(int filterId) {
		this.filterId = filterId;
	}

	/**
	 * @return the filter with the given ordinal, NO_FILTER for an unknown one
	 */
	public static MapViewColorFilter valueOf(int ordinal) {
		MapViewColorFilter[] values = values();
		if (ordinal < 0 || ordinal >= values.length)
			return NO_FILTER;
		return values[ordinal];
	}
}
