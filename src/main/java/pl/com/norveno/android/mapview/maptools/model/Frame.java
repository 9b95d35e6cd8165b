/*
 * Jackson-mapped position and size of one layout frame. The fields are nullable Integers, so a key
 * missing from the JSON stays null, and because of NON_NULL it is left out again on serialization.
 * The class is Parcelable, so a frame can travel inside an Item_ between Android components.
 */
package pl.com.norveno.android.mapview.maptools.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;



/**
 * Part of the print layout read from the print format JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Frame implements Parcelable {

	@JsonProperty("positionx")
	private Integer positionx;
	@JsonProperty("positiony")
	private Integer positiony;
	@JsonProperty("width")
	private Integer width;
	@JsonProperty("height")
	private Integer height;

	/**
	 * Android uses this creator to rebuild a Frame, including when Item_ reads its frame back with
	 * readValue.
	 */
	public static final Parcelable.Creator<Frame> CREATOR = new Creator<Frame>() {
		@Override
		public Frame createFromParcel(Parcel source) {
			return new Frame(source);
		}

		@Override
		public Frame[] newArray(int size) {
			return new Frame[size];
		}
	};

	public Frame() {
	}

	@SuppressWarnings("unchecked")
	protected Frame(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them: positionx, positiony,
		// width, height. Changing one order without the other silently mixes up the values.
		positionx = (Integer) in.readValue(Integer.class.getClassLoader());
		positiony = (Integer) in.readValue(Integer.class.getClassLoader());
		width = (Integer) in.readValue(Integer.class.getClassLoader());
		height = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	@JsonProperty("positionx")
	public Integer getPositionx() {
		return positionx;
	}

	@JsonProperty("positionx")
	public void setPositionx(Integer positionx) {
		this.positionx = positionx;
	}

	@JsonProperty("positiony")
	public Integer getPositiony() {
		return positiony;
	}

	@JsonProperty("positiony")
	public void setPositiony(Integer positiony) {
		this.positiony = positiony;
	}

	@JsonProperty("width")
	public Integer getWidth() {
		return width;
	}

	@JsonProperty("width")
	public void setWidth(Integer width) {
		this.width = width;
	}

	@JsonProperty("height")
	public Integer getHeight() {
		return height;
	}

	@JsonProperty("height")
	public void setHeight(Integer height) {
		this.height = height;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeValue and readValue both accept null, so a frame missing some keys keeps those
		// nulls after a parcel round trip.
		dest.writeValue(positionx);
		dest.writeValue(positiony);
		dest.writeValue(width);
		dest.writeValue(height);
	}
}
