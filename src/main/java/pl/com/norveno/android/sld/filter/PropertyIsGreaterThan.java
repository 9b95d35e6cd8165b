/*
 * Greater-than comparison written as SQL >; non-numeric literals compare as quoted text.
 */
package pl.com.norveno.android.sld.filter;

public class PropertyIsGreaterThan extends BinaryComparisonOperator {

	@Override
	public String getOgcName() {
		return "PropertyIsGreaterThan";
	}

	@Override
	protected String getSqlOperator() {
		return ">";
	}
}
