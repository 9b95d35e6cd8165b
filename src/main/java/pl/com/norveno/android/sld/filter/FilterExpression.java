package pl.com.norveno.android.sld.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * OGC filter of a rule: one group of comparisons and nested groups joined by the group's logic
 * operator (an ogc:And or ogc:Or element). Without an operator, a group of "not equal"
 * comparisons is joined by AND (the "others" rule of unique values) and any other by OR.
 */
public class FilterExpression {

	private final List<BinaryComparisonOperator> comparisons = new ArrayList<BinaryComparisonOperator>();
	private final List<FilterExpression> expressions = new ArrayList<FilterExpression>();
	private BinaryLogicOperator logicOperator = null;

	public void addBinaryComparisonOperator(BinaryComparisonOperator operator) {
		comparisons.add(operator);
	}

	/**
	 * Sets the operator joining the members of this group, before or after they are added.
	 */
	public void addBinaryLogicOperator(BinaryLogicOperator operator) {
		logicOperator = operator;
	}

	/**
	 * Adds a nested group, joined with the other members by this group's operator.
	 */
	public void addExpression(FilterExpression expression) {
		expressions.add(expression);
	}

	public List<BinaryComparisonOperator> getBinaryComparisonOperators() {
		return comparisons;
	}

	public List<BinaryComparisonOperator> getAnyExpressions() {
		return comparisons;
	}

	public List<FilterExpression> getExpressions() {
		return expressions;
	}

	/**
	 * @return the operator joining the members of this group
	 */
	public BinaryLogicOperator getLogicOperator() {
		if (logicOperator != null)
			return logicOperator;
		if (comparisons.isEmpty())
			return BinaryLogicOperator.OR;
		for (BinaryComparisonOperator op : comparisons) {
			if (!(op instanceof PropertyIsNotEqualTo))
				return BinaryLogicOperator.OR;
		}
		return BinaryLogicOperator.AND;
	}

	public boolean isEmpty() {
		for (FilterExpression e : expressions) {
			if (!e.isEmpty())
				return false;
		}
		return comparisons.isEmpty();
	}

	/**
	 * @return the filter as an SQL condition, empty without comparisons
	 */
	public String toSql() {
		List<String> parts = new ArrayList<String>();
		for (BinaryComparisonOperator op : comparisons)
			parts.add(op.toSql());
		for (FilterExpression e : expressions) {
			if (!e.isEmpty())
				parts.add(e.toSql());
		}
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (sb.length() > 0)
				sb.append(' ').append(getLogicOperator().name()).append(' ');
			sb.append(part);
		}
		return parts.size() > 1 ? "(" + sb + ")" : sb.toString();
	}

	/**
	 * @return true for a unique-values style (its "others" rule excludes the values with "not
	 * equal" comparisons), false for a classification
	 */
	public static boolean getFilterType(FilterExpression expression) {
		return expression != null && !expression.comparisons.isEmpty()
				&& expression.comparisons.get(0) instanceof PropertyIsNotEqualTo;
	}

	/**
	 * @return the attribute the filter compares, or null without comparisons
	 */
	public static String getFilterProrertyName(FilterExpression expression) {
		if (expression == null)
			return null;
		if (!expression.comparisons.isEmpty())
			return expression.comparisons.get(0).getPropertyName();
		for (FilterExpression e : expression.expressions) {
			String name = getFilterProrertyName(e);
			if (name != null)
				return name;
		}
		return null;
	}
}
