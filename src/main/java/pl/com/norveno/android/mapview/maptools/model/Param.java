/*
 * Name/value string pair from the print format JSON. Keys not listed are ignored on reading, and
 * null fields are left out on writing. It is Parcelable so it can be passed between Android
 * components.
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
public class Param implements Parcelable {

	@JsonProperty("name")
	private String name;
	@JsonProperty("value")
	private String value;

	public static final Parcelable.Creator<Param> CREATOR = new Creator<Param>() {
		@Override
		public Param createFromParcel(Parcel source) {
			return new Param(source);
		}

		@Override
		public Param[] newArray(int size) {
			return new Param[size];
		}
	};

	public Param() {
	}

	@SuppressWarnings("unchecked")
	protected Param(Parcel in) {
		// The name is read before the value, the same order writeToParcel uses. Swapping the order
		// on only one side would exchange the two strings after a round trip, with no error.
		name = (String) in.readValue(String.class.getClassLoader());
		value = (String) in.readValue(String.class.getClassLoader());
	}

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("value")
	public String getValue() {
		return value;
	}

	@JsonProperty("value")
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Either string may be null; writeValue records null and readValue returns it unchanged.
		dest.writeValue(name);
		dest.writeValue(value);
	}
}
