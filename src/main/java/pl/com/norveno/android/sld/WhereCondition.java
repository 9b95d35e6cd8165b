package pl.com.norveno.android.sld;

/**
 * SQL condition of a style rule, with the rule's index in its style.
 */
public class WhereCondition {
	public final String whereCondition;
	public final int ruleIndex;
	public final boolean scaleFits;

	public WhereCondition(String whereCondition, int ruleIndex, boolean scaleFits) {
		this.whereCondition = whereCondition;
		this.ruleIndex = ruleIndex;
		this.scaleFits = scaleFits;
	}
}
