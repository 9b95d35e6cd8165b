/*
 * Checks conversions between length and area units against exact factors, and the choice of a
 * display unit for an area value.
 */
package pl.com.norveno.android.libs.commons.geo;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * Unit conversions used by the scale bar and the entered polygon area.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UnitsConverterTest {

	@Test
	public void convertsLengthsAndAreasBetweenUnits() {
		// The expected values follow from 1 mile = 1609.344 m, 1 mile = 1760 yards, 1 ha = 10000
		// m² (so 2.5 ha gives 25000 m²) and 1 acre = 4046.8564224 m².
		assertEquals(1.0, UnitsConverter.convertLength(1609.344, LengthUnits.METER, LengthUnits.MILE), 1e-9);
		assertEquals(1760.0, UnitsConverter.convertLength(1, LengthUnits.MILE, LengthUnits.YARD), 1e-9);
		assertEquals(2.5, UnitsConverter.convertLength(2500, LengthUnits.METER, LengthUnits.KILOMETER), 1e-9);
		assertEquals(25000.0, UnitsConverter.convertArea(2.5, AreaUnits.HECTARE, AreaUnits.SQ_METER), 1e-9);
		assertEquals(1.0, UnitsConverter.convertArea(4046.8564224, AreaUnits.SQ_METER, AreaUnits.ACRE), 1e-9);
	}

	@Test
	public void adjustedAreaStepsDownToASmallerUnitOfTheSameSystem() {
		// The value is given in square metres, with hectare as the third argument. In these three
		// cases the result lands in the largest of m², are and ha that keeps the value at or above
		// 1. So 0.5 m² stays 0.5 m², 500 m² becomes 5 are at 100 m² each, and 30000 m² becomes 3
		// ha.
		Pair<Double, AreaUnits> small = UnitsConverter.prepareAdjustedAreaValue(0.5, AreaUnits.SQ_METER, AreaUnits.HECTARE);
		assertEquals(AreaUnits.SQ_METER, small.second);
		assertEquals(0.5, small.first, 1e-9);
		Pair<Double, AreaUnits> are = UnitsConverter.prepareAdjustedAreaValue(500, AreaUnits.SQ_METER, AreaUnits.HECTARE);
		assertEquals(AreaUnits.ARE, are.second);
		assertEquals(5.0, are.first, 1e-9);
		Pair<Double, AreaUnits> big = UnitsConverter.prepareAdjustedAreaValue(30000, AreaUnits.SQ_METER, AreaUnits.HECTARE);
		assertEquals(AreaUnits.HECTARE, big.second);
		assertEquals(3.0, big.first, 1e-9);
	}
}
