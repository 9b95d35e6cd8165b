/*
 * Maps one row of wms_server_layer_bounding_box: the extent of one WMS layer in one coordinate
 * system, as the server reports it. The class has no setters, so the values are fixed by the
 * constructor or by ORMLite when it reads a row. The corner values stay as text and are not parsed
 * here.
 */
package pl.com.norveno.android.libs.mapdata.db.models.dictionaries;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

/**
 * Zasięg warstwy serwera WMS w jednym układzie współrzędnych, tak jak go podaje serwer.
 */
@DatabaseTable(tableName = "wms_server_layer_bounding_box")
public class WmsServerLayerBoundingBox implements IdentifiableDbObject<Integer> {

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    /**
     * Points at the owning layer through wms_server_layer_id. Only the layer's id is filled in on
     * a query, because foreignAutoRefresh is not set.
     */
    @DatabaseField(columnName = "wms_server_layer_id", foreign = true)
    private WmsServerLayer wmsServerLayer;

    /**
     * The coordinate system number that the four corners are given in.
     */
    @DatabaseField(columnName = "crs")
    private int crs;

    /**
     * The corners are kept as strings exactly as the server sent them, so callers must parse them
     * to numbers themselves.
     */
    @DatabaseField(columnName = "min_x")
    private String minX;

    @DatabaseField(columnName = "min_y")
    private String minY;

    @DatabaseField(columnName = "max_x")
    private String maxX;

    @DatabaseField(columnName = "max_y")
    private String maxY;

    public WmsServerLayerBoundingBox() {
    }

    public WmsServerLayerBoundingBox(WmsServerLayer wmsServerLayer, int crs, String minX, String minY, String maxX,
                                     String maxY) {
        this.wmsServerLayer = wmsServerLayer;
        this.crs = crs;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public WmsServerLayer getWmsServerLayer() {
        return wmsServerLayer;
    }

    public int getCrs() {
        return crs;
    }

    public String getMinX() {
        return minX;
    }

    public String getMinY() {
        return minY;
    }

    public String getMaxX() {
        return maxX;
    }

    public String getMaxY() {
        return maxY;
    }
}
