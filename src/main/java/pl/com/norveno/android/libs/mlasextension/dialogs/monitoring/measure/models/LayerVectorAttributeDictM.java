/*
 * Maps one stored dictionary value of a monitoring attribute to a row of
 * layer_vector_attribute_dict_m through ORMLite. Each row refers to its LayerVectorAttributeM by
 * layer_vector_attribute_id, and that class reads the rows back as its dictionary collection,
 * sorted by order_key.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

/**
 * Wartość słownika atrybutu typu DICTIONARY.
 */
@DatabaseTable(tableName = "layer_vector_attribute_dict_m")
public class LayerVectorAttributeDictM implements IdentifiableDbObject<Integer> {

    /**
     * Generated by the database; null until the object is created through a DAO.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    /**
     * ORMLite stores only the referenced attribute's id in this column, and a loaded row gets an
     * attribute object with just the id filled.
     */
    @DatabaseField(columnName = "layer_vector_attribute_id", foreign = true)
    private LayerVectorAttributeM layerVectorAttribute;

    @DatabaseField(columnName = "value")
    private String value;

    /**
     * Sort position inside the attribute's dictionary collection.
     */
    @DatabaseField(columnName = "order_key")
    private int orderKey;

    /**
     * No-argument constructor that ORMLite uses to build objects from rows.
     */
    public LayerVectorAttributeDictM() {
    }

    /**
     * The owning attribute must be set separately with setLayerVectorAttribute before the row is
     * created.
     */
    public LayerVectorAttributeDictM(String value, int orderKey) {
        this.value = value;
        this.orderKey = orderKey;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public LayerVectorAttributeM getLayerVectorAttribute() {
        return layerVectorAttribute;
    }

    public void setLayerVectorAttribute(LayerVectorAttributeM layerVectorAttribute) {
        this.layerVectorAttribute = layerVectorAttribute;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(int orderKey) {
        this.orderKey = orderKey;
    }

    @Override
    public String toString() {
        // Returning the value lets adapters that call toString display the entry text directly.
        return value;
    }
}
