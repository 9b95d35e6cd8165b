/*
 * Holds a Stroke for line features and turns it into an Android Paint for drawing. The Paint is
 * built on first request and cached. It is discarded whenever the stroke or one of its attributes
 * is changed through this class, so the next request rebuilds it. Only the stroke is parcelled
 * after the base symbolizer fields, and the cached Paint is rebuilt after unparcelling.
 */
package pl.com.norveno.android.sld;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class LineSymbolizer extends BaseSymbolizer {
    public static final Parcelable.Creator<LineSymbolizer> CREATOR = new Parcelable.Creator<LineSymbolizer>() {
        public LineSymbolizer createFromParcel(Parcel in) {
            return new LineSymbolizer(in);
        }

        public LineSymbolizer[] newArray(int size) {
            return new LineSymbolizer[size];
        }
    };

    private Stroke stroke;
    /**
     * Cached paint; null means getLineStrokePaint builds it again on the next call.
     */
    private Paint lineStrokePaint = null;

    public LineSymbolizer(String name, float minScale, float maxScale) {
        super(name, minScale, maxScale);

    }

    public LineSymbolizer(Parcel pc) {
        super(pc);
        stroke = pc.readParcelable(Stroke.class.getClassLoader());
    }

    public void setStroke(Stroke stroke) {
        resetLineStrokePaint();
        this.stroke = stroke;
    }

    @SuppressWarnings("unused")
    public void setStrokePaint(Paint strokePaint) {
        lineStrokePaint = strokePaint;
    }

    /**
     * Can return null when there is no stroke or the stroke has no color; that null is cached and
     * the build is retried on each call.
     */
    public Paint getLineStrokePaint() {
        if (lineStrokePaint != null) {
            return lineStrokePaint;
        } else {
            lineStrokePaint = createLineStrokePaint();
        }
        return lineStrokePaint;
    }

    /**
     * Ignored while no stroke is set; the same holds for the width and dash setters below.
     */
    public void setStrokeColor(int color) {
        if (stroke != null) {
            stroke.setStrokeColor(color);
            resetLineStrokePaint();
        }
    }

    @SuppressWarnings("unused")
    public void setStrokeWidth(int width) {
        if (stroke != null) {
            stroke.setStrokeWidth(width);
            resetLineStrokePaint();
        }
    }

    @SuppressWarnings("unused")
    public void setStrokeDashArray(float[] dashArray) {
        if (stroke != null) {
            stroke.setStrokeDashArray(dashArray);
            resetLineStrokePaint();
        }
    }

    /**
     * Builds an anti-aliased STROKE paint with the dash pattern starting at phase 0. The alpha is
     * set after the color, so the stroke opacity overrides any alpha held in the color.
     */
    private Paint createLineStrokePaint() {

        if (stroke == null) {
            Log.e("LineSymbolizer", "Stroke is null!");
            return null;
        }
        if (stroke.getStrokeColor() != null) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(stroke.getStrokeColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke.getStrokeWidth());
            paint.setStrokeCap(stroke.getStrokeCapType());
            paint.setStrokeJoin(stroke.getStrokeJoinType());
            paint.setPathEffect(new DashPathEffect(stroke.getStrokeDashArray(), 0));
            paint.setAlpha(stroke.getStrokeOpacity());
            return paint;
        } else {
            return null;
        }
    }

    private void resetLineStrokePaint() {
        lineStrokePaint = null;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the order read in the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(stroke, flags);
    }
}
