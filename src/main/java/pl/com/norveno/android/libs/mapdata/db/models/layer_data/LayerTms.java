package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.LinkedHashSet;
import java.util.Set;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

/**
 * Warstwa kafli TMS (XYZ) pobieranych z adresu z polami {z}, {x} i {y}.
 * <p>
 * Levels up to zoom_max come from the server; levels above it up to virtual_zoom_max are drawn by
 * enlarging tiles of zoom_max.
 * </p>
 */
@DatabaseTable(tableName = "layer_tms")
public class LayerTms extends LayerData {

    /** Tile rows are counted from the bottom edge (TMS), not from the top (XYZ). */
    public static final int TYPE_FLIP_Y = 2;

    /**
     * An HTTP header sent with every tile request.
     */
    public static class TmsExtraHeader {
        private final String headerName;
        private final String headerValue;

        public TmsExtraHeader(String headerName, String headerValue) {
            this.headerName = headerName;
            this.headerValue = headerValue;
        }

        public String getHeaderName() {
            return headerName;
        }

        public String getHeaderValue() {
            return headerValue;
        }
    }

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "url")
    private String url;

    @DatabaseField(columnName = "crs")
    private int crs;

    @DatabaseField(columnName = "type")
    private int type;

    @DatabaseField(columnName = "zoom_max")
    private int zoomMax;

    @DatabaseField(columnName = "virtual_zoom_max")
    private int virtualZoomMax;

    @DatabaseField(columnName = "attribution")
    private String attribution;

    /** Lines "Name: value". */
    @DatabaseField(columnName = "extra_headers")
    private String extraHeaders;

    public LayerTms() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public Layer.LayerType getLayerType() {
        return Layer.LayerType.TMS;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCrs() {
        return crs;
    }

    public void setCrs(int crs) {
        this.crs = crs;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getZoomMax() {
        return zoomMax;
    }

    public void setZoomMax(int zoomMax) {
        this.zoomMax = zoomMax;
    }

    public int getVirtualZoomMax() {
        return virtualZoomMax;
    }

    public void setVirtualZoomMax(int virtualZoomMax) {
        this.virtualZoomMax = virtualZoomMax;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public void setExtraHeaders(String extraHeaders) {
        this.extraHeaders = extraHeaders;
    }

    /**
     * True for a level drawn from enlarged tiles of zoom_max.
     */
    public boolean isVirtualLevel(int zoom) {
        return zoom > zoomMax && zoom <= Math.max(zoomMax, virtualZoomMax);
    }

    /**
     * True for a level above the last virtual level, where nothing is drawn.
     */
    public boolean zoomLevelExeedsRange(int zoom) {
        return zoom > Math.max(zoomMax, virtualZoomMax);
    }

    public Set<TmsExtraHeader> getExtraHeadersAsSet() {
        Set<TmsExtraHeader> result = new LinkedHashSet<TmsExtraHeader>();
        if (extraHeaders != null) {
            for (String line : extraHeaders.split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    result.add(new TmsExtraHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
                }
            }
        }
        return result;
    }
}
