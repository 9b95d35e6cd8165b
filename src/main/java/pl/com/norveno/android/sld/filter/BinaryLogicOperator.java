package pl.com.norveno.android.sld.filter;

/**
 * Logic joining two comparisons of a filter.
 */
public enum BinaryLogicOperator {
	AND, OR;

	public String getOgcName() {
		return this == AND ? "And" : "Or";
	}
}
