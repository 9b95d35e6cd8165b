package pl.com.norveno.android.sld;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.sld.filter.FilterExpression;

/**
 * SLD rule: the symbolizers drawn for the features matching its filter within its scale range.
 */
public class Rule {

	public enum TextRotationType {
		/** labels follow lines, other labels are horizontal */
		AUTO,
		/** labels use the rotation set in the symbolizer (fixed or from an attribute) */
		SET
	}

	private String name = null;
	private String title = null;
	private float minScale = 0;
	private float maxScale = Float.MAX_VALUE;
	private FilterExpression filter = null;
	private final List<PolygonSymbolizer> polygonSymbolizers = new ArrayList<PolygonSymbolizer>();
	private final List<LineSymbolizer> lineSymbolizers = new ArrayList<LineSymbolizer>();
	private final List<PointSymbolizer> pointSymbolizers = new ArrayList<PointSymbolizer>();
	private final List<TextSymbolizer> textSymbolizers = new ArrayList<TextSymbolizer>();

	public Rule() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public float getMinScale() {
		return minScale;
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	public float getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * @return true when the scale denominator lies in [minScale, maxScale)
	 */
	public boolean checkIfScaleFits(double scale) {
		return scale >= minScale && scale < maxScale;
	}

	public void setFilter(FilterExpression filter) {
		this.filter = filter;
	}

	/**
	 * @return the filter as an SQL condition, or null when the rule has no filter
	 */
	public String getRuleFilterExpression() {
		if (filter == null || filter.isEmpty())
			return null;
		return filter.toSql();
	}

	public FilterExpression getFilter() {
		return filter;
	}

	public TextRotationType getTextRotationType() {
		for (TextSymbolizer ts : textSymbolizers) {
			if (ts.getRotationType() != null)
				return TextRotationType.SET;
		}
		return TextRotationType.AUTO;
	}

	public void addPolygonSymbolizer(PolygonSymbolizer symbolizer) {
		polygonSymbolizers.add(symbolizer);
	}

	public void addLineSymbolizer(LineSymbolizer symbolizer) {
		lineSymbolizers.add(symbolizer);
	}

	public void addPointSymbolizer(PointSymbolizer symbolizer) {
		pointSymbolizers.add(symbolizer);
	}

	public void addTextSymbolizer(TextSymbolizer symbolizer) {
		textSymbolizers.add(symbolizer);
	}

	public List<PolygonSymbolizer> getPolygonSymbolizers() {
		return polygonSymbolizers;
	}

	public List<LineSymbolizer> getLineSymbolizers() {
		return lineSymbolizers;
	}

	public List<PointSymbolizer> getPointSymbolizers() {
		return pointSymbolizers;
	}

	public List<TextSymbolizer> getTextSymbolizers() {
		return textSymbolizers;
	}

	public void clearPolygonSymbolizers() {
		polygonSymbolizers.clear();
	}

	public void clearLineSymbolizers() {
		lineSymbolizers.clear();
	}

	public void clearPointSymbolizers() {
		pointSymbolizers.clear();
	}

	public void clearTextSymbolizers() {
		textSymbolizers.clear();
	}
}
