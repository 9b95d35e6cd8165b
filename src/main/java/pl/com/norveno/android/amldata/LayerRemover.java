/*
 * Deletes map layers, layers and maps through the meta database's DAOs and, for vector layers, the
 * layer's table in the vector database. Every public layer method first checks removeFromDatabase;
 * when it is true, the layer's data is loaded through QueryHelper before its related entries and
 * data row are deleted.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import dorvoza.Stmt;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

/**
 * Removes layers and maps from the meta database. Without removeFromDatabase only the map layer
 * (and its style) goes; with it the layer, its data row, every map layer showing it and, for a
 * vector layer, its table in the vector database go as well.
 */
public class LayerRemover {

    /**
     * Log tag for failed table drops.
     */
    private static final String TAG = LayerRemover.class.getSimpleName();

    public void removeVectorLayer(MetaDatabaseHelper helper, MapLayer mapLayer, boolean removeFromDatabase)
            throws SQLException {
        if (!removeFromDatabase) {
            removeMapLayer(helper, mapLayer);
            return;
        }
        final Layer layer = mapLayer.getLayer();
        // Loads the layer's data object so that getData on the next line returns it; the
        // instanceof test then decides whether a vector table is dropped.
        QueryHelper.getLayerData(helper, layer);
        final LayerData layerData = layer.getData();
        if (layerData instanceof LayerVector) {
            // Dropped before the data row is deleted; a drop failure is only logged, so the meta
            // rows are still removed.
            dropVectorTable(((LayerVector) layerData).getDataTableName());
        }
        removeLayerWithData(helper, layerData);
    }

    /**
     * Raster, GeoPackage raster, WMS and TMS/WMTS layers all go through removeLayer, which matches
     * removeVectorLayer but drops no table.
     */
    public void removeRasterLayer(MetaDatabaseHelper helper, MapLayer mapLayer, boolean removeFromDatabase)
            throws SQLException {
        removeLayer(helper, mapLayer, removeFromDatabase);
    }

    public void removeGeoPackageRasterLayer(MetaDatabaseHelper helper, MapLayer mapLayer, boolean removeFromDatabase)
            throws SQLException {
        removeLayer(helper, mapLayer, removeFromDatabase);
    }

    public void removeWMSLayer(MetaDatabaseHelper helper, MapLayer mapLayer, boolean removeFromDatabase)
            throws SQLException {
        removeLayer(helper, mapLayer, removeFromDatabase);
    }

    public void removeTmsWmtsLayer(MetaDatabaseHelper helper, MapLayer mapLayer, boolean removeFromDatabase)
            throws SQLException {
        removeLayer(helper, mapLayer, removeFromDatabase);
    }

    /**
     * Removes the map with all its map layers and their styles. The layers stay for other maps.
     */
    public void removeMap(MetaDatabaseHelper helper, Map map) throws SQLException {
        // Map layers are found by their map_id column and removed one by one with their styles
        // before the map row itself is deleted.
        final Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
        final List<MapLayer> mapLayers = mapLayerDao.queryForEq("map_id", map.getId());
        for (MapLayer mapLayer : mapLayers) {
            removeMapLayer(helper, mapLayer);
        }
        helper.<Map, Integer>getDaoFor(Map.class).delete(map);
    }

    private void removeLayer(MetaDatabaseHelper helper, MapLayer mapLayer, boolean removeFromDatabase)
            throws SQLException {
        if (!removeFromDatabase) {
            removeMapLayer(helper, mapLayer);
            return;
        }
        final Layer layer = mapLayer.getLayer();
        QueryHelper.getLayerData(helper, layer);
        removeLayerWithData(helper, layer.getData());
    }

    private void removeMapLayer(MetaDatabaseHelper helper, MapLayer mapLayer) throws SQLException {
        // The style is read before the map layer is deleted; a map layer without a style deletes
        // only its own row.
        final Style style = mapLayer.getStyle();
        helper.<MapLayer, Integer>getDaoFor(MapLayer.class).delete(mapLayer);
        if (style != null) {
            helper.<Style, Integer>getDaoFor(Style.class).delete(style);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void removeLayerWithData(MetaDatabaseHelper helper, LayerData layerData) throws SQLException {
        // Related entries are cleared before the data row, and the DAO is chosen by the runtime
        // class of layerData, hence the raw types.
        QueryHelper.clearEntriesRelatedTo(helper, layerData);
        final Dao dao = helper.getDaoFor((Class) layerData.getClass());
        dao.delete(layerData);
    }

    private void dropVectorTable(String tableName) {
        final AMLDatabase database = AMLDatabase.getInstance();
        // With no open vector database or no table name there is nothing to drop, and the lock is
        // never taken.
        if (database == null || tableName == null) {
            return;
        }
        AMLDatabase.acquireLock();
        try {
            // Unregisters the table's Geometry column while holding the lock, before either table
            // is dropped.
            Stmt discard = database.prepare("SELECT DiscardGeometryColumn(?, 'Geometry')");
            try {
                discard.bind(1, tableName);
                discard.step();
            } finally {
                discard.close();
            }
            final String quoted = tableName.replace("\"", "\"\"");
            // For table roads this drops "idx_roads_Geometry" and then "roads"; IF EXISTS keeps a
            // missing table from failing, and quotes in the name are doubled.
            database.exec("DROP TABLE IF EXISTS \"idx_" + quoted + "_Geometry\"; DROP TABLE IF EXISTS \"" + quoted + "\";",
                    null);
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Cannot drop table " + tableName + ": " + e.getMessage());
        } finally {
            // Released in finally, so an exception from prepare, step or exec still frees the
            // lock.
            AMLDatabase.releaseLock();
        }
    }
}
