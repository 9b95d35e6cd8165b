/*
 * Carries two strings through a Parcel. CREATOR rebuilds the object by reading the strings back in
 * the order writeToParcel writes them.
 */
package pl.com.norveno.android.services;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A vector file to import with the name its layer gets.
 */
public class VectorFileAndNamePair implements Parcelable {

	public static final Parcelable.Creator<VectorFileAndNamePair> CREATOR = new Parcelable.Creator<VectorFileAndNamePair>() {
		public VectorFileAndNamePair createFromParcel(Parcel in) {
			// The read order, layer name first and then the path, must match writeToParcel; if it
			// differed, the two values would be swapped.
			return new VectorFileAndNamePair(in.readString(), in.readString());
		}

		public VectorFileAndNamePair[] newArray(int size) {
			return new VectorFileAndNamePair[size];
		}
	};

	private final String layerName;
	private final String fileAbsolutePath;

	public VectorFileAndNamePair(String layerName, String fileAbsolutePath) {
		this.layerName = layerName;
		this.fileAbsolutePath = fileAbsolutePath;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getFileAbsolutePath() {
		return fileAbsolutePath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(layerName);
		dest.writeString(fileAbsolutePath);
	}
}
