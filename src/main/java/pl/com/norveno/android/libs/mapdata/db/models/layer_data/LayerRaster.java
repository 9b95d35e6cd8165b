/*
 * Maps one row of layer_raster, one kind of LayerData. getLayerType returns RASTER, and that value
 * tags the layer row created through LayerData, so the row can be matched back to this table. The
 * row holds the tile table name, the extent text, the coordinate system and the number of the
 * raster database.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

/**
 * Warstwa rastrowa zapisana w bazie rastrów projektu o numerze db_index.
 */
@DatabaseTable(tableName = "layer_raster")
public class LayerRaster extends LayerData {

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    /**
     * An Integer, unlike the int crs of the other layer data types, so this value can be null.
     */
    @DatabaseField(columnName = "crs")
    private Integer crs;

    @DatabaseField(columnName = "data_table_name")
    private String dataTableName;

    /** {@link pl.com.norveno.android.libs.mapdata.geo.MapExtent#serialize()} text. */
    @DatabaseField(columnName = "data_extent")
    private String dataExtent;

    /**
     * Tells which of the project's raster databases holds dataTableName.
     */
    @DatabaseField(columnName = "db_index")
    private int dbIndex;

    public LayerRaster() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public Layer.LayerType getLayerType() {
        // This constant is written into the layer row, and changing it would stop stored layers
        // matching this table.
        return Layer.LayerType.RASTER;
    }

    public Integer getCrs() {
        return crs;
    }

    public void setCrs(Integer crs) {
        this.crs = crs;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    public void setDataTableName(String dataTableName) {
        this.dataTableName = dataTableName;
    }

    public String getDataExtent() {
        return dataExtent;
    }

    public void setDataExtent(String dataExtent) {
        this.dataExtent = dataExtent;
    }

    public int getDbIndex() {
        return dbIndex;
    }

    public void setDbIndex(int dbIndex) {
        this.dbIndex = dbIndex;
    }
}
