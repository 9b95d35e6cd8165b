/*
 * ORMLite mapping of a style_resource row: bytes stored under the name SLD styles use to refer to
 * them. The name is the key, so getId returns it.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Zasób stylów (np. plik czcionki) zapisany pod nazwą, której używają style SLD.
 */
@DatabaseTable(tableName = "style_resource")
public class StyleResource implements IdentifiableDbObject<String> {

    /**
     * id = true makes the name the primary key, set by the code and not generated; two resources
     * cannot share a name.
     */
    @DatabaseField(columnName = "name", id = true)
    private String name;

    /**
     * BYTE_ARRAY stores the bytes as a blob in the data column.
     */
    @DatabaseField(columnName = "data", dataType = DataType.BYTE_ARRAY)
    private byte[] data;

    public StyleResource() {
    }

    /**
     * Both values are kept as given; the array is not copied.
     */
    public StyleResource(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    @Override
    public String getId() {
        return name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the held array itself, so changes to it change this object.
     */
    public byte[] getData() {
        return data;
    }
}
