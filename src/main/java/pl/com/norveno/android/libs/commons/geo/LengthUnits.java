package pl.com.norveno.android.libs.commons.geo;

import android.content.Context;

import pl.com.norveno.android.libs.commons.R;

/**
 * Length units. The name is stored in the settings; metersPerUnit converts to meters.
 */
public enum LengthUnits {
	METER(1d, true, R.string.units_length_meter),
	KILOMETER(1000d, true, R.string.units_length_kilometer),
	FOOT(0.3048d, false, R.string.units_length_foot),
	YARD(0.9144d, false, R.string.units_length_yard),
	MILE(1609.344d, false, R.string.units_length_mile);

	public final double metersPerUnit;
	public final boolean isMetric;
	public final int unitResId;

	LengthUnits(double metersPerUnit, boolean isMetric, int unitResId) {
		this.metersPerUnit = metersPerUnit;
		this.isMetric = isMetric;
		this.unitResId = unitResId;
	}

	/**
	 * Units offered to the user, metric first.
	 */
	public static LengthUnits[] getOrderedValues(Context context) {
		return new LengthUnits[] { METER, KILOMETER, FOOT, YARD, MILE };
	}
}
