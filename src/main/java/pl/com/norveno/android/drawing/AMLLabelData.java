package pl.com.norveno.android.drawing;

import com.vividsolutions.jts.geom.Coordinate;

/**
 * A label to draw: text, anchor (map coordinates), rotation in degrees, the rule it belongs to
 * and its kind (1 along a line, 2 at a point).
 */
public class AMLLabelData {
	public final String text;
	public final Coordinate anchor;
	public final float rotation;
	public final int ruleIndex;
	public final int kind;

	public AMLLabelData(String text, Coordinate anchor, float rotation, int ruleIndex, int kind) {
		this.text = text;
		this.anchor = anchor;
		this.rotation = rotation;
		this.ruleIndex = ruleIndex;
		this.kind = kind;
	}
}
