/*
 * Maps one row of layer_vector_attribute: one column of a vector layer with its display name, type
 * name, length, position and flags. It belongs to a LayerVector through layer_vector_id.
 * Attributes of the DICTIONARY type have their allowed values in layer_vector_attribute_dict,
 * which ORMLite reads as a lazy collection sorted by order_key. getTypeEnum turns the stored type
 * text into a LayerVectorAttributeType.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

/**
 * Atrybut (kolumna) warstwy wektorowej: nazwa wyświetlana, nazwa kolumny, typ i długość.
 */
@DatabaseTable(tableName = "layer_vector_attribute")
public class LayerVectorAttribute implements IdentifiableDbObject<Integer> {

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    /**
     * Only the layer's id is stored here, and on a query this object holds just that id.
     */
    @DatabaseField(columnName = "layer_vector_id", foreign = true)
    private LayerVector layerVector;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "column_name")
    private String columnName;

    /** {@link LayerVectorAttributeType} name. */
    @DatabaseField(columnName = "type")
    private String type;

    @DatabaseField(columnName = "length")
    private int length;

    /**
     * The layer's attribute collection is sorted by this value.
     */
    @DatabaseField(columnName = "order_key")
    private int orderKey;

    /**
     * An attribute built in code starts out visible. A row read from the database takes the value
     * from its column instead.
     */
    @DatabaseField(columnName = "visible")
    private boolean visible = true;

    @DatabaseField(columnName = "required")
    private boolean required;

    @DatabaseField(columnName = "searchable")
    private boolean searchable;

    /**
     * Filled only on objects read through a DAO, and queried each time it is iterated.
     */
    @ForeignCollectionField(eager = false, orderColumnName = "order_key")
    private transient ForeignCollection<LayerVectorAttributeDict> dictionary;

    public LayerVectorAttribute() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public LayerVector getLayerVector() {
        return layerVector;
    }

    public void setLayerVector(LayerVector layerVector) {
        this.layerVector = layerVector;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the type, or null for an unknown type name
     */
    public LayerVectorAttributeType getTypeEnum() {
        if (type == null) {
            return null;
        }
        try {
            // The match is exact and case sensitive. "DICTIONARY" gives the constant, while
            // "dictionary" or a name that is not in the enum gives null.
            return LayerVectorAttributeType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(int orderKey) {
        this.orderKey = orderKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    /**
     * Unlike LayerVector.getAttributes, this returns the lazy collection itself, not a copy. It is
     * null on an attribute not read from the database.
     */
    public ForeignCollection<LayerVectorAttributeDict> getDictionary() {
        return dictionary;
    }

    @Override
    public String toString() {
        // Returns the display name, which may be null.
        return name;
    }
}
