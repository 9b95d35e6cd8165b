/*
 * Parcelable pair of a target content URI and the attribute column name for one multimedia capture
 * or pick. Both fields are final and are written and read in the same order.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A pending capture or pick of one multimedia item: where the new file goes and which attribute it
 * belongs to. Kept across the external activity call.
 */
public class MultimediaObjectRequest implements Parcelable {

    public final Uri multimediaRequestUri;
    public final String multimediaColumn;

    public MultimediaObjectRequest(Uri multimediaRequestUri, String multimediaColumn) {
        this.multimediaRequestUri = multimediaRequestUri;
        this.multimediaColumn = multimediaColumn;
    }

    protected MultimediaObjectRequest(Parcel in) {
        // Reads in the order writeToParcel writes, the URI first and then the column. Changing one
        // order without the other would swap the data between fields.
        multimediaRequestUri = in.readParcelable(Uri.class.getClassLoader());
        multimediaColumn = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(multimediaRequestUri, flags);
        dest.writeString(multimediaColumn);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild the request from a parcel through the protected constructor.
     */
    public static final Creator<MultimediaObjectRequest> CREATOR = new Creator<MultimediaObjectRequest>() {
        @Override
        public MultimediaObjectRequest createFromParcel(Parcel in) {
            return new MultimediaObjectRequest(in);
        }

        @Override
        public MultimediaObjectRequest[] newArray(int size) {
            return new MultimediaObjectRequest[size];
        }
    };
}
