/*
 * A FilterExpression made from comparison operators turns into a SQL condition string. Names are
 * double-quoted and text values single-quoted, with any quote in them doubled. Several conditions
 * are grouped in parentheses. They are joined by AND where an AND is added explicitly; without
 * one, equalities are joined by OR and inequalities by AND.
 */
package pl.com.norveno.android.sld;

import org.junit.Test;

import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsLessThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;

import static org.junit.Assert.assertEquals;

/**
 * Style rule filters become the SQL conditions the vector renderer selects features with.
 */
public class FilterExpressionTest {

	/**
	 * Fills in a comparison operator's property name and value and returns it, so each condition
	 * can be built in a single expression.
	 */
	private static <T extends pl.com.norveno.android.sld.filter.BinaryComparisonOperator> T op(T op, String name, String value) {
		op.setPropertyName(name);
		op.setPropertyValue(value);
		return op;
	}

	@Test
	public void classRangeWithNotEmptyTestIsOneAndedCondition() {
		FilterExpression f = new FilterExpression();
		f.addBinaryComparisonOperator(op(new PropertyIsGreaterThan(), "wiek", "40"));
		f.addBinaryLogicOperator(BinaryLogicOperator.AND);
		f.addBinaryComparisonOperator(op(new PropertyIsLessThanOrEqualTo(), "wiek", "80.5"));
		f.addBinaryLogicOperator(BinaryLogicOperator.AND);
		f.addBinaryComparisonOperator(op(new PropertyIsNotEqualTo(), "wiek", ""));
		// Numeric values such as 40 and 80.5 stay unquoted. A not-equal test against "" becomes a
		// nested pair, IS NOT NULL AND <> '', so rows with null are excluded as well.
		assertEquals("(\"wiek\" > 40 AND \"wiek\" <= 80.5 AND (\"wiek\" IS NOT NULL AND \"wiek\" <> ''))", f.toSql());
	}

	@Test
	public void uniqueValuesJoinByOrAndOthersRuleByAnd() {
		FilterExpression values = new FilterExpression();
		values.addBinaryComparisonOperator(op(new PropertyIsEqualTo(), "gat", "SO"));
		values.addBinaryComparisonOperator(op(new PropertyIsEqualTo(), "gat", "BRZ"));
		// With no logic operator added, two equalities on one column are joined by OR, and two
		// inequalities below by AND.
		assertEquals("(\"gat\" = 'SO' OR \"gat\" = 'BRZ')", values.toSql());

		FilterExpression others = new FilterExpression();
		others.addBinaryComparisonOperator(op(new PropertyIsNotEqualTo(), "gat", "SO"));
		others.addBinaryComparisonOperator(op(new PropertyIsNotEqualTo(), "gat", "BRZ"));
		assertEquals("(\"gat\" <> 'SO' AND \"gat\" <> 'BRZ')", others.toSql());
	}

	@Test
	public void quotesInNamesAndTextLiteralsAreEscaped() {
		FilterExpression f = new FilterExpression();
		f.addBinaryComparisonOperator(op(new PropertyIsEqualTo(), "opis\"x", "O'Brien"));
		// A single condition gets no parentheses; the double quote in the name and the apostrophe
		// in the value are each doubled.
		assertEquals("\"opis\"\"x\" = 'O''Brien'", f.toSql());
	}
}
