/*
 * Less-or-equal comparison written as SQL <=; non-numeric literals compare as quoted text.
 */
package pl.com.norveno.android.sld.filter;

public class PropertyIsLessThanOrEqualTo extends BinaryComparisonOperator {

	@Override
	public String getOgcName() {
		return "PropertyIsLessThanOrEqualTo";
	}

	@Override
	protected String getSqlOperator() {
		return "<=";
	}
}
