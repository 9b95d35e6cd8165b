/*
 * Holds the label settings of a style rule, carries them across a Parcel and draws a label on a
 * Canvas. The Parcel constructor reads the superclass state first and then each field in the order
 * writeToParcel writes it, so the two must change together. The text and halo paints are built
 * lazily from the font, colour and halo fields and then kept. Each setter of those fields drops
 * the kept paints so the next draw rebuilds them. drawLabel turns the anchor strings into
 * fractions of the measured text box and paints the halo under the text.
 */
package pl.com.norveno.android.sld;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Symbolizer for labels: content, font, colours, halo, anchor point and rotation.
 */
public class TextSymbolizer extends BaseSymbolizer {

	/**
	 * Rebuilds a symbolizer through the Parcel constructor, which reads the values in
	 * writeToParcel's order.
	 */
	public static final Parcelable.Creator<TextSymbolizer> CREATOR = new Parcelable.Creator<TextSymbolizer>() {
		public TextSymbolizer createFromParcel(Parcel in) {
			return new TextSymbolizer(in);
		}

		public TextSymbolizer[] newArray(int size) {
			return new TextSymbolizer[size];
		}
	};

	private LabelContent labelContent = null;
	/**
	 * Null means no rotation. writeToParcel stores null, or any RotationType other than the two
	 * known kinds, as tag 0, so it comes back null.
	 */
	private LabelRotation.RotationType rotationType = null;
	private boolean labelGrouping = false;
	private boolean followLine = false;
	/**
	 * Handed to Paint.setTextSize, so this size is in pixels.
	 */
	private float labelFontSize = 24f;
	private String labelFontWeight = "";
	private String labelFontStyle = "";
	private int labelColor = Color.BLACK;
	private int labelHaloColor = Color.WHITE;
	private float labelHaloRadius = 0f;
	/**
	 * Anchor fractions are kept as text; parseAnchor reads them at draw time and falls back to
	 * 0.5, the centre, when they are null or not numbers.
	 */
	private String labelAnchorPointX = "0.5";
	private String labelAnchorPointY = "0.5";
	private float maxDisplacement = 0f;

	/**
	 * Lazily built caches; null means the next getter call rebuilds them from the current fields.
	 */
	private Paint textPaint = null;
	private Paint haloPaint = null;

	public TextSymbolizer(String name, float minScale, float maxScale) {
		super(name, minScale, maxScale);
	}

	public TextSymbolizer(Parcel pc) {
		super(pc);
		labelContent = pc.readParcelable(LabelContent.class.getClassLoader());
		// Tag written by writeToParcel: 1 is followed by a fixed angle, 2 by an attribute name,
		// and 0 or any other value leaves the rotation null.
		int rotationKind = pc.readInt();
		if (rotationKind == 1)
			rotationType = new LabelRotation.FixedValue(pc.readFloat());
		else if (rotationKind == 2)
			rotationType = new LabelRotation.ValueFromAttribute(pc.readString());
		// Booleans travel as ints, with 1 meaning true.
		labelGrouping = pc.readInt() == 1;
		followLine = pc.readInt() == 1;
		labelFontSize = pc.readFloat();
		labelFontWeight = pc.readString();
		labelFontStyle = pc.readString();
		labelColor = pc.readInt();
		labelHaloColor = pc.readInt();
		labelHaloRadius = pc.readFloat();
		labelAnchorPointX = pc.readString();
		labelAnchorPointY = pc.readString();
		maxDisplacement = pc.readFloat();
	}

	public LabelContent getLabelContent() {
		return labelContent;
	}

	public void setLabelContent(LabelContent labelContent) {
		this.labelContent = labelContent;
	}

	public LabelRotation.RotationType getRotationType() {
		return rotationType;
	}

	public void setRotationType(LabelRotation.RotationType rotationType) {
		this.rotationType = rotationType;
	}

	public boolean isLabelGrouping() {
		return labelGrouping;
	}

	public void setLabelGrouping(boolean labelGrouping) {
		this.labelGrouping = labelGrouping;
	}

	public boolean isFollowLine() {
		return followLine;
	}

	public void setFollowLine(boolean followLine) {
		this.followLine = followLine;
	}

	public float getLabelFontSize() {
		return labelFontSize;
	}

	public void setLabelFontSize(float labelFontSize) {
		this.labelFontSize = labelFontSize;
		// The cached paints still hold the old size, so they are dropped here; every font, colour
		// and halo setter below does the same.
		resetPaints();
	}

	public String getLabelFontWeight() {
		return labelFontWeight;
	}

	public void setLabelFontWeight(String labelFontWeight) {
		this.labelFontWeight = labelFontWeight == null ? "" : labelFontWeight;
		resetPaints();
	}

	public String getLabelFontStyle() {
		return labelFontStyle;
	}

	public void setLabelFontStyle(String labelFontStyle) {
		this.labelFontStyle = labelFontStyle == null ? "" : labelFontStyle;
		resetPaints();
	}

	public int getLabelColor() {
		return labelColor;
	}

	public void setLabelFillColor(int color) {
		this.labelColor = color;
		resetPaints();
	}

	public int getLabelHaloColor() {
		return labelHaloColor;
	}

	public void setLabelHaloFill(int color) {
		this.labelHaloColor = color;
		resetPaints();
	}

	public float getLabelHaloRadius() {
		return labelHaloRadius;
	}

	public void setLabelHaloRadius(float radius) {
		this.labelHaloRadius = radius;
		resetPaints();
	}

	public String getLabelAnchorPointX() {
		return labelAnchorPointX;
	}

	public void setLabelAnchorPointX(String x) {
		this.labelAnchorPointX = x;
	}

	/**
	 * This returns the parsed fraction, which is 0.5 when the text is missing or unparsable.
	 */
	public float getLabelAnchorPointY() {
		return parseAnchor(labelAnchorPointY);
	}

	public void setLabelAnchorPointY(String y) {
		this.labelAnchorPointY = y;
	}

	public float getMaxDisplacement() {
		return maxDisplacement;
	}

	public void setMaxDisplacement(float maxDisplacement) {
		this.maxDisplacement = maxDisplacement;
	}

	public Paint getTextPaint() {
		if (textPaint == null) {
			// Anti-aliased fill paint; the halo paint copies it, so the halo gets the same
			// typeface and size.
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(labelColor);
			paint.setTextSize(labelFontSize);
			paint.setTypeface(getTypeface());
			paint.setStyle(Paint.Style.FILL);
			textPaint = paint;
		}
		return textPaint;
	}

	/**
	 * @return the paint of the halo around the text, or null without a halo
	 */
	public Paint getHaloPaint() {
		// A radius of zero or less means no halo, and nothing is cached for it.
		if (labelHaloRadius <= 0)
			return null;
		if (haloPaint == null) {
			Paint paint = new Paint(getTextPaint());
			paint.setColor(labelHaloColor);
			paint.setStyle(Paint.Style.STROKE);
			// A stroke is centred on the glyph outline, so twice the radius makes the halo reach
			// radius pixels outside the text: radius 2 gives a stroke width of 4.
			paint.setStrokeWidth(labelHaloRadius * 2);
			haloPaint = paint;
		}
		return haloPaint;
	}

	private Typeface getTypeface() {
		// Only the words bold and italic, in any case, change the style; any other weight or
		// style, an empty one included, gives a normal face.
		boolean bold = "bold".equalsIgnoreCase(labelFontWeight);
		boolean italic = "italic".equalsIgnoreCase(labelFontStyle);
		int style = bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
		return Typeface.create(Typeface.DEFAULT, style);
	}

	/**
	 * Draws the text with its anchor point at (x, y) (anchor 0.5/0.5 centres the text there).
	 */
	public void drawLabel(Canvas canvas, String text, float x, float y) {
		Paint paint = getTextPaint();
		float width = paint.measureText(text);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Ascent is negative, so this is the full line height: ascent -24 and descent 6 give 30.
		float height = fm.descent - fm.ascent;
		// An anchor X of 0 puts the left edge at x, 1 puts the right edge there, and 0.5 centres
		// the text.
		float left = x - width * parseAnchor(labelAnchorPointX);
		// With the numbers above and anchor Y 0.5, the baseline is y + 15 - 6 = y + 9 and the text
		// spans y - 15 to y + 15; anchor 0 puts the bottom at y, and anchor 1 puts the top at y.
		float baseline = y + height * parseAnchor(labelAnchorPointY) - fm.descent;
		Paint halo = getHaloPaint();
		// The halo is drawn first so the fill covers the inner half of its stroke.
		if (halo != null)
			canvas.drawText(text, left, baseline, halo);
		canvas.drawText(text, left, baseline, paint);
	}

	/**
	 * Spaces around the value are trimmed before parsing; null or unparsable text gives 0.5.
	 */
	static float parseAnchor(String value) {
		if (value == null)
			return 0.5f;
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return 0.5f;
		}
	}

	private void resetPaints() {
		textPaint = null;
		haloPaint = null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(labelContent, flags);
		// Only the two known RotationType kinds are written with their value, and each tag must
		// match the reading order of the Parcel constructor.
		if (rotationType instanceof LabelRotation.FixedValue) {
			dest.writeInt(1);
			dest.writeFloat(((LabelRotation.FixedValue) rotationType).getValue());
		} else if (rotationType instanceof LabelRotation.ValueFromAttribute) {
			dest.writeInt(2);
			dest.writeString(((LabelRotation.ValueFromAttribute) rotationType).getAttribute());
		} else {
			dest.writeInt(0);
		}
		dest.writeInt(labelGrouping ? 1 : 0);
		dest.writeInt(followLine ? 1 : 0);
		dest.writeFloat(labelFontSize);
		dest.writeString(labelFontWeight);
		dest.writeString(labelFontStyle);
		dest.writeInt(labelColor);
		dest.writeInt(labelHaloColor);
		dest.writeFloat(labelHaloRadius);
		dest.writeString(labelAnchorPointX);
		dest.writeString(labelAnchorPointY);
		dest.writeFloat(maxDisplacement);
	}
}
