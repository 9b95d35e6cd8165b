/*
 * Shows one row of point-symbol marks to pick from and reports the mark that is tapped. The row is
 * a padded FrameLayout around a single inner view that draws each mark centred in an equal-width
 * cell, with the cell count taken from SymbolPickerActivity. Taps pass through a gesture detector
 * that turns the x position into a cell index and posts a SymbolSelectedEvent for that mark on the
 * default EventBus. Nothing is drawn or selectable until setMarks has supplied an array.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlas.activities.utils.SymbolSelectedEvent;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer.Marks;

public class SymbolPickerRowView extends FrameLayout {

    private WrappedSymbolView symbolView;
    private static final int ROW_PADDING = 8; // dp

    public SymbolPickerRowView(Context context) {
        super(context);
        init(context);
    }

    public SymbolPickerRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        symbolView = new WrappedSymbolView(context);

        // The 8 dp padding becomes pixels for the current density, for example 16 px at a density
        // of 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ROW_PADDING,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        addView(symbolView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMarks(Marks[] marks) {
        symbolView.setMarks(marks);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Width always fills the parent and height wraps, so the row is as tall as its padding
        // plus the inner view's fixed height.
        getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private static class WrappedSymbolView extends View {

        private static final int SYMBOL_HEIGHT = 28;
        private static final int SYMBOL_PADDING = 12;

        private Marks[] symbols;

        private PointSymbolizer previewSymbolizer;

        private GestureDetectorCompat gestureDetector;

        private int symbolHeightPx;
        private int symbolPaddingPx;

        public WrappedSymbolView(Context context) {
            super(context);
            init(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height is forced to the symbol height plus padding above and below; at a density of
            // 2 that is 56 + 2 × 24 = 104 px, while the width spec passes through unchanged.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(symbolHeightPx + symbolPaddingPx * 2,
                    MeasureSpec.EXACTLY));
        }

        public void setMarks(Marks[] _symbols) {
            symbols = _symbols;
            invalidate();
        }

        private void init(Context context) {

            symbolHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SYMBOL_HEIGHT, getResources()
                    .getDisplayMetrics());
            symbolPaddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SYMBOL_PADDING,
                    getResources().getDisplayMetrics());

            previewSymbolizer = new PointSymbolizer("", 0, 0);
            previewSymbolizer.setPointColor(Color.BLACK);

            gestureDetector = new GestureDetectorCompat(context, new SymbolGestureDetector());

            setWillNotDraw(false);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Answering true for ACTION_DOWN keeps the following events coming; without it the
            // detector would never see the up event of a tap.
            return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
                    || event.getAction() == MotionEvent.ACTION_DOWN;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (symbols == null) {
                return;
            }

            canvas.drawColor(getResources().getColor(android.R.color.transparent));

            // Each mark gets an equal slice of the width; with 600 px and 4 symbols per row, each
            // cell is 150 px wide.
            int cellWidthPX = canvas.getWidth() / SymbolPickerActivity.getSymbolsPerRow(getContext());

            previewSymbolizer.setPointSize(symbolHeightPx, null);

            for (int i = 0; i < symbols.length; i++) {
                Marks symbol = symbols[i];

                canvas.save();

                // Shifting the canvas to the cell's left edge lets every mark be drawn at the same
                // local centre point.
                canvas.translate(cellWidthPX * i, 0);

                previewSymbolizer.setPointStyle(symbol);
                // The point sits at the cell's horizontal middle and at the view's vertical
                // middle, because the padding is added to half the symbol height.
                DrawGeometry.drawPointOnCanvas(canvas, new PointF(cellWidthPX * 0.5f, symbolHeightPx * 0.5f
                        + symbolPaddingPx), previewSymbolizer);

                canvas.restore();
            }
        }

        private class SymbolGestureDetector extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                // taps are not handled until symbols are set
                if (symbols == null) {
                    return false;
                }

                // Multiplying x by the cell count before dividing by the width avoids rounding the
                // cell width first; with 4 per row, a 600 px width and a tap at 350 px, 1400 / 600
                // gives index 2.
                int x = (int) Math.floor(e.getX() * SymbolPickerActivity.getSymbolsPerRow(getContext()));
                int symbolIndex = x / getWidth();
                // Taps on empty cells past the last mark are consumed but post nothing.
                if (symbolIndex < symbols.length) {
                    EventBus.getDefault().post(new SymbolSelectedEvent(symbols[symbolIndex]));
                }

                return true;
            }
        }
    }
}
