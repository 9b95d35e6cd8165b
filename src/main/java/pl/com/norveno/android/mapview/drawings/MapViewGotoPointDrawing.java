/*
 * Builds one style rule for go-to objects, holding one symbolizer per geometry kind (point, line,
 * polygon) plus a text label read from the description column. Widths and the halo radius are
 * multiplied by the screen density so they keep their physical size; the font uses scaledDensity
 * so it also follows the user's text size setting. Every symbolizer gets the same colour and is
 * constructed with the bounds 0 and Float.MAX_VALUE.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.sld.TextSymbolizer;

/**
 * Style of the go-to objects on the map: magenta points, lines and outlines with their
 * descriptions as labels.
 */
public final class MapViewGotoPointDrawing {

	private static final int GOTO_COLOR = Color.rgb(216, 27, 96);

	private MapViewGotoPointDrawing() {
	}

	public static List<Rule> getGoToDrawingRules(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float density = dm.density;
		Rule rule = new Rule();

		PointSymbolizer point = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		point.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		point.setPointColor(GOTO_COLOR);
		point.setPointSize(14, dm);
		point.setMarksBorderWidth(2, dm);
		rule.addPointSymbolizer(point);

		Stroke lineStroke = new Stroke();
		lineStroke.setStrokeColor(GOTO_COLOR);
		// Example: at density 2.0 the line is 6 pixels wide; the polygon outline uses the same
		// width.
		lineStroke.setStrokeWidth(3 * density);
		LineSymbolizer line = new LineSymbolizer(null, 0, Float.MAX_VALUE);
		line.setStroke(lineStroke);
		rule.addLineSymbolizer(line);

		Stroke outline = new Stroke();
		outline.setStrokeColor(GOTO_COLOR);
		outline.setStrokeWidth(3 * density);
		Fill fill = new Fill();
		fill.setFillColor(GOTO_COLOR);
		// A partial fill opacity lets the map under a polygon show through its interior.
		fill.setFillOpacity(48);
		PolygonSymbolizer polygon = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
		polygon.setStroke(outline);
		polygon.setFill(fill);
		rule.addPolygonSymbolizer(polygon);

		TextSymbolizer label = new TextSymbolizer(null, 0, Float.MAX_VALUE);
		LabelContent content = new LabelContent();
		// The label text comes from each object's description column, the text set in the
		// description dialog.
		content.addLabelColumn("description");
		label.setLabelContent(content);
		label.setLabelFillColor(GOTO_COLOR);
		label.setLabelHaloFill(Color.WHITE);
		label.setLabelHaloRadius(2 * density);
		// Example: with scaledDensity 3.0 the label font is 42 pixels.
		label.setLabelFontSize(14 * dm.scaledDensity);
		label.setLabelAnchorPointY("-0.8");
		rule.addTextSymbolizer(label);

		// Returned as a one-element list holding the single rule.
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(rule);
		return rules;
	}
}
