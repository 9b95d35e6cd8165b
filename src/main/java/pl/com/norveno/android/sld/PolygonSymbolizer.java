/*
 * Adds a fill and an outline stroke, either of which may be null, to the base name and scale
 * range. Both Paints are built lazily and cached. Each setter here that changes the fill or stroke
 * clears the matching cache, so the next get rebuilds it. Changes made directly on the Fill or
 * Stroke returned by the getters do not clear the cache. Parcelling writes the base fields, then
 * the fill, then the stroke.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Symbolizer for polygons: a fill (solid or pattern) and an outline stroke, each optional.
 */
public class PolygonSymbolizer extends BaseSymbolizer {

	public static final Parcelable.Creator<PolygonSymbolizer> CREATOR = new Parcelable.Creator<PolygonSymbolizer>() {
		public PolygonSymbolizer createFromParcel(Parcel in) {
			return new PolygonSymbolizer(in);
		}

		public PolygonSymbolizer[] newArray(int size) {
			return new PolygonSymbolizer[size];
		}
	};

	private Fill fill;
	private Stroke stroke;
	/**
	 * The cached Paints are not parcelled; an unparcelled symbolizer builds them again on first
	 * use.
	 */
	private Paint fillPaint = null;
	private Paint strokePaint = null;

	public PolygonSymbolizer(String name, float minScale, float maxScale) {
		super(name, minScale, maxScale);
	}

	public PolygonSymbolizer(Parcel pc) {
		super(pc);
		fill = pc.readParcelable(Fill.class.getClassLoader());
		stroke = pc.readParcelable(Stroke.class.getClassLoader());
	}

	public Fill getFill() {
		return fill;
	}

	public void setFill(Fill fill) {
		this.fill = fill;
		fillPaint = null;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
		strokePaint = null;
	}

	public boolean hasNoFill() {
		// A fill counts only when it has a colour or a pattern mark.
		return fill == null || (fill.getFillColor() == null && !fill.isPatternFill());
	}

	public boolean hasNoStroke() {
		return stroke == null || stroke.getStrokeColor() == null;
	}

	public boolean hasPatternFill() {
		return fill != null && fill.isPatternFill();
	}

	public boolean hasSolidStroke() {
		return !hasNoStroke() && stroke.isSolidLine();
	}

	/**
	 * @return the mark name of a pattern fill, or null
	 */
	public String getFillPatternType() {
		return fill == null ? null : fill.getFillMark();
	}

	/**
	 * @return the main colour with its alpha: the fill colour (with the fill opacity), or for
	 * pattern and missing fills the stroke colour
	 */
	public int getMainColor() {
		if (fill != null && fill.getFillColor() != null && !fill.isPatternFill())
			return (fill.getFillColor() & 0x00FFFFFF) | (fill.getFillOpacity() << 24);
		if (fill != null && fill.isPatternFill())
			return fill.getFillMarkStrokeColor();
		if (stroke != null && stroke.getStrokeColor() != null)
			return stroke.getStrokeColor();
		// Black is the fallback when there is neither a fill nor a stroke colour.
		return Color.BLACK;
	}

	public int getMainColorWithoutAlpha() {
		return getMainColor() | 0xFF000000;
	}

	/**
	 * Sets the main colour (fill or pattern mark) keeping its current opacity.
	 */
	public void setMainColorPreservingAlpha(int color) {
		if (fill == null)
			fill = new Fill();
		// Either path stores an opaque colour and leaves the opacity untouched, which keeps the
		// current alpha.
		if (fill.isPatternFill())
			fill.setFillMarkStrokeColor(color | 0xFF000000);
		else
			fill.setFillColor(color);
		fillPaint = null;
	}

	/**
	 * @param alpha fill opacity 0..255
	 */
	public void setFillColorAlpha(int alpha) {
		// Without a fill the call does nothing; unlike setMainColorPreservingAlpha, it creates no
		// fill.
		if (fill == null)
			return;
		fill.setFillOpacity(alpha);
		fillPaint = null;
	}

	public void setStrokeColor(int color) {
		// Each stroke setter does nothing when there is no stroke.
		if (stroke != null) {
			stroke.setStrokeColor(color);
			strokePaint = null;
		}
	}

	public void setStrokeWidth(int width) {
		if (stroke != null) {
			stroke.setStrokeWidth(width);
			strokePaint = null;
		}
	}

	public void setStrokeDashArray(float[] dashArray) {
		if (stroke != null) {
			stroke.setStrokeDashArray(dashArray);
			strokePaint = null;
		}
	}

	/**
	 * @return the paint of the outline, or null without a stroke
	 */
	public Paint getPolygonStrokePaint() {
		if (strokePaint == null && !hasNoStroke()) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(stroke.getStrokeColor());
			paint.setStrokeWidth(stroke.getStrokeWidth());
			paint.setStrokeCap(stroke.getStrokeCapType());
			paint.setStrokeJoin(stroke.getStrokeJoinType());
			paint.setPathEffect(new DashPathEffect(stroke.getStrokeDashArray(), 0));
			// The alpha is set after the colour, so the stroke opacity replaces the alpha of the
			// stroke colour.
			paint.setAlpha(stroke.getStrokeOpacity());
			strokePaint = paint;
		}
		return strokePaint;
	}

	/**
	 * @return the paint of the fill (a repeating pattern for pattern fills), or null without a
	 * fill
	 */
	public Paint getPolygonFillPaint() {
		if (fillPaint == null && !hasNoFill()) {
			if (fill.isPatternFill()) {
				PolygonFillDataSet data = new PolygonFillDataSet();
				data.setMarkType(fill.getFillMark());
				data.setMarkStrokeColor(fill.getFillMarkStrokeColor());
				data.setMarkStrokeWidth(fill.getFillMarkStrokeWidth());
				if (fill.getFillColor() != null)
					data.setBitmapFillColor((fill.getFillColor() & 0x00FFFFFF) | (fill.getFillOpacity() << 24));
				// The size is rounded, so 8.4 gives 8; the factory raises anything below 2 to 2.
				fillPaint = BitmapFillFactory.createPatternPaint(data, Math.round(fill.getGraphicsFillSize()));
			} else {
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(fill.getFillColor());
				// The fill colour is always opaque, so the opacity set here is the only alpha the
				// paint gets.
				paint.setAlpha(fill.getFillOpacity());
				fillPaint = paint;
			}
		}
		return fillPaint;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The base fields go first, matching the parcel constructor, which reads them through
		// super before the fill and stroke.
		super.writeToParcel(dest, flags);
		dest.writeParcelable(fill, flags);
		dest.writeParcelable(stroke, flags);
	}
}
