/*
 * Runs ORMLite queries and updates against the metadata database reached through
 * MetaDatabaseHelper DAOs, with no state of its own between calls. Each Layer row names a type and
 * a layer_data_id, and getLayerData uses that pair to lazily load the matching per-type data row
 * into the layer. Most methods here call getLayerData before they cast getData() to a concrete
 * class. MapLayer rows tie layers to a map, or leave map_id null for the rows the measurement
 * methods select, and carry an order_key that the getNext…OrderKey and prepareFirst… methods
 * compute and shift. WMS servers and layers are filtered against a list of user entries, and WMS
 * bounding boxes are merged into map extents.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.res.Resources;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.models.ForestData;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Layer.LayerType;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayerBoundingBox;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Static helpers only; every method takes the MetaDatabaseHelper whose DAOs it uses.
 */
public class QueryHelper {

    /**
     * Column name shared by the map layer, attribute, dictionary and map orderings, and by the
     * MAX() queries that compute the next key.
     */
    private static final String ORDER_KEY = "order_key";
    private static final int MAX_MAP_ORDER_KEY = 9000;

    /**
     * Returns the map's layers in ascending order_key, with each layer joined in, and then drops
     * WMS layers whose server the given entries do not allow. The list passed in is only read.
     */
    public static List<MapLayer> getAllMapLayersWithLayers(MetaDatabaseHelper helper, List<String> wmsServers, int mapId) throws SQLException{
        Dao<MapLayer, Integer> mapLayersDao = helper.getDaoFor(MapLayer.class);

        Dao<Layer, Integer> layersDao = helper.getDaoFor(Layer.class);

        QueryBuilder<MapLayer, Integer> mapLayersQb =  mapLayersDao.queryBuilder();
        QueryBuilder<Layer, Integer> layersQb =  layersDao.queryBuilder();

        mapLayersQb.setWhere(mapLayersQb.where().eq("map_id", mapId));

        List<MapLayer> mapLayers = mapLayersQb.join(layersQb).orderBy(ORDER_KEY, true).query();
        // The filtering happens in memory, because the server's rdlp/nadl live in the WMS data row
        // and that row must be loaded first.
        removeNotMatchedWmsMapLayers(helper, wmsServers, mapLayers);

        return mapLayers;
    }

    /**
     * Removes a WMS map layer only when its server has a non-empty rdlp that no entry in
     * wmsServers matches, so servers without an rdlp always stay. An empty nadl is treated as
     * null, so it matches on rdlp alone.
     */
    private static void removeNotMatchedWmsMapLayers(MetaDatabaseHelper helper, List<String> wmsServers, List<MapLayer> mapLayers) throws SQLException {
        List<MapLayer> layersToRemove = new ArrayList<MapLayer>();

        for(MapLayer mapLayer : mapLayers) {
            // The type is compared case-insensitively here, while getLayerData compares exact
            // strings.
            if(mapLayer.getLayer().getType().equalsIgnoreCase("WMS")) {
                // Loads the LayerWms data so that getData() can be cast below.
                QueryHelper.getLayerData(helper, mapLayer.getLayer());
                String rdlp = StringUtils.isNullOrEmpty(((LayerWms) mapLayer.getLayer().getData()).getWmsServer().getRdlp())? null : ((LayerWms) mapLayer.getLayer().getData()).getWmsServer().getRdlp();
                String nadl = StringUtils.isNullOrEmpty(((LayerWms) mapLayer.getLayer().getData()).getWmsServer().getNadl())? null : ((LayerWms) mapLayer.getLayer().getData()).getWmsServer().getNadl();
                if(rdlp != null) {
                    if(mapLayerToRemove(rdlp, nadl, wmsServers)) {
                        layersToRemove.add(mapLayer);
                    }
                }
            }
        }
        // Removal is done after the loop, because removing inside the for-each would throw
        // ConcurrentModificationException.
        mapLayers.removeAll(layersToRemove);
    }

    /**
     * Returns true when no entry in wmsServers allows the server. Each entry is read as
     * "rdlp-nadl" split on '-'. For example, the entry "A-B" allows rdlp "a" with nadl "b" or with
     * nadl null, but not rdlp "a" with nadl "c". An empty list always returns true.
     */
    private static boolean mapLayerToRemove(String rdlp, String nadl,
                                     List<String> wmsServers) {
        boolean availableWmsServer = false;
        for(String wmsServer : wmsServers) {
            // Stops scanning once a matching entry has been found.
            if(availableWmsServer) {
                break;
            }
            String[] wmsServerParts = wmsServer.split("-");
            String wmsServerRdlp = wmsServerParts[0];

            if(wmsServerRdlp.equalsIgnoreCase(rdlp)) {
                if(nadl != null) {
                    // The nadl part is compared only when the server has one, and then it must
                    // match as well.
                    if(wmsServerParts[1].equalsIgnoreCase(nadl)) {
                        availableWmsServer = true;
                    }
                } else {
                    availableWmsServer = true;
                }

            }
        }
        return !availableWmsServer;
    }

    /**
     * Resolves a data table name to its map layer in three lookups: LayerVector by
     * data_table_name, then the VECTOR Layer pointing at it, then the first MapLayer using that
     * layer. Each step takes the first row that matches.
     */
    public static MapLayer getMapLayerForMeasurementLayer(MetaDatabaseHelper helper, String dataTableName) throws SQLException {

        Dao<LayerVector, Integer> layerVectorsDao = helper.getDaoFor(LayerVector.class);

        QueryBuilder<LayerVector, Integer> layerVectorQb = layerVectorsDao.queryBuilder();

        layerVectorQb.where().eq("data_table_name", dataTableName);

        LayerVector layerVector = layerVectorQb.queryForFirst();
        int layerVectorId = layerVector.getId();

        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);

        QueryBuilder<Layer, Integer> layerQb = layerDao.queryBuilder();

        // The type filter is needed because layer_data_id is an id inside the data table picked by
        // type, so the same number can belong to a raster or WMS row.
        layerQb.where().eq("layer_data_id", layerVectorId).and().eq("type", LayerType.VECTOR);

        Layer layer = layerQb.queryForFirst();
        int layerId = layer.getId();

        Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);

        QueryBuilder<MapLayer, Integer> mapLayerQb = mapLayerDao.queryBuilder();

        mapLayerQb.where().eq("layer_id", layerId);

        return mapLayerQb.queryForFirst();
    }

    /**
     * Compares the type column with the enum's string form, which is how type values are stored
     * and compared in every other method here.
     */
    public static List<Layer> getLayersByType(MetaDatabaseHelper helper, LayerType type) throws SQLException{
        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);

        return layerDao.queryForEq("type", type.toString());
    }

    /**
     * Returns the LayerVector data rows, not the Layers. A row is kept when its Layer is a VECTOR
     * with alterable false and its LayerVector is not editable, so both flags are checked.
     */
    public static List<LayerVector> getMLasLayers(MetaDatabaseHelper helper) throws SQLException{
        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
        QueryBuilder<Layer, Integer> qB = layerDao.queryBuilder();
        Where<Layer, Integer> layerWhere = qB.where();
        layerWhere.eq("type", LayerType.VECTOR);
        layerWhere.and().eq("alterable", false);
        List<Layer> layers = qB.query();
        List<LayerVector> mlasLayers = new ArrayList<LayerVector>();
        for(int i = 0; i<layers.size(); i++){
            QueryHelper.getLayerData(helper, layers.get(i));
            // getLayerData must run first, because the cast reads the data it fills in.
            if(!((LayerVector)layers.get(i).getData()).isEditable()){
                mlasLayers.add((LayerVector)layers.get(i).getData());
            }
        }
        return mlasLayers;

    }

    /**
     * Keeps only VECTOR layers whose loaded LayerVector is editable, and each returned Layer
     * already has its data loaded. The body is identical to getUnderlayLayersWithData.
     */
    public static List<Layer> getMeasurementLayersWithData(MetaDatabaseHelper helper) throws SQLException{
        Dao<Layer, Integer> dao = helper.getDaoFor(Layer.class);
        QueryBuilder<Layer, Integer> qB = dao.queryBuilder();
        qB.where().eq("type", LayerType.VECTOR.toString());
        List<Layer> list = qB.query();

        Iterator<Layer> iterator = list.iterator();
        while(iterator.hasNext()) {
            Layer layer = iterator.next();
            QueryHelper.getLayerData(helper, layer);
            if(!((LayerVector)layer.getData()).isEditable()) {
                // Removing through the iterator lets the list returned by the query be filtered in
                // place while it is being walked.
                iterator.remove();
            }
        }
        return list;
    }

    /**
     * Same query and filter as getMeasurementLayersWithData: VECTOR layers whose LayerVector is
     * editable, returned with their data loaded.
     */
    public static List<Layer> getUnderlayLayersWithData(MetaDatabaseHelper helper) throws SQLException{
        Dao<Layer, Integer> dao = helper.getDaoFor(Layer.class);
        QueryBuilder<Layer, Integer> qB = dao.queryBuilder();
        qB.where().eq("type", LayerType.VECTOR.toString());
        List<Layer> list = qB.query();

        Iterator<Layer> iterator = list.iterator();
        while(iterator.hasNext()) {
            Layer layer = iterator.next();
            QueryHelper.getLayerData(helper, layer);
            if(!((LayerVector)layer.getData()).isEditable()) {
                iterator.remove();
            }
        }
        return list;
    }

    /**
     * Passes false for both flags, so the result holds all rows and is sorted by order_key
     * descending (see the next method).
     */
    public static List<MapLayer> getMeasurementMapLayers(MetaDatabaseHelper helper) throws SQLException {
        return getMeasurementMapLayers(helper, false, false);
    }

    /**
     * Selects map layers with a null map_id joined to VECTOR layers, optionally only visible ones,
     * and keeps those whose LayerVector is editable. isReversed is passed as ORMLite's ascending
     * flag, so true sorts ascending and false sorts descending.
     */
    public static List<MapLayer> getMeasurementMapLayers(MetaDatabaseHelper helper, boolean onlyVisible, boolean isReversed) throws SQLException{
        Dao<Layer, Integer> dao = helper.getDaoFor(Layer.class);
        QueryBuilder<Layer, Integer> qBL = dao.queryBuilder();
        qBL.where().eq("type", LayerType.VECTOR);
        Dao<MapLayer, Integer> dao2 = helper.getDaoFor(MapLayer.class);
        QueryBuilder<MapLayer, Integer> qBML = dao2.queryBuilder();
        Where<MapLayer, Integer> mapLayerWhere = qBML.where();
        mapLayerWhere.isNull("map_id");
        if(onlyVisible) {
            mapLayerWhere.and().eq("visible", true);
        }
        List<MapLayer> mapLayers = qBML.join(qBL).orderBy(ORDER_KEY, isReversed).query();
        List<MapLayer> result = new ArrayList<MapLayer>();
        for(MapLayer mapLayer : mapLayers) {
            Layer layer = mapLayer.getLayer();
            QueryHelper.getLayerData(helper, layer);
            if(((LayerVector)layer.getData()).isEditable()) {
                result.add(mapLayer);
            }
        }
        return result;
     }

    /**
     * Visible layers of one type on one map, sorted by order_key descending, with the type
     * condition applied on the joined Layer query.
     */
    public static List<MapLayer> getVisibleMapLayersByType(MetaDatabaseHelper helper, int mapId, LayerType type) throws SQLException{
        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);

        Dao<MapLayer, Integer> mapLayersDao = helper.getDaoFor(MapLayer.class);

        QueryBuilder<MapLayer, Integer> mapLayersQb =  mapLayersDao.queryBuilder();
        QueryBuilder<Layer, Integer> layersQb =  layerDao.queryBuilder();
        mapLayersQb.setWhere(mapLayersQb.where().eq("visible", true).and().eq("map_id", mapId));
        mapLayersQb = mapLayersQb.orderBy("order_key", false);
        layersQb.setWhere(layersQb.where().eq("type", type.toString()));

        return mapLayersQb.join(layersQb).query();
    }

    /**
     * Returns the attribution of a LayerVector that belongs to a visible vector layer on the map
     * and has a non-null attribution, or null if there is none. The last query has no ordering of
     * its own, so which matching row comes first is left to the database.
     */
    public static String getAnyVectorLayerAttribution(MetaDatabaseHelper helper, int mapId) throws SQLException {
        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);

        Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);

        Dao<LayerVector, Integer> vectorLayerDao = helper.getDaoFor(LayerVector.class);

        QueryBuilder<MapLayer, Integer> mapLayerQb =  mapLayerDao.queryBuilder();
        QueryBuilder<Layer, Integer> layerQb =  layerDao.queryBuilder();
        QueryBuilder<LayerVector, Integer> vectorLayerQb = vectorLayerDao.queryBuilder();
        mapLayerQb.setWhere(mapLayerQb.where().eq("visible", true).and().eq("map_id", mapId));
        mapLayerQb = mapLayerQb.orderBy(ORDER_KEY, false);
        layerQb.setWhere(layerQb.where().eq("type", LayerType.VECTOR));

        // The join runs from Layer to MapLayer, so the visibility and map conditions limit which
        // vector layers are returned.
        List<Layer> vectorLayers =  layerQb.join(mapLayerQb).query();

        List<Integer> layerDataIds = new ArrayList<Integer>(vectorLayers.size());

        for (Layer vectorLayer : vectorLayers) {
            layerDataIds.add(vectorLayer.getLayerDataId());
        }

        // The ids collected above are data-row ids, which is why they are matched against
        // LayerVector's own id column.
        vectorLayerQb.setWhere(vectorLayerQb.where().isNotNull("attribution").and().in("id", layerDataIds));

        LayerVector vectorLayer =  vectorLayerQb.queryForFirst();
        if (vectorLayer == null) {
            return null;
        } else {
            return vectorLayer.getAttribution();
        }
    }

    /**
     * @param type must be LayerType.WMS, LayerType.WMTS or LayerType.TMS
     */
    public static String getAttributionOfFirstLayerByType(MetaDatabaseHelper helper, int mapId, LayerType type) throws SQLException {
        // Only these three types are accepted, because only their data carry an attribution read
        // below. Any other type fails before any query runs.
        if (type != LayerType.WMS && type != LayerType.TMS && type != LayerType.WMTS) {
            throw new IllegalArgumentException("Can not get the attribution for "+type+" layer");
        }
        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);

        Dao<MapLayer, Integer> mapLayersDao = helper.getDaoFor(MapLayer.class);

        QueryBuilder<MapLayer, Integer> mapLayersQb =  mapLayersDao.queryBuilder();
        QueryBuilder<Layer, Integer> layersQb =  layerDao.queryBuilder();
        mapLayersQb.setWhere(mapLayersQb.where().eq("visible", true).and().eq("map_id", mapId));
        mapLayersQb = mapLayersQb.orderBy("order_key", false);

        layersQb.setWhere(layersQb.where().eq("type", type.toString()));

        // With the descending order_key, the first row is the visible layer of this type with the
        // highest key.
        MapLayer mapLayer = mapLayersQb.join(layersQb).queryForFirst();
        if (mapLayer == null) {
            return null;
        } else {
            getLayerData(helper, mapLayer.getLayer());
            if (type == LayerType.WMS) {
                // For WMS the attribution is read from the server record, while WMTS and TMS read
                // it from the layer data itself.
                return ((LayerWms) mapLayer.getLayer().getData()).getWmsServer().getAttribution();
            } else if (type == LayerType.WMTS) {
                return ((LayerWmts) mapLayer.getLayer().getData()).getAttribution();
            } else {
                return ((LayerTms) mapLayer.getLayer().getData()).getAttribution();
            }
        }
    }

    /**
     * Returns the data table names in the same order getMLasLayers produced them. An empty result
     * gives a zero-length array.
     */
    public static String[] getMLasVectorLayerNames(MetaDatabaseHelper helper) throws SQLException{
        List<LayerVector> MLasLayers = getMLasLayers(helper);
        String[] result = new String[MLasLayers.size()];
        for(int i = 0; i<MLasLayers.size(); i++){
            result[i] = MLasLayers.get(i).getDataTableName();
        }
        return result;
    }

    /**
     * Fills layer.data from the per-type table chosen by the type string, using layer_data_id as
     * the primary key. If data is already set, the call does nothing, so calling it again costs no
     * query. A type outside these six branches leaves data null.
     */
    public static void getLayerData(MetaDatabaseHelper helper, Layer layer) throws SQLException {
        if(layer.getData() == null) {
            if(layer.getType().equals(LayerType.VECTOR.toString())) {
                layer.setData(helper.getDaoFor(LayerVector.class).queryForId(layer.getLayerDataId()));
            } else if(layer.getType().equals(LayerType.RASTER.toString())) {
                layer.setData(helper.getDaoFor(LayerRaster.class).queryForId(layer.getLayerDataId()));
            }else if(layer.getType().equals(LayerType.GP_RASTER.toString())) {
                layer.setData(helper.getDaoFor(LayerRasterGeoPackage.class).queryForId(layer.getLayerDataId()));
            } else if(layer.getType().equals(LayerType.TMS.toString())) {
                layer.setData(helper.getDaoFor(LayerTms.class).queryForId(layer.getLayerDataId()));
            } else if(layer.getType().equals(LayerType.WMS.toString())) {
                layer.setData(helper.getDaoFor(LayerWms.class).queryForId(layer.getLayerDataId()));
            } else if(layer.getType().equals(LayerType.WMTS.toString())) {
                layer.setData(helper.getDaoFor(LayerWmts.class).queryForId(layer.getLayerDataId()));
            }
        }
    }

    /**
     * Returns null when no vector uses the table name, and otherwise returns the first such
     * vector's attributes sorted by order_key ascending.
     */
    public static List<LayerVectorAttribute> getAttributesForVectorLayer(MetaDatabaseHelper helper, String dataTableName) throws SQLException {
        List<LayerVector> layerVectors = helper.getDaoFor(LayerVector.class).queryForEq("data_table_name", dataTableName);
        if(layerVectors.size() > 0) {
            return helper.getDaoFor(LayerVectorAttribute.class).queryBuilder().orderBy("order_key", true).where().eq("layer_vector_id", layerVectors.get(0).getId()).query();
        }
        return null;
    }


    /**
     * Finds the attribute by its display name and returns the column name of the first match. It
     * returns null only when no vector uses the table name.
     */
    public static String getAttributeColumnName(MetaDatabaseHelper helper, String dataTableName, String attributeName) throws SQLException {
        List<LayerVector> layerVectors = helper.getDaoFor(LayerVector.class)
                                               .queryForEq("data_table_name", dataTableName);
        if(layerVectors.size() > 0) {
            return helper.getDaoFor(LayerVectorAttribute.class)
                         .queryBuilder()
                         .where().eq("layer_vector_id", layerVectors.get(0).getId())
                         .and()
                         .eq("name", attributeName)
                         .query().get(0).getColumnName();
        }
        return null;
    }

    /**
     * The second argument is compared with the column_name column, not with name, and the method
     * returns the stored type of the first match.
     */
    public static String getAttributeColumnType(MetaDatabaseHelper helper, String dataTableName, String attributeName) throws SQLException {
        List<LayerVector> layerVectors = helper.getDaoFor(LayerVector.class)
                                               .queryForEq("data_table_name", dataTableName);
        if(layerVectors.size() > 0) {
            return helper.getDaoFor(LayerVectorAttribute.class)
                         .queryBuilder()
                         .where().eq("layer_vector_id", layerVectors.get(0).getId())
                         .and()
                         .eq("column_name", attributeName)
                         .query().get(0).getType();
        }
        return null;
    }

    /**
     * Returns the crs value stored on the first vector row for the table.
     */
    public static int getVectorLayerSrid(MetaDatabaseHelper helper, String dataTableName) throws SQLException {
        LayerVector layerVector = helper.getDaoFor(LayerVector.class)
                                        .queryBuilder()
                                        .where()
                                        .eq("data_table_name", dataTableName)
                                        .queryForFirst();
        return layerVector.getCrs();

    }

    /**
     * Loads the map whose id AppProperties holds as the selected map. If no row has that id, the
     * result is null.
     */
    public static Map getCurrentMap(MetaDatabaseHelper helper) throws SQLException {
        Dao<Map, Integer> mapDao = helper.getDaoFor(Map.class);
        return mapDao.queryForId(AppProperties.getInstance().getSelectedMapId());
    }

    /**
     * Finds the Layer for a data row by matching both its id and its own layer type, since the id
     * alone is not unique across data tables.
     */
    public static Layer getLayerForLayerData(MetaDatabaseHelper helper, LayerData layerData) throws SQLException {
        return helper.getDaoFor(Layer.class)
                     .queryBuilder()
                     .where()
                     .eq("layer_data_id", layerData.getId())
                     .and()
                     .eq("type", layerData.getLayerType().toString())
                     .queryForFirst();
    }

    /**
     * Like getLayerForLayerData, but it assumes a VECTOR data row.
     */
    public static Layer getLayerForLayerDataId(MetaDatabaseHelper helper, int layerDataId) throws SQLException {
        return helper.getDaoFor(Layer.class)
                     .queryBuilder()
                     .where()
                     .eq("layer_data_id", layerDataId)
                     .and()
                     .eq("type", LayerType.VECTOR.toString())
                     .queryForFirst();
    }

    /**
     * Visible layers on the selected map whose type is neither VECTOR nor RASTER, so GP_RASTER,
     * TMS, WMS and WMTS layers pass. The result has no ordering.
     */
    public static List<MapLayer> getVisibleNonVectorNonRasterLayers(MetaDatabaseHelper helper) throws SQLException {
        QueryBuilder<Layer, Integer> layerJoinQb = helper
                                                    .<Layer, Integer>getDaoFor(Layer.class)
                                                    .queryBuilder();
        layerJoinQb.where().ne("type", LayerType.VECTOR).and().ne("type",LayerType.RASTER);
        return helper.getDaoFor(MapLayer.class)
                     .queryBuilder()
                     .join(layerJoinQb).where().eq("visible", true).and().eq("map_id", AppProperties.getInstance().getSelectedMapId())
                     .query();
    }

    /**
     * Returns each distinct non-empty map attribution once. Because a HashSet collects them, the
     * list order is not defined.
     */
    public static List<String> getMapsLicenceInfo(MetaDatabaseHelper helper) throws SQLException {
        List<Map> qR = helper.getDaoFor(Map.class).queryForAll();
        HashSet<String> licenseDetails = new HashSet<String>();
        for(Map map : qR) {
            if(!StringUtils.isNullOrEmpty(map.getAttribution())) {
                licenseDetails.add(map.getAttribution());
            }
        }
        return new ArrayList<String>(licenseDetails);
    }

    /**
     * Returns one more than the highest order_key among map layers with a null map_id. MAX over no
     * rows gives NULL, which yields 1. For example, keys 2 and 4 give 5.
     */
    public static int getNextMeasurementOrderKey(MetaDatabaseHelper helper) throws SQLException {
        Dao<MapLayer, Integer> dao = helper.getDaoFor(MapLayer.class);

        Where<MapLayer, Integer> qB = dao.queryBuilder().selectRaw("MAX(" + ORDER_KEY + ")").where().isNull("map_id");
        String[] maxRow = qB.queryRawFirst();
        if(maxRow[0] == null) {
            return 1;
        } else {
            return Integer.valueOf(maxRow[0]) + 1;
        }
    }

    /**
     * The layerId argument is matched against layer_vector_id, so it is the LayerVector id that
     * owns the attributes. The result is one more than their highest key, or 1 when there are
     * none.
     */
    public static int getNextAttributeOrderKey(MetaDatabaseHelper helper, int layerId) throws SQLException {
        Dao<LayerVectorAttribute, Integer> dao = helper.getDaoFor(LayerVectorAttribute.class);

        Where<LayerVectorAttribute, Integer> qB = dao.queryBuilder().selectRaw("MAX(" + ORDER_KEY + ")").where().eq("layer_vector_id", layerId);
        String[] maxRow = qB.queryRawFirst();
        if(maxRow[0] == null) {
            return 1;
        } else {
            return Integer.valueOf(maxRow[0]) + 1;
        }
    }

    /**
     * Takes the maximum over every map, without a filter, and returns that maximum plus one, or 1
     * when there are no maps.
     */
    public static int getNextMapOrderKey(MetaDatabaseHelper helper) throws SQLException {
        Dao<Map, Integer> dao = helper.getDaoFor(Map.class);

        QueryBuilder<Map, Integer> qB = dao.queryBuilder().selectRaw("MAX(" + ORDER_KEY + ")");
        String[] maxRow = qB.queryRawFirst();
        if(maxRow[0] == null) {
            return 1;
        } else {
            return Integer.valueOf(maxRow[0]) + 1;
        }
    }

    /**
     * Next key among the dictionary entries of one attribute, computed the same way: MAX plus one,
     * or 1 when there are none.
     */
    public static int getNextAttributeDictOrderKey(MetaDatabaseHelper helper, int attributeId) throws SQLException {
        Dao<LayerVectorAttributeDict, Integer> dao = helper.getDaoFor(LayerVectorAttributeDict.class);

        Where<LayerVectorAttributeDict, Integer> qB = dao.queryBuilder().selectRaw("MAX(" + ORDER_KEY + ")").where().eq("layer_vector_attribute_id", attributeId);
        String[] maxRow = qB.queryRawFirst();
        if(maxRow[0] == null) {
            return 1;
        } else {
            return Integer.valueOf(maxRow[0]) + 1;
        }
    }

    /**
     * Next order_key among map layers of one layer type, either on the given map or, when mapId is
     * null, with no map.
     */
    public static int getNextOrderKey(MetaDatabaseHelper helper, Integer mapId, String layerType) throws SQLException {
        Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);

        QueryBuilder<MapLayer, Integer> mapLayerQb = mapLayerDao.queryBuilder();
        QueryBuilder<Layer, Integer> layerQb = layerDao.queryBuilder();
        Where<Layer, Integer> layerWhere = layerQb.where().eq("type", layerType);
        Where<MapLayer, Integer> mapLayerWhere = mapLayerQb.where();
        if(mapId == null) {
            mapLayerWhere = mapLayerWhere.isNull("map_id");
        } else {
            mapLayerWhere = mapLayerWhere.eq("map_id", mapId);
        }

        layerQb.setWhere(layerWhere);
        mapLayerQb.setWhere(mapLayerWhere);

        String[] maxRow = mapLayerQb.join(layerQb).selectRaw("MAX(" + ORDER_KEY + ")").queryRawFirst();
        if(maxRow[0] == null) {
            return 1;
        } else {
            // The result is floored at 1, so a maximum of -3 gives 1 rather than -2. Otherwise it
            // is the maximum plus one, for example 6 from 5.
            return Math.max(1, Integer.valueOf(maxRow[0]) + 1);
        }
    }

    /**
     * Adds 1 to the order_key of every map layer of this type on the map. For example, keys 1, 2
     * and 3 become 2, 3 and 4, which frees the lowest slot for a new layer. A null mapId is
     * rejected before any query runs.
     */
    public static void prepareFirstOrderKey(MetaDatabaseHelper helper, Integer mapId, String layerType) throws SQLException {
        if(mapId == null) {
            throw new IllegalArgumentException("Map id can not be null");
        }
        Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
        Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);

        QueryBuilder<MapLayer, Integer> mapLayerQb = mapLayerDao.queryBuilder();
        QueryBuilder<Layer, Integer> layerQb = layerDao.queryBuilder();
        Where<Layer, Integer> layerWhere = layerQb.where().eq("type", layerType);
        Where<MapLayer, Integer> mapLayerWhere = mapLayerQb.where().eq("map_id", mapId);

        layerQb.setWhere(layerWhere);
        mapLayerQb.setWhere(mapLayerWhere);

        List<MapLayer> toUpdate = mapLayerQb.join(layerQb).query();
        // Each row is updated with its own statement, and nothing here wraps the loop in a
        // transaction.
        for(MapLayer mapLayer : toUpdate) {
            mapLayer.setOrderKey(mapLayer.getOrderKey() + 1);
            mapLayerDao.update(mapLayer);
        }
    }

    /**
     * Adds 1 to the order_key of every map layer with a null map_id, whatever the layer type.
     */
    public static void prepareFirstOrderKeyForMeasurements(MetaDatabaseHelper helper) throws SQLException {
        Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);

        QueryBuilder<MapLayer, Integer> mapLayerQb = mapLayerDao.queryBuilder();
        Where<MapLayer, Integer> mapLayerWhere = mapLayerQb.where().isNull("map_id");

        List<MapLayer> toUpdate = mapLayerWhere.query();
        for(MapLayer mapLayer : toUpdate) {
            mapLayer.setOrderKey(mapLayer.getOrderKey() + 1);
            mapLayerDao.update(mapLayer);
        }
    }

    /**
     * Returns the ids of WMS layer rows with the given crs that the user entries allow. Rows whose
     * server has an empty rdlp are always included, and the others need at least one entry that
     * passes serverQualifies.
     */
    public static List<Integer> getWmsLayerIds(MetaDatabaseHelper helper, int crs, List<String> usersWms) throws SQLException{
        // Only the id and wms_server_id columns are selected for the layer rows.
        List<LayerWms> layersWMS =  helper.getDaoFor(LayerWms.class).queryBuilder().selectColumns("id", "wms_server_id").where().eq("crs", crs).query();

        List<Integer> wmsIds = new ArrayList<Integer>(layersWMS.size());
        for(LayerWms layerWMS : layersWMS) {
            if(StringUtils.isNullOrEmpty(layerWMS.getWmsServer().getRdlp())) {
                wmsIds.add(layerWMS.getId());
            } else {
                for(String username : usersWms) {
                    if(serverQualifies(layerWMS.getWmsServer(), ForestData.of(username))) {
                        wmsIds.add(layerWMS.getId());
                        // One matching entry is enough, so the id is added once.
                        break;
                    }
                }
            }
        }
        return wmsIds;
    }

    /**
     * Loads every server, then drops in place those the entries do not allow.
     */
    public static List<WmsServer> getWmsServers(MetaDatabaseHelper helper, List<String> usersWms) throws SQLException {
        List<WmsServer> servers = helper.getDaoFor(WmsServer.class).queryForAll();
        removePrivateWmsServers(servers, usersWms);
        return servers;
    }

    /**
     * Servers with an empty nadl are always kept. A server with a nadl stays only if at least one
     * entry, parsed by ForestData.of, qualifies under serverQualifies.
     */
    private static void removePrivateWmsServers(List<WmsServer> servers, List<String> usersWms) {
        List<WmsServer> toRemove = new ArrayList<WmsServer>();
        for(WmsServer server : servers) {
            if(!StringUtils.isNullOrEmpty(server.getNadl())) {
                boolean qualifies = false;
                for(String username : usersWms) {
                    if(serverQualifies(server, ForestData.of(username))) {
                        qualifies = true;
                        break;
                    }
                }
                if(!qualifies) {
                    toRemove.add(server);
                }
            }
        }
        servers.removeAll(toRemove);
    }

    /**
     * A server with no rdlp qualifies for anyone. Otherwise the rdlp must equal data.rdlp, and if
     * the server also has a nadl, that must equal data.nadl too. For example, a server with rdlp
     * "X" and nadl "Y" passes for ("X","Y") but not for ("X","Z") or ("W","Y"). Unlike
     * mapLayerToRemove, these comparisons are case-sensitive.
     */
    private static boolean serverQualifies(WmsServer server, ForestData data) {
        if(server.getRdlp() == null) {
            return true;
        } else if(server.getRdlp().equals(data.rdlp) && server.getNadl() == null) {
            return true;
        } else if(server.getRdlp().equals(data.rdlp)) {
            if(server.getNadl() == null) {
                throw new IllegalStateException("its not supposed to happen");
            }
            return server.getNadl().equals(data.nadl);
        } else {
            return false;
        }
    }

    /**
     * Returns the first CRS entry that matches both the server id and the crs number, or null when
     * none does.
     */
    public static WmsServerCrs getLayerCrsText(MetaDatabaseHelper helper, Integer wmsServerId, Integer crs) throws SQLException {
        return helper.getDaoFor(WmsServerCrs.class)
                     .queryBuilder()
                     .where()
                     .eq("wms_server_id", wmsServerId).and().eq("crs", crs).queryForFirst();
    }

    /**
     * Counts LAYER_VECTOR_ATTRIBUTE_M rows joined to the vector with this table name. The name is
     * bound through the '?' parameter, and any count above zero returns true.
     */
    public static boolean isMonitoringLayer(MetaDatabaseHelper helper, String dataTableName) throws SQLException {
        String rawQuery = "SELECT COUNT(*) FROM LAYER_VECTOR JOIN LAYER_VECTOR_ATTRIBUTE_M ON LAYER_VECTOR_ATTRIBUTE_M.LAYER_VECTOR_ID = LAYER_VECTOR.ID WHERE DATA_TABLE_NAME =?";
        GenericRawResults<String[]> rawResults = helper.getDaoFor(LayerVector.class).queryRaw(rawQuery, dataTableName);
        int count = Integer.valueOf(rawResults.getFirstResult()[0]);
        return count > 0;
    }

    /**
     * Builds a unique map name from the localized template: the bare template when no map matches
     * it, otherwise the template followed by a space and one more than the numbers already used.
     * Any failure, including a database error, is rethrown as IllegalStateException.
     */
    public static String getNextDefaultMapName(MetaDatabaseHelper helper, Resources res) {
        try {
            Dao<Map, Integer> dao = helper.getDaoFor(Map.class);
            List<Map> qR = dao.queryForAll();
            String baseDefaultName = res.getString(R.string.new_map_name_template);
            if(qR.size() == 0) {
                return baseDefaultName;
            } else {
                // Matches the template either alone or followed by whitespace and digits, for
                // example "Name" or "Name 2", but not "Name x". The template text itself is used
                // as part of the regex.
                String regex = "" + baseDefaultName + "($|\\s[0-9]+)";
                int number = 0;
                // Tracing the maps "Name" and then "Name 2": "Name" raises number from 0 to 1, and
                // "Name 2" raises it to 3, so the result is "Name 3". Bare-name matches add 1 to
                // the current value, so the result depends on the order in which rows come back.
                for(Map m : qR) {
                    String name = m.getName();
                    if(name.matches(regex)) {
                        // Strips the template and any separator, which leaves only the digits. A
                        // bare-name match leaves an empty string.
                        String sNum = name.replaceAll(baseDefaultName + "($|\\s)", "");
                        if(sNum.length() > 0) {
                            try {
                                int num = Integer.valueOf(sNum) + 1;
                                if(num > number) {
                                    number = num;
                                }
                            } catch (NumberFormatException e) {
                                number = number + 1;
                            }
                        } else {
                            number = number + 1;
                        }
                    }
                }
                // A number of 0 means no existing map matched, so the template is used without a
                // suffix.
                String postfix = number == 0 ? "" : " " + String.valueOf(number);
                return baseDefaultName + postfix;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes the Layer that owns the data row, its map layers and their styles, and for vectors
     * also the attributes and their dictionary entries. The data row itself is not deleted here.
     */
    public static void clearEntriesRelatedTo(MetaDatabaseHelper helper, LayerData layerData) throws SQLException {
        Layer layer = getLayerForLayerData(helper, layerData);
        List<MapLayer> mapLayers = helper.getDaoFor(MapLayer.class).queryForEq("layer_id", layer.getId());
        // Styles are read from the map layer objects, so they are deleted before those map layers
        // are removed.
        for(MapLayer mapLayer : mapLayers) {
            Style style = mapLayer.getStyle();
            helper.getDaoFor(Style.class).delete(style);
        }
        helper.getDaoFor(MapLayer.class).delete(mapLayers);
        helper.getDaoFor(Layer.class).delete(layer);
        if(layerData instanceof LayerVector) {
            LayerVector layerVector = (LayerVector)layerData;
            // Dictionary entries are keyed by attribute id, so each attribute's entries are
            // deleted first, and then the attributes are deleted in one batch.
            List<LayerVectorAttribute> attributes = helper.getDaoFor(LayerVectorAttribute.class).queryForEq("layer_vector_id", layerVector.getId());
            if(attributes != null && !attributes.isEmpty()) {
                for(LayerVectorAttribute attr : attributes) {
                    List<LayerVectorAttributeDict> attrDicts = helper.getDaoFor(LayerVectorAttributeDict.class).queryForEq("layer_vector_attribute_id", attr.getId());
                    if(attrDicts != null && !attrDicts.isEmpty()) {
                        helper.getDaoFor(LayerVectorAttributeDict.class).delete(attrDicts);
                    }
                }
                helper.getDaoFor(LayerVectorAttribute.class).delete(attributes);
            }
        }
    }

    /**
     * Loads the layer's GeoPackage data, reads only the db_name of the linked GeoPackage row, and
     * returns whether a file exists at that path. A database error is printed and reported as
     * false.
     */
    public static boolean isGeoPackageExternal(MetaDatabaseHelper helper, Layer layer) {
        try {
            QueryHelper.getLayerData(helper, layer);
            LayerRasterGeoPackage geopackageLayer = (LayerRasterGeoPackage) layer.getData();
            GeoPackage geoPackage = helper.getDaoFor(GeoPackage.class).queryBuilder().selectColumns("db_name").where().eq("id", geopackageLayer.getDb().getId()).queryForFirst();
            return new File(geoPackage.getDbName()).exists();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Gathers the bounding boxes in currentSRID for the server layers named by this WMS layer and
     * merges them into one extent. It returns null when there are none.
     */
    public static MapExtent getWMSLayerExtend(MetaDatabaseHelper helper, LayerWms layerWms, int currentSRID) throws SQLException{
        QueryBuilder<WmsServerLayer, Integer> serverLayers = helper.<WmsServerLayer, Integer>getDaoFor(WmsServerLayer.class).queryBuilder();
        // Limits the joined server layers to this layer's server and to the names in its layer
        // list.
        serverLayers.where().eq("wms_server_id", layerWms.getWmsServer().getId()).and().in("name", layerWms.getLayerListAsSet());
        List<WmsServerLayerBoundingBox> bboxList = helper.getDaoFor(WmsServerLayerBoundingBox.class).queryBuilder().join(serverLayers).where().eq("crs", currentSRID).query();
        if(bboxList.size()>0){
            return getMapExtendForWmsServerLayerBoundingBoxList(bboxList, layerWms.getWmsServer().isAxisRevert());
        }else{
            return null;
        }
    }

    /**
     * return hashmap:
     * key: crs,
     * value: List<WmsServerLayerBoundingBox> where each WmsServerLayerBoundingBox of the list there is the same crs, the same wms_server as the key and layer_name contains on list provided by layerWms.getLayerListAsSet() 
     */
    public static HashMap<Integer, List<WmsServerLayerBoundingBox>> getWMSLayerExtend(MetaDatabaseHelper helper, LayerWms layerWms) throws SQLException{
        QueryBuilder<WmsServerLayer, Integer> serverLayers = helper.<WmsServerLayer, Integer>getDaoFor(WmsServerLayer.class).queryBuilder();
        serverLayers.where().eq("wms_server_id", layerWms.getWmsServer().getId()).and().in("name", layerWms.getLayerListAsSet());
        // No crs filter is applied here, so boxes in every crs are returned and grouped below.
        List<WmsServerLayerBoundingBox> bboxList = helper.getDaoFor(WmsServerLayerBoundingBox.class).queryBuilder().join(serverLayers).query();
        HashMap<Integer, List<WmsServerLayerBoundingBox>> result = new HashMap<Integer, List<WmsServerLayerBoundingBox>>();
        // Each box is appended to the list for its crs, and a new list is created the first time a
        // crs appears.
        for(WmsServerLayerBoundingBox bbox: bboxList){
            if(result.containsKey(bbox.getCrs())){
                result.get(bbox.getCrs()).add(bbox);
            }else{
                List<WmsServerLayerBoundingBox> bboxListForCrs = new ArrayList<WmsServerLayerBoundingBox>();
                bboxListForCrs.add(bbox);
                result.put(bbox.getCrs(), bboxListForCrs);
            }
        }
        return result;
    }

    /**
     * Merges the boxes into their union: the smallest minX and minY and the largest maxX and maxY.
     * For example, (1,2,3,4) and (0,5,2,6) give (0,2,3,6). An empty list leaves every bound null
     * and returns null.
     */
    private static MapExtent getMapExtendForWmsServerLayerBoundingBoxList(List<WmsServerLayerBoundingBox> bboxList, boolean isAxisRevert) {
        Double minX = null;
        Double minY = null;
        Double maxX = null;
        Double maxY = null;
        for(WmsServerLayerBoundingBox bbox:bboxList){
            if(minX == null || minX > Double.valueOf(bbox.getMinX())){
                minX = Double.valueOf(bbox.getMinX());
            }
            if(minY == null || minY > Double.valueOf(bbox.getMinY())){
                minY = Double.valueOf(bbox.getMinY());
            }
            if(maxX == null || maxX < Double.valueOf(bbox.getMaxX())){
                maxX = Double.valueOf(bbox.getMaxX());
            }
            if(maxY == null || maxY < Double.valueOf(bbox.getMaxY())){
                maxY = Double.valueOf(bbox.getMaxY());
            }
        }
        if(minX != null && minY != null && maxX != null && maxY != null){
            // For a server with reversed axes, X and Y are swapped, unless the selected map CRS is
            // the OpenStreetMap SRID, in which case they stay as they are.
            if(isAxisRevert && AppProperties.getInstance().getSelectedMapCrs()!=SpatialReferenceSystem.OpenStreetMap.getSRID()) {
                return new MapExtent(minY, minX, maxY, maxX);
            }else{
                return new MapExtent(minX, minY, maxX, maxY);
            }
        }else{
            return null;
        }
    }
}
