/*
 * Less-than comparison written as SQL <; non-numeric literals compare as quoted text.
 */
package pl.com.norveno.android.sld.filter;

public class PropertyIsLessThan extends BinaryComparisonOperator {

	@Override
	public String getOgcName() {
		return "PropertyIsLessThan";
	}

	@Override
	protected String getSqlOperator() {
		return "<";
	}
}
