/*
 * Maps the two tile image formats to integer codes and back; an unknown code throws instead of
 * falling back to a default.
 */
package dorvoza;

/**
 * Image format of raster tiles.
 */
public enum TileImageType {
	PNG(0), JPEG(1);

	private final int underlayingType;

	TileImageType(int underlayingType) {
		this.underlayingType = underlayingType;
	}

	public int getUnderlayingType() {
		return underlayingType;
	}

	public static TileImageType fromUnderlayingType(int type) {
		for (TileImageType t : values()) {
			if (t.underlayingType == type) {
				return t;
			}
		}
		throw new IllegalArgumentException("Unknown image type " + type);
	}
}
