/*
 * Stores a WMS layer definition as an ORMLite row in layer_wms: a foreign reference to a
 * dictionary server, the CRS code, and the chosen layer and style names as comma-separated text.
 * setLayerAndStyleList writes both lists together from dictionary layers, and getLayerListAsSet
 * reads the names back as a set.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;

/**
 * Warstwa WMS: wybrane warstwy serwera ze słownika, w podanym układzie.
 */
@DatabaseTable(tableName = "layer_wms")
public class LayerWms extends LayerData {

    /**
     * Joins names in both lists and splits them in getLayerListAsSet, so a layer name containing a
     * comma would be read back as two names.
     */
    private static final String SEPARATOR = ",";

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    /**
     * foreignAutoRefresh makes ORMLite load the whole server row when this layer is read, not just
     * its id.
     */
    @DatabaseField(columnName = "wms_server_id", foreign = true, foreignAutoRefresh = true)
    private WmsServer wmsServer;

    /**
     * A primitive int, so a row without a value reads as 0.
     */
    @DatabaseField(columnName = "crs")
    private int crs;

    /** Layer names, comma separated, as sent in LAYERS. */
    @DatabaseField(columnName = "layer_list")
    private String layerList;

    /** Style names, comma separated, as sent in STYLES (empty for the default styles). */
    @DatabaseField(columnName = "style_list")
    private String styleList;

    public LayerWms() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public Layer.LayerType getLayerType() {
        return Layer.LayerType.WMS;
    }

    public WmsServer getWmsServer() {
        return wmsServer;
    }

    public void setWmsServer(WmsServer wmsServer) {
        this.wmsServer = wmsServer;
    }

    public int getCrs() {
        return crs;
    }

    public void setCrs(int crs) {
        this.crs = crs;
    }

    public String getLayerList() {
        return layerList;
    }

    public String getStyleList() {
        return styleList;
    }

    /**
     * Keeps the names of the chosen server layers, each with its default style.
     */
    public void setLayerAndStyleList(List<WmsServerLayer> layers) {
        // Both builders get a separator before every entry but the first, so the lists stay
        // aligned: for layers a, b, c the names are "a,b,c" and the styles ",", "," i.e. ",," with
        // three empty style names.
        StringBuilder names = new StringBuilder();
        StringBuilder styles = new StringBuilder();
        for (int i = 0; i < layers.size(); i++) {
            if (i > 0) {
                names.append(SEPARATOR);
                styles.append(SEPARATOR);
            }
            // Only names are appended, so each style entry stays empty. An empty list gives "" for
            // both fields.
            names.append(layers.get(i).getName());
        }
        layerList = names.toString();
        styleList = styles.toString();
    }

    public Set<String> getLayerListAsSet() {
        // LinkedHashSet keeps the stored order and drops repeated names.
        Set<String> result = new LinkedHashSet<String>();
        if (layerList != null) {
            for (String name : layerList.split(SEPARATOR)) {
                // Blank entries, as from "a,,b" or a trailing comma, are skipped and each name is
                // trimmed, so " a, b" gives {a, b}.
                if (!name.trim().isEmpty()) {
                    result.add(name.trim());
                }
            }
        }
        return result;
    }
}
