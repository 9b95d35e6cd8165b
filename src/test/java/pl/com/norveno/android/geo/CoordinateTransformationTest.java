/*
 * Checks SRSTransformation, which converts coordinates, points, geometries, extents and vectors
 * between reference systems given by EPSG code, and the ReferenceSystemCompatibility checks that
 * tell whether a point or geometry lies where a target system can hold it. Each test builds its
 * own transformation from a source code and a target code, so the tests share no state. Results
 * are compared with fixed values within tolerances in the target's units: metres for 2180 and
 * 3857, degrees for 4326.
 */
package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Coordinate transformation between the map systems through the PROJ.4 binding (job 34) and the
 * checks built on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CoordinateTransformationTest {

	@Test
	public void transformsWgs84ToPl1992AndBack() {
		// The constructor takes the source code first and the target code second; the reversed
		// pair below undoes this one.
		SRSTransformation toPl = new SRSTransformation(4326, 2180);
		Coordinate pl = toPl.transform(new Coordinate(21.0, 52.0));
		// the value SpatiaLite's Transform gives for the same point
		assertEquals(637253.16, pl.x, 0.5);
		assertEquals(461197.24, pl.y, 0.5);

		// The round trip must come back within 1e-6 degree of the start, about 0.11 m of latitude.
		MapPoint back = new SRSTransformation(2180, 4326).transform(new MapPoint(pl.x, pl.y));
		assertEquals(21.0, back.x, 1e-6);
		assertEquals(52.0, back.y, 1e-6);
	}

	@Test
	public void transformsGeometriesAndExtentsKeepingTheTargetSrid() {
		SRSTransformation toMercator = new SRSTransformation(4326, 3857);
		// The geometry-level transform from getTransformation() must give its result the target
		// SRID 3857, not the source's.
		Point p = toMercator.getTransformation().transform(new GeometryFactory().createPoint(new Coordinate(0, 0)));
		assertEquals(0, p.getX(), 1e-6);
		assertEquals(3857, p.getSRID());

		// Longitudes of -180 and 180 map to about ∓20037508.34 m, which is π × 6378137 m, half the
		// equator in spherical Mercator; latitude 85 only has to exceed 19,000,000 m.
		MapExtent extent = toMercator.transform(new MapExtent(-180, -85, 180, 85));
		assertEquals(-20037508.34, extent.getMinX(), 1);
		assertEquals(20037508.34, extent.getMaxX(), 1);
		assertTrue(extent.getMaxY() > 19000000);
	}

	@Test
	public void googleCodeIsSphericalMercator() {
		// Code 900913 must resolve to the same projection as 3857, so both results agree within a
		// micrometre.
		Coordinate google = new SRSTransformation(4326, 900913).transform(new Coordinate(19, 52));
		Coordinate osm = new SRSTransformation(4326, 3857).transform(new Coordinate(19, 52));
		assertEquals(osm.x, google.x, 1e-6);
		assertEquals(osm.y, google.y, 1e-6);
	}

	@Test
	public void vectorInMetersBecomesMapUnits() {
		// 1 km east in PL-1992 is about 0.013-0.015 degree of longitude in Poland
		MapPoint v = new SRSTransformation(2180, 4326).transformVector(new MapPoint(1000, 0));
		// transformVector converts a displacement, not a position: 1000 m east becomes a small
		// positive change in longitude and almost none in latitude.
		assertTrue(v.x > 0.010 && v.x < 0.016);
		assertEquals(0, v.y, 0.001);
	}

	@Test
	public void unknownSystemIsRejected() {
		try {
			// An unknown code must make the constructor throw IllegalArgumentException.
			new SRSTransformation(4326, 999999);
			fail("unknown EPSG code accepted");
		} catch (IllegalArgumentException expected) {
			// expected
		}
	}

	@Test
	public void geometryFitsOnlyTheSystemsCoveringIt() {
		Point warsaw = new GeometryFactory().createPoint(new Coordinate(21.0, 52.2));
		// Each point carries SRID 4326 because checkIfGeometryFitsReferenceSystem takes no source
		// code, unlike checkIfPointFitsReferenceSystem.
		warsaw.setSRID(4326);
		Point newYork = new GeometryFactory().createPoint(new Coordinate(-74.0, 40.7));
		newYork.setSRID(4326);
		assertTrue(ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(warsaw, 2180));
		assertFalse(ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(newYork, 2180));
		assertTrue(ReferenceSystemCompatibility.checkIfPointFitsReferenceSystem(new Coordinate(21, 52), 4326, 3857));
		// A NaN on one axis makes the point incorrect whatever the other axis holds.
		assertFalse(ReferenceSystemCompatibility.isMapPointCorrect(
				new GeometryFactory().createPoint(new Coordinate(Double.NaN, 1))));
	}
}
