package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * SLD stroke: colour, width, dash pattern and opacity of a line.
 */
public class Stroke implements Parcelable {

	/** a solid line (no gap) */
	public static final float[] defaultStrokeDashArray = new float[] { 10f, 0f };

	public static final Parcelable.Creator<Stroke> CREATOR = new Parcelable.Creator<Stroke>() {
		public Stroke createFromParcel(Parcel in) {
			return new Stroke(in);
		}

		public Stroke[] newArray(int size) {
			return new Stroke[size];
		}
	};

	private Integer strokeColor = null;
	private float strokeWidth = 1f;
	private float[] strokeDashArray = defaultStrokeDashArray;
	private int strokeOpacity = 255;
	private Paint.Cap strokeCapType = Paint.Cap.ROUND;
	private Paint.Join strokeJoinType = Paint.Join.ROUND;

	public Stroke() {
	}

	private Stroke(Parcel in) {
		strokeColor = in.readInt() == 1 ? in.readInt() : null;
		strokeWidth = in.readFloat();
		strokeDashArray = in.createFloatArray();
		strokeOpacity = in.readInt();
		strokeCapType = Paint.Cap.valueOf(in.readString());
		strokeJoinType = Paint.Join.valueOf(in.readString());
	}

	/**
	 * @param hexColor "#RRGGBB" or "#AARRGGBB"; the alpha of the colour becomes the stroke opacity
	 */
	public void setStrokeColor(String hexColor) {
		int color = Color.parseColor(hexColor.trim());
		setStrokeColor(color);
	}

	/**
	 * The alpha of the colour becomes the stroke opacity.
	 */
	public void setStrokeColor(int color) {
		strokeColor = color;
		strokeOpacity = Color.alpha(color);
	}

	public Integer getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeWidth(int width) {
		strokeWidth = width;
	}

	public void setStrokeWidth(float width) {
		strokeWidth = width;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	/**
	 * @param dashArray dash and gap lengths; null or an odd count means a solid line
	 */
	public void setStrokeDashArray(float[] dashArray) {
		if (dashArray == null || dashArray.length < 2 || dashArray.length % 2 != 0)
			strokeDashArray = defaultStrokeDashArray;
		else
			strokeDashArray = dashArray.clone();
	}

	public float[] getStrokeDashArray() {
		return strokeDashArray;
	}

	public boolean isSolidLine() {
		for (int i = 1; i < strokeDashArray.length; i += 2) {
			if (strokeDashArray[i] > 0)
				return false;
		}
		return true;
	}

	public void setStrokeOpacity(int opacity) {
		strokeOpacity = Math.max(0, Math.min(255, opacity));
	}

	public int getStrokeOpacity() {
		return strokeOpacity;
	}

	public Paint.Cap getStrokeCapType() {
		return strokeCapType;
	}

	public void setStrokeCapType(Paint.Cap cap) {
		strokeCapType = cap;
	}

	/**
	 * @param cap the name of a {@link Paint.Cap}, e.g. "ROUND"
	 */
	public void setStrokeCapType(String cap) {
		strokeCapType = Paint.Cap.valueOf(cap.trim().toUpperCase(Locale.ENGLISH));
	}

	public Paint.Join getStrokeJoinType() {
		return strokeJoinType;
	}

	public void setStrokeJoinType(Paint.Join join) {
		strokeJoinType = join;
	}

	/**
	 * @param join the name of a {@link Paint.Join}, e.g. "BEVEL"
	 */
	public void setStrokeJoinType(String join) {
		strokeJoinType = Paint.Join.valueOf(join.trim().toUpperCase(Locale.ENGLISH));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(strokeColor == null ? 0 : 1);
		if (strokeColor != null)
			dest.writeInt(strokeColor);
		dest.writeFloat(strokeWidth);
		dest.writeFloatArray(strokeDashArray);
		dest.writeInt(strokeOpacity);
		dest.writeString(strokeCapType.name());
		dest.writeString(strokeJoinType.name());
	}
}
