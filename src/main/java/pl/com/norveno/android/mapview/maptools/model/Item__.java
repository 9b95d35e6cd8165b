/*
 * Innermost layout entry, holding only the string under the JSON key type. It is Parcelable so it
 * can travel inside Item_'s list, and a missing type stays null and is omitted when serialized.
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
public class Item__ implements Parcelable {

	@JsonProperty("type")
	private String type;

	public static final Parcelable.Creator<Item__> CREATOR = new Creator<Item__>() {
		@Override
		public Item__ createFromParcel(Parcel source) {
			return new Item__(source);
		}

		@Override
		public Item__[] newArray(int size) {
			return new Item__[size];
		}
	};

	public Item__() {
	}

	@SuppressWarnings("unchecked")
	protected Item__(Parcel in) {
		// A null type survives the parcel round trip because writeValue and readValue both handle
		// null. This constructor must read exactly what writeToParcel writes.
		type = (String) in.readValue(String.class.getClassLoader());
	}

	@JsonProperty("type")
	public String getType() {
		return type;
	}

	@JsonProperty("type")
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(type);
	}
}
