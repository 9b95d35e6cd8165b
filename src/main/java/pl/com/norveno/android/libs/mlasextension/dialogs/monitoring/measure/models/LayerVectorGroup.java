/*
 * Maps a group name of a measurement layer to a row of layer_vector_group through ORMLite, linked
 * to its LayerVector by layer_vector_id.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

/**
 * Grupa, do której należy warstwa pomiarowa (z definicji monitoringu).
 */
@DatabaseTable(tableName = "layer_vector_group")
public class LayerVectorGroup implements IdentifiableDbObject<Integer> {

    /**
     * Generated by the database; null until created.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    /**
     * Stores only the layer's id. The layer can be set but not read back through this class.
     */
    @DatabaseField(columnName = "layer_vector_id", foreign = true)
    private LayerVector layerVector;

    @DatabaseField(columnName = "name")
    private String name;

    public LayerVectorGroup() {
    }

    @Override
    public Integer getId() {
        return id;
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
}
