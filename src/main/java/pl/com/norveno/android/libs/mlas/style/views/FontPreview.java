/*
 * Shows one point symbol centred in the view, drawn from a private copy of a symbolizer whose size
 * is fixed at 42 and whose colour is always black, so only the style and font come from the
 * source. fontSymbolizer is assigned only in setPointSymbolizer; both animated setters then change
 * that copy in place. Each animated setter fades the view to 20% alpha over half of
 * CROSSFADE_DURATION, then posts a task that changes the symbolizer, redraws and fades back to
 * full alpha over the other half.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.sld.PointSymbolizer;

public class FontPreview extends View {

    /**
     * Total crossfade length in milliseconds; each fade uses half of it, so fade-out and fade-in
     * last 50 ms each.
     */
    private static final long CROSSFADE_DURATION = 100;

    public FontPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clears the will-not-draw flag so onDraw is called for this view.
        setWillNotDraw(false);
        // Allocated once and reused by every onDraw call instead of creating a point per frame.
        canvasCenter = new PointF();
    }

    private PointSymbolizer fontSymbolizer;
    private PointF canvasCenter;

    @Override
    protected void onDraw(Canvas canvas) {
        // The centre is recomputed on each draw so it follows size changes; a 200x100 canvas gives
        // (100, 50).
        canvasCenter.set(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        DrawGeometry.drawPointOnCanvas(canvas, canvasCenter, fontSymbolizer);
        super.onDraw(canvas);
    }

    public void setPointSymbolizer(PointSymbolizer pointSymbolizer) {
        // Only the name and scale range are copied here; size and colour are overwritten below,
        // and style and font are copied one by one.
        fontSymbolizer = new PointSymbolizer(pointSymbolizer.getSldName(), pointSymbolizer.getMinScale(), pointSymbolizer.getMaxScale());
        fontSymbolizer.setPointSize(42, null);
        fontSymbolizer.setPointColor(Color.BLACK);
        fontSymbolizer.setPointStyle(pointSymbolizer.getPointStyle());
        fontSymbolizer.setPointFontName(pointSymbolizer.getPointFontName(), pointSymbolizer.getPointFontFilePath());
        fontSymbolizer.setPointFontNumber(pointSymbolizer.getPointFontNumber());
    }

    public void animatedSetFontGlyph(final MetaDatabaseHelper dbHelper, final String fontName, final int fontNumber) {
        // Fades out first; the symbol is swapped only once the fade-out has ended.
        animate().alpha(.2f).setDuration(CROSSFADE_DURATION / 2).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Posting defers the change to the view's message queue instead of running it
                // inside the animator callback.
                FontPreview.this.post(new Runnable() {
                    @Override
                    public void run() {
                        // Switches the copy to a font glyph, resolving the font by name through
                        // dbHelper, before redrawing.
                        fontSymbolizer.setPointStyle(PointSymbolizer.Marks.FONT);
                        fontSymbolizer.setPointFontName(dbHelper, fontName);
                        fontSymbolizer.setPointFontNumber(fontNumber);
                        FontPreview.this.invalidate();
                        // The listener is cleared so that the end of this fade-in does not run the
                        // swap again, since the animator keeps its listener between animations.
                        animate().alpha(1f).setDuration(CROSSFADE_DURATION / 2).setListener(null);
                    }
                });
            }
        });
    }

    public void animatedSetMark(final PointSymbolizer.Marks mark) {
        animate().alpha(.2f).setDuration(CROSSFADE_DURATION / 2).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                FontPreview.this.post(new Runnable() {
                    @Override
                    public void run() {
                        fontSymbolizer.setPointStyle(mark);
                        // Font data is cleared so the chosen mark is not drawn with leftover glyph
                        // settings.
                        fontSymbolizer.clearFontProperties();
                        FontPreview.this.invalidate();
                        FontPreview.this.animate().alpha(1f).setDuration(CROSSFADE_DURATION / 2).setListener(null);
                    }
                });
            }
        });
    }
}
