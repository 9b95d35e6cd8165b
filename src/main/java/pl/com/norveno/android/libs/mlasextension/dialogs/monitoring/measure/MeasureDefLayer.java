/*
 * Holds one parsed layer entry and carries it between Android components as a Parcelable.
 * MeasureDefParser fills the public fields and appends to the two lists through their getters,
 * which return the live lists rather than copies. The parcel constructor must read the fields in
 * exactly the order writeToParcel writes them.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

/**
 * One layer of the monitoring definition file (measures.def): its table name, SHP file, group,
 * visible name, geometry type, attributes and monitoring (observation) attributes.
 */
public class MeasureDefLayer implements Parcelable {

    public String name;
    public String file;
    public String group;
    public String visible_name;
    /**
     * Null when the layer element has no type attribute; it crosses the parcel as the enum name or
     * null.
     */
    public LayerVector.LayerVectorType type;
    /**
     * Entries from the layer's attribute elements.
     */
    private List<MeasureDefLayerAttribute> attributes = new ArrayList<MeasureDefLayerAttribute>();
    /**
     * Entries from the layer's mattribute elements, the monitoring (observation) columns.
     */
    private List<MeasureDefLayerAttribute> mAttributes = new ArrayList<MeasureDefLayerAttribute>();

    public MeasureDefLayer() {
    }

    protected MeasureDefLayer(Parcel in) {
        name = in.readString();
        file = in.readString();
        group = in.readString();
        visible_name = in.readString();
        String t = in.readString();
        // Null-safe counterpart of the write at the same position, so a missing type survives the
        // round trip as null.
        type = t == null ? null : LayerVector.LayerVectorType.valueOf(t);
        // readTypedList fills the existing list, which works because field initializers run before
        // this constructor body.
        in.readTypedList(attributes, MeasureDefLayerAttribute.CREATOR);
        in.readTypedList(mAttributes, MeasureDefLayerAttribute.CREATOR);
    }

    public List<MeasureDefLayerAttribute> getAttributes() {
        return attributes;
    }

    public List<MeasureDefLayerAttribute> getMAttributes() {
        return mAttributes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(file);
        dest.writeString(group);
        dest.writeString(visible_name);
        // Writes the enum constant's name so that valueOf can restore it exactly, with no case
        // folding.
        dest.writeString(type == null ? null : type.name());
        dest.writeTypedList(attributes);
        dest.writeTypedList(mAttributes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MeasureDefLayer> CREATOR = new Creator<MeasureDefLayer>() {
        @Override
        public MeasureDefLayer createFromParcel(Parcel in) {
            return new MeasureDefLayer(in);
        }

        @Override
        public MeasureDefLayer[] newArray(int size) {
            return new MeasureDefLayer[size];
        }
    };
}
