/*
 * Maps the layer_wmts table to a WMTS source definition for ORMLite: base URL, service and layer
 * names, tile matrix naming and zoom limits, read through getters only. The two zoom checks split
 * levels into real ones up to zoomMax, virtual ones up to virtualZoomMax, and levels beyond both.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

/**
 * Warstwa WMTS. Type 1: the service and layer are picked by scale from the ';'-separated lists in
 * services and wmts_layers; otherwise both hold a single name.
 */
@DatabaseTable(tableName = "layer_wmts")
public class LayerWmts extends LayerData {

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "crs")
    private int crs;

    /**
     * Boxed, so it may be null as well as 1 or another value.
     */
    @DatabaseField(columnName = "type")
    private Integer type;

    @DatabaseField(columnName = "base_url")
    private String baseUrl;

    @DatabaseField(columnName = "services")
    private String services;

    @DatabaseField(columnName = "wmts_layers")
    private String wmtsLayers;

    @DatabaseField(columnName = "tile_matrix_set")
    private String tileMatrixSet;

    /** Text of TILEMATRIX with "{z}" for the level, e.g. "EPSG:2180:{z}". */
    @DatabaseField(columnName = "tile_matrix_template")
    private String tileMatrixTemplate;

    /** Added to the zoom level to get the tile matrix number. */
    @DatabaseField(columnName = "tile_matrix_id_offset")
    private Integer tileMatrixIdOffset;

    /**
     * Highest level the service itself provides.
     */
    @DatabaseField(columnName = "zoom_max")
    private int zoomMax;

    /**
     * Counts only when above zoomMax, since both zoom checks use the larger of the two.
     */
    @DatabaseField(columnName = "virtual_zoom_max")
    private int virtualZoomMax;

    @DatabaseField(columnName = "attribution")
    private String attribution;

    public LayerWmts() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public Layer.LayerType getLayerType() {
        return Layer.LayerType.WMTS;
    }

    public int getCrs() {
        return crs;
    }

    public Integer getType() {
        return type;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getServices() {
        return services;
    }

    public String getWmtsLayers() {
        return wmtsLayers;
    }

    public String getTileMatrixSet() {
        return tileMatrixSet;
    }

    public String getTileMatrixTemplate() {
        return tileMatrixTemplate;
    }

    public Integer getTileMatrixIdOffset() {
        return tileMatrixIdOffset;
    }

    public int getZoomMax() {
        return zoomMax;
    }

    public String getAttribution() {
        return attribution;
    }

    /**
     * Example: zoomMax 18, virtualZoomMax 20 makes 19 and 20 virtual and 18 real. When
     * virtualZoomMax is at most zoomMax no level is virtual.
     */
    public boolean isVirtualLevel(int zoom) {
        return zoom > zoomMax && zoom <= Math.max(zoomMax, virtualZoomMax);
    }

    /**
     * With zoomMax 18 and virtualZoomMax 20, level 21 exceeds; with virtualZoomMax 0 any level
     * above 18 exceeds. A level that is neither virtual nor beyond range is a real one.
     */
    public boolean zoomLevelExeedsRange(int zoom) {
        return zoom > Math.max(zoomMax, virtualZoomMax);
    }
}
