/*
 * Map extent fixed at construction. The bounds go to the MapExtent constructor, and the four
 * setters overridden here throw UnsupportedOperationException. Code that tries to set a bound on a
 * shared extent therefore fails instead of changing it.
 */
package pl.com.norveno.android.geo;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

/**
 * Map extent whose bounds cannot be changed after creation.
 */
public class ImmutableMapExtent extends MapExtent {

	public ImmutableMapExtent(double minX, double minY, double maxX, double maxY) {
		super(minX, minY, maxX, maxY);
	}

	@Override
	public void setMinX(double minX) {
		throw new UnsupportedOperationException("Immutable extent");
	}

	@Override
	public void setMinY(double minY) {
		throw new UnsupportedOperationException("Immutable extent");
	}

	@Override
	public void setMaxX(double maxX) {
		throw new UnsupportedOperationException("Immutable extent");
	}

	@Override
	public void setMaxY(double maxY) {
		throw new UnsupportedOperationException("Immutable extent");
	}
}
