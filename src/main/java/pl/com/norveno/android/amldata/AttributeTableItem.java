/*
 * Carries one row of a vector layer's attribute table across Android Parcels: a table name, a
 * column id, and parallel lists of column names, values and attribute types. writeToParcel and the
 * Parcel constructor must keep the same field order: columns, values, type indices, table name,
 * then column id.
 */
package pl.com.norveno.android.amldata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class AttributeTableItem implements Parcelable {
    /**
     * Creator that the Parcelable framework uses to rebuild single items and typed arrays.
     */
    public static final Parcelable.Creator<AttributeTableItem> CREATOR = new Parcelable.Creator<AttributeTableItem>() {
        public AttributeTableItem createFromParcel(Parcel in) {
            return new AttributeTableItem(in);
        }

        public AttributeTableItem[] newArray(int size) {
            return new AttributeTableItem[size];
        }
    };
    private final List<String> columns;
    private final long columnId;
    private final List<String> values;
    private final List<LayerVectorAttributeType> types;
    private final String tableName;

    public String getTableName() {
        return tableName;
    }

    public long getColumnId() {
        return columnId;
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<String> getValues() {
        return values;
    }

    public List<LayerVectorAttributeType> getTypes() {
        return types;
    }

    /**
     * Stores the given lists by reference, so a caller that shares them sees any later change.
     */
    public AttributeTableItem(String tableName, long columnId, List<String> columns, List<String> values, List<LayerVectorAttributeType> types) {
        this.tableName = tableName;
        this.columnId = columnId;
        this.columns = columns;
        this.values = values;
        this.types = types;
    }


    public AttributeTableItem(Parcel in) {
        columns = new ArrayList<String>();
        values = new ArrayList<String>();

        in.readStringList(columns);
        in.readList(values, null);

        // The type array is sized from the column count, so a parceled item can only be read back
        // if it had exactly one type per column. Types travel as their index and are mapped back
        // through getAttibuteType.
        int[] intTypes = new int[columns.size()];
        in.readIntArray(intTypes);

        types = new ArrayList<LayerVectorAttributeType>();
        for (int i = 0; i < intTypes.length; i++)
        {
            types.add(LayerVectorAttributeType.getAttibuteType(intTypes[i]));
        }



        this.tableName = in.readString();
        this.columnId = in.readLong();


    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringList(columns);
        out.writeList(values);
        // Each type is written as its index field, which the Parcel constructor turns back into a
        // type.
        int[] intTypes = new int[types.size()];
        for (int i = 0; i < types.size(); i++) {
            intTypes[i] = types.get(i).index;
        }
        out.writeIntArray(intTypes);
        out.writeString(tableName);
        out.writeLong(columnId);
    }


}
