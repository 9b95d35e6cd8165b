/*
 * Draws a fixed sample string with the text symbolizer's paint, centred in the view, and draws
 * nothing while labels are switched off or no symbolizer is set. Each setter stores its value and
 * calls invalidate, so the next onDraw uses it.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.sld.TextSymbolizer;

/**
 * Shows a sample label drawn with the current text symbolizer (font size, weight, colour and
 * halo), or nothing while labels are off.
 */
public class StyleLabelPreview extends View {

    private static final String SAMPLE_TEXT = "Etykieta 123";

    private TextSymbolizer labelSymbolizer;
    private boolean labelTextVisible = true;

    public StyleLabelPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);
    }

    public void setLabelSymbolizer(TextSymbolizer textSymbolizer) {
        this.labelSymbolizer = textSymbolizer;
        invalidate();
    }

    public void setLabelTextVisable(boolean visible) {
        this.labelTextVisible = visible;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (labelTextVisible && labelSymbolizer != null) {
            float width = labelSymbolizer.getTextPaint().measureText(SAMPLE_TEXT);
            // The text is centred horizontally and clamped at 0: a 100 px text in a 300 px view
            // starts at 100, while in an 80 px view it starts at 0 instead of -10.
            float x = Math.max(0, (getWidth() - width) / 2f);
            // The baseline sits a third of the text size below the middle, so the glyph bodies
            // land near the centre: a height of 60 and a size of 30 give y = 40.
            float y = getHeight() / 2f + labelSymbolizer.getTextPaint().getTextSize() / 3f;
            labelSymbolizer.drawLabel(canvas, SAMPLE_TEXT, x, y);
        }
        super.onDraw(canvas);
    }
}
