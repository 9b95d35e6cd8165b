/*
 * Root of the print settings JSON, holding the Layout found under the key layout. Unknown keys are
 * ignored, a null layout is not written back, and the whole object can travel through a parcel.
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
public class PrintParams implements Parcelable {

	@JsonProperty("layout")
	private Layout layout;

	public static final Parcelable.Creator<PrintParams> CREATOR = new Creator<PrintParams>() {
		@Override
		public PrintParams createFromParcel(Parcel source) {
			return new PrintParams(source);
		}

		@Override
		public PrintParams[] newArray(int size) {
			return new PrintParams[size];
		}
	};

	public PrintParams() {
	}

	@SuppressWarnings("unchecked")
	protected PrintParams(Parcel in) {
		// Read with readValue and Layout's class loader, mirroring the single writeValue in
		// writeToParcel. A null layout round-trips as null.
		layout = (Layout) in.readValue(Layout.class.getClassLoader());
	}

	@JsonProperty("layout")
	public Layout getLayout() {
		return layout;
	}

	@JsonProperty("layout")
	public void setLayout(Layout layout) {
		this.layout = layout;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(layout);
	}
}
