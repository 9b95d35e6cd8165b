/*
 * Top-level holder of the layout's item list from the JSON key item. Each entry is an Item_, and
 * the whole list can be passed through a parcel.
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
public class Item implements Parcelable {

	@JsonProperty("item")
	private List<Item_> item;

	public static final Parcelable.Creator<Item> CREATOR = new Creator<Item>() {
		@Override
		public Item createFromParcel(Parcel source) {
			return new Item(source);
		}

		@Override
		public Item[] newArray(int size) {
			return new Item[size];
		}
	};

	public Item() {
	}

	@SuppressWarnings("unchecked")
	protected Item(Parcel in) {
		// The list is rebuilt using Item_'s class loader, which lets the parcel find Item_'s
		// CREATOR. It always comes back as an ArrayList, and a null list written by writeList
		// reads back as null.
		item = in.readArrayList(Item_.class.getClassLoader());
	}

	@JsonProperty("item")
	public List<Item_> getItem() {
		return item;
	}

	@JsonProperty("item")
	public void setItem(List<Item_> item) {
		this.item = item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(item);
	}
}
