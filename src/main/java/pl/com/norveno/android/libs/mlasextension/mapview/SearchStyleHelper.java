/*
 * Builds the single SLD rule that draws search results in one colour. Areas get a translucent fill
 * with an outline, lines get a stroke of the same width, and points get a filled circle. Each call
 * builds new symbolizers and returns them as a one-element list.
 */
package pl.com.norveno.android.libs.mlasextension.mapview;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.Stroke;

/**
 * Style of the search results (the record selection) drawn over the map: one rule for areas,
 * lines and points alike.
 */
public final class SearchStyleHelper {

    /**
     * One colour shared by fills, strokes and point marks.
     */
    static final String SEARCH_COLOR = "#FF1744";
    static final int SEARCH_FILL_OPACITY = 60;
    /**
     * Width used as is, with no multiplication by screen density, unlike SelectionStyleHolder.
     */
    static final int SEARCH_STROKE_WIDTH = 4;
    /**
     * Point size passed without density scaling.
     */
    static final float SEARCH_POINT_SIZE = 12f;

    private SearchStyleHelper() {
    }

    public static List<Rule> generateSelectionRules() {
        Rule rule = new Rule();

        PolygonSymbolizer polygon = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
        Fill fill = new Fill();
        fill.setFillColor(SEARCH_COLOR);
        fill.setFillOpacity(SEARCH_FILL_OPACITY);
        polygon.setFill(fill);
        Stroke stroke = new Stroke();
        stroke.setStrokeColor(SEARCH_COLOR);
        stroke.setStrokeWidth(SEARCH_STROKE_WIDTH);
        polygon.setStroke(stroke);
        rule.addPolygonSymbolizer(polygon);

        LineSymbolizer line = new LineSymbolizer(null, 0, Float.MAX_VALUE);
        Stroke lineStroke = new Stroke();
        lineStroke.setStrokeColor(SEARCH_COLOR);
        lineStroke.setStrokeWidth(SEARCH_STROKE_WIDTH);
        line.setStroke(lineStroke);
        rule.addLineSymbolizer(line);

        PointSymbolizer point = new PointSymbolizer(null, 0, Float.MAX_VALUE);
        point.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
        point.setPointSize(SEARCH_POINT_SIZE, null);
        point.setPointColor(SEARCH_COLOR);
        rule.addPointSymbolizer(point);

        // Capacity of one, because the list always holds exactly one rule.
        List<Rule> rules = new ArrayList<Rule>(1);
        rules.add(rule);
        return rules;
    }
}
