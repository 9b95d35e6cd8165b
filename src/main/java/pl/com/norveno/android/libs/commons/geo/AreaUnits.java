package pl.com.norveno.android.libs.commons.geo;

import android.content.Context;

import pl.com.norveno.android.libs.commons.R;

/**
 * Area units. The name is stored in the settings; sqMetersPerUnit converts to square meters.
 */
public enum AreaUnits {
	SQ_METER(1d, true, R.string.units_area_sq_meter),
	ARE(100d, true, R.string.units_area_are),
	HECTARE(10000d, true, R.string.units_area_hectare),
	SQ_KILOMETER(1000000d, true, R.string.units_area_sq_kilometer),
	SQ_FOOT(0.09290304d, false, R.string.units_area_sq_foot),
	SQ_YARD(0.83612736d, false, R.string.units_area_sq_yard),
	ACRE(4046.8564224d, false, R.string.units_area_acre),
	SQ_MILE(2589988.110336d, false, R.string.units_area_sq_mile);

	public final double sqMetersPerUnit;
	public final boolean isMetric;
	public final Integer unitResId;

	AreaUnits(double sqMetersPerUnit, boolean isMetric, Integer unitResId) {
		this.sqMetersPerUnit = sqMetersPerUnit;
		this.isMetric = isMetric;
		this.unitResId = unitResId;
	}

	/**
	 * Units offered to the user, from the smallest, metric first.
	 */
	public static AreaUnits[] getOrderedValues(Context context) {
		return new AreaUnits[] { SQ_METER, ARE, HECTARE, SQ_KILOMETER, SQ_FOOT, SQ_YARD, ACRE, SQ_MILE };
	}
}
