package pl.com.norveno.android.geo;

import android.content.Context;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.geo.UnitsConverter;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Lengths, areas, distances and azimuths on the map and on the WGS84 ellipsoid sphere
 * approximation.
 */
public final class MeasureHelper {

	/** Mean Earth radius in meters. */
	private static final double EARTH_RADIUS = 6371008.8d;

	private MeasureHelper() {
	}

	/**
	 * Distance and azimuth from src to dst, both WGS84 (x = longitude, y = latitude, degrees).
	 */
	public static DistanceBearing calcAzimuthAndDistance(Coordinate dst, Coordinate src) {
		double lat1 = Math.toRadians(src.y);
		double lat2 = Math.toRadians(dst.y);
		double dLon = Math.toRadians(dst.x - src.x);
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		double bearing = Math.atan2(y, x);
		if (bearing < 0)
			bearing += 2 * Math.PI;
		return new DistanceBearing(haversine(src.y, src.x, dst.y, dst.x), bearing);
	}

	/**
	 * Point at the given distance (meters) and bearing (radians) from the start point given in
	 * radians.
	 *
	 * @return the point as (latitude, longitude) in degrees
	 */
	public static MapPoint calcCoordsAtDistance(double lat1, double lon1, double distance, double bearing) {
		double d = distance / EARTH_RADIUS;
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(bearing));
		double lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(lat1),
				Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
		return new MapPoint(Math.toDegrees(lat2), Math.toDegrees(lon2));
	}

	/**
	 * Point at the given distance (meters) and azimuth (radians) from the base point given in
	 * srcSrid, returned in dstSrid. The offset is laid out on the sphere through WGS84.
	 */
	public static Coordinate calcCoordAtDistanceUTM(Coordinate basePoint, int srcSrid, int dstSrid,
			double distance, double azimuth) {
		int wgs = SpatialReferenceSystem.WGS84.srid;
		Coordinate baseWgs = srcSrid == wgs ? basePoint
				: new SRSTransformation(srcSrid, wgs).transform(basePoint);
		MapPoint latLon = calcCoordsAtDistance(Math.toRadians(baseWgs.y), Math.toRadians(baseWgs.x),
				distance, azimuth);
		Coordinate resultWgs = new Coordinate(latLon.y, latLon.x);
		return dstSrid == wgs ? resultWgs : new SRSTransformation(wgs, dstSrid).transform(resultWgs);
	}

	/**
	 * Length in meters of the line through the coordinates given in srid. Geographic and
	 * spherical Mercator coordinates are measured on the sphere; other systems are planar in
	 * meters.
	 */
	public static double measureLineLength(Coordinate[] coordinates, int srid) {
		if (coordinates == null || coordinates.length < 2)
			return 0;
		Coordinate[] coords = coordinates;
		boolean geographic = srid == SpatialReferenceSystem.WGS84.srid;
		if (!geographic && isSphericalMercator(srid)) {
			coords = new SRSTransformation(srid, SpatialReferenceSystem.WGS84.srid).getTransformation()
					.transform(coordinates);
			geographic = true;
		}
		double length = 0;
		for (int i = 1; i < coords.length; i++) {
			length += geographic
					? haversine(coords[i - 1].y, coords[i - 1].x, coords[i].y, coords[i].x)
					: coords[i - 1].distance(coords[i]);
		}
		return length;
	}

	public static double measureLineLength(List<Coordinate> coordinates, int srid) {
		return measureLineLength(coordinates.toArray(new Coordinate[0]), srid);
	}

	/**
	 * Area in square meters of a polygonal geometry given in srid.
	 */
	public static double measurePolygonArea(Geometry geometry, int srid) {
		if (geometry == null)
			return 0;
		if (srid == SpatialReferenceSystem.WGS84.srid || isSphericalMercator(srid)) {
			// project to PL-1992 meters for a planar area
			SRSTransformation t = new SRSTransformation(srid, SpatialReferenceSystem.PL1992.srid);
			double area = 0;
			for (int i = 0; i < geometry.getNumGeometries(); i++) {
				Geometry g = geometry.getGeometryN(i);
				if (g instanceof Polygon)
					area += t.getTransformation().transform((Polygon) g).getArea();
			}
			return area;
		}
		return geometry.getArea();
	}

	/**
	 * @return the length, given in unit, in the user's length unit with its symbol
	 */
	public static String getLengthWithUnit(Context context, double length, LengthUnits unit) {
		LengthUnits target = unit;
		try {
			target = LengthUnits.valueOf(AppProperties.getInstance().getMeasurementLengthUnit());
		} catch (RuntimeException e) {
			// unknown stored unit: keep the given one
		}
		double value = UnitsConverter.convertLength(length, unit, target);
		return String.format(Locale.getDefault(), "%.2f %s", value, lengthSymbol(target));
	}

	/**
	 * @return the area, given in unit, with its symbol
	 */
	public static String getAreaWithUnit(Context context, double area, AreaUnits unit) {
		return String.format(Locale.getDefault(), "%.2f %s", area, areaSymbol(unit));
	}

	private static String lengthSymbol(LengthUnits unit) {
		switch (unit.name()) {
			case "METER": return "m";
			case "KILOMETER": return "km";
			case "YARD": return "yd";
			case "MILE": return "mi";
			case "FOOT": return "ft";
			default: return unit.name().toLowerCase(Locale.ENGLISH);
		}
	}

	private static String areaSymbol(AreaUnits unit) {
		switch (unit.name()) {
			case "SQ_METER": return "m\u00b2";
			case "SQ_KILOMETER": return "km\u00b2";
			case "HECTARE": return "ha";
			case "ARE": return "a";
			default: return unit.name().toLowerCase(Locale.ENGLISH);
		}
	}

	private static boolean isSphericalMercator(int srid) {
		return srid == SpatialReferenceSystem.OpenStreetMap.srid || srid == SpatialReferenceSystem.Google.srid;
	}

	/**
	 * Great-circle distance in meters between two points given in degrees.
	 */
	static double haversine(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
