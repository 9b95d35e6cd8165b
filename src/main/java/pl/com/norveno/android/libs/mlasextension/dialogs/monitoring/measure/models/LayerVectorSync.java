/*
 * Maps a measurement layer's recorded sync time to a row of layer_vector_sync through ORMLite,
 * linked to its LayerVector by layer_vector_id.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

/**
 * Czas ostatniej synchronizacji warstwy pomiarowej z serwerem monitoringu.
 */
@DatabaseTable(tableName = "layer_vector_sync")
public class LayerVectorSync implements IdentifiableDbObject<Integer> {

    /**
     * Generated by the database; null until created.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "layer_vector_id", foreign = true)
    private LayerVector layerVector;

    /**
     * Kept as plain text; this class neither parses nor checks the format.
     */
    @DatabaseField(columnName = "sync_time")
    private String syncTime;

    public LayerVectorSync() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setLayerVector(LayerVector layerVector) {
        this.layerVector = layerVector;
    }

    public String getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(String syncTime) {
        this.syncTime = syncTime;
    }
}
