/*
 * Holds one value element (its id and kod attributes) of a definition attribute and is parcelled
 * as part of MeasureDefLayerAttribute's value list.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One dictionary entry of a monitoring definition attribute.
 */
public class MeasureDefLayerAttributeValue implements Parcelable {

    /**
     * Raw id text from the file, null when the attribute is missing.
     */
    public String id;
    /**
     * Raw kod text from the file, null when the attribute is missing.
     */
    public String kod;

    public MeasureDefLayerAttributeValue(String id, String kod) {
        this.id = id;
        this.kod = kod;
    }

    /**
     * Reads in the same order writeToParcel writes; Parcel string reads and writes keep null
     * values.
     */
    protected MeasureDefLayerAttributeValue(Parcel in) {
        id = in.readString();
        kod = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(kod);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MeasureDefLayerAttributeValue> CREATOR = new Creator<MeasureDefLayerAttributeValue>() {
        @Override
        public MeasureDefLayerAttributeValue createFromParcel(Parcel in) {
            return new MeasureDefLayerAttributeValue(in);
        }

        @Override
        public MeasureDefLayerAttributeValue[] newArray(int size) {
            return new MeasureDefLayerAttributeValue[size];
        }
    };
}
