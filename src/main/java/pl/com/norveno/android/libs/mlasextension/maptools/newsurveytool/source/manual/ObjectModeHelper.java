package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

/**
 * Plane geometry of the object mode: shapes of a given area, side lengths kept at a fixed area,
 * points along lines. Areas are in square metres; in a geographic reference system (WGS84) they
 * are turned into degrees at the latitude of the shape's centre.
 */
public class ObjectModeHelper {

    private static final int CIRCLE_POINTS = 36;
    private static final double METERS_PER_DEGREE = 111319.49;

    private ObjectModeHelper() {
    }

    /**
     * A square or a circle of the given area, centred at the point.
     */
    public static Polygon generateGeometry(GeometryShape shape, MapPoint center, Double area, int srid) {
        double side;
        if (shape == GeometryShape.RECTANGLE) {
            side = Math.sqrt(area);
        } else {
            side = 2 * Math.sqrt(area / Math.PI);
        }
        double width = metersToMapUnitsX(side, center, srid);
        double height = metersToMapUnitsY(side, srid);
        int points = shape == GeometryShape.RECTANGLE ? 4 : CIRCLE_POINTS;
        return createShapeGeometry(shape, center, 0, points, width, height, srid, srid);
    }

    /**
     * A rectangle or an ellipse of the given width and height (map units), centred at the point
     * and turned by the angle (radians). An ellipse gets numberOfPoints vertices.
     */
    public static Polygon createShapeGeometry(GeometryShape shape, MapPoint center, double angle, int numberOfPoints,
                                              double width, double height, int srid, int targetSrid) {
        GeometryFactory gf = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), targetSrid);
        Coordinate[] ring;
        if (shape == GeometryShape.RECTANGLE) {
            double hw = width / 2, hh = height / 2;
            ring = new Coordinate[]{
                    new Coordinate(center.x - hw, center.y - hh),
                    new Coordinate(center.x - hw, center.y + hh),
                    new Coordinate(center.x + hw, center.y + hh),
                    new Coordinate(center.x + hw, center.y - hh),
                    new Coordinate(center.x - hw, center.y - hh)};
        } else {
            int n = Math.max(numberOfPoints, 8);
            ring = new Coordinate[n + 1];
            for (int i = 0; i < n; i++) {
                double t = 2 * Math.PI * i / n;
                ring[i] = new Coordinate(center.x + width / 2 * Math.cos(t), center.y + height / 2 * Math.sin(t));
            }
            ring[n] = new Coordinate(ring[0]);
        }
        Polygon polygon = gf.createPolygon(gf.createLinearRing(ring), null);
        if (angle != 0) {
            polygon = (Polygon) AffineTransformation.rotationInstance(angle, center.x, center.y).transform(polygon);
        }
        polygon.setSRID(targetSrid);
        return polygon;
    }

    /**
     * The point on the ray from a through b at the given distance from a.
     */
    public static Coordinate getThirdCoord(Coordinate a, Coordinate b, double distance) {
        double len = Math.hypot(b.x - a.x, b.y - a.y);
        if (len == 0) {
            return new Coordinate(a);
        }
        return new Coordinate(a.x + (b.x - a.x) * distance / len, a.y + (b.y - a.y) * distance / len);
    }

    public static Coordinate getCenterCoord(Coordinate a, Coordinate b) {
        return new Coordinate((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    /**
     * The fourth vertex of the parallelogram with vertex center and neighbours a and b.
     */
    public static Coordinate getFourth(Coordinate center, Coordinate a, Coordinate b) {
        return new Coordinate(a.x + b.x - center.x, a.y + b.y - center.y);
    }

    /**
     * Angle (radians) of the direction from center to point.
     */
    public static double getAngle(Point center, Point point) {
        return Math.atan2(point.getY() - center.getY(), point.getX() - center.getX());
    }

    /**
     * Length of the other side of a rectangle of the given area (square metres) when one side is
     * side (map units).
     */
    public static double calcNewRectSide(Double area, MapPoint center, double side, int srid) {
        return mapUnitsArea(area, center, srid) / side;
    }

    /**
     * Length of the other axis of an ellipse of the given area (square metres) when one axis is
     * side (map units).
     */
    public static double calcNewEllipseSide(Double area, MapPoint center, double side, int srid) {
        return 4 * mapUnitsArea(area, center, srid) / (Math.PI * side);
    }

    private static boolean isGeographic(int srid) {
        return srid == SpatialReferenceSystem.WGS84.srid;
    }

    private static double mapUnitsArea(double area, MapPoint center, int srid) {
        if (!isGeographic(srid)) {
            return area;
        }
        return area / (METERS_PER_DEGREE * METERS_PER_DEGREE * Math.cos(Math.toRadians(center.y)));
    }

    private static double metersToMapUnitsX(double meters, MapPoint center, int srid) {
        return isGeographic(srid) ? meters / (METERS_PER_DEGREE * Math.cos(Math.toRadians(center.y))) : meters;
    }

    private static double metersToMapUnitsY(double meters, int srid) {
        return isGeographic(srid) ? meters / METERS_PER_DEGREE : meters;
    }
}
