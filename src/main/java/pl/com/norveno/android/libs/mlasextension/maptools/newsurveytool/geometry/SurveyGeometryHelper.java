/*
 * Turns lists of measured coordinates into JTS points, lines and polygons according to the
 * operation mode, and checks them with an ordered chain of validators. prepareGeometry is the
 * shared builder used by the validators, by saving and by prepareAnyGeometry. getGeometryExtent
 * gives a bounding rectangle, which getGeometryMapExtent turns into a map extent for zooming and
 * which rotateGeometry uses as its pivot. Moving and rotating change the Coordinate objects in the
 * caller's list in place, so anything holding the same list or objects sees the change.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.ArrayList;
import java.util.List;

import dorvoza.Exception;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.ObjectModeHelper;
import pl.com.norveno.android.mapview.GeometryUtility;

public class SurveyGeometryHelper {

    /**
     * Creates list of validators for actual measurement.<br>
     * New validators should be added on the list.
     *
     * @return list of geometry validators
     */
    private static List<GeometryValidator> getGeometryValidators() {
        // The order matters because validateGeometry stops at the first error. Vertex checks run
        // first, then self-intersection, then the reference-system check. A new list is built on
        // every call.
        List<GeometryValidator> geometryValidators = new ArrayList<GeometryValidator>();
        geometryValidators.add(new VertexValidator());
        geometryValidators.add(new SelfIntersectValidator());
        geometryValidators.add(new ReferenceSystemValidator());
        return geometryValidators;
    }

    /**
     * Validates geometry. Returns validation object.<br>
     * Algorithm: <b>T</b> - success<br>
     * forall(Validators as v) { error = v.validate(coords); if(error != null) break; }<br>
     * return error == null ? <b>T</b> : <b>F</b>
     *
     * @param mode operation mode of measured geom (point, line, polygon)
     * @param measuredCoordinates measured coords
     *
     * @return null if geom is valid or object of ValidationError otherwise
     */
    public static ValidationError validateGeometry(OperationMode mode, List<Coordinate> measuredCoordinates,
        int mapSrid, int layerSrid) {
        // Returns the first validator's error, or null when every validator passes.
        ValidationError ve = null;
        for (GeometryValidator geomValidator : getGeometryValidators()) {
            ve = geomValidator.validate(mode, measuredCoordinates, mapSrid, layerSrid);
            if (ve != null) {
                break;
            }
        }
        return ve;
    }

    /**
     * Chooses a mode by coordinate count. The polygon range is tried first, then the line range,
     * then the point range, so a count inside several ranges takes the earliest. A null list, or a
     * count outside all three ranges, gives null. The geometry is non-multi and has SRID -1.
     */
    public static Geometry prepareAnyGeometry(List<Coordinate> measuredCoordinates) {
        if (measuredCoordinates == null) {
            return null;
        }

        int geomSize = measuredCoordinates.size();
        if (geomSize < OperationMode.MEASURE_POLYGON.minPoints ||
            geomSize > OperationMode.MEASURE_POLYGON.maxPoints) {
            if (geomSize < OperationMode.MEASURE_LINE.minPoints ||
                geomSize > OperationMode.MEASURE_LINE.maxPoints) {
                if (geomSize < OperationMode.MEASURE_POINT.minPoints ||
                    geomSize > OperationMode.MEASURE_POINT.maxPoints) {
                    return null;
                } else {
                    return prepareGeometry(OperationMode.MEASURE_POINT, measuredCoordinates, false, -1);
                }
            } else {
                return prepareGeometry(OperationMode.MEASURE_LINE, measuredCoordinates, false, -1);
            }
        } else {
            return prepareGeometry(OperationMode.MEASURE_POLYGON, measuredCoordinates, false, -1);
        }
    }

    public static Geometry prepareGeometry(
            OperationMode mode, List<Coordinate> measuredCoordinates, boolean multi,
            int epsg) {
        // A default factory is used, so each built geometry gets its SRID through setSRID below.
        GeometryFactory gf = new GeometryFactory();
        Geometry geom= null;

        switch(mode)
        {

            case MEASURE_POINT:
                // Only the first coordinate is used and any others are ignored. An empty list
                // throws IndexOutOfBoundsException.
                Point pt = gf.createPoint(measuredCoordinates.get(0));
                pt.setSRID(epsg);
                geom = pt;
                break;

            case MEASURE_POLYGON:
                // The ring is always closed by appending the first coordinate, even if the list
                // already ends with it. Example: A,B,C becomes A,B,C,A.
                Coordinate[] coords = new Coordinate[measuredCoordinates.size() + 1];

                System.arraycopy(measuredCoordinates.toArray(new Coordinate[measuredCoordinates.size()]), 0,
                        coords, 0,
                        measuredCoordinates.size());

                // Uses a copy, so the closing vertex is a separate object from the first vertex,
                // which the array shares with the list.
                coords[coords.length -1] = new Coordinate(measuredCoordinates.get(0));

                Polygon p = gf.createPolygon(coords);
                p.setSRID(epsg);
                if(multi)
                {
                    // The multi form wraps the single polygon, and both objects carry the SRID.
                    MultiPolygon mp = gf.createMultiPolygon(new Polygon[]{p});
                    mp.setSRID(epsg);
                    geom = mp;
                } else {
                    geom = p;
                }
                break;

            case MEASURE_LINE:
                LineString l = gf.createLineString(measuredCoordinates.toArray(new Coordinate[measuredCoordinates.size()]));
                l.setSRID(epsg);
                if(multi)
                {
                    MultiLineString ml = gf.createMultiLineString(new LineString[]{l});
                    ml.setSRID(epsg);
                    geom = ml;
                } else {
                    geom = l;
                }
                break;

            default:
                // Any mode other than point, polygon or line is rejected here.
                throw new IllegalArgumentException("Unknown operation mode: " + mode.toString());

        }
        return geom;
    }

    /**
     * A line's envelope is a Polygon only when the line has both width and height. Example:
     * (0,0),(5,0) gives a LineString envelope, so the exception carries the extent (0,0,5,0).
     */
    private static  Polygon getPolygonOrException(GeometryFactory gf, Coordinate[] c) throws InvalidExtentException {

        Geometry geom = null;
        // The envelope of a line whose vertices all coincide, or of an empty line, is a Point
        // rather than a Polygon. The envelope of a straight horizontal or vertical line is a
        // LineString.
        geom = gf.createLineString(c).getEnvelope();

        // if envelope was not of polygon type throw exception
        if (!(geom instanceof Polygon)) {
            MapExtent envelope = null;
            // With no coordinates the exception carries a null extent. Otherwise it carries the
            // extent of the envelope, which has zero width or zero height.
            if (c.length > 0) {
                Envelope env = geom.getEnvelopeInternal();
                envelope = new MapExtent(env.getMinX(), env.getMinY(), env.getMaxX(), env.getMaxY());
            }
            throw new InvalidExtentException(envelope);
        }
        return (Polygon) geom;
    }

    /**
     * Returns null when the count is outside the mode's range, and also for point or any other
     * mode. A polygon is closed the same way as in prepareGeometry before its envelope is taken. A
     * line goes through getPolygonOrException and may throw.
     */
    public static Polygon getGeometryExtent(OperationMode mode, List<Coordinate> measuredCoordinates) throws InvalidExtentException {

        if (measuredCoordinates.size() < mode.minPoints || measuredCoordinates.size() > mode.maxPoints) {
            return null;
        }

        final GeometryFactory gf = new GeometryFactory(new PrecisionModel(com.vividsolutions.jts.geom.PrecisionModel.FLOATING));

        switch(mode)
        {

            case MEASURE_POLYGON:
                Coordinate[] coords = new Coordinate[measuredCoordinates.size() + 1];

                System.arraycopy(measuredCoordinates.toArray(new Coordinate[measuredCoordinates.size()]), 0,
                        coords, 0,
                        measuredCoordinates.size());

                coords[coords.length -1] = new Coordinate(measuredCoordinates.get(0));

                Geometry ptemp = gf.createPolygon(coords);

                return (Polygon) ptemp.getEnvelope();

            case MEASURE_LINE:
                return getPolygonOrException(gf,
                        measuredCoordinates.toArray(new Coordinate[measuredCoordinates.size()]));

        }
        return null;
    }

    /**
     * The line range is checked before the point range, so a count inside both uses the line
     * extent. A point gets an extent around it, grown by expandToIfSmaller with the database
     * value. Any other count returns null.
     */
    public static MapExtent getGeometryMapExtent(List<Coordinate> measuredCoordinates)
            throws InvalidExtentException {

        int numPoints = measuredCoordinates.size();
        MapExtent oldExtent = null;
        if (numPoints >= OperationMode.MEASURE_LINE.minPoints &&
            numPoints <= OperationMode.MEASURE_LINE.maxPoints) {
            oldExtent = JtsGeometryHelper.getMapExtent(
                getGeometryExtent(OperationMode.MEASURE_LINE, measuredCoordinates));
            return oldExtent;
        } else if (numPoints >= OperationMode.MEASURE_POINT.minPoints &&
                   numPoints <= OperationMode.MEASURE_POINT.maxPoints) {
            // If the database lookup throws, framSize stays 0 and the point's extent is not grown.
            double framSize = 0;
            try {
                // this can throw Sqlite Exception
                framSize = AMLDatabase.getInstance().nMetersInCrs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return JtsGeometryHelper.getMapExtent(
                    JtsGeometryHelper.createPoint(measuredCoordinates.get(0).x, measuredCoordinates.get(0).y))
                        .expandToIfSmaller(framSize);
        }
        return null;
    }

    /**
     * Shifts every coordinate in place. Example: (10,20) with deltas (2,-3) becomes (12,17).
     * Because the replacement is built from x and y only, z is set to NaN.
     */
    public static void moveGeometry(List<Coordinate> measuredCoordinates, double deltaX, double deltaY)
    {

        for(Coordinate coord : measuredCoordinates)
        {
            coord.setCoordinate(new Coordinate(coord.x + deltaX, coord.y + deltaY));
        }
    }

    /**
     * Rotates around the centroid of the bounding rectangle, which is the middle of the extent.
     * JTS rotation angles are in radians. The mode and count must give a line or polygon extent,
     * because getGeometryExtent returns null otherwise and a degenerate line throws.
     */
    public static void rotateGeometry(OperationMode mode, List<Coordinate> measuredCoordinates, double rotationAngle)
        throws InvalidExtentException
    {

        Polygon p = getGeometryExtent(mode, measuredCoordinates);

        AffineTransformation rotateTransform = AffineTransformation.rotationInstance(rotationAngle, p.getCentroid().getX(), p.getCentroid().getY());

        for(Coordinate coord : measuredCoordinates)
        {
            Coordinate newCoord = new Coordinate();
            // The result is written into the existing Coordinate objects, so the list keeps the
            // same instances.
            rotateTransform.transform(coord, newCoord);
            coord.setCoordinate(newCoord);
        }
    }

    /**
     * A JTS envelope polygon lists its corners as (minX,minY), (minX,maxY), (maxX,maxY),
     * (maxX,minY). So corners 0 to 3 give the width and corners 0 to 1 give the height. Example:
     * an extent of 0..4 by 0..2 gives width 4 and height 2. The shape is built around the extent's
     * centroid using the vertex count and the extent's SRID.
     */
    public static Polygon expandGeometry(GeometryShape shape, List<Coordinate> measuredCoordinates, double sizeInProjectUnits, Polygon geometryExtent)
    {
        double rectwidth = GeometryUtility.distance(
                        JtsGeometryHelper.createMapPoint(geometryExtent.getCoordinates()[0]),
                        JtsGeometryHelper.createMapPoint(geometryExtent.getCoordinates()[3]));

        double rectheight  = GeometryUtility.distance(
                JtsGeometryHelper.createMapPoint(geometryExtent.getCoordinates()[0]),
                JtsGeometryHelper.createMapPoint(geometryExtent.getCoordinates()[1]));

        return
                ObjectModeHelper.createShapeGeometry(shape,
                        JtsGeometryHelper.createMapPoint(geometryExtent.getCentroid()), sizeInProjectUnits,
                        measuredCoordinates.size(),
                        rectwidth, rectheight, geometryExtent.getSRID(), geometryExtent.getSRID());
    }

    /**
     * Transforms one coordinate between two SRIDs. Unlike saveSurvey, it uses no project proj4
     * definition.
     */
    public static Coordinate transformCoordinate(Coordinate coordinate, int oldSrid, int newSrid) {
        return new SRSTransformation(oldSrid, newSrid).getTransformation().transform(coordinate);
    }

}
