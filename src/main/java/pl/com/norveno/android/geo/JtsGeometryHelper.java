package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;

/**
 * Small conversions between JTS geometries and map types.
 */
public final class JtsGeometryHelper {

	private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();

	private JtsGeometryHelper() {
	}

	public static Point createPoint(double x, double y) {
		return GEOMETRY_FACTORY.createPoint(new Coordinate(x, y));
	}

	public static Point createPoint(MapPoint point) {
		return createPoint(point.x, point.y);
	}

	public static Point createPoint(Coordinate coordinate) {
		return createPoint(coordinate.x, coordinate.y);
	}

	public static Coordinate createCoordinate(Point point) {
		return new Coordinate(point.getX(), point.getY());
	}

	public static Coordinate createCoordinate(MapPoint point) {
		return new Coordinate(point.x, point.y);
	}

	public static MapPoint createMapPoint(Coordinate coordinate) {
		return new MapPoint(coordinate.x, coordinate.y);
	}

	public static MapPoint createMapPoint(Point point) {
		return new MapPoint(point.getX(), point.getY());
	}

	/**
	 * @return planar distance between the coordinates
	 */
	public static double getDistanceBetween(Coordinate a, Coordinate b) {
		return a.distance(b);
	}

	/**
	 * @return the bounding extent of the geometry
	 */
	public static MapExtent getMapExtent(Geometry geometry) {
		Envelope env = geometry.getEnvelopeInternal();
		return new MapExtent(env.getMinX(), env.getMinY(), env.getMaxX(), env.getMaxY());
	}

	public static GeometryType getGeometryType(Geometry geometry) {
		return GeometryType.valueOfIgnoreCase(geometry.getGeometryType());
	}

	/**
	 * @return angle (radians, counter-clockwise from the x axis) of the line from its first to its
	 * last coordinate
	 */
	public static double calculateAngleOfLine(Coordinate[] coordinates) {
		Coordinate first = coordinates[0];
		Coordinate last = coordinates[coordinates.length - 1];
		return Math.atan2(last.y - first.y, last.x - first.x);
	}

	/**
	 * Planar point at the given distance from the base point, in the direction of the azimuth
	 * (radians, clockwise from north).
	 */
	public static Coordinate getCoordinateFromBasePoint(Coordinate basePoint, double azimuth, double distance) {
		return new Coordinate(basePoint.x + distance * Math.sin(azimuth),
				basePoint.y + distance * Math.cos(azimuth));
	}
}
