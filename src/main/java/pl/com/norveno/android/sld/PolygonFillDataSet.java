package pl.com.norveno.android.sld;

import android.graphics.Color;

/**
 * Parameters of one pattern tile of a polygon fill: the mark, its stroke and the background
 * colour of the tile.
 */
public class PolygonFillDataSet {

	private int bitmapFillColor = Color.TRANSPARENT;
	private int markStrokeColor = Color.BLACK;
	private float markStrokeWidth = 1f;
	private String markType = null;

	public int getBitmapFillColor() {
		return bitmapFillColor;
	}

	public void setBitmapFillColor(int bitmapFillColor) {
		this.bitmapFillColor = bitmapFillColor;
	}

	public int getMarkStrokeColor() {
		return markStrokeColor;
	}

	public void setMarkStrokeColor(int markStrokeColor) {
		this.markStrokeColor = markStrokeColor;
	}

	public float getMarkStrokeWidth() {
		return markStrokeWidth;
	}

	public void setMarkStrokeWidth(float markStrokeWidth) {
		this.markStrokeWidth = markStrokeWidth;
	}

	public String getMarkType() {
		return markType;
	}

	public void setMarkType(String markType) {
		this.markType = markType;
	}
}
