package pl.com.norveno.android.libs.commons.geo;

import android.content.Context;
import android.util.Pair;

public class UnitsConverter {

	public static double convertLength(double value, LengthUnits from, LengthUnits to) {
		if (from == to) {
			return value;
		}
		return value * from.metersPerUnit / to.metersPerUnit;
	}

	public static double convertArea(double value, AreaUnits from, AreaUnits to) {
		if (from == to) {
			return value;
		}
		return value * from.sqMetersPerUnit / to.sqMetersPerUnit;
	}

	/**
	 * Converts value to the unit "to"; when that gives less than 1, steps down to smaller units of
	 * the same system (metric or imperial) until the number reaches 1. 0.5 m² asked in hectares
	 * gives (0.5, SQ_METER).
	 */
	public static Pair<Double, AreaUnits> prepareAdjustedAreaValue(double value, AreaUnits from, AreaUnits to) {
		AreaUnits unit = to;
		double converted = convertArea(value, from, unit);
		AreaUnits[] ordered = AreaUnits.values();
		while (converted < 1d && converted > 0d) {
			AreaUnits smaller = null;
			for (AreaUnits candidate : ordered) {
				if (candidate.isMetric == unit.isMetric && candidate.sqMetersPerUnit < unit.sqMetersPerUnit
						&& (smaller == null || candidate.sqMetersPerUnit > smaller.sqMetersPerUnit)) {
					smaller = candidate;
				}
			}
			if (smaller == null) {
				break;
			}
			unit = smaller;
			converted = convertArea(value, from, unit);
		}
		return new Pair<Double, AreaUnits>(converted, unit);
	}

	/**
	 * "250 m", "2 km": the whole number with the unit's short name.
	 */
	public static String prepareSimplifiedLengthString(Context context, int length, LengthUnits unit) {
		return length + " " + context.getString(unit.unitResId);
	}
}
