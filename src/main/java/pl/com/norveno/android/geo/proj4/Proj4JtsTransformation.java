/*
 * Reprojects JTS coordinates and geometries from one Proj.4 projection to another through the
 * org.proj4 PJ bindings. The Coordinate[] overload does the work for lines, rings and polygons. It
 * packs every point into one flat x,y,z array, makes a single native transform call, and unpacks
 * the result into new Coordinates. Points go through the single-Coordinate overload the same way,
 * and the multi-geometries recurse into their members. Every output geometry is built by the one
 * shared GeometryFactory, so it carries that factory's precision model and SRID rather than the
 * input's.
 */
package pl.com.norveno.android.geo.proj4;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.Arrays;
import java.util.List;

import org.proj4.PJ;
import org.proj4.PJException;

public class Proj4JtsTransformation implements JtsTransformation {

	/**
	 * Builds every output geometry; the no-argument constructor leaves it with the JTS defaults of
	 * a floating precision model and SRID 0.
	 */
	private GeometryFactory geoFactory;
	private PJ srcProj;
	private PJ dstProj;

	public Proj4JtsTransformation(String srcProjection, String dstProjection) {
		geoFactory = new GeometryFactory();
		srcProj = new PJ(srcProjection);
		dstProj = new PJ(dstProjection);
	}

	public Proj4JtsTransformation(String srcProjection, String dstProjection,
			PrecisionModel precisionModel, int SRID) {
		if (precisionModel == null) {
			throw new IllegalArgumentException(
					"Argument precisionModel cannot be null");
		}
		geoFactory = new GeometryFactory(precisionModel, SRID);
		srcProj = new PJ(srcProjection);
		dstProj = new PJ(dstProjection);
	}

	@Override
	public String getDestinationProjectionInfo() {
		return dstProj.getDefinition();
	}

	@Override
	public PrecisionModel getPrecisionModel() {
		return geoFactory.getPrecisionModel();
	}

	@Override
	public String getSourceProjectionInfo() {
		return srcProj.getDefinition();
	}

	@Override
	public Coordinate transform(Coordinate srcCoord) {
		if (srcCoord == null) {
			throw new IllegalArgumentException(
					"Argument srcCoord cannot be null");
		}
		// Each point takes three doubles, x, y and z, in the buffer handed to PJ.
		final int coordLen = 3;
		double[] coord = new double[coordLen];
		double z = srcCoord.z;
		// JTS stores NaN as z for 2D coordinates, so it is replaced by 0 to give the native
		// transform a number.
		if (Double.isNaN(z)) {
			z = 0;
		}
		coord[0] = srcCoord.x;
		coord[1] = srcCoord.y;
		coord[2] = z;

		try {
			// Dimension 3, start offset 0, one point; the call rewrites coord in place, so after
			// it returns coord holds the destination values.
			srcProj.transform(dstProj, coordLen, coord, 0, 1);
		} catch (PJException e) {
			// Only the message is kept; the PJException is not chained as the cause.
			throw new IllegalStateException("PJException: " + e.getMessage());
		}

		return new Coordinate(coord[0], coord[1], coord[2]);
	}

	@Override
	public Coordinate[] transform(Coordinate[] srcCoords) {
		if (srcCoords == null) {
			throw new IllegalArgumentException(
					"Argument srcCoords cannot be null");
		}

		final int coordLen = 3;
		// Point i lives at offset 3*i, e.g. two coordinates give 6 doubles with the second point
		// at indices 3..5.
		double[] coords = new double[srcCoords.length * coordLen];
		for (int i = 0; i < srcCoords.length; i++) {
			Coordinate coord = srcCoords[i];
			int offset = i * coordLen;
			// A null element in srcCoords throws NullPointerException here, not
			// IllegalArgumentException.
			coords[offset] = coord.x;
			coords[offset + 1] = coord.y;
			double z = coord.z;
			if (Double.isNaN(z)) {
				z = 0;
			}
			coords[offset + 2] = z;
		}

		try {
			// The whole batch goes through one native call instead of one call per point.
			srcProj.transform(dstProj, coordLen, coords, 0, srcCoords.length);
		} catch (PJException e) {
			throw new IllegalStateException("PJException: " + e.getMessage());
		}

		// Fresh Coordinate objects are returned; the input array and its elements are left
		// unchanged.
		Coordinate[] result = new Coordinate[srcCoords.length];
		for (int i = 0; i < result.length; i++) {
			int offset = i * coordLen;
			result[i] = new Coordinate(coords[offset], coords[offset + 1],
					coords[offset + 2]);
		}

		return result;
	}

	@Override
	public List<Coordinate> transform(List<Coordinate> srcCoords) {
		// A null list throws NullPointerException at toArray, and the returned list is a
		// fixed-size Arrays.asList view whose add and remove throw UnsupportedOperationException.
		return Arrays.asList(transform(srcCoords.toArray(new Coordinate[srcCoords
				.size()])));
	}

	@Override
	public LinearRing transform(LinearRing ring) {
		return this.geoFactory.createLinearRing(transform(ring
				.getCoordinates()));
	}

	@Override
	public LineString transform(LineString srcLine) {
		if (srcLine == null) {
			throw new IllegalArgumentException(
					"Argument srcLine cannot be null");
		}

		return geoFactory.createLineString(transform(srcLine.getCoordinates()));
	}

	@Override
	public MultiLineString transform(MultiLineString srcMultiLine) {
		if (srcMultiLine == null) {
			throw new IllegalArgumentException(
					"Argument srcMultiLine cannot be null");
		}

		LineString[] lineStrings = new LineString[srcMultiLine
				.getNumGeometries()];
		for (int i = 0; i < lineStrings.length; i++) {
			// The cast holds because JTS only puts LineStrings into a MultiLineString.
			LineString srcLine = (LineString) srcMultiLine.getGeometryN(i);
			lineStrings[i] = transform(srcLine);
		}

		return geoFactory.createMultiLineString(lineStrings);
	}

	@Override
	public MultiPolygon transform(MultiPolygon srcMpoly) {
		if (srcMpoly == null) {
			throw new IllegalArgumentException(
					"Argument srcMpoly cannot be null");
		}

		Polygon[] polygons = new Polygon[srcMpoly.getNumGeometries()];
		for (int i = 0; i < polygons.length; i++) {
			Polygon srcPoly = (Polygon) srcMpoly.getGeometryN(i);
			polygons[i] = transform(srcPoly);
		}

		return geoFactory.createMultiPolygon(polygons);
	}

	@Override
	public Point transform(Point srcPoint) {
		if (srcPoint == null) {
			throw new IllegalArgumentException(
					"Argument srcPoint cannot be null");
		}

		Coordinate srcCoord = srcPoint.getCoordinate();
		// An empty Point gives a null coordinate, which transform(Coordinate) rejects with
		// IllegalArgumentException.
		srcCoord = transform(srcCoord);

		return geoFactory.createPoint(srcCoord);

	}

	@Override
	public Polygon transform(Polygon srcPoly) {
		// The shell and each hole are rebuilt as rings from their transformed coordinate arrays,
		// keeping hole order.
		LinearRing sh = geoFactory.createLinearRing(transform(srcPoly
				.getExteriorRing().getCoordinates()));
		LinearRing[] holes = new LinearRing[srcPoly.getNumInteriorRing()];
		for (int i = 0; i < holes.length; i++) {
			LineString srcHole = srcPoly.getInteriorRingN(i);
			holes[i] = geoFactory.createLinearRing(transform(srcHole
					.getCoordinates()));
		}
		return geoFactory.createPolygon(sh, holes);
	}
}
