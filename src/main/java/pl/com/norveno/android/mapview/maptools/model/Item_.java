/*
 * One layout entry: an optional Frame plus a nested list of Item__ entries. It is mapped from JSON
 * with unknown keys ignored and null fields omitted, and it is carried through parcels inside
 * Item's list.
 */
package pl.com.norveno.android.mapview.maptools.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Part of the print layout read from the print format JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Item_ implements Parcelable {

	@JsonProperty("frame")
	private Frame frame;
	@JsonProperty("item")
	private List<Item__> item;

	public static final Parcelable.Creator<Item_> CREATOR = new Creator<Item_>() {
		@Override
		public Item_ createFromParcel(Parcel source) {
			return new Item_(source);
		}

		@Override
		public Item_[] newArray(int size) {
			return new Item_[size];
		}
	};

	public Item_() {
	}

	@SuppressWarnings("unchecked")
	protected Item_(Parcel in) {
		// The frame is read first and the list second, matching writeToParcel. Each read uses its
		// element class's loader so the parcel can find that class's CREATOR.
		frame = (Frame) in.readValue(Frame.class.getClassLoader());
		item = in.readArrayList(Item__.class.getClassLoader());
	}

	@JsonProperty("frame")
	public Frame getFrame() {
		return frame;
	}

	@JsonProperty("frame")
	public void setFrame(Frame frame) {
		this.frame = frame;
	}

	@JsonProperty("item")
	public List<Item__> getItem() {
		return item;
	}

	@JsonProperty("item")
	public void setItem(List<Item__> item) {
		this.item = item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeValue stores the frame together with its class name so readValue can rebuild it. A
		// null frame is written and read back as null.
		dest.writeValue(frame);
		dest.writeList(item);
	}
}
