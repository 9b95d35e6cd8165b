/*
 * Draws the point symbolizer at the view's centre through DrawGeometry.drawPointOnCanvas, with the
 * halo symbolizer drawn first while halo is on. The setters store the symbolizers and the halo
 * flag, then invalidate. The two animated methods change the point symbolizer itself inside a
 * short fade, so the new symbol appears while the view is dimmed.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.sld.PointSymbolizer;

/**
 * Shows the point symbol as it will be drawn on the map, over its halo when the halo is on.
 */
public class StylePointPreview extends View {

    /**
     * Total fade time in milliseconds; each half, out and in, takes 50.
     */
    private static final long CROSSFADE_DURATION = 100;

    private final PointF canvasCenter = new PointF();
    private PointSymbolizer pointSymbolizer;
    private PointSymbolizer haloSymbolizer;
    private boolean halo;

    public StylePointPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setPointSymbolizer(PointSymbolizer pointSymbolizer) {
        this.pointSymbolizer = pointSymbolizer;
        invalidate();
    }

    public void setHaloSymbolizer(PointSymbolizer haloSymbolizer) {
        this.haloSymbolizer = haloSymbolizer;
        invalidate();
    }

    public void setHalo(boolean halo) {
        this.halo = halo;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The centre is taken again on every draw, so it follows size changes.
        canvasCenter.set(getWidth() / 2f, getHeight() / 2f);
        // The halo goes first, so the point symbol is painted over it.
        if (halo && haloSymbolizer != null) {
            DrawGeometry.drawPointOnCanvas(canvas, canvasCenter, haloSymbolizer);
        }
        if (pointSymbolizer != null) {
            DrawGeometry.drawPointOnCanvas(canvas, canvasCenter, pointSymbolizer);
        }
        super.onDraw(canvas);
    }

    /**
     * Fades out, turns the symbol into the font's glyph, and fades back in.
     */
    public void animatedSetFontGlyph(final MetaDatabaseHelper dbHelper, final String fontName, final int fontNumber) {
        crossfade(new Runnable() {
            @Override
            public void run() {
                // This runs on the UI thread after the fade-out. pointSymbolizer must already be
                // set, since it is dereferenced here.
                pointSymbolizer.setPointStyle(PointSymbolizer.Marks.FONT);
                pointSymbolizer.setPointFontName(dbHelper, fontName);
                pointSymbolizer.setPointFontNumber(fontNumber);
            }
        });
    }

    /**
     * Fades out, turns the symbol into the mark, and fades back in.
     */
    public void animatedSetMark(final PointSymbolizer.Marks mark) {
        crossfade(new Runnable() {
            @Override
            public void run() {
                pointSymbolizer.setPointStyle(mark);
                // Switching to a mark drops any font name and glyph number left over from a font
                // symbol.
                pointSymbolizer.clearFontProperties();
            }
        });
    }

    /**
     * Fades to 20% opacity over half the duration. It then posts the change to the view's message
     * queue, redraws, and fades back to full opacity.
     */
    private void crossfade(final Runnable change) {
        animate().alpha(.2f).setDuration(CROSSFADE_DURATION / 2).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        change.run();
                        invalidate();
                        // setListener(null) is needed because the view's animator keeps its
                        // listener between animations. Without it, the end of the fade-in would
                        // run the change again and start another fade.
                        animate().alpha(1f).setDuration(CROSSFADE_DURATION / 2).setListener(null);
                    }
                });
            }
        });
    }
}
