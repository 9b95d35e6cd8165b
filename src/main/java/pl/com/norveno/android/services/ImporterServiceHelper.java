/*
 * Registers an imported vector table in the metadata database. It builds a LayerVector and its
 * attributes from a structure file read by LayerVectorParser or, when no such file is usable, from
 * the table itself through LayerAttributeExtractor. It then stores them with their dictionaries,
 * runs a query that touches every attribute column, and links a style and a MapLayer to the new
 * layer. The private helpers build that query, quote its identifiers and take the layer type from
 * the Geometry attribute.
 */
package pl.com.norveno.android.services;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dorvoza.VectorDatabase;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.dataimport.LayerAttributeExtractor;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.SldHelper;

public class ImporterServiceHelper {

    private static final String TAG = "ImporterServiceHelper";

    /**
     * Name of the directory, beside the structure file and under the app's base path, whose
     * content is copied on import.
     */
    private static final String MEDIA_DIR = "media";

    /**
     * layerDatabase holds the table named layerDatabaseName, and visibleLayerName becomes the
     * MapLayer name. crs is used only for non-editable layers on the database path. exportOnly may
     * be null, and structureFileGuess forces the database path even when a structure file exists.
     * Throws IllegalArgumentException when no attribute has the Geometry column, and
     * dorvoza.Exception when the column query fails.
     */
    public static void createVectorMetabaseEntries(
            VectorDatabase layerDatabase, String layerDatabaseName, String visibleLayerName,
            boolean editable, Boolean exportOnly, int crs, MetaDatabaseHelper metaDbHelper,
            File structureFile, File styleFile, boolean structureFileGuess) throws dorvoza.Exception, SQLException {
        Dao<LayerVector, Integer> layerDao;
        Dao<LayerVectorAttribute, Integer> attributeDao;
        LayerVector layer;
        attributeDao = metaDbHelper.getDaoFor(LayerVectorAttribute.class);
        HashMap<String, ArrayList<LayerVectorAttributeDict>> dictionary = null;
        List<LayerVectorAttribute> attributeList = null;
        layer = new LayerVector();
        // On the database path the project EPSG replaces crs for editable layers. The write mode
        // is set only when exportOnly is given and no guess was requested; otherwise the
        // LayerVector default stays.
        if (structureFileGuess || structureFile == null || !structureFile.exists()) {
            layer.setCrs(editable ? AppProperties.getInstance().getProjectEpsg() : crs);
            layer.setDataTableName(layerDatabaseName);
            layer.setEditable(editable);
            if (exportOnly != null && !structureFileGuess) {
                layer.setSurveyWriteMode(exportOnly ? LayerVector.SurveyWriteMode.EXPORT_ONLY : LayerVector.SurveyWriteMode.READ_WRITE);
            }

            attributeList = new LayerAttributeExtractor().getVectorLayerAttributes(layerDatabaseName, layerDatabase, !editable);

        } else {
            try {
                attributeList = new ArrayList<>();
                // Fills layer and attributeList in place and returns dictionary items keyed as
                // tableName#attributeName, or null when none were read.
                dictionary = LayerVectorParser.parserLayersVectorsParameters(structureFile, layer, attributeList, layerDatabaseName, exportOnly);
                // A media directory beside the structure file is copied under the base path, and
                // the target directory is created first if needed.
                File tmpMedia = new File(structureFile.getParent(), MEDIA_DIR);
                if (tmpMedia.exists()) {
                    File content = new File(AppProperties.getInstance().getBaseFilePath(), MEDIA_DIR);
                    if (!content.exists()) {
                        content.mkdir();
                    }
                    FileHelper.copyDirectoryWithContent(tmpMedia, new File(AppProperties.getInstance().getBaseFilePath(), MEDIA_DIR));
                }
                // The stored table name always ends as layerDatabaseName; a mismatch with the file
                // is only logged.
                if (layer.getDataTableName().equalsIgnoreCase(layerDatabaseName))
                    ;
                else {
                    Log.e(TAG, "table name different then in structure file");
                    layer.setDataTableName(layerDatabaseName);
                }
            } catch (XmlPullParserException | IOException | NoSuchAlgorithmException e) {
                e.printStackTrace();
                layer.setDataTableName(layerDatabaseName);
            }
        }
        // Geometry statistics are computed only for read-only layers.
        if (!editable) {
            layer.setAvgGeometryPoints(layerDatabase.getAvgGeomPointNum(layerDatabaseName));
            layer.setAvgGeometrySize(layerDatabase.getAvgGeomSize(layerDatabaseName));
        }
        // The type string of the Geometry attribute becomes the layer type, which later selects
        // the fallback style.
        layer.setType(getLayerGeometryType(layerDatabaseName, attributeList));

        layerDao = metaDbHelper.getDaoFor(LayerVector.class);
        // The layer is created before its attributes so each attribute row can reference it
        // through setLayerVector.
        layerDao.create(layer);

        //create generic Layer representing LayerVector
        Layer genericLayer = layer.createCorespondingLayer(metaDbHelper, layerDatabaseName, visibleLayerName);

        ForeignCollection<LayerVectorAttributeDict> attributeDicts;
        // General attributes are hidden unless their type is a point type. Every attribute's
        // length is then reset to its type's default, replacing any length read from the structure
        // file.
        for (LayerVectorAttribute item : attributeList) {
            if (LayerVectorAttributeType.isGeneralAttribute(item)) {
                if (!LayerVectorAttributeType.isPointAttribute(item.getTypeEnum())) {
                    item.setVisible(false);
                }
            }
            item.setLength(LayerVectorAttributeValue.getAttributeDefaultLength(item.getTypeEnum()));
            item.setLayerVector(layer);
            attributeDao.create(item);
            // The key matches the parser's tableName#name key, because the parser receives
            // layerDatabaseName as its table name. An empty foreign collection is assigned first,
            // so that adding to it stores each dictionary item linked to this attribute.
            if (dictionary != null && dictionary.get(layerDatabaseName + "#" + item.getName()) != null) {
                attributeDao.assignEmptyForeignCollection(item, "dictionary");
                attributeDicts = item.getDictionary();
                for (LayerVectorAttributeDict dict : dictionary.get(layerDatabaseName + "#" + item.getName()))
                    attributeDicts.add(dict);
            }

        }
        // validate layer vector
        String sql = selectForValidationColumnNames(attributeList, layerDatabaseName);
        // Selecting every attribute column makes SQLite throw dorvoza.Exception if one is missing
        // from the table, after the rows above are already stored.
        layerDatabase.exec(sql, null);

        // The SLD file is tried first, and if it yields null a simple style for the geometry type
        // is generated. If that also fails, the error is logged and the MapLayer is stored with no
        // style.
        Style style = SldHelper.createStyleFromSldFile(metaDbHelper, styleFile);

        if (style == null) {
            try {
                style = SldHelper.createSimpleStyleForLayer(LayerVector.LayerVectorType.fromGeneralLayerType(layer.getType()), metaDbHelper);
            } catch (SQLException ex) {
                Log.e(TAG, "Cannot generate style due to error: " + ex.getMessage());
            } catch (IOException ex) {
                Log.e(TAG, "Cannot serialize generated style due to error: " + ex.getMessage());
            }
        }
        Map map = QueryHelper.getCurrentMap(metaDbHelper);
        MapLayer mapLayer = new MapLayer();
        // Editable layers are not tied to the current map and use the measurements ordering, while
        // the others join the current map. In both cases the prepare call runs before this layer
        // takes order key 1.
        if(editable) {
            QueryHelper.prepareFirstOrderKeyForMeasurements(metaDbHelper);
            mapLayer.setOrderKey(1);
        } else {
            mapLayer.setMap(map);
            QueryHelper.prepareFirstOrderKey(metaDbHelper, map.getId(), Layer.LayerType.VECTOR.toString());
            mapLayer.setOrderKey(1);
        }
        mapLayer.setName(visibleLayerName);
        mapLayer.setStyle(style);
        mapLayer.setLayer(genericLayer);

        Dao<MapLayer, Integer> mapLayerDao = metaDbHelper.getDaoFor(MapLayer.class);
        mapLayerDao.create(mapLayer);

    }

    /**
     * For attributes id and Geometry of table roads this builds SELECT `id`,`Geometry` FROM
     * `roads` LIMIT 1;. The list is not empty here, because getLayerGeometryType has already
     * required a Geometry attribute.
     */
    private static String selectForValidationColumnNames(List<LayerVectorAttribute> attrs, String layerDatabaseName) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        for (int i = 0; i < attrs.size(); i++) {
            final LayerVectorAttribute item = attrs.get(i);
            builder.append(quoteIdentifier(item.getColumnName()));
            if (i < attrs.size() - 1) {
                builder.append(',');
            }
        }
        builder.append(" FROM ");
        builder.append(quoteIdentifier(layerDatabaseName));
        builder.append(" LIMIT 1;");
        return builder.toString();
    }

    /**
     * Wraps the name in backticks and doubles any inner backtick, so a`b becomes `a``b`; a null
     * identifier becomes `null`.
     */
    private static String quoteIdentifier(String identifier) {
        return "`" + String.valueOf(identifier).replace("`", "``") + "`";
    }

    /**
     * Returns the type of the first attribute whose column name equals Geometry exactly, with case
     * counting.
     */
    private static String getLayerGeometryType(String layerName, List<LayerVectorAttribute> attributes) {
        for (LayerVectorAttribute item : attributes) {
            if ("Geometry".equals(item.getColumnName())) {
                return item.getType();
            }
        }
        throw new IllegalArgumentException("Layer " + layerName + " needs to have Geometry column");
    }
}
