/*
 * Imports raster files, directories of .tif rasters, single shapefiles, directories of shapefiles
 * and DXF files on the IntentService worker thread, choosing the path from the layer-type extra of
 * each intent. The raster and vector paths take the file, EPSG and name extras, write tiles or
 * geometry into a separate raster or vector database file, and then record the layer in the
 * metadata database reached through a lazily acquired ORMLite helper, released at the end of
 * onHandleIntent and in onDestroy. Results reach the UI only as local broadcasts: IMPORT_FINISHED
 * with a success flag and sometimes a localized message, or dedicated actions for name collisions,
 * too many rasters and progress text. Vector imports run inside an ORMLite transaction on the
 * metadata connection, so throwing an SQLException rolls back metadata rows, while the vector
 * database gets its own rollback or table drops.
 */
package pl.com.norveno.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import dorvoza.CompressionException;
import dorvoza.EncodingException;
import dorvoza.InvalidShapeException;
import dorvoza.InvalidShapeExceptionMultigeometry;
import dorvoza.RasterDatabase;
import dorvoza.TileImageType;
import dorvoza.TypeException;
import dorvoza.VectorDatabase;

import org.apache.commons.io.FilenameUtils;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.dataimport.ShpFileFilter;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.RasterQueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class VectorAndRasterImporterService extends IntentService implements ImporterDelegate {

    private static final String TAG = VectorAndRasterImporterService.class.getSimpleName();
    /**
     * Sidecar files are looked up next to a shapefile under the same base name with these
     * extensions; for example, roads.shp pairs with roads.sld and roads.xml.
     */
    private static final String SLD_EXTENTION = ".sld";
    private static final String STRUCTURE_EXTENTION = ".xml";

    /**
     * Broadcast actions and extra keys shared with receivers; IMPORT_FINISHED always carries
     * IMPORT_SUCCESSFUL_KEY, and the failure helpers below add IMPORT_ERROR_MESSAGE_KEY.
     */
    public static final String IMPORT_FINISHED = "importFinished";
    public static final String IMPORT_PROGRESS = "importProgressTag";
    public static final String IMPORT_SUCCESSFUL_KEY = "importSuccessful";
    public static final String IMPORT_ERROR_MESSAGE_KEY = "importErrorMessage";
    public static final String IMPORT_PROGRESS_KEY = "importProgress";
    public static final String IMPORT_LAYER_TYPE_KEY = "importLayerType";
    /**
     * TABLE_EXISTS, TABLE_NAME_EXISTS and TOO_MANY_RASTERS_IN_DIRECTORY are used as broadcast
     * actions; the last one is also the extra key that holds the file count.
     */
    public static final String TABLE_EXISTS = "tableAlreadyExists";
    public static final String TABLE_NAME_EXISTS = "tableWithThisNameAlreadyExists";
    public static final String TOO_MANY_RASTERS_IN_DIRECTORY = "tooManyRastersInDirectory";
    public static final String TABLE_NAME_KEY = "tableName";
    public static final String LAYER_NAME_KEY = "layerName";
    public static final String EPSG_KEY = "epsg";
    public static final String FILENAME_KEY = "fileName";
    public static final String LAYER_EDITABLE_KEY = "layerEditable";
    public static final String IS_SURVEY_READ_ONLY = "isSurveyReadOnly";
    public static final String ENCODING_KEY = "encoding";
    private static final String IGNORE_XML_DEFINITION = "ignoreXmlDefinition";
    public static final String STYLE_ID_KEY = "styleId";
    /**
     * Values of IMPORT_LAYER_TYPE_KEY that onHandleIntent dispatches on.
     */
    public static final String LAYER_TYPE_VECTOR = "vector";
    public static final String LAYER_TYPE_RASTER = "raster";
    public static final String LAYER_TYPE_GROUP_OF_RASTERS = "rasterGroup";
    public static final String LAYER_TYPE_GROUP_OF_VECTOR = "vectorGroup";
    public static final String LAYER_TYPE_DXF = "dxfVector";

    /**
     * String.matches must match the whole string, so this accepts any name whose first character
     * is a digit, such as "2019roads", but not "roads2019".
     */
    private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";

    /**
     * Set by getHelper on first use and cleared by cleanup; null means no helper is currently
     * held.
     */
    private MetaDatabaseHelper metaDatabaseHelper;

    /**
     * Largest number of .tif files importGroupOfRasters accepts from one directory; 21 or more are
     * rejected before anything is written.
     */
    public static final int RASTER_IMPORT_SIMULTANEOUS_QUANTITY_LIMIT = 20;

    /**
     * IntentService uses this name for its worker thread.
     */
    public VectorAndRasterImporterService() {
        super(TAG);
    }

    /**
     * Acquires the helper once and caches it, so every acquisition is matched by the single
     * releaseHelper call in cleanup.
     */
    @Override
    public MetaDatabaseHelper getHelper() {
        if (metaDatabaseHelper == null) {
            metaDatabaseHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
        }
        return metaDatabaseHelper;
    }

    /**
     * The null check makes a second call a no-op, so running this both at the end of
     * onHandleIntent and in onDestroy releases the helper only once; the next intent reacquires it
     * through getHelper.
     */
    private void cleanup() {
        if (metaDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            metaDatabaseHelper = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        cleanup();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. A missing type throws, and an unknown type
     * is only logged, so the caller gets no broadcast in that case.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String importLayerType = intent.getStringExtra(IMPORT_LAYER_TYPE_KEY);
        if (importLayerType == null) {
            throw new IllegalStateException("Invalid work intent!");
        }

        if (LAYER_TYPE_RASTER.equals(importLayerType)){
            importRaster(intent);
        } else if (LAYER_TYPE_GROUP_OF_RASTERS.equals((importLayerType))){
            importGroupOfRasters(intent);
        } else if (LAYER_TYPE_VECTOR.equals(importLayerType)) {
            importVectorWrapper(intent);
        } else if (LAYER_TYPE_GROUP_OF_VECTOR.equals(importLayerType)) {
            importGroupOfVectors(intent);
        } else if (LAYER_TYPE_DXF.equals(importLayerType)) {
            importDxf(intent);
        } else {
            Log.w(TAG, "Unsupported import layer type: " + importLayerType);
        }

        // Releases the helper after a normal return; if a path threw, onDestroy releases it
        // instead.
        cleanup();
    }

    /**
     * DXF import needs a layer name and EPSG; the name is normalized, the existence check is left
     * to DxfImporter, and this service is passed as its delegate, so its results come out as the
     * same broadcasts.
     */
    private void importDxf(Intent intent) {
        String layerName = intent.getStringExtra(LAYER_NAME_KEY);
        String tableName = intent.getStringExtra(TABLE_NAME_KEY);
        File dxfFile = new File(intent.getStringExtra(FILENAME_KEY));
        // -1 is the getIntExtra default, so it marks a missing EPSG here and in the other paths.
        int epsg = intent.getIntExtra(EPSG_KEY, -1);

        if (-1 == epsg || layerName == null) {
            throw new IllegalArgumentException("Insufficient data to import DXF");
        }

        tableName = normalizeTableName(tableName);
        DxfImporter importer = new DxfImporter();
        if (importer.tableExists(tableName)) {
            // On a collision only TABLE_EXISTS with the layer name is sent; no IMPORT_FINISHED
            // follows.
            onTableExists(layerName);
        } else {
            importer.importDxf(this, layerName, tableName, dxfFile, epsg);
        }

    }

    /**
     * Loads one raster file into the current raster database file, then creates LayerRaster, Layer
     * and MapLayer rows so the raster appears in the current map. A table collision is reported by
     * layer name through TABLE_EXISTS, with nothing written.
     */
    private void importRaster(Intent intent) {
        String tableName = intent.getStringExtra(TABLE_NAME_KEY);
        String layerName = intent.getStringExtra(LAYER_NAME_KEY);
        File file = new File(intent.getStringExtra(FILENAME_KEY));
        int epsg = intent.getIntExtra(EPSG_KEY, -1);

        if (-1 == epsg || tableName == null || layerName == null) {
            throw new IllegalArgumentException("Insufficient data to import raster");
        }

        RasterDatabase rasterDatabase = new RasterDatabase();

        try {
            // Raster data is spread over numbered database files; when the current file is
            // reported too big, the next index is taken. The chosen index is stored on the
            // LayerRaster below, which ties the layer to the file holding its tiles.
            int dbIndex = RasterQueryHelper.getCurrentDbIndex(getHelper());
            java.io.File dbFile = new java.io.File(AppProperties.getInstance().getRasterDbPath(dbIndex));

            if (RasterDatabase.isFileTooBig(dbFile)) {
                dbIndex = RasterQueryHelper.getNextDbIndex(getHelper());
                dbFile = new java.io.File(AppProperties.getInstance().getRasterDbPath(dbIndex));
            }
            String path = dbFile.getAbsolutePath();
            rasterDatabase.openOrCreate(path, 2);
            // Only the file chosen above is checked for the table name.
            if (rasterDatabase.table_exists(tableName)){
                onTableExists(layerName);
            } else {
                try {
                    // Load failures map to distinct messages: CompressionException to unsupported
                    // compression, TypeException to invalid format, other library errors to a
                    // plain failure. Each return still runs the finally block that closes the
                    // database.
                    rasterDatabase.load_file(file.getAbsolutePath(), tableName, TileImageType.PNG, epsg);
                } catch (CompressionException exception){
                    Log.e(TAG, exception.getMessage());
                    onUnsupportedCompression();
                    return;
                } catch (TypeException exception){
                    Log.e(TAG, exception.getMessage());
                    onInvalidFormat();
                    return;
                } catch (dorvoza.Exception exception){
                    Log.e(TAG, exception.getMessage());
                    onImportFinished(false);
                    return;
                }

                LayerRaster layerRaster = new LayerRaster();
                layerRaster.setCrs(epsg);
                layerRaster.setDataTableName(tableName);
                layerRaster.setDbIndex(dbIndex);

                // The extent is read back from the raster database after loading and serialized
                // through MapExtent in minX, minY, maxX, maxY order.
                layerRaster.setDataExtent(layerExtentToString(rasterDatabase.getRasterExtent(tableName)));

                // The LayerRaster row is saved first, the Layer is then built from it, and the
                // MapLayer finally ties that Layer into the current map at full opacity.
                getHelper().getDaoFor(LayerRaster.class).create(layerRaster);

                Layer layer = layerRaster.createCorespondingLayer(getHelper(), tableName);

                Map map = QueryHelper.getCurrentMap(getHelper());
                MapLayer mapLayer = new MapLayer();
                mapLayer.setMap(map);
                mapLayer.setName(layerName);
                mapLayer.setOpacity(100);
                // prepareFirstOrderKey runs for this map and the raster type before the new
                // MapLayer is saved with order key 1; keep these steps in this order.
                QueryHelper.prepareFirstOrderKey(getHelper(),
                        map.getId(),
                        Layer.LayerType.RASTER.toString());
                mapLayer.setOrderKey(1);
                mapLayer.setLayer(layer);
                getHelper().getDaoFor(MapLayer.class).create(mapLayer);


                onImportFinished(true);
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error while imporing raster: " + e.getMessage());
            onImportFinished(false);
        } catch (SQLException e) {
            Log.e(TAG, "Error while creating raster layer: " + e.getMessage());
            onImportFinished(false);
        } finally {
            try {
                rasterDatabase.close();
            } catch (dorvoza.Exception e) {
                Log.e(TAG, "Cannot close the database");
            }
        }
    }

    /**
     * Imports every .tif file of a directory in two passes: first a name-collision check across
     * all existing raster database files, then the import itself. The first collision aborts with
     * TABLE_NAME_EXISTS, carrying the file's base name before normalization, and nothing is
     * written.
     */
    private void importGroupOfRasters(Intent intent) {
        File directory = new File(intent.getStringExtra(FILENAME_KEY));

        int epsg = intent.getIntExtra(EPSG_KEY, -1);

        if (-1 == epsg) {
            throw new IllegalArgumentException("Insufficient data to import raster");
        }

        // The name is lower-cased before the test, so ".TIF" also matches, but ".tiff" does not.
        File[] listFiles = directory.listFiles( new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.toLowerCase().endsWith(".tif");
            }
        });
        // For example, a directory with 25 .tif files sends onTooManyRasters(25) and returns
        // without opening any database.
        if (listFiles.length > RASTER_IMPORT_SIMULTANEOUS_QUANTITY_LIMIT) {
            Log.e(TAG, "Too many files");
            onTooManyRasters(listFiles.length);
            return;
        }

        RasterDatabase rasterDatabase = new RasterDatabase();

        try {
            // Each existing raster file is opened and closed in turn, and every normalized file
            // name is checked against it, so a name is accepted only if no file holds that table
            // yet.
            int[] dbIndexes = MetaDatabaseHelper.getAllDbIndexes(getHelper());
            for (Integer dbIndex : dbIndexes){
                rasterDatabase.open(new java.io.File(AppProperties.getInstance().getRasterDbPath(dbIndex)).getAbsolutePath(), 1);
                for (File file : listFiles) {

                    String tableName = normalizeRasterTableName(FileHelper.getFileWithoutExtension(file).getName());

                    if (rasterDatabase.table_exists(tableName)) {
                        onTableNameExists(FileHelper.getFileWithoutExtension(file).getName());

                        rasterDatabase.close();
                        return;
                    }

                }
                rasterDatabase.close();
            }

            // Second pass: repeats the single-raster flow for each file. The database index is
            // re-evaluated per file, so the batch rolls over to the next file when the current one
            // grows too big. A load failure stops the batch, and rasters already imported stay in
            // place.
            for (File file : listFiles) {

                String tableName = FileHelper.getFileWithoutExtension(file).getName();

                tableName = normalizeRasterTableName(tableName);

                int dbIndex = RasterQueryHelper.getCurrentDbIndex(getHelper());
                java.io.File dbFile = new java.io.File(AppProperties.getInstance().getRasterDbPath(dbIndex));

                if (RasterDatabase.isFileTooBig(dbFile)) {
                    dbIndex = RasterQueryHelper.getNextDbIndex(getHelper());
                    dbFile = new java.io.File(AppProperties.getInstance().getRasterDbPath(dbIndex));
                }
                String path = dbFile.getAbsolutePath();
                rasterDatabase.openOrCreate(path, 2);

                try {
                    rasterDatabase.load_file(file.getAbsolutePath(), tableName, TileImageType.PNG, epsg);
                } catch (CompressionException exception) {
                    Log.e(TAG, exception.getMessage());
                    onUnsupportedCompression();
                    return;
                } catch (TypeException exception) {
                    Log.e(TAG, exception.getMessage());
                    onInvalidFormat();
                    return;
                } catch (dorvoza.Exception exception) {
                    Log.e(TAG, exception.getMessage());
                    onImportFinished(false);
                    return;
                }

                LayerRaster layerRaster = new LayerRaster();
                layerRaster.setCrs(epsg);
                layerRaster.setDataTableName(tableName);
                layerRaster.setDbIndex(dbIndex);

                layerRaster.setDataExtent(layerExtentToString(rasterDatabase.getRasterExtent(tableName)));

                getHelper().getDaoFor(LayerRaster.class).create(layerRaster);

                Layer layer = layerRaster.createCorespondingLayer(getHelper(), tableName);

                Map map = QueryHelper.getCurrentMap(getHelper());
                MapLayer mapLayer = new MapLayer();
                mapLayer.setMap(map);
                // The map layer takes the file's base name, while the table uses the normalized
                // form.
                mapLayer.setName(FileHelper.getFileWithoutExtension(file).getName());
                mapLayer.setOpacity(100);
                QueryHelper.prepareFirstOrderKey(getHelper(),
                        map.getId(),
                        Layer.LayerType.RASTER.toString());
                mapLayer.setOrderKey(1);
                mapLayer.setLayer(layer);
                getHelper().getDaoFor(MapLayer.class).create(mapLayer);
            }

            // One success broadcast is sent for the whole batch, only after every file has been
            // imported.
            onImportFinished(true);


        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error while imporing raster: " + e.getMessage());
            onImportFinished(false);
        } catch (SQLException e) {
            Log.e(TAG, "Error while creating raster layer: " + e.getMessage());
            onImportFinished(false);
        } finally {
            try {
                rasterDatabase.close();
            } catch (dorvoza.Exception e) {
                Log.e(TAG, "Cannot close the database");
            }
        }

    }

    /**
     * Converts the library's extent into the serialized MapExtent string stored as the layer's
     * data extent.
     */
    private static String layerExtentToString(RasterDatabase.LayerExtent layerExtent) {
        return new MapExtent(layerExtent.getMinX(),
                layerExtent.getMinY(),
                layerExtent.getMaxX(),
                layerExtent.getMaxY())
                .serialize();
    }

    /**
     * Imports every shapefile of a directory as a survey layer. Each shapefile's derived table
     * name is checked against the reserved list before any transaction, so one reserved name
     * rejects the whole batch with nothing written; importVectors then runs inside a metadata
     * transaction.
     */
    private void importGroupOfVectors(Intent intent) {
        final File directory = new File(intent.getStringExtra(FILENAME_KEY));
        final String encoding = intent.getStringExtra(ENCODING_KEY);
        final int epsg = intent.getIntExtra(EPSG_KEY, -1);
        final boolean isSurveyEditable = intent.getBooleanExtra(LAYER_EDITABLE_KEY, false);
        final boolean isSurveyReadOnly = intent.getBooleanExtra(IS_SURVEY_READ_ONLY, false);
        final boolean isIgnoreXmlDefinition = intent.getBooleanExtra(IGNORE_XML_DEFINITION, false);

        if (!directory.exists()) {
            throw new IllegalArgumentException("Insufficient data to import vector");
        }

        final File[] shps = directory.listFiles(new ShpFileFilter());

        for (File file : shps) {
            // Every character other than an ASCII letter, digit or underscore becomes an
            // underscore; for example, the base name "main roads-2" becomes "main_roads_2".
            // importVectors derives names the same way.
            String tableName = FileHelper.getFileWithoutExtension(file.getName()).replaceAll("[^A-Za-z0-9_]", "_");
            if (tableNameReserved(normalizeTableName(tableName))) {
                onReservedTableName(tableName);
                return;
            }
        }

        try {
            // callInTransaction commits the metadata writes when call returns and rolls them back
            // when it throws.
            TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws SQLException {
                   VectorDatabase vectorDatabase = new VectorDatabase();
                   importVectors(vectorDatabase, shps, encoding, epsg, isSurveyEditable, isSurveyReadOnly, isIgnoreXmlDefinition);
                   return null;
                }
            });
        } catch (SQLException e) {
            Log.e(TAG, "Error while creating vector layer: " + e.getMessage());
            // a shape or encoding error, or a layer import that returned false, has already sent its own message
            if (e.getCause() != null && !(e.getCause() instanceof InvalidShapeException || e.getCause() instanceof EncodingException)) {
                onImportFinished(false);
            }
        }
    }

    /**
     * Appends or increments a numeric suffix until the vector database has no such table. For
     * example, if "roads" is taken it becomes "roads_1"; if "roads_1" is also taken, its tokens
     * [roads, 1] give "roads_2"; and a taken "my_roads" ends in a non-numeric token, so it becomes
     * "my_roads_1". After 100 tries a random name is used instead.
     */
    private String adjustTableName(String tableName, VectorDatabase vectorDatabase) throws SQLException {
        int adjustCounter;
        int maximumAdjustsAllowed = 100;
        for (adjustCounter = 0; vectorDatabase.table_exists(tableName) && adjustCounter < maximumAdjustsAllowed; adjustCounter++) { // just as failsafe
            if (tableName.contains("_")) {
                String[] nameTokens = tableName.split("_");
                if (nameTokens[nameTokens.length - 1] != null && nameTokens[nameTokens.length - 1].matches("^\\d+$")) {
                    int suffix = Integer.valueOf(nameTokens[nameTokens.length - 1]) + 1;
                    nameTokens = Arrays.copyOf(nameTokens, nameTokens.length - 1);

                    tableName = StringUtils.mergeItemsWithChar(nameTokens, '_') + "_" + String.valueOf(suffix);
                } else {
                    tableName += "_1";
                }

            } else {
                tableName += "_1";
            }
        }

        if (adjustCounter >= maximumAdjustsAllowed) {
            // The characters at indexes 5 to 12 of a UUID string include the hyphen at index 8,
            // which becomes an underscore, giving an 8-character name; normalization adds "v" if
            // that name starts with a digit.
            tableName = UUID.randomUUID().toString().substring(5, 13).replaceAll("-", "_"); // ASCII only random name
            tableName = normalizeTableName(tableName);
        }

        return tableName;
    }

    /**
     * Imports a single shapefile. All string extras are required, the file must exist, and the
     * normalized table name must not be reserved; the reserved message shows the name as given.
     * Any SQLException from importVector, including wrapped library errors, rolls back the
     * metadata transaction and broadcasts failure.
     */
    private void importVectorWrapper(Intent intent) {
        final String tableName = intent.getStringExtra(TABLE_NAME_KEY);
        final String layerName = intent.getStringExtra(LAYER_NAME_KEY);
        final File file = new File(intent.getStringExtra(FILENAME_KEY));
        final String encoding = intent.getStringExtra(ENCODING_KEY);
        final int epsg = intent.getIntExtra(EPSG_KEY, -1);
        final boolean isSurveyEditable = intent.getBooleanExtra(LAYER_EDITABLE_KEY, false);
        final boolean isIgnoreXmlDefinition = intent.getBooleanExtra(IGNORE_XML_DEFINITION, false);
        final boolean isSurveyReadOnly = intent.getBooleanExtra(IS_SURVEY_READ_ONLY, false);


        if (tableName == null || layerName == null || encoding == null || -1 == epsg || !file.exists()) {
            throw new IllegalArgumentException("Insufficient data to import vector");
        }
        final String normalizedTableName = normalizeTableName(tableName);
        if (tableNameReserved(normalizedTableName)) {
            onReservedTableName(tableName);
            return;
        }

        try {
            TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws SQLException {
                    VectorDatabase vectorDatabase = new VectorDatabase();
                    importVector(vectorDatabase, normalizedTableName, layerName, epsg, encoding, file, isSurveyEditable, isSurveyReadOnly, isIgnoreXmlDefinition);
                    return null;
                }
            });
        } catch (SQLException e) {
            Log.e(TAG, "Error while creating vector layer: " + e.getMessage());
            onImportFinished(false);
        }
    }

    /**
     * Opens the vector database and, if the table already exists, sends only TABLE_EXISTS with the
     * normalized name. Otherwise survey-editable layers go through SurveyImporter with the project
     * EPSG as target, and other layers through importShapefile inside a vector-database
     * transaction that is committed only when it returns true. On success, the sibling .xml and
     * .sld files are passed on to create the metadata entries.
     */
    private void importVector(VectorDatabase vectorDatabase, String tableName, String layerName, int epsg, String encoding, File file, boolean isSurveyEditable, boolean isSurveyReadOnly, boolean isIgnoreXmlDefinition) throws SQLException {
        try {
            // set while the shapefile transaction is open, so that a failure rolls it back
            boolean rollbackNeeded = false;
            try {
                vectorDatabase.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 2);

                if (vectorDatabase.table_exists(tableName)) {
                    onTableExists(tableName);
                } else {
                    boolean ret;
                    if (isSurveyEditable) {
                        SurveyImporter surveyImporter = new SurveyImporter(getContext(), vectorDatabase, null);
                        ret = surveyImporter.importNewSurveyLayer(file, tableName, epsg, AppProperties.getInstance().getProjectEpsg(), encoding);
                    } else {
                        vectorDatabase.beginTransaction();
                        rollbackNeeded = true;
                        ret = vectorDatabase.importShapefile(file, tableName, epsg, encoding, isSurveyEditable, isSurveyEditable);

                        if (ret) {
                            vectorDatabase.commitTransaction();
                        } else {
                            vectorDatabase.rollbackTransaction();
                        }
                        // Cleared after the commit or rollback, so the catch blocks below never
                        // roll back a finished transaction a second time.
                        rollbackNeeded = false;
                    }

                    if (ret) {

                        File xmlFile = new File(file.getParentFile(), FilenameUtils.removeExtension(file.getName()) + STRUCTURE_EXTENTION);
                        File sldFile = new File(file.getParentFile(), FilenameUtils.removeExtension(file.getName()) + SLD_EXTENTION);

                        ImporterServiceHelper.createVectorMetabaseEntries(vectorDatabase, tableName, layerName, isSurveyEditable, isSurveyReadOnly, epsg, getHelper(), xmlFile, sldFile, isIgnoreXmlDefinition);

                        onImportFinished(true);
                    } else {
                        onImportFinished(false);
                    }
                }

            } catch (EncodingException e) {
                // Encoding and shape errors broadcast their own message and are not rethrown, so
                // importVectorWrapper sees a normal return and sends no second IMPORT_FINISHED.
                if (rollbackNeeded) {
                    vectorDatabase.rollbackTransaction();
                }
                onEncodingError();

            } catch (InvalidShapeExceptionMultigeometry e) {
                if (rollbackNeeded) {
                    vectorDatabase.rollbackTransaction();
                }
                onInvalidShapeMultigeometryError();

            } catch (InvalidShapeException e) {
                if (rollbackNeeded) {
                    vectorDatabase.rollbackTransaction();
                }
                onInvalidShapeError();

            } catch (dorvoza.Exception e) {
                // Other library and SQL errors drop the partly built table and rethrow, so the
                // metadata transaction rolls back and the wrapper broadcasts failure.
                if (rollbackNeeded) {
                    vectorDatabase.rollbackTransaction();
                }
                vectorDatabase.drop_table(tableName, "Geometry");
                throw e;

            } catch (SQLException e) {
                if (rollbackNeeded) {
                    vectorDatabase.rollbackTransaction();
                }
                vectorDatabase.drop_table(tableName, "Geometry");
                throw e;

            }
        } catch (dorvoza.Exception e) {
            // call may throw only SQLException, so library errors, including one from close in the
            // finally, are wrapped.
            throw new SQLException(e);
        } finally {
            try {
                vectorDatabase.close();
            } catch (dorvoza.Exception e) {
                throw new SQLException(e);
            }
        }
    }

    /**
     * Imports each shapefile in the array into the vector database as a survey layer, recording
     * every created table in tableNames so that any failure can drop them all. For each file it
     * derives a unique table name, reads the optional XML sidecar, broadcasts progress, imports
     * the file and writes its metadata. The non-survey branch throws IllegalStateException, which
     * is handled like any other error: tables are dropped and the exception is wrapped in
     * SQLException.
     */
    private void importVectors(VectorDatabase vectorDatabase, File[] shps, String encoding, int epsg, boolean isSurveyEditable, boolean isSurveyReadOnly, boolean isIgnoreXmlDefinition) throws SQLException {
        boolean transactionSuccessful = true;
        List<String> tableNames = new ArrayList<>();

        try {
            try {
                vectorDatabase.openOrCreate(AppProperties.getInstance().getVectorDbPath(), 2);

                for (File file : shps) {

                    String tableName = FileHelper.getFileWithoutExtension(file.getName()).replaceAll("[^A-Za-z0-9_]", "_");

                    // The name is normalized before it is made unique, so a digit-leading name
                    // gets its "v" prefix before any suffix; for example, a taken "v2_roads"
                    // becomes "v2_roads_1".
                    String newTableName = adjustTableName(normalizeTableName(tableName), vectorDatabase);

                    String layerEncoding = encoding;
                    int layerEpsg = epsg;
                    String visibleName = null;

                    File xmlFile = new File(file.getParentFile(), FilenameUtils.removeExtension(file.getName()) + STRUCTURE_EXTENTION);
                    // Values read from the XML sidecar override the intent's encoding and EPSG for
                    // this layer alone, and the visible name falls back to the table name. A parse
                    // error is only printed and leaves these fallbacks in effect.
                    if (xmlFile.exists()) {
                        String xmlEncoding = null;
                        Integer xmlEpsg = null;
                        try {
                            xmlEncoding = LayerVectorParser.readEncoding(xmlFile);
                            xmlEpsg = LayerVectorParser.readEpsg(xmlFile);
                            // getVisibleName takes no file argument and is read after the two
                            // parses of this file.
                            visibleName = LayerVectorParser.getVisibleName();
                        } catch (IOException|XmlPullParserException e) {
                            e.printStackTrace();
                        }

                        layerEncoding = (xmlEncoding == null) ? encoding : xmlEncoding;
                        layerEpsg = (xmlEpsg == null) ? epsg : xmlEpsg;
                        visibleName = (visibleName == null) ? newTableName : visibleName;
                    } else {
                        visibleName = newTableName;
                    }

                    onProgressChange(getString(R.string.importing_vector_file_progress, visibleName));

                    if (isSurveyEditable) {
                        SurveyImporter surveyImporter = new SurveyImporter(getContext(), vectorDatabase, null);
                        transactionSuccessful = surveyImporter.importNewSurveyLayer(file, newTableName, layerEpsg, AppProperties.getInstance().getProjectEpsg(), layerEncoding);
                    } else {
                        throw new IllegalStateException("Importing underlays from zip is not supported");
                    }

                    // A name is recorded only after a successful import, so cleanup drops only
                    // tables from layers that this call completed.
                    if (transactionSuccessful) {
                        tableNames.add(newTableName);
                    }


                    if (transactionSuccessful) {
                        File sldFile = new File(file.getParentFile(), FilenameUtils.removeExtension(file.getName()) + SLD_EXTENTION);

                        ImporterServiceHelper.createVectorMetabaseEntries(vectorDatabase, newTableName, visibleName, isSurveyEditable, isSurveyReadOnly, layerEpsg, getHelper(), xmlFile, sldFile, isIgnoreXmlDefinition);
                    } else {
                        // A failed import sends IMPORT_FINISHED(false) and stops the loop; the
                        // finally block then drops the earlier tables, and the SQLException thrown
                        // after it makes the metadata transaction roll back.
                        onImportFinished(false);
                        break;
                    }
                }
            } catch (EncodingException e) {
                // Each handler drops all recorded tables and rethrows. Encoding and shape errors
                // first send their own message, and importGroupOfVectors checks the wrapped cause
                // so that it does not send a second one.
                for (String name : tableNames) {
                    vectorDatabase.drop_table(name, "Geometry");
                }
                onEncodingError();
                throw e;

            } catch (InvalidShapeExceptionMultigeometry e) {
                for (String name : tableNames) {
                    vectorDatabase.drop_table(name, "Geometry");
                }
                onInvalidShapeMultigeometryError();
                throw e;

            } catch (InvalidShapeException e) {
                for (String name : tableNames) {
                    vectorDatabase.drop_table(name, "Geometry");
                }
                onInvalidShapeError();
                throw e;

            } catch (dorvoza.Exception e) {
                for (String name : tableNames) {
                    vectorDatabase.drop_table(name, "Geometry");
                }
                throw e;

            } catch (SQLException e) {
                for (String name : tableNames) {
                    vectorDatabase.drop_table(name, "Geometry");
                }
                throw e;

            } catch (Exception e) {
                for (String name : tableNames) {
                    vectorDatabase.drop_table(name, "Geometry");
                }
                throw e;

            } finally {
                // Covers the break path, where no exception reaches the catch blocks above, before
                // the database is closed.
                if (!transactionSuccessful) {
                    for (String name : tableNames) {
                        vectorDatabase.drop_table(name, "Geometry");
                    }
                }
                vectorDatabase.close();
            }
        } catch (Exception e) {
            throw new SQLException(e);
        }
        // This SQLException has no cause, so importGroupOfVectors adds no broadcast; the failure
        // was already reported inside the loop.
        if (!transactionSuccessful) {
            throw new SQLException("Something went wrong - exception needed for rollback metabase. True cause of failure is somewhere above");
        }
        // One success broadcast is sent for the whole batch, after the vector database is closed.
        onImportFinished(true);
    }

    /**
     * For example, "2019_roads" becomes "v2019_roads", and other names are unchanged; applying it
     * twice gives the same result, because the output never starts with a digit.
     */
    private static String normalizeTableName(String tableName) {
        if (tableName.matches(STARTS_WITH_DIGIT_PATTERN)) {
            tableName = "v".concat(tableName); // just in case somebody will want to import shapefile that starts with digit
        }
        return tableName;
    }

    /**
     * Diacritics and whitespace or capitalization are normalized first, and an "r" prefix is added
     * only if the result starts with a digit; the same function is used for the collision check
     * and the import, so both passes see the same names.
     */
    private static String normalizeRasterTableName(String rasterTableName) {
        rasterTableName = StringUtils.removeDiacriticalMarks(rasterTableName);
        rasterTableName = StringUtils.normalizeWhitespaceAndCapitalization(rasterTableName);
        if (rasterTableName.matches(STARTS_WITH_DIGIT_PATTERN)) {
            rasterTableName = "r".concat(rasterTableName); // just in case somebody will want to import raster that starts with digit
        }
        return rasterTableName;
    }


    /**
     * Reserved names come from a string-array resource; List.contains uses equals, so the
     * comparison is exact and case-sensitive, made after digit-prefix normalization.
     */
    private boolean tableNameReserved(String tableName) {
        String[] reservedNames = getResources().getStringArray(R.array.forest_num_layers);
        tableName = normalizeTableName(tableName);
        return Arrays.asList(reservedNames).contains(tableName);
    }

    /**
     * Like the helpers below, this sends IMPORT_FINISHED with success false and a localized
     * message, so receivers tell failure kinds apart by the message text.
     */
    private void onUnsupportedCompression() {
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_raster_unsupported_compression));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void onReservedTableName(String tableName) {
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        // The resource string is a format into which the rejected name is substituted, using the
        // default locale.
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, String.format(Locale.getDefault(), getString(R.string.layer_name_reserved), tableName));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void onInvalidFormat() {
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_raster_invalid_format));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void onEncodingError() {
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_vector_file_encoding_error));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void onInvalidShapeError() {
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_vector_file_shape_error));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void onInvalidShapeMultigeometryError() {
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        intent.putExtra(IMPORT_ERROR_MESSAGE_KEY, getString(R.string.add_vector_file_shape_error_multigeometry));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Progress uses its own action, so receivers of IMPORT_FINISHED never take a progress update
     * for completion.
     */
    private void onProgressChange(String progress) {
        Intent intent = new Intent(IMPORT_PROGRESS);
        intent.putExtra(IMPORT_PROGRESS_KEY, progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Plain completion with no message extra; it is also reached from DxfImporter through the
     * delegate interface.
     */
    @Override
    public void onImportFinished(boolean finished) {
        Intent intent = new Intent(IMPORT_FINISHED);
        intent.putExtra(IMPORT_SUCCESSFUL_KEY, finished);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The name carried differs by caller: the layer name from importRaster and importDxf, the
     * normalized table name from importVector.
     */
    @Override
    public void onTableExists(String tableName) {
        Intent intent = new Intent(TABLE_EXISTS);
        intent.putExtra(TABLE_NAME_KEY, tableName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onTableNameExists(String tableName) {
        Intent intent = new Intent(TABLE_NAME_EXISTS);
        intent.putExtra(TABLE_NAME_KEY, tableName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onTooManyRasters(int filesInDirectoryQuantity) {
        Intent intent = new Intent(TOO_MANY_RASTERS_IN_DIRECTORY);
        intent.putExtra(TOO_MANY_RASTERS_IN_DIRECTORY, filesInDirectoryQuantity);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
