/*
 * Immutable record of a recently created or changed feature: its layer and map-layer names, row
 * key, vector type and modification date. It also carries one mutable TAG string with a getter and
 * setter.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import java.util.Date;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

/**
 * A recently created or modified feature of a measurement layer.
 */
public class RecentFeature {

    public final String layerName;
    public final String mapLayerName;
    public final Long pk_uid;
    public final LayerVector.LayerVectorType type;
    public final Date modifyDate;
    /**
     * The only field that can change after construction; it is null until setTAG is called.
     */
    private String TAG;

    public RecentFeature(String layerName, String mapLayerName, Long pk_uid, LayerVector.LayerVectorType type, Date modifyDate) {
        this.layerName = layerName;
        this.mapLayerName = mapLayerName;
        this.pk_uid = pk_uid;
        this.type = type;
        this.modifyDate = modifyDate;
    }

    public String getTAG() {
        return TAG;
    }

    public void setTAG(String TAG) {
        this.TAG = TAG;
    }
}
