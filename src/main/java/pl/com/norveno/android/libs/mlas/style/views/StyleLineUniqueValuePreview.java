/*
 * Draws one line rule as a three-segment zig-zag across the view with the line symbolizer's paint.
 * For DASHED_WITH_COLOR the underlay symbolizer's paint goes first, beneath it. The path is built
 * from size ratios in onSizeChanged, and each setter invalidates so that onDraw picks up the new
 * symbolizer or style.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.sld.LineSymbolizer;

/**
 * Small preview of one rule's line in the rules list: a zig-zag across the view, drawn over the
 * underlay line for DASHED_WITH_COLOR.
 */
public class StyleLineUniqueValuePreview extends View {

    /**
     * X and Y ratios are paired by index. In a 200 by 40 view the corners are (10,30), (70,10),
     * (130,30) and (190,10).
     */
    private static final float[] POINT_X_RATIOS = new float[] {0.05f, 0.35f, 0.65f, 0.95f};
    private static final float[] POINT_Y_RATIOS = new float[] {0.75f, 0.25f, 0.75f, 0.25f};

    private final Path previewPath = new Path();
    private LineStyle lineStyle = LineStyle.SOLID;
    private LineSymbolizer lineSymbolizer;
    private LineSymbolizer underlaySymbolizer;

    public StyleLineUniqueValuePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path is rebuilt on each size change, so the zig-zag spans the current width and
        // height.
        previewPath.reset();
        previewPath.moveTo(w * POINT_X_RATIOS[0], h * POINT_Y_RATIOS[0]);
        for (int i = 1; i < POINT_X_RATIOS.length; i++) {
            previewPath.lineTo(w * POINT_X_RATIOS[i], h * POINT_Y_RATIOS[i]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn without a symbolizer, with the style NONE, or with a stroke width of 0.
        if (lineSymbolizer != null && !LineStyle.NONE.equals(lineStyle)
                && lineSymbolizer.getStroke().getStrokeWidth() != 0) {
            if (LineStyle.DASHED_WITH_COLOR.equals(lineStyle) && underlaySymbolizer != null) {
                // The underlay goes first so the dashed line is painted on top of it.
                canvas.drawPath(previewPath, underlaySymbolizer.getLineStrokePaint());
            }
            canvas.drawPath(previewPath, lineSymbolizer.getLineStrokePaint());
        }
        super.onDraw(canvas);
    }

    public void setLineSymbolizer(LineSymbolizer lineSymbolizer) {
        this.lineSymbolizer = lineSymbolizer;
        invalidate();
    }

    public void setUnderlaySymbolizer(LineSymbolizer underlaySymbolizer) {
        this.underlaySymbolizer = underlaySymbolizer;
        invalidate();
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
        invalidate();
    }
}
