/*
 * Carries filter input for an attribute view as a Parcelable. It holds one of three things: a
 * value with its sign, a list of values, or a multimedia flag. Each is set by its own constructor,
 * while the other fields keep their defaults until parcelled.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Contents a value of attributes for filter view
 */
public class AttributesFilterValues implements Parcelable{

    String value;
    ArrayList<String> values;
    String sign;
    boolean getMultimedia;

    public AttributesFilterValues(ArrayList<String> strings) {
        this.values = strings;
    }
     public AttributesFilterValues(String text, String signC){
         this.value = text;
        this.sign = signC;
     }

     public AttributesFilterValues(boolean val) {
        this.getMultimedia = val;
    }

    public void setAttributesFilterValues(ArrayList<String> strings) {
        this.values = strings;
    }


    public void setAttributesFilterValue(String value) {
        this.value = value;
    }



    /**
     * Reads fields in exactly the order writeToParcel writes them: value, sign, the string list,
     * then the flag as one byte. Changing either side alone breaks unparceling. After this, values
     * is a freshly created list.
     */
    private AttributesFilterValues(Parcel in) {
        value = in.readString();
        sign = in.readString();
        values = new ArrayList<String>();
        in.readStringList(values);
        getMultimedia = in.readByte() != 0;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(sign);
        dest.writeStringList(values);
        // The boolean travels as a byte, 1 for true and 0 for false, and is read back as true for
        // any non-zero byte.
        dest.writeByte((byte) (getMultimedia ? 1 : 0));
    }


    public static final Creator<AttributesFilterValues> CREATOR = new Creator<AttributesFilterValues>() {
        @Override
        public AttributesFilterValues createFromParcel(Parcel in) {
            return new AttributesFilterValues(in);
        }

        @Override
        public AttributesFilterValues[] newArray(int size) {
            return new AttributesFilterValues[size];
        }
    };
}
