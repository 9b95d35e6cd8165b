/*
 * A Parcelable description of one layer attribute: its name, description, text value, type,
 * optional dictionary of allowed values, maximum length and required/visible flags. Only the text
 * value can change after construction. The parcel constructor reads in the same order
 * writeToParcel writes: three strings, the type index, the dictionary, the max length, then the
 * two flags as ints.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class LayerAttributeValue implements Parcelable {

    private String attrDescription;

    private String attrName;

    private String attrTextValue;
    private List<String> attrDictionary;

    private LayerVectorAttributeType attrType;
    /**
     * Starts at -1. The constructors overwrite it with the given or parcelled value.
     */
    private int attrMaxLength = -1;

    private boolean required;
    private boolean visible;

    public static final Parcelable.Creator<LayerAttributeValue> CREATOR = new Parcelable.Creator<LayerAttributeValue>() {

        @Override
        public LayerAttributeValue createFromParcel(Parcel source) {
            return new LayerAttributeValue(source);
        }

        @Override
        public LayerAttributeValue[] newArray(int size) {
            return new LayerAttributeValue[size];
        }
    };


    public LayerAttributeValue(Parcel parcel) {
        // The array order is description, name, text value, matching the array written in
        // writeToParcel.
        String[] data = new String[3];
        parcel.readStringArray(data);
        attrDescription = data[0];
        attrName = data[1];
        attrTextValue = data[2];
        attrType = LayerVectorAttributeType.getAttibuteType(parcel.readInt());
        // The list is created here and filled by readStringList, so a parcelled value always has a
        // non-null dictionary, possibly empty.
        attrDictionary = new ArrayList<>();
        parcel.readStringList(attrDictionary);
        attrMaxLength = parcel.readInt();
        int i = parcel.readInt();
        // Only the value 1 counts as true, which matches the writer's 1/0 encoding.
        required =  i == 1;
        visible = parcel.readInt() == 1;
    }

    public LayerAttributeValue(String attrDescription, String attrName, String attrTextValue,
                               int attrMaxLength, LayerVectorAttributeType attrType, boolean required, boolean visible,
                               List<String> attrDictionary) {
        this.attrDescription = attrDescription;
        this.attrName = attrName;
        this.attrTextValue = attrTextValue;
        this.attrType = attrType;
        this.attrDictionary = attrDictionary;
        this.attrMaxLength = attrMaxLength;
        this.required = required;
        this.visible = visible;
    }

    public String getAttrName() {
        return attrName;
    }

    public String getAttrTextValue() {
        return attrTextValue;
    }

    public List<String> getAttrDictionary() {
        return attrDictionary;
    }

    public LayerVectorAttributeType getAttrType() {
        return attrType;
    }


    public void setAttrTextValue(String attrTextValue) {
        this.attrTextValue = attrTextValue;
    }

    public String getAttrDescription() {
        return attrDescription;
    }

    public int getAttrMaxLength() {
        return attrMaxLength;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeStringArray(new String[]{attrDescription, attrName, attrTextValue});
        dest.writeInt(attrType.index);
        // A null dictionary is written as an empty list, so after a round trip it comes back as an
        // empty list rather than null.
        if (attrDictionary != null) {
            dest.writeStringList(attrDictionary);
        } else {
            dest.writeStringList(new ArrayList<String>());
        }
        dest.writeInt(attrMaxLength);
        dest.writeInt(required ? 1 : 0);
        dest.writeInt(visible ? 1 : 0);
    }
}
