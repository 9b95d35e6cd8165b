/*
 * Registers an imported vector table in the meta database. It creates a LayerVector row with its
 * attributes and the matching Layer, plus a MapLayer on the current map when the import context
 * holds a predefined style for the table. addImportedVectorMapLayer is the entry point and does
 * nothing for a table that is already registered. It relies on getLayerGeometryType to take the
 * geometry type from the extracted columns, and on setMapLayerInfo to take the name and style from
 * the predefined definitions.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.dataimport.LayerAttributeExtractor;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

public class MapLayerImportHelper {

    private static final String TAG = MapLayerImportHelper.class.getSimpleName();


    /**
     * Returns the first definition whose table name equals tableName exactly, case included, or
     * null when none does.
     */
    private static PredefinedMapLayerStyleDefinition getMatchingPredefinedStyle(String tableName, AMLDatabaseImportContext context) {
        for (PredefinedMapLayerStyleDefinition predefinedStyle : context.getPredefinedStyleDefinitions()) {
            if (predefinedStyle.getTableName().equals(tableName)) {
                return predefinedStyle;
            }
        }
        return null;
    }

    /**
     * Returns false without touching the database when no predefined style matches. Otherwise it
     * renames the layer to the predefined layer name if that name differs, then attaches the first
     * style stored under the predefined style name. If no such style is stored it throws
     * SQLException, and by then the rename may already be saved.
     */
    private static boolean setMapLayerInfo(String tableName, MapLayer newMapLayer, Layer newLayer, AMLDatabaseImportContext context, MetaDatabaseHelper metaDB) throws SQLException {
        PredefinedMapLayerStyleDefinition predefinedStyle = getMatchingPredefinedStyle(tableName, context);

        if (predefinedStyle != null) {
            newMapLayer.setName(predefinedStyle.getLayerName());

            if (newMapLayer.getName() != null && !newMapLayer.getName().equals(newLayer.getName())) {
                newLayer.setName(newMapLayer.getName());
                metaDB.getDaoFor(Layer.class).update(newLayer);
            }
            Dao<Style, Long> stylesDao = metaDB.getDaoFor(Style.class);
            List<Style> matchingStyles = stylesDao.queryForEq("name", predefinedStyle.getStyleName());
            if (matchingStyles.isEmpty()) {
                throw new SQLException("Matching style does not exist in database");
            }
            newMapLayer.setStyle(matchingStyles.get(0));
        } else {
            Log.w(TAG, "No defined style for layer " + tableName + ", not adding to meta database");
            return false;
        }
        return true;
    }


    /**
     * Only a table with no LayerVector row under its name is imported; a repeated call for the
     * same table just logs a warning.
     */
    public static void addImportedVectorMapLayer(String tableName, String importedName, int crs, double geometrySize,
                                                 double avgGeometryPoints, AMLDatabaseImportContext context,
                                                 VectorDatabase vectorDB, MetaDatabaseHelper metaDB) throws SQLException {

        Dao<LayerVector, String> layerVectorDAO = metaDB.getDaoFor(LayerVector.class);

        List<LayerVector> foundLayerVectors = layerVectorDAO.queryForEq("data_table_name", tableName);
        if (foundLayerVectors.isEmpty()) {
            Map currentMap = QueryHelper.getCurrentMap(metaDB);

            LayerVector newLayerVector = new LayerVector();
            newLayerVector.setDataTableName(tableName);
            newLayerVector.setCrs(crs);
            newLayerVector.setEditable(false);


            newLayerVector.setAvgGeometryPoints(avgGeometryPoints);
            newLayerVector.setAvgGeometrySize(geometrySize);

            LayerAttributeExtractor extractor = new LayerAttributeExtractor();
            List<LayerVectorAttribute> extractedAttributes = extractor.getVectorLayerAttributes(tableName, vectorDB);

            Dao<LayerVectorAttribute, Long> attributesDao = metaDB.getDaoFor(LayerVectorAttribute.class);

            // Resolved before anything is created, so a table with no Geometry column throws
            // IllegalArgumentException and leaves no rows behind.
            newLayerVector.setType(getLayerGeometryType(tableName, extractedAttributes));

            layerVectorDAO.create(newLayerVector);

            // The Layer starts with importedName; setMapLayerInfo may later rename it to the
            // predefined layer name.
            Layer newLayer = newLayerVector.createCorespondingLayer(metaDB, importedName);
            newLayer.setAlterable(false);
            metaDB.getDaoFor(Layer.class).update(newLayer);
            // insert all extracted attributes, but hide geometry
            for (LayerVectorAttribute attribute : extractedAttributes) {
                if ("Geometry".equals(attribute.getColumnName())) {
                    attribute.setVisible(false);
                }
                attribute.setLayerVector(newLayerVector);
                // Each attribute is linked to the LayerVector created above, which is why that row
                // is stored first.
                attributesDao.create(attribute);
            }

            MapLayer newMapLayer = new MapLayer();
            newMapLayer.setAlterable(false);
            newMapLayer.setLayer(newLayer);
            newMapLayer.setMap(currentMap);
            // The order key comes from QueryHelper, looked up for the vector layers of the current
            // map.
            newMapLayer.setOrderKey(QueryHelper.getNextOrderKey(metaDB, currentMap.getId(), Layer.LayerType.VECTOR.toString()));
            newMapLayer.setVisible(true);

            // Without a predefined style, the LayerVector, Layer and attributes created above stay
            // in the database, but no MapLayer is added.
            if (setMapLayerInfo(tableName, newMapLayer, newLayer, context, metaDB)) {
                metaDB.getDaoFor(MapLayer.class).create(newMapLayer);
            }

        } else {
            Log.w(TAG, "Layer for " + tableName + " already exists, skipping");
        }
    }

    /**
     * Uses the type of the first column named exactly "Geometry".
     */
    private static String getLayerGeometryType(String tableName, List<LayerVectorAttribute> extractedAttributes) {
        for (LayerVectorAttribute attribute : extractedAttributes) {
            if ("Geometry".equals(attribute.getColumnName())) {
                return attribute.getType();
            }
        }
        throw new IllegalArgumentException("Layer " + tableName + " needs to have Geometry column");
    }


}
