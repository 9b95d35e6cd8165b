/*
 * Tests whether a geometry's first coordinate falls within a map extent, with the edges counted as
 * inside; a null or empty geometry counts as outside.
 */
package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public final class MapUtils {

	private MapUtils() {
	}

	/**
	 * @return true when the geometry's (first) point lies inside the extent
	 */
	public static boolean isPointInsideExtent(Geometry geometry, MapExtent extent) {
		if (geometry == null || geometry.isEmpty())
			return false;
		// For lines and polygons only the first vertex is tested.
		Coordinate c = geometry.getCoordinate();
		return c.x >= extent.getMinX() && c.x <= extent.getMaxX()
				&& c.y >= extent.getMinY() && c.y <= extent.getMaxY();
	}
}
