package pl.com.norveno.android.sld.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OGC filter of a rule: comparisons joined by logic operators. A logic operator added after
 * comparison i joins it with comparison i+1; without one, not-equal comparisons are joined by AND
 * and the others by OR.
 */
public class FilterExpression {

	private final List<BinaryComparisonOperator> comparisons = new ArrayList<BinaryComparisonOperator>();
	/** logic operator placed after the comparison with the key index */
	private final Map<Integer, BinaryLogicOperator> logicOperators = new HashMap<Integer, BinaryLogicOperator>();

	public void addBinaryComparisonOperator(BinaryComparisonOperator operator) {
		comparisons.add(operator);
	}

	/**
	 * Joins the last added comparison with the next one.
	 */
	public void addBinaryLogicOperator(BinaryLogicOperator operator) {
		logicOperators.put(comparisons.size() - 1, operator);
	}

	public List<BinaryComparisonOperator> getBinaryComparisonOperators() {
		return comparisons;
	}

	public List<BinaryComparisonOperator> getAnyExpressions() {
		return comparisons;
	}

	/**
	 * @return the logic operator between comparison i and i+1
	 */
	public BinaryLogicOperator getLogicOperatorAfter(int i) {
		BinaryLogicOperator op = logicOperators.get(i);
		if (op != null)
			return op;
		if (i + 1 < comparisons.size() && comparisons.get(i) instanceof PropertyIsNotEqualTo
				&& comparisons.get(i + 1) instanceof PropertyIsNotEqualTo)
			return BinaryLogicOperator.AND;
		return BinaryLogicOperator.OR;
	}

	public boolean isEmpty() {
		return comparisons.isEmpty();
	}

	/**
	 * @return the filter as an SQL condition (AND binds tighter than OR), empty without
	 * comparisons
	 */
	public String toSql() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < comparisons.size(); i++) {
			if (i > 0)
				sb.append(' ').append(getLogicOperatorAfter(i - 1).name()).append(' ');
			sb.append(comparisons.get(i).toSql());
		}
		return comparisons.size() > 1 ? "(" + sb + ")" : sb.toString();
	}
}
