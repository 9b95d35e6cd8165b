/*
 * Draws a fixed zig-zag sample of a line style in a view that always measures 768 by 256 pixels,
 * whatever the layout asks for. onMeasure builds the four-point path from the ratio tables. onDraw
 * strokes it with the main symbolizer's paint, first laying the underlay paint beneath it when the
 * style is DASHED_WITH_COLOR. Both symbolizers must be set before the first draw. The size is
 * static and shared by every instance, and a configuration change zeroes it so the next measure
 * rebuilds the path.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import pl.com.norveno.android.sld.LineSymbolizer;

public class StyleLinePreview extends View {

    private LineStyle lineStyle;

    /**
     * Each index pairs an x and a y fraction of the preview size; at 768 by 256 the vertices are
     * (0, 204.8), (230.4, 51.2), (514.56, 179.2) and (768, 76.8).
     */
    private static final float[] POINT_X_RATIOS = new float[] {0, 0.3f, 0.67f, 1};
    private static final float[] POINT_Y_RATIOS = new float[] {0.8f, 0.2f, 0.7f, 0.3f};

    /**
     * Static, so one size serves all previews; zero marks the path as needing a rebuild.
     */
    private static int previewWidth = 0;
    private static int previewHeight = 0;

    private Path previewPath;
    private LineSymbolizer lineSymbolizer;
    private LineSymbolizer underlaySymbolizer;

    private static final long CROSSFADE_DURATION = 100;

    public StyleLinePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    int drawCount=0;
    int measure=0;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measure = 0;
        Log.w(getClass().getName(), "onMeasure called. Total draws:"+Integer.toString(measure));

        // The null check covers an instance measured for the first time after another one has
        // already set the static size.
        if (previewPath == null || previewWidth == 0 || previewHeight == 0) {
            previewWidth = 768;
            previewHeight = 256;

            previewPath = new Path();

            if (POINT_X_RATIOS.length == POINT_Y_RATIOS.length && POINT_X_RATIOS.length != 0)
            {
                previewPath.moveTo(previewWidth * POINT_X_RATIOS[0], previewHeight * POINT_Y_RATIOS[0]);
                for (int i = 1; i < POINT_X_RATIOS.length; i++) {
                    previewPath.lineTo(previewWidth * POINT_X_RATIOS[i], previewHeight *POINT_Y_RATIOS[i]);
                }
            }
            else{
                 throw new IllegalStateException("Invalid preview line params");
            }

            setMeasuredDimension(previewWidth, previewHeight);
            return;
        }

        setMeasuredDimension(previewWidth, previewHeight);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        previewWidth = 0;
        previewHeight = 0;
        super.onConfigurationChanged(newConfig);
    }



    @Override
    protected void onDraw(Canvas canvas) {
        // A zero stroke width skips drawing entirely, underlay included.
        if (lineSymbolizer.getStroke().getStrokeWidth() != 0) {
            if (LineStyle.DASHED_WITH_COLOR.equals(lineStyle)) {
                // Drawn first so the main line's paint lies on top of it.
                canvas.drawPath(previewPath, underlaySymbolizer.getLineStrokePaint());
            }
            canvas.drawPath(previewPath, lineSymbolizer.getLineStrokePaint());
        }

        super.onDraw(canvas);
    }

    public void setUnderlaySymbolizer(LineSymbolizer lineSymbolizer) {
        this.underlaySymbolizer = lineSymbolizer;
    }

    public void setLineSymbolizer(LineSymbolizer lineSymbolizer) {
        this.lineSymbolizer = lineSymbolizer;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
        invalidate();
    }

    /**
     * Crossfades in two 50 ms halves: dim to 0.2 alpha, then apply the new style on a posted step
     * and fade back to full.
     */
    public void animatedSetLineStyle(final LineStyle lineStyle) {
        animate().alpha(0.2f).setDuration(CROSSFADE_DURATION / 2).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        setLineStyle(lineStyle);
                        // Clearing the listener keeps the fade-in's end from running this handler
                        // again and looping.
                        animate().alpha(1f).setDuration(CROSSFADE_DURATION / 2).setListener(null);
                    }
                });
            };
        });
    }

}
