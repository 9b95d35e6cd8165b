/*
 * Returns a newly built symbolizer suited to a geometry type, drawn in a single highlight colour.
 * Stroke width and point size are given in dp and multiplied by the display density of the passed
 * context.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.commons;

import android.content.Context;
import android.util.DisplayMetrics;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Symbolizers for objects picked on the map by identification tools, one per geometry type.
 */
public final class SelectionStyleHolder {

    /**
     * Colour shared by fills, strokes and point marks.
     */
    static final String SELECTION_COLOR = "#FFEA00";
    static final int SELECTION_FILL_OPACITY = 90;
    /**
     * Sizes in dp; the method converts them to pixels.
     */
    static final int SELECTION_STROKE_DIP = 3;
    static final int SELECTION_POINT_DIP = 12;

    private SelectionStyleHolder() {
    }

    /**
     * Points (also multipoints and text) get a circle mark, lines a stroke, everything else a
     * filled area with an outline.
     */
    public static BaseSymbolizer getSelectionSymbolizerFor(Context context, GeometryType geometryType) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The width is rounded and kept at least 1 px. For example, density 2.0 gives 6 px, and
        // density 0.1 gives 0.3, which rounds to 0 and is raised to 1.
        int strokeWidth = Math.max(1, Math.round(SELECTION_STROKE_DIP * metrics.density));
        // A null type is treated as a polygon and ends up in the default branch.
        GeometryType type = geometryType == null ? GeometryType.POLYGON : geometryType;
        switch (type) {
            case POINT:
            case MULTIPOINT:
            case TEXT: {
                PointSymbolizer point = new PointSymbolizer(null, 0, Float.MAX_VALUE);
                point.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
                // The point size is neither rounded nor clamped; for example, 12 dp at density 1.5
                // gives 18.0.
                point.setPointSize(SELECTION_POINT_DIP * metrics.density, null);
                point.setPointColor(SELECTION_COLOR);
                return point;
            }
            case LINESTRING:
            case MULTILINESTRING: {
                LineSymbolizer line = new LineSymbolizer(null, 0, Float.MAX_VALUE);
                Stroke stroke = new Stroke();
                stroke.setStrokeColor(SELECTION_COLOR);
                stroke.setStrokeWidth(strokeWidth);
                line.setStroke(stroke);
                return line;
            }
            // Polygons, multipolygons and every other type not listed above get a filled area.
            default: {
                PolygonSymbolizer polygon = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
                Fill fill = new Fill();
                fill.setFillColor(SELECTION_COLOR);
                fill.setFillOpacity(SELECTION_FILL_OPACITY);
                polygon.setFill(fill);
                Stroke stroke = new Stroke();
                stroke.setStrokeColor(SELECTION_COLOR);
                stroke.setStrokeWidth(strokeWidth);
                polygon.setStroke(stroke);
                return polygon;
            }
        }
    }
}
