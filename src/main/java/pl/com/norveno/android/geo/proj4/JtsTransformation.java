/*
 * Declares the operations for carrying JTS coordinates and geometries from a source projection to
 * a destination one. Each geometry kind gets its own transform overload, so callers pick the one
 * for their type. The info getters describe the two projections, and the precision model is
 * exposed with them.
 */
package pl.com.norveno.android.geo.proj4;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.List;

/**
 * Transformation of JTS coordinates and geometries between two projections.
 */
public interface JtsTransformation {

	String getSourceProjectionInfo();

	String getDestinationProjectionInfo();

	PrecisionModel getPrecisionModel();

	/**
	 * This is the single-coordinate form. The array and list forms take many coordinates in one
	 * call.
	 */
	Coordinate transform(Coordinate srcCoord);

	Coordinate[] transform(Coordinate[] srcCoords);

	List<Coordinate> transform(List<Coordinate> srcCoords);

	LinearRing transform(LinearRing ring);

	LineString transform(LineString srcLine);

	MultiLineString transform(MultiLineString srcMultiLine);

	MultiPolygon transform(MultiPolygon srcMpoly);

	Point transform(Point srcPoint);

	Polygon transform(Polygon srcPoly);
}
