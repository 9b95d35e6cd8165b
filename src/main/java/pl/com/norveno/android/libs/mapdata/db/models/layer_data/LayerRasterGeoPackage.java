/*
 * Maps one row of layer_raster_geopackage, a raster LayerData read from a GeoPackage file.
 * getLayerType returns GP_RASTER, which tags the matching layer row. The row names the tile table,
 * its extent and coordinate system, and the GeoPackage record that holds them.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;

/**
 * Warstwa rastrowa (piramida kafli) z pliku GeoPackage.
 */
@DatabaseTable(tableName = "layer_raster_geopackage")
public class LayerRasterGeoPackage extends LayerData {

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "crs")
    private int crs;

    @DatabaseField(columnName = "data_table_name")
    private String dataTableName;

    @DatabaseField(columnName = "data_extent")
    private String dataExtent;

    /**
     * foreignAutoRefresh makes ORMLite run one more query when this row is read, so getDb returns
     * a fully loaded GeoPackage rather than an object with only its id.
     */
    @DatabaseField(columnName = "db", foreign = true, foreignAutoRefresh = true)
    private GeoPackage db;

    public LayerRasterGeoPackage() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public Layer.LayerType getLayerType() {
        // This constant ties layer rows to this table, and changing it would break stored layers.
        return Layer.LayerType.GP_RASTER;
    }

    public int getCrs() {
        return crs;
    }

    public void setCrs(int crs) {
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

    public GeoPackage getDb() {
        return db;
    }

    public void setDb(GeoPackage db) {
        this.db = db;
    }
}
