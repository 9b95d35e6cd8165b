/*
 * Holds one attribute or mattribute element of the definition file, with its dictionary values,
 * and is parcelled inside MeasureDefLayer. The public constructor upper-cases the type text before
 * LayerVectorAttributeType.valueOf, so "text" and "TEXT" give the same constant, while a name with
 * no matching constant throws IllegalArgumentException.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * One attribute (column) of a layer in the monitoring definition file.
 */
public class MeasureDefLayerAttribute implements Parcelable {

    public String name;
    public LayerVectorAttributeType type;
    /**
     * Zero when the element has no length attribute, because MeasureDefParser substitutes 0.
     */
    public int length;
    public String visible_name;
    private List<MeasureDefLayerAttributeValue> values = new ArrayList<MeasureDefLayerAttributeValue>();

    public MeasureDefLayerAttribute(String name, String type, int length, String visibleName) {
        this.name = name;
        // Locale.ENGLISH keeps the upper-casing independent of the device locale, whose rules,
        // such as Turkish dotted and dotless i, could otherwise produce a name that matches no
        // constant.
        this.type = LayerVectorAttributeType.valueOf(type.toUpperCase(Locale.ENGLISH));
        this.length = length;
        this.visible_name = visibleName;
    }

    protected MeasureDefLayerAttribute(Parcel in) {
        name = in.readString();
        // The parcel holds the exact name written by writeToParcel, so no upper-casing is needed
        // here.
        type = LayerVectorAttributeType.valueOf(in.readString());
        length = in.readInt();
        visible_name = in.readString();
        // Fills the list created at declaration; the order of reads must match writeToParcel.
        in.readTypedList(values, MeasureDefLayerAttributeValue.CREATOR);
    }

    public List<MeasureDefLayerAttributeValue> getValues() {
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type.name());
        dest.writeInt(length);
        dest.writeString(visible_name);
        dest.writeTypedList(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MeasureDefLayerAttribute> CREATOR = new Creator<MeasureDefLayerAttribute>() {
        @Override
        public MeasureDefLayerAttribute createFromParcel(Parcel in) {
            return new MeasureDefLayerAttribute(in);
        }

        @Override
        public MeasureDefLayerAttribute[] newArray(int size) {
            return new MeasureDefLayerAttribute[size];
        }
    };
}
