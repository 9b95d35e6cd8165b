package pl.com.norveno.android.geo;

/**
 * Geometry types of layers; TEXT is a layer of points drawn as labels.
 */
public enum GeometryType {
	POINT, MULTIPOINT, LINESTRING, MULTILINESTRING, POLYGON, MULTIPOLYGON, GEOMETRYCOLLECTION, TEXT;

	/**
	 * @return the type with the given name in any letter case, or null when there is none
	 */
	public static GeometryType valueOfIgnoreCase(String name) {
		if (name == null)
			return null;
		for (GeometryType type : values()) {
			if (type.name().equalsIgnoreCase(name.trim()))
				return type;
		}
		return null;
	}
}
