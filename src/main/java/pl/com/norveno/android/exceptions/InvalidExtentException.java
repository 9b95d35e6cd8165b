package pl.com.norveno.android.exceptions;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

/**
 * An extent that cannot be shown (outside the reference system, empty or malformed).
 */
public class InvalidExtentException extends Exception {
	private static final long serialVersionUID = 1L;

	private final MapExtent extent;

	public InvalidExtentException(MapExtent extent) {
		super("Invalid extent: " + extent);
		this.extent = extent;
	}

	public MapExtent getExtent() {
		return extent;
	}
}
