/*
 * Holds the fill colour and its opacity apart: the stored colour is always made opaque, and the
 * opacity is clamped to 0..255. A mark name switches the fill to a pattern. Parcelling writes a
 * presence flag before the colour, because the colour may be null.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * SLD fill: a solid colour with opacity, or a pattern of marks (graphic fill).
 */
public class Fill implements Parcelable {

	public static final Parcelable.Creator<Fill> CREATOR = new Parcelable.Creator<Fill>() {
		public Fill createFromParcel(Parcel in) {
			return new Fill(in);
		}

		public Fill[] newArray(int size) {
			return new Fill[size];
		}
	};

	private Integer fillColor = null;
	private int fillOpacity = 255;
	/** ShapeSymbols name of the pattern mark, null for a solid fill */
	private String fillMark = null;
	private float graphicsFillSize = 8f;
	private float fillMarkStrokeWidth = 1f;
	private int fillMarkStrokeColor = Color.BLACK;

	public Fill() {
	}

	private Fill(Parcel in) {
		// A flag of 1 means a colour follows. The fields are read in the order writeToParcel
		// writes them.
		fillColor = in.readInt() == 1 ? in.readInt() : null;
		fillOpacity = in.readInt();
		fillMark = in.readString();
		graphicsFillSize = in.readFloat();
		fillMarkStrokeWidth = in.readFloat();
		fillMarkStrokeColor = in.readInt();
	}

	public void setFillColor(String hexColor) {
		// Any alpha in the string is replaced by FF; for example, "#80FF0000" is stored as
		// 0xFFFF0000.
		fillColor = Color.parseColor(hexColor.trim()) | 0xFF000000;
	}

	/**
	 * Only the RGB part is used; the opacity is set apart.
	 */
	public void setFillColor(int color) {
		fillColor = color | 0xFF000000;
	}

	public Integer getFillColor() {
		return fillColor;
	}

	/**
	 * @param opacity 0..255
	 */
	public void setFillOpacity(int opacity) {
		// Out-of-range values are clamped; 300 becomes 255 and -5 becomes 0.
		fillOpacity = Math.max(0, Math.min(255, opacity));
	}

	public int getFillOpacity() {
		return fillOpacity;
	}

	public void setFillMark(String fillMark) {
		this.fillMark = fillMark;
	}

	public String getFillMark() {
		return fillMark;
	}

	public void setGraphicsFillSize(float size) {
		graphicsFillSize = size;
	}

	public float getGraphicsFillSize() {
		return graphicsFillSize;
	}

	public void setFillMarkStrokeWidth(float width) {
		fillMarkStrokeWidth = width;
	}

	public float getFillMarkStrokeWidth() {
		return fillMarkStrokeWidth;
	}

	public void setFillMarkStrokeColor(int color) {
		fillMarkStrokeColor = color;
	}

	public int getFillMarkStrokeColor() {
		return fillMarkStrokeColor;
	}

	public boolean isPatternFill() {
		return fillMark != null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeInt cannot write null, so a 0/1 flag records whether a colour follows.
		dest.writeInt(fillColor == null ? 0 : 1);
		if (fillColor != null)
			dest.writeInt(fillColor);
		dest.writeInt(fillOpacity);
		// writeString accepts null, so a solid fill keeps its null mark after a round trip.
		dest.writeString(fillMark);
		dest.writeFloat(graphicsFillSize);
		dest.writeFloat(fillMarkStrokeWidth);
		dest.writeInt(fillMarkStrokeColor);
	}
}
