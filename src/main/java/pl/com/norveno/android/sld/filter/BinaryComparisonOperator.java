package pl.com.norveno.android.sld.filter;

/**
 * Comparison of an attribute with a literal (OGC filter).
 */
public abstract class BinaryComparisonOperator {

	private String propertyName;
	private String propertyValue;

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	/**
	 * @return the OGC element name, e.g. "PropertyIsEqualTo"
	 */
	public abstract String getOgcName();

	/**
	 * @return the SQL comparison operator
	 */
	protected abstract String getSqlOperator();

	/**
	 * @return the comparison as SQL; a numeric literal is compared as a number, other literals
	 * as quoted text
	 */
	public String toSql() {
		String column = "\"" + propertyName.replace("\"", "\"\"") + "\"";
		String value = propertyValue == null ? "" : propertyValue;
		String literal;
		if (isNumber(value)) {
			literal = value.trim();
		} else {
			literal = "'" + value.replace("'", "''") + "'";
		}
		if (value.isEmpty()) {
			// an empty literal stands for an empty attribute, NULL included
			if ("=".equals(getSqlOperator()))
				return "(" + column + " IS NULL OR " + column + " = '')";
			if ("<>".equals(getSqlOperator()))
				return "(" + column + " IS NOT NULL AND " + column + " <> '')";
		}
		return column + " " + getSqlOperator() + " " + literal;
	}

	static boolean isNumber(String value) {
		String v = value.trim();
		if (v.isEmpty())
			return false;
		try {
			Double.parseDouble(v);
			return !v.endsWith("d") && !v.endsWith("D") && !v.endsWith("f") && !v.endsWith("F");
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * @return a new comparison of the OGC element name, or null for an unknown one
	 */
	public static BinaryComparisonOperator forOgcName(String name) {
		if ("PropertyIsEqualTo".equals(name))
			return new PropertyIsEqualTo();
		if ("PropertyIsNotEqualTo".equals(name))
			return new PropertyIsNotEqualTo();
		if ("PropertyIsGreaterThan".equals(name))
			return new PropertyIsGreaterThan();
		if ("PropertyIsGreaterThanOrEqualTo".equals(name))
			return new PropertyIsGreaterThanOrEqualTo();
		if ("PropertyIsLessThan".equals(name))
			return new PropertyIsLessThan();
		if ("PropertyIsLessThanOrEqualTo".equals(name))
			return new PropertyIsLessThanOrEqualTo();
		return null;
	}
}
