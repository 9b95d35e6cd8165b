/*
 * Covers two behaviours of RulesPointsListAdapter. First, removing a class rule merges its range
 * into the "others" rule at position 0 as a separate OR group, and the result survives writing to
 * and reading back from SLD XML. Second, a pasted rule is its own copy, so later edits to the
 * copied rule leave it unchanged. The static helpers build filters on the property "wiek".
 */
package pl.com.norveno.android.libs.mlas.style.adapters;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.graphics.Color;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldHelper;
import pl.com.norveno.android.sld.filter.BinaryComparisonOperator;
import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsLessThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Deleting a class of a classification style: its range joins the "others" rule as a group of
 * its own, which the saved SLD keeps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RuleRemovalTest {

	/**
	 * Sets the property name and value on the given operator and returns it with its own type, so
	 * callers can pass it on as a lower bound.
	 */
	private static <T extends BinaryComparisonOperator> T op(T op, String value) {
		op.setPropertyName("wiek");
		op.setPropertyValue(value);
		return op;
	}

	/**
	 * Builds the filter lower, then `<= upper`, then AND, then `<> ''`. For 0 and 40 this reads
	 * back as `("wiek" >= 0 AND "wiek" <= 40 AND ("wiek" IS NOT NULL AND "wiek" <> ''))`. The
	 * title holds both bounds on two lines.
	 */
	private static Rule classRule(BinaryComparisonOperator lower, String upper) {
		FilterExpression f = new FilterExpression();
		f.addBinaryComparisonOperator(lower);
		f.addBinaryComparisonOperator(op(new PropertyIsLessThanOrEqualTo(), upper));
		f.addBinaryLogicOperator(BinaryLogicOperator.AND);
		f.addBinaryComparisonOperator(op(new PropertyIsNotEqualTo(), ""));
		Rule rule = new Rule();
		rule.setTitle(lower.getPropertyValue() + "\n" + upper);
		rule.setFilter(f);
		return rule;
	}

	@Test
	public void deletedClassRangeIsOredIntoOthersAndKeptInTheSld() throws Exception {
		ArrayList<Rule> rules = new ArrayList<Rule>();
		FilterExpression empty = new FilterExpression();
		// Equality with an empty value renders as `("wiek" IS NULL OR "wiek" = '')`.
		empty.addBinaryComparisonOperator(op(new PropertyIsEqualTo(), ""));
		Rule others = new Rule();
		others.setTitle("Pozostałe");
		others.setFilter(empty);
		rules.add(others);
		// Classes 0–40 and 40–80, at positions 1 and 2, follow "others" at position 0.
		rules.add(classRule(op(new PropertyIsGreaterThanOrEqualTo(), "0"), "40"));
		rules.add(classRule(op(new PropertyIsGreaterThan(), "40"), "80"));
		assertFalse(FilterExpression.getFilterType(rules.get(0).getFilter()));

		// Removes the 40–80 class. Its bounds become `("wiek" > 40 AND "wiek" <= 80)`, ORed after
		// the existing "others" group; its not-empty clause is not carried over.
		RulesPointsListAdapter.removeRuleMergingIntoOthers(rules, 2);

		String othersSql = "((\"wiek\" IS NULL OR \"wiek\" = '') OR (\"wiek\" > 40 AND \"wiek\" <= 80))";
		assertEquals(2, rules.size());
		assertEquals(othersSql, rules.get(0).getRuleFilterExpression());

		Application app = RuntimeEnvironment.getApplication();
		// Writes the rules to SLD XML and parses them back, so the assertions check the round
		// trip.
		List<Rule> read = SldHelper.getRulesForStyle(app, new Style("wiek", SldHelper.createSldXml("wiek", rules)),
				app.getResources().getDisplayMetrics());
		assertEquals(othersSql, read.get(0).getRuleFilterExpression());
		// The property name can still be found on the merged filter after reading it back.
		assertEquals("wiek", FilterExpression.getFilterProrertyName(read.get(0).getFilter()));
		assertEquals("(\"wiek\" >= 0 AND \"wiek\" <= 40 AND (\"wiek\" IS NOT NULL AND \"wiek\" <> ''))",
				read.get(1).getRuleFilterExpression());

		// Removes the last class from the in-memory list, not from the parsed one. Once "others"
		// is left alone, its filter expression is null.
		RulesPointsListAdapter.removeRuleMergingIntoOthers(rules, 1);
		assertEquals(1, rules.size());
		assertNull(rules.get(0).getRuleFilterExpression());
	}

	/**
	 * Rule 1 (blue) is copied and pasted over rule 0 (red). Rule 1 is then turned green, and rule
	 * 0 must stay blue, so the paste made an independent copy.
	 */
	@Test
	public void pastedPointRuleKeepsItsColourWhenTheCopiedOneIsEdited() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ArrayList<Rule> rules = new ArrayList<Rule>();
		for (int color : new int[] { Color.RED, Color.BLUE }) {
			PointSymbolizer symbolizer = new PointSymbolizer("punkt", 0, 0);
			symbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
			symbolizer.setPointColor(color);
			Rule rule = new Rule();
			rule.addPointSymbolizer(symbolizer);
			rules.add(rule);
		}
		// The adapter works on the same list object, so the assertions read its changes directly
		// from rules.
		RulesPointsListAdapter adapter = new RulesPointsListAdapter(activity, rules, true);

		chooseOption(activity, adapter, 1, R.id.style_options_copy);
		chooseOption(activity, adapter, 0, R.id.style_options_paste);
		rules.get(1).getPointSymbolizers().get(0).setPointColor(Color.GREEN);

		assertEquals(Color.BLUE, rules.get(0).getPointSymbolizers().get(0).getPointColor());
	}

	/** Opens the options of the rule at position and clicks the option. */
	private static void chooseOption(Activity activity, RulesPointsListAdapter adapter, int position, int option) {
		// A fresh ListView serves only as the parent for getView. The options click shows a
		// DialogFragment tagged "dialog".
		adapter.getView(position, null, new ListView(activity)).findViewById(R.id.style_unique_line_options_button).performClick();
		// Runs the pending transaction so the dialog fragment and its dialog exist before they are
		// looked up.
		activity.getFragmentManager().executePendingTransactions();
		((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(option).performClick();
		// Finishes the transactions the option click triggered before the next step runs.
		activity.getFragmentManager().executePendingTransactions();
	}
}
