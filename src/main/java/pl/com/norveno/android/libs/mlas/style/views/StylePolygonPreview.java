/*
 * Draws a fixed five-corner closed shape with the polygon symbolizer: the fill first, then the
 * outline. For DASHED_WITH_COLOR the underline symbolizer's stroke goes beneath that outline. The
 * path is built from size ratios in onSizeChanged, and every setter stores its value and
 * invalidates. animatedSetFillPattern only dims and redraws the view around a pattern change made
 * on the symbolizer.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.ShapeSymbols;

/**
 * Shows a sample polygon with the current fill and outline; for DASHED_WITH_COLOR the outline is
 * drawn over the underline symbolizer's stroke.
 */
public class StylePolygonPreview extends View {

    private static final long CROSSFADE_DURATION = 100;
    /**
     * Corners are paired by index. In a 100 by 100 view they are (10,35), (55,10), (90,40),
     * (75,90) and (25,80), and close() joins the last back to the first.
     */
    private static final float[] POINT_X_RATIOS = new float[] {0.1f, 0.55f, 0.9f, 0.75f, 0.25f};
    private static final float[] POINT_Y_RATIOS = new float[] {0.35f, 0.1f, 0.4f, 0.9f, 0.8f};

    private final Path polygonPath = new Path();
    private PolygonSymbolizer polygonSymbolizer;
    private PolygonSymbolizer underlineSymbolizer;
    private FillStyle fillStyle = FillStyle.SOLID;
    private LineStyle strokeStyle = LineStyle.SOLID;

    public StylePolygonPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        polygonPath.reset();
        polygonPath.moveTo(w * POINT_X_RATIOS[0], h * POINT_Y_RATIOS[0]);
        for (int i = 1; i < POINT_X_RATIOS.length; i++) {
            polygonPath.lineTo(w * POINT_X_RATIOS[i], h * POINT_Y_RATIOS[i]);
        }
        polygonPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (polygonSymbolizer != null) {
            // Fill is skipped when the fill style is NONE or the symbolizer has no fill. The
            // outline is checked on its own, so either can show without the other.
            if (!FillStyle.NONE.equals(fillStyle) && !polygonSymbolizer.hasNoFill()) {
                canvas.drawPath(polygonPath, polygonSymbolizer.getPolygonFillPaint());
            }
            if (!LineStyle.NONE.equals(strokeStyle) && !polygonSymbolizer.hasNoStroke()) {
                if (LineStyle.DASHED_WITH_COLOR.equals(strokeStyle) && underlineSymbolizer != null) {
                    // Drawn before the outline so the dashed stroke lies on top of it.
                    canvas.drawPath(polygonPath, underlineSymbolizer.getPolygonStrokePaint());
                }
                canvas.drawPath(polygonPath, polygonSymbolizer.getPolygonStrokePaint());
            }
        }
        super.onDraw(canvas);
    }

    public void setPolygonSymbolizer(PolygonSymbolizer polygonSymbolizer) {
        this.polygonSymbolizer = polygonSymbolizer;
        invalidate();
    }

    public void setUnderlineSymbolizer(PolygonSymbolizer underlineSymbolizer) {
        this.underlineSymbolizer = underlineSymbolizer;
        invalidate();
    }

    public void setFillStyle(FillStyle fillStyle) {
        this.fillStyle = fillStyle;
        invalidate();
    }

    public void setStrokeStyle(LineStyle strokeStyle) {
        this.strokeStyle = strokeStyle;
        invalidate();
    }

    /**
     * Fades out and in around the change of the fill pattern, which the editor sets on the
     * symbolizer.
     */
    public void animatedSetFillPattern(ShapeSymbols symbol) {
        // The view fades to 20% opacity over half the fade time. The redraw posted afterwards
        // reads whatever pattern the symbolizer holds at that moment.
        animate().alpha(.2f).setDuration(CROSSFADE_DURATION / 2).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                        // Clearing the listener stops the kept listener from firing again at the
                        // end of the fade-in.
                        animate().alpha(1f).setDuration(CROSSFADE_DURATION / 2).setListener(null);
                    }
                });
            }
        });
    }
}
