package pl.com.norveno.android.sld;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Common part of the SLD symbolizers: the name and the scale range they are drawn in.
 */
public abstract class BaseSymbolizer implements Parcelable {

	private String sldName;
	private float minScale;
	private float maxScale;

	public BaseSymbolizer(String name, float minScale, float maxScale) {
		this.sldName = name;
		this.minScale = minScale;
		this.maxScale = maxScale;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public BaseSymbolizer(Parcel pc) {
		sldName = pc.readString();
		minScale = pc.readFloat();
		maxScale = pc.readFloat();
	}

	public String getSldName() {
		return sldName;
	}

	public void setSldName(String sldName) {
		this.sldName = sldName;
	}

	public float getMinScale() {
		return minScale;
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	public float getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sldName);
		dest.writeFloat(minScale);
		dest.writeFloat(maxScale);
	}
}
