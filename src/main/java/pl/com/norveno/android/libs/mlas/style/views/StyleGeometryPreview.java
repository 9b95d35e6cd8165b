/*
 * Fixed 512x256 view that shows a sample geometry styled by each symbolizer of a Rule that matches
 * the layer type: a centred point, a four-vertex polyline or a closed four-vertex polygon. Shapes
 * are given as coordinate ratios that onMeasure scales by 512 and 256 into a point or Path; onDraw
 * then applies the symbolizers once setPreview has supplied a non-null rule. Any layer type other
 * than POINT or LINE, null included, is handled as a polygon.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.vividsolutions.jts.geom.Geometry;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;

public class StyleGeometryPreview extends View {

    private static final float POINT_X_RATIO = 0.5f;
    private static final float POINT_Y_RATIO = 0.5f;
    /**
     * Each X ratio pairs with the Y ratio at the same index; the arrays must be equal in length
     * and non-empty, or onMeasure throws. The pair (0.3, 0.2) becomes (153.6, 51.2).
     */
    private static final float[] LINE_POINT_X_RATIOS = {0f, 0.3f, 0.67f, 1f};
    private static final float[] LINE_POINT_Y_RATIOS = {0.8f, 0.2f, 0.7f, 0.3f};
    private static final float[] POLYGON_POINT_X_RATIOS = {0.25f, 0.15f, 0.8f, 0.7f};
    private static final float[] POLYGON_POINT_Y_RATIOS = {0.1f, 0.8f, 0.95f, 0.3f};

    private LayerVector.LayerVectorType layerType;

    public StyleGeometryPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    private PointF canvasCenter;
    private Geometry geometry;
    private Path previewPath;
    private Rule rule;
    private boolean isInitialized = false;

    /**
     * Stores the style and type without asking for layout or redraw; the shape follows whatever
     * layerType holds at the next measure.
     */
    public void setPreview(LayerVector.LayerVectorType layerType, Rule rule){
        this.rule = rule;
        this.layerType = layerType;
        isInitialized = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The preview shape is rebuilt on every measure for the current layer type.
        if (LayerVector.LayerVectorType.POINT.equals(layerType)) {
            canvasCenter = new PointF();
            // The centre of the fixed 512x256 area, (256, 128).
            canvasCenter.set(512 / 2f, 256 / 2f);
        } else if (LayerVector.LayerVectorType.LINE.equals(layerType)) {
            previewPath = new Path();
            if (LINE_POINT_X_RATIOS.length != LINE_POINT_Y_RATIOS.length || LINE_POINT_X_RATIOS.length == 0)
                throw new IllegalStateException("Invalid preview line params");
            previewPath.moveTo(LINE_POINT_X_RATIOS[0] * 512, LINE_POINT_Y_RATIOS[0] * 256);
            for (int i = 1; i < LINE_POINT_X_RATIOS.length; i++)
                previewPath.lineTo(LINE_POINT_X_RATIOS[i] * 512, LINE_POINT_Y_RATIOS[i] * 256);
        } else {
            if (POLYGON_POINT_X_RATIOS.length != POLYGON_POINT_Y_RATIOS.length || POLYGON_POINT_X_RATIOS.length == 0)
                throw new IllegalStateException("Invalid preview polygon params");
            int polygonPointCount = POLYGON_POINT_X_RATIOS.length;
            previewPath = new Path();

            previewPath.moveTo(POLYGON_POINT_X_RATIOS[0] * 512, POLYGON_POINT_Y_RATIOS[0] * 256);
            for (int i = 1; i < polygonPointCount; i++)
                previewPath.lineTo(POLYGON_POINT_X_RATIOS[i] * 512, POLYGON_POINT_Y_RATIOS[i] * 256);
            // Closing the path joins the last vertex back to the first so the fill and outline
            // form a ring.
            previewPath.close();
        }
        // The requested measure specs are ignored; the view always measures 512x256.
        setMeasuredDimension(512, 256);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setPreview has run with a non-null rule.
        if (isInitialized && rule != null) {
            if (LayerVector.LayerVectorType.POINT.equals(layerType)) {
                for (PointSymbolizer symbolizer : rule.getPointSymbolizers())
                    DrawGeometry.drawPointOnCanvas(canvas, canvasCenter, symbolizer);
            } else if (LayerVector.LayerVectorType.LINE.equals(layerType)) {
                for (LineSymbolizer symbolizer : rule.getLineSymbolizers())
                    canvas.drawPath(previewPath, symbolizer.getLineStrokePaint());
            } else {
                for (PolygonSymbolizer symbolizer : rule.getPolygonSymbolizers()) {
                    // Fill is drawn before stroke so the outline sits on top; a missing fill or
                    // stroke paint is simply skipped.
                    if (symbolizer.getPolygonFillPaint() != null)
                        canvas.drawPath(previewPath, symbolizer.getPolygonFillPaint());
                    if (symbolizer.getPolygonStrokePaint() != null)
                        canvas.drawPath(previewPath, symbolizer.getPolygonStrokePaint());
                }
            }
        }
        super.onDraw(canvas);
    }
}
