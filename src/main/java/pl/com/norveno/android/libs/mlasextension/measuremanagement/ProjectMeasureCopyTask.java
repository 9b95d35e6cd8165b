/*
 * Work runs in three AsyncTask steps. onPreExecute, on the UI thread, reads the multimedia folder
 * name, gets the current meta helper and shows a progress message. doInBackground opens the other
 * project's meta database through its own helper and attaches its vector database to the current
 * AMLDatabase. Each layer's data table is then copied inside a transaction before that layer's
 * meta rows are written. After that the database is detached and the multimedia files are copied.
 * The helper from onPreExecute is released in onPostExecute or onCancelled, and only onPostExecute
 * reports the outcome to the feedback.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Copies the measurement layers (map layers without a map) of another project into the current
 * one: the data tables from the other project's vector database, their meta rows (layer vector,
 * attributes, dictionaries, layer, style, map layer) and the files of its multimedia folder.
 * A layer whose data table already exists in the current project is left out.
 */
public class ProjectMeasureCopyTask extends AsyncTask<String, String, MeasureMngTaskResult> implements MeasureMngCommonTask {

    private static final String TAG = ProjectMeasureCopyTask.class.getSimpleName();
    private static final MeasureMngTaskTag TASK_TAG = MeasureMngTaskTag.COPY_MEASUREMENTS;
    /**
     * Alias of the attached database. SQL in copyDataTable prefixes the other project's tables
     * with it and uses main for the current one.
     */
    private static final String ATTACHED_DB = dorvoza.VectorDatabase.ATTACHED_DB_ALIAS;

    /**
     * These can be swapped through updateContext; every callback reads the current values.
     */
    private Activity activity;
    private MeasureMngTaskFeedback feedback;
    /**
     * Meta helper of the current project, held from onPreExecute until the task ends.
     */
    private MetaDatabaseHelper helper;
    private String multimediaDirName;

    public ProjectMeasureCopyTask(Activity activity, MeasureMngTaskFeedback feedback) {
        updateContext(activity, feedback);
    }

    @Override
    public void updateContext(Activity activity, MeasureMngTaskFeedback mngTaskFeedback) {
        this.activity = activity;
        this.feedback = mngTaskFeedback;
    }

    @Override
    protected void onPreExecute() {
        // Resolved once and used as the folder name in both projects.
        multimediaDirName = activity.getString(R.string.multimedia_dir);
        helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        feedback.onTaskProgressChange(activity.getString(R.string.project_measure_copy_progress));
    }

    @Override
    protected MeasureMngTaskResult doInBackground(String... params) {
        // params[0] is the other project's folder name under the projects path.
        File projectDir = new File(AppProperties.getInstance().getProjectsPath(), params[0]);
        File otherMeta = new File(projectDir, AppProperties.META_DB_FILE);
        File otherVector = new File(projectDir, AppProperties.VECTOR_DB_FILE);
        // Both database files must exist, otherwise the task fails before opening anything.
        if (!otherMeta.isFile() || !otherVector.isFile()) {
            return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));
        }

        MeasureCopyMetaOpenHelper otherHelper = new MeasureCopyMetaOpenHelper(activity, otherMeta);
        AMLDatabase db = AMLDatabase.getInstance();
        // copied counts layers whose table and meta rows were created. skipped counts only the
        // table-name conflicts; layers without a layer or vector row are passed over uncounted.
        int copied = 0;
        int skipped = 0;
        try {
            Dao<MapLayer, Integer> otherMapLayers = otherHelper.getDao(MapLayer.class);
            Dao<Layer, Integer> otherLayers = otherHelper.getDao(Layer.class);
            Dao<Style, Integer> otherStyles = otherHelper.getDao(Style.class);
            Dao<LayerVector, Integer> otherVectors = otherHelper.getDao(LayerVector.class);
            Dao<LayerVectorAttribute, Integer> otherAttrs = otherHelper.getDao(LayerVectorAttribute.class);
            Dao<LayerVectorAttributeDict, Integer> otherDicts = otherHelper.getDao(LayerVectorAttributeDict.class);

            // A null map_id picks out the measurement layers. Ascending order_key processes them
            // in their original order.
            List<MapLayer> mapLayers = otherMapLayers.queryBuilder().orderBy("order_key", true)
                    .where().isNull("map_id").query();

            // Attaching must come before copyDataTable, whose SQL reads the attached alias.
            // Detaching follows in the finally block even if a copy throws.
            db.attach_other_db(otherVector.getAbsolutePath());
            try {
                for (MapLayer mapLayer : mapLayers) {
                    // Cancelling stops between layers, and layers already copied stay. Multimedia
                    // is still copied afterwards, but onCancelled runs instead of onPostExecute.
                    if (isCancelled()) {
                        break;
                    }
                    Layer layer = mapLayer.getLayer();
                    if (layer == null) {
                        continue;
                    }
                    // The layer is refreshed from the other project's meta database before its
                    // data id and name are read.
                    otherLayers.refresh(layer);
                    LayerVector vector = otherVectors.queryForId(layer.getLayerDataId());
                    if (vector == null) {
                        continue;
                    }
                    String table = vector.getDataTableName();
                    // A conflict in either place skips the layer: an existing table in the current
                    // vector database, or a layer vector row already naming that table in the
                    // current meta database.
                    if (db.table_exists(table)
                            || !helper.<LayerVector, Integer>getDaoFor(LayerVector.class).queryForEq("data_table_name", table).isEmpty()) {
                        skipped++;
                        continue;
                    }
                    publishProgress(mapLayer.getName());

                    // The meta rows are written only after this commit. A data failure is rolled
                    // back and rethrown, so it leaves no meta rows for that layer and ends the
                    // whole task as failed.
                    db.beginTransaction();
                    try {
                        copyDataTable(db, table);
                        db.commitTransaction();
                    } catch (dorvoza.Exception e) {
                        db.rollbackTransaction();
                        throw e;
                    }

                    copyMeta(mapLayer, layer, vector, otherStyles, otherAttrs, otherDicts);
                    copied++;
                }
            } finally {
                db.detach_other_db();
            }
            // Runs after all layers, even when nothing was copied. It copies from the other
            // project's folder into the current base path.
            copyMultimedia(new File(projectDir, multimediaDirName),
                    new File(AppProperties.getInstance().getBaseFilePath(), multimediaDirName));
        } catch (SQLException e) {
            Log.e(TAG, "Copy failed: " + e.getMessage());
            return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Copy failed: " + e.getMessage());
            return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));
        } catch (IOException e) {
            Log.e(TAG, "Multimedia copy failed: " + e.getMessage());
            return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_failed));
        } finally {
            // The other project's helper is closed on every path, including failures.
            otherHelper.close();
        }

        // An empty layer list or all layers skipped both end as a "nothing copied" failure.
        if (copied == 0) {
            return new MeasureMngTaskResult(false, activity.getString(R.string.project_measure_copy_nothing_copied));
        }
        return new MeasureMngTaskResult(true,
                activity.getString(R.string.project_measure_copy_result, copied, skipped));
    }

    /**
     * Makes the table in the current vector database with the other table's definition, registers
     * its geometry column, copies the rows and builds the spatial index.
     */
    private void copyDataTable(AMLDatabase db, String table) throws dorvoza.Exception {
        String createSql = null;
        // The CREATE statement stored in sqlite_master gives the new table the same definition.
        // lower() on both sides makes the name match case-insensitive.
        Stmt stmt = db.prepare("SELECT sql FROM " + ATTACHED_DB + ".sqlite_master WHERE type = 'table' AND lower(name) = lower(?)");
        try {
            stmt.bind(1, table);
            if (stmt.step()) {
                createSql = stmt.column_string(0);
            }
        } finally {
            stmt.close();
        }
        if (createSql == null) {
            // Thrown inside the caller's transaction, so the caller rolls back.
            throw new dorvoza.Exception("No table " + table + " in the other project");
        }
        String geomColumn = null;
        int srid = 0;
        int geomType = 0;
        // SpatiaLite's geometry_columns table holds the geometry registration. With no row, only
        // the table and its rows are copied.
        stmt = db.prepare("SELECT f_geometry_column, srid, geometry_type FROM " + ATTACHED_DB
                + ".geometry_columns WHERE lower(f_table_name) = lower(?)");
        try {
            stmt.bind(1, table);
            if (stmt.step()) {
                geomColumn = stmt.column_string(0);
                srid = stmt.column_int(1);
                geomType = stmt.column_int(2);
            }
        } finally {
            stmt.close();
        }

        // The stored statement names the table without a schema, so it creates the table in main.
        db.exec(createSql, null);
        // Double quotes inside the name are doubled so the quoted identifier stays intact. SELECT
        // * works because both tables share one definition.
        db.exec("INSERT INTO main.\"" + table.replace("\"", "\"\"") + "\" SELECT * FROM " + ATTACHED_DB
                + ".\"" + table.replace("\"", "\"\"") + "\"", null);
        if (geomColumn != null) {
            // Examples: 1003 gives XYZ, 2001 gives XYM, 3006 gives XYZM and 2 gives XY.
            String dims = geomType >= 3000 ? "XYZM" : geomType >= 2000 ? "XYM" : geomType >= 1000 ? "XYZ" : "XY";
            // Registers the copied column in main's geometry metadata. Any result other than 1 is
            // treated as failure.
            stmt = db.prepare("SELECT RecoverGeometryColumn(?, ?, ?, ?, ?)");
            try {
                stmt.bind(1, table);
                stmt.bind(2, geomColumn);
                stmt.bind(3, srid);
                stmt.bind(4, geometryTypeName(geomType));
                stmt.bind(5, dims);
                if (!stmt.step() || stmt.column_int(0) != 1) {
                    throw new dorvoza.Exception("Cannot register geometry column of " + table);
                }
            } finally {
                stmt.close();
            }
            // The result of CreateSpatialIndex is not checked.
            stmt = db.prepare("SELECT CreateSpatialIndex(?, ?)");
            try {
                stmt.bind(1, table);
                stmt.bind(2, geomColumn);
                stmt.step();
            } finally {
                stmt.close();
            }
        }
    }

    /**
     * The SpatiaLite geometry type code (1..7, plus 1000/2000/3000 for Z/M/ZM) as the name
     * RecoverGeometryColumn takes.
     */
    static String geometryTypeName(int code) {
        // Only the remainder decides the name: 3006 gives 6 and so MULTIPOLYGON, while 7 or 0 give
        // GEOMETRY.
        switch (code % 1000) {
            case 1:
                return "POINT";
            case 2:
                return "LINESTRING";
            case 3:
                return "POLYGON";
            case 4:
                return "MULTIPOINT";
            case 5:
                return "MULTILINESTRING";
            case 6:
                return "MULTIPOLYGON";
            default:
                return "GEOMETRY";
        }
    }

    private void copyMeta(MapLayer mapLayer, Layer layer, LayerVector vector, Dao<Style, Integer> otherStyles,
            Dao<LayerVectorAttribute, Integer> otherAttrs, Dao<LayerVectorAttributeDict, Integer> otherDicts)
            throws SQLException {
        // The attributes must be queried while the vector still holds its old id.
        List<LayerVectorAttribute> attributes = otherAttrs.queryBuilder().orderBy("order_key", true)
                .where().eq("layer_vector_id", vector.getId()).query();
        int oldVectorId = vector.getId();

        // Clearing the id makes create insert a new row. ORMLite then stores the generated id on
        // the vector, and the attributes below link to it.
        vector.setId(null);
        helper.<LayerVector, Integer>getDaoFor(LayerVector.class).create(vector);

        Dao<LayerVectorAttribute, Integer> attrDao = helper.getDaoFor(LayerVectorAttribute.class);
        Dao<LayerVectorAttributeDict, Integer> dictDao = helper.getDaoFor(LayerVectorAttributeDict.class);
        for (LayerVectorAttribute attribute : attributes) {
            // The dictionary entries are read by the old attribute id before that id is cleared.
            List<LayerVectorAttributeDict> dicts = otherDicts.queryForEq("layer_vector_attribute_id", attribute.getId());
            attribute.setId(null);
            attribute.setLayerVector(vector);
            attrDao.create(attribute);
            for (LayerVectorAttributeDict dict : dicts) {
                // Each entry is rebuilt from its value and order key and linked to the new
                // attribute.
                LayerVectorAttributeDict copy = new LayerVectorAttributeDict(dict.getValue(), dict.getOrderKey());
                copy.setLayerVectorAttribute(attribute);
                dictDao.create(copy);
            }
        }
        Log.d(TAG, "Layer vector " + oldVectorId + " copied as " + vector.getId());

        Layer newLayer = vector.createCorespondingLayer(helper, layer.getName());

        Style style = mapLayer.getStyle();
        Style newStyle = null;
        if (style != null) {
            // Each copied layer gets its own new Style row, built from the refreshed name and SLD
            // XML.
            otherStyles.refresh(style);
            newStyle = new Style(style.getName(), style.getSldXml());
            helper.<Style, Integer>getDaoFor(Style.class).create(newStyle);
        }

        MapLayer newMapLayer = new MapLayer();
        newMapLayer.setName(mapLayer.getName());
        newMapLayer.setLayer(newLayer);
        newMapLayer.setStyle(newStyle);
        newMapLayer.setVisible(mapLayer.isVisible());
        newMapLayer.setOpacity(mapLayer.getOpacity());
        newMapLayer.setAlterable(mapLayer.isAlterable());
        // The map layer's properties are copied as they are, except the order key, which is
        // computed afresh in the current project.
        newMapLayer.setOrderKey(QueryHelper.getNextOrderKey(helper, null, newLayer.getType()));
        helper.<MapLayer, Integer>getDaoFor(MapLayer.class).create(newMapLayer);
    }

    /**
     * Copies the files of the other project's multimedia folder that the current one lacks.
     */
    private static void copyMultimedia(File from, File to) throws IOException {
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // copied.
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            File target = new File(to, file.getName());
            // Files that already exist are kept, and subfolders are not copied.
            if (file.isFile() && !target.exists()) {
                FileUtils.copyFile(file, target);
            }
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // values[0] is the map layer name passed to publishProgress.
        feedback.onTaskProgressChange(activity.getString(R.string.project_measure_copy_layer_progress, values[0]));
    }

    @Override
    protected void onPostExecute(MeasureMngTaskResult result) {
        // Releases the helper taken in onPreExecute.
        OpenHelperManager.releaseHelper();
        feedback.onTaskFinish(TASK_TAG, result.success, result.resultMsg);
    }

    @Override
    protected void onCancelled(MeasureMngTaskResult result) {
        // On cancellation the helper is released, but the feedback gets no finish call.
        OpenHelperManager.releaseHelper();
    }
}
