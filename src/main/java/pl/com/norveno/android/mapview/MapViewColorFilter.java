package pl.com.norveno.android.mapview;

/**
 * Colour filters of the map view. The stored setting is the ordinal.
 */
public enum MapViewColorFilter {
	NO_FILTER, GRAY_SCALE, HIGH_CONTRAST;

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
