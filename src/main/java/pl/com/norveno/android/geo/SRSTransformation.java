package pl.com.norveno.android.geo;

import android.content.Context;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.PrecisionModel;

import org.locationtech.proj4j.CRSFactory;

import java.util.HashMap;
import java.util.Map;

import pl.com.norveno.android.geo.proj4.JtsTransformation;
import pl.com.norveno.android.geo.proj4.Proj4JtsTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

/**
 * Transformation between two spatial reference systems given by their EPSG codes (and, where the
 * EPSG registry is not enough, by PROJ.4 definitions).
 */
public class SRSTransformation {

	/** Google's old code for spherical Mercator, not in the EPSG registry. */
	private static final int GOOGLE_SRID = 900913;
	private static final int WEB_MERCATOR_SRID = 3857;
	private static final Map<Integer, String> PROJ4_DEFINITIONS = new HashMap<Integer, String>();

	private final int srcSRID;
	private final int dstSRID;
	private final JtsTransformation transformation;

	public SRSTransformation(int srcSrid, int dstSrid) {
		this(getProj4Definition(srcSrid), srcSrid, getProj4Definition(dstSrid), dstSrid);
	}

	public SRSTransformation(SpatialReferenceSystem src, SpatialReferenceSystem dst) {
		this(src.getSRID(), dst.getSRID());
	}

	public SRSTransformation(int srcSrid, String dstProj4, int dstSrid) {
		this(getProj4Definition(srcSrid), srcSrid,
				dstProj4 == null || dstProj4.trim().isEmpty() ? getProj4Definition(dstSrid) : dstProj4, dstSrid);
	}

	public SRSTransformation(String srcProj4, int srcSrid, String dstProj4, int dstSrid) {
		this.srcSRID = srcSrid;
		this.dstSRID = dstSrid;
		this.transformation = new Proj4JtsTransformation(srcProj4, dstProj4,
				new PrecisionModel(PrecisionModel.FLOATING), dstSrid);
	}

	/**
	 * The PROJ.4 library finds its support files (EPSG registry, datum grids) through a file finder
	 * set at start. proj4j reads them from its jars on the class path, so there is nothing to
	 * register.
	 */
	public static void registerFileFinderIfNeeded(Context context) {
	}

	/**
	 * PROJ.4 definition of the given EPSG code, read from the EPSG registry.
	 */
	public static synchronized String getProj4Definition(int srid) {
		final int code = srid == GOOGLE_SRID ? WEB_MERCATOR_SRID : srid;
		String def = PROJ4_DEFINITIONS.get(code);
		if (def == null) {
			try {
				def = new CRSFactory().createFromName("EPSG:" + code).getParameterString();
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("Unknown spatial reference system: " + srid, e);
			}
			PROJ4_DEFINITIONS.put(code, def);
		}
		return def;
	}

	public JtsTransformation getTransformation() {
		return transformation;
	}

	public int getSrcSRID() {
		return srcSRID;
	}

	public int getDstSRID() {
		return dstSRID;
	}

	public Coordinate transform(Coordinate coordinate) {
		return transformation.transform(coordinate);
	}

	public MapPoint transform(MapPoint point) {
		Coordinate c = transformation.transform(new Coordinate(point.x, point.y));
		return new MapPoint(c.x, c.y);
	}

	/**
	 * Transforms the four corners and returns their bounding extent.
	 */
	public MapExtent transform(MapExtent extent) {
		Coordinate[] corners = transformation.transform(new Coordinate[] {
				new Coordinate(extent.getMinX(), extent.getMinY()),
				new Coordinate(extent.getMaxX(), extent.getMinY()),
				new Coordinate(extent.getMaxX(), extent.getMaxY()),
				new Coordinate(extent.getMinX(), extent.getMaxY()) });
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Coordinate c : corners) {
			minX = Math.min(minX, c.x);
			minY = Math.min(minY, c.y);
			maxX = Math.max(maxX, c.x);
			maxY = Math.max(maxY, c.y);
		}
		return new MapExtent(minX, minY, maxX, maxY);
	}

	/**
	 * Transforms a vector (an offset, not a position): the offset is laid from the centre of the
	 * source system's full extent and the difference of the transformed ends is returned.
	 */
	public MapPoint transformVector(MapPoint vector) {
		SpatialReferenceSystem srs = SpatialReferenceSystem.findBySRID(srcSRID);
		MapPoint origin = srs != null ? srs.getFullExtent().getCenter() : new MapPoint(0, 0);
		Coordinate[] ends = transformation.transform(new Coordinate[] {
				new Coordinate(origin.x, origin.y),
				new Coordinate(origin.x + vector.x, origin.y + vector.y) });
		return new MapPoint(ends[1].x - ends[0].x, ends[1].y - ends[0].y);
	}
}
