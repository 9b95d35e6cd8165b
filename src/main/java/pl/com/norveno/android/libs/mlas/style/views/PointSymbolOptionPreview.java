/*
 * Option tile that draws one point mark, black and sized to 90% of the tile, into a square bitmap
 * and shows it as its image. Each constructor stores the mark before calling prepareView, which
 * draws it once, so the image never changes afterwards. The tile side comes from getCanvasSize in
 * OptionPreviewView.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer.Marks;

public class PointSymbolOptionPreview extends OptionPreviewView {

    private final Marks mark;
    private PointSymbolizer previewSymbolizer;

    public PointSymbolOptionPreview(Context context, Marks mark) {
        super(context);
        this.mark = mark;
        prepareView();
    }

    public PointSymbolOptionPreview(Context context, AttributeSet attrs, Marks mark) {
        super(context, attrs);
        this.mark = mark;
        prepareView();
    }

    public Marks getMark(){
        return this.mark;
    }

    private void prepareView() {
        int canvasSize = getCanvasSize();
        // Name and scale range are irrelevant here, because this symbolizer is only used to draw
        // the preview bitmap.
        previewSymbolizer = new PointSymbolizer("", 0, 0);
        //sizing to 90% of space available, so marks would not overlap with one another
        previewSymbolizer.setPointStyle(mark);
        previewSymbolizer.setPointSize((int) (canvasSize * (0.9d)), null);
        previewSymbolizer.setPointColor(Color.BLACK);

        Bitmap bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        // Integer division places the centre; a side of 101 gives (50, 50), and a side of 100
        // gives a mark size of 90.
        DrawGeometry.drawPointOnCanvas(bitmapCanvas, new PointF(canvasSize / 2, canvasSize / 2), previewSymbolizer);
        setImageBitmap(bitmap);
    }
}
