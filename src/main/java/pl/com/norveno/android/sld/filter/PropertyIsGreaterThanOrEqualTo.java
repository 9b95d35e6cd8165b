/*
 * Greater-or-equal comparison written as SQL >=; non-numeric literals compare as quoted text.
 */
package pl.com.norveno.android.sld.filter;

public class PropertyIsGreaterThanOrEqualTo extends BinaryComparisonOperator {

	@Override
	public String getOgcName() {
		return "PropertyIsGreaterThanOrEqualTo";
	}

	@Override
	protected String getSqlOperator() {
		return ">=";
	}
}
