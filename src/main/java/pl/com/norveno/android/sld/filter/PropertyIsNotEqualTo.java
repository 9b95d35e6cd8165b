/*
 * Inequality written as SQL <>; groups made only of these are joined by AND unless an operator is
 * set.
 */
package pl.com.norveno.android.sld.filter;

public class PropertyIsNotEqualTo extends BinaryComparisonOperator {

	@Override
	public String getOgcName() {
		return "PropertyIsNotEqualTo";
	}

	@Override
	protected String getSqlOperator() {
		return "<>";
	}
}
