/*
 * ORMLite mapping of a layer row. The row holds the name, the type as a LayerType name and
 * layerDataId, the id of the row in the table of that type; the loaded type data sits in a field
 * that is not stored.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;

/**
 * Warstwa: nazwa i typ, z odnośnikiem do danych warstwy w tabeli danego typu.
 */
@DatabaseTable(tableName = "layer")
public class Layer implements IdentifiableDbObject<Integer> {

    /**
     * The constructor stores the constant's name, e.g. LayerType.WMS is stored as "WMS".
     */
    public enum LayerType {
        VECTOR, RASTER, GP_RASTER, TMS, WMS, WMTS
    }

    /**
     * Null until the database assigns it on insert.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "name")
    private String name;

    /** {@link LayerType} name. */
    @DatabaseField(columnName = "type")
    private String type;

    /** Id of the row in the table of the layer's type. */
    @DatabaseField(columnName = "layer_data_id")
    private int layerDataId;

    /**
     * New objects are alterable; rows read from the database take the stored value.
     */
    @DatabaseField(columnName = "alterable")
    private boolean alterable = true;

    /** Filled by QueryHelper.getLayerData. */
    private LayerData data;

    /**
     * No-argument constructor ORMLite needs to build objects from rows.
     */
    public Layer() {
    }

    /**
     * Id stays null, so the database assigns one when the layer is created.
     */
    public Layer(String name, LayerType type, int layerDataId) {
        this.name = name;
        this.type = type.toString();
        this.layerDataId = layerDataId;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    /**
     * Stores the string as given, unlike the constructor, which writes a LayerType name.
     */
    public void setType(String type) {
        this.type = type;
    }

    public int getLayerDataId() {
        return layerDataId;
    }

    public void setLayerDataId(int layerDataId) {
        this.layerDataId = layerDataId;
    }

    public boolean isAlterable() {
        return alterable;
    }

    public void setAlterable(boolean alterable) {
        this.alterable = alterable;
    }

    /**
     * Null until set; the field has no DatabaseField annotation, so ORMLite neither reads nor
     * writes it.
     */
    public LayerData getData() {
        return data;
    }

    public void setData(LayerData data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Returns the name, so null for a layer with no name.
        return name;
    }
}
