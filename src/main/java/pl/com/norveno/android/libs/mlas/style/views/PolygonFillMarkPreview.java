/*
 * Option tile that draws one polygon fill mark in black with a stroke width of 4 into a square
 * bitmap and shows it as its image. Both constructors store the shape before calling prepareView,
 * so the image is built once, with the side length given by getCanvasSize from OptionPreviewView.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import pl.com.norveno.android.sld.BitmapFillFactory;
import pl.com.norveno.android.sld.PolygonFillDataSet;
import pl.com.norveno.android.sld.ShapeSymbols;

public class PolygonFillMarkPreview extends OptionPreviewView {

    private static final int DEFAULT_STROKE_WIDTH = 4;
    private final ShapeSymbols shape;

    public PolygonFillMarkPreview(Context context, ShapeSymbols shape) {
        super(context);
        this.shape = shape;
        prepareView();
    }

    public PolygonFillMarkPreview(Context context, AttributeSet attrs, ShapeSymbols shape) {
        super(context, attrs);
        this.shape = shape;
        prepareView();
    }

    private void prepareView() {
        int canvasSize = getCanvasSize();

        PolygonFillDataSet previewMarkParams = new PolygonFillDataSet();
        previewMarkParams.setBitmapFillColor(Color.BLACK);
        previewMarkParams.setMarkStrokeColor(Color.BLACK);
        previewMarkParams.setMarkStrokeWidth(DEFAULT_STROKE_WIDTH);
        // The mark type is passed as the text form of the shape value.
        previewMarkParams.setMarkType(shape.toString());

        Bitmap bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        // The canvas wraps the bitmap, so the mark is drawn straight into the image set below.
        BitmapFillFactory.drawMarkOnCanvas(previewMarkParams, new Canvas(bitmap));

        setImageBitmap(bitmap);
    }
}
