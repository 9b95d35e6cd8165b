/*
 * Checks MeasureHelper's geodesic helpers: bearing and distance between two longitude-latitude
 * points, the point reached at a given distance and bearing, and line length in a given reference
 * system. Bearings are in radians and distances in metres.
 */
package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;

import static org.junit.Assert.assertEquals;

/**
 * Distances and azimuths used by the go-to info panel and the scale bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeasureHelperTest {

	@Test
	public void azimuthAndDistanceBetweenWgsPoints() {
		// The bearing runs from the second point to the first, so one degree further north gives
		// 0, and the distance is about 111195 m, one degree of arc on a 6371 km sphere.
		DistanceBearing north = MeasureHelper.calcAzimuthAndDistance(new Coordinate(21, 53), new Coordinate(21, 52));
		assertEquals(0, Math.toDegrees(north.bearing), 1e-6);
		assertEquals(111195, north.distance, 200);

		DistanceBearing west = MeasureHelper.calcAzimuthAndDistance(new Coordinate(20, 52), new Coordinate(21, 52));
		assertEquals(270, Math.toDegrees(west.bearing), 0.5);
	}

	@Test
	public void pointAtDistanceIsTheInverseOfTheDistance() {
		// Arguments are latitude, longitude, metres and bearing, all angles in radians; the result
		// holds latitude in x and longitude in y, hence the swap below.
		MapPoint latLon = MeasureHelper.calcCoordsAtDistance(Math.toRadians(52), Math.toRadians(21), 5000,
				Math.toRadians(90));
		double measured = MeasureHelper.measureLineLength(
				new Coordinate[] { new Coordinate(21, 52), new Coordinate(latLon.y, latLon.x) }, 4326);
		assertEquals(5000, measured, 1);
	}

	@Test
	public void lengthIsGeodesicForDegreesAndMercatorAndPlanarForMetricSystems() {
		Coordinate[] planar = { new Coordinate(500000, 300000), new Coordinate(503000, 304000) };
		// In 2180 the length is planar: legs of 3000 m and 4000 m give exactly 5000 m.
		assertEquals(5000, MeasureHelper.measureLineLength(planar, 2180), 1e-9);

		Coordinate[] wgs = { new Coordinate(21, 52), new Coordinate(21, 53) };
		Coordinate[] mercator = new SRSTransformation(4326, 3857).getTransformation().transform(wgs);
		// Mercator units are stretched by 1/cos(latitude); the measure must not be
		assertEquals(MeasureHelper.measureLineLength(wgs, 4326), MeasureHelper.measureLineLength(mercator, 3857), 1);
	}
}
