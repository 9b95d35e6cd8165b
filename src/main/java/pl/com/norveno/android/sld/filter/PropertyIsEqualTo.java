/*
 * Equality comparison written as SQL =; an empty literal also matches NULL.
 */
package pl.com.norveno.android.sld.filter;

public class PropertyIsEqualTo extends BinaryComparisonOperator {

	@Override
	public String getOgcName() {
		return "PropertyIsEqualTo";
	}

	@Override
	protected String getSqlOperator() {
		return "=";
	}
}
