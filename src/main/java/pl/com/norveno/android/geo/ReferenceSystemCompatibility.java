package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Checks whether coordinates can be shown in a reference system: they must transform without
 * error and fall inside the system's full extent.
 */
public final class ReferenceSystemCompatibility {

	private ReferenceSystemCompatibility() {
	}

	public static boolean isMapPointCorrect(Point point) {
		if (point == null || point.isEmpty())
			return false;
		return isFinite(point.getX()) && isFinite(point.getY());
	}

	/**
	 * @return true when the geometry, given in srid, lies inside the full extent of srid
	 */
	public static boolean isGeometryInMapExtent(Geometry geometry, int srid) {
		MapExtent full = getFullExtent(srid);
		if (full == null)
			return true;
		Envelope env = geometry.getEnvelopeInternal();
		return env.getMinX() >= full.getMinX() && env.getMaxX() <= full.getMaxX()
				&& env.getMinY() >= full.getMinY() && env.getMaxY() <= full.getMaxY();
	}

	/**
	 * @return true when the geometry (in its own SRID) can be transformed to dstSrid and lies
	 * inside its full extent
	 */
	public static boolean checkIfGeometryFitsReferenceSystem(Geometry geometry, int dstSrid) {
		if (geometry == null)
			return false;
		int srcSrid = geometry.getSRID();
		Coordinate[] coords = geometry.getCoordinates();
		if (srcSrid != 0 && srcSrid != dstSrid && !isSameSystem(srcSrid, dstSrid)) {
			try {
				coords = new SRSTransformation(srcSrid, dstSrid).getTransformation().transform(coords);
			} catch (RuntimeException e) {
				return false;
			}
		}
		return coordsInside(coords, dstSrid);
	}

	public static boolean checkIfPointFitsReferenceSystem(Coordinate coordinate, int srcSrid, int dstSrid) {
		Coordinate c = coordinate;
		if (srcSrid != dstSrid && !isSameSystem(srcSrid, dstSrid)) {
			try {
				c = new SRSTransformation(srcSrid, dstSrid).transform(coordinate);
			} catch (RuntimeException e) {
				return false;
			}
		}
		return coordsInside(new Coordinate[] { c }, dstSrid);
	}

	/**
	 * @return true when the coordinate can be carried from srcSrid to dstSrid
	 */
	public static boolean isCenterTransfer(Coordinate coordinate, int srcSrid, int dstSrid) {
		return checkIfPointFitsReferenceSystem(coordinate, srcSrid, dstSrid);
	}

	public static boolean checkIfGeometryFitsProjectsReferenceSystem(Geometry geometry) {
		return checkIfGeometryFitsReferenceSystem(geometry, AppProperties.getInstance().getProjectEpsg());
	}

	private static boolean coordsInside(Coordinate[] coords, int srid) {
		MapExtent full = getFullExtent(srid);
		for (Coordinate c : coords) {
			if (!isFinite(c.x) || !isFinite(c.y))
				return false;
			if (full != null && (c.x < full.getMinX() || c.x > full.getMaxX()
					|| c.y < full.getMinY() || c.y > full.getMaxY()))
				return false;
		}
		return true;
	}

	private static boolean isSameSystem(int a, int b) {
		int osm = SpatialReferenceSystem.OpenStreetMap.srid;
		int google = SpatialReferenceSystem.Google.srid;
		return (a == osm || a == google) && (b == osm || b == google);
	}

	private static MapExtent getFullExtent(int srid) {
		SpatialReferenceSystem srs = SpatialReferenceSystem.findBySRID(srid);
		return srs == null ? null : srs.getFullExtent();
	}

	private static boolean isFinite(double v) {
		return !Double.isNaN(v) && !Double.isInfinite(v);
	}
}
