/*
 * Imports shape files into the app's measurement layers in the background. doInBackground first
 * looks for a source: either a picked directory containing a .shp file named after a measurement
 * layer's data table, or a picked .shp file that matches such a table. Every .shp file in that
 * directory, or the single picked file, then goes to SurveyImporter together with the tables of
 * measurement layers that have data, the project EPSG, the measurement charset and the multimedia
 * directory. Importer progress comes back through onImportProgress and publishProgress to the
 * feedback receiver. The meta database helper is obtained lazily and released in onPostExecute,
 * which can also delete the picked directory.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;
import android.os.AsyncTask;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.EncodingException;
import dorvoza.InvalidShapeException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveySyncResult;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Klasa ta wywoluje SurveyImporter, ktory importuje dane z plikow SHP do warstw pomiarowych.
 */
public class MeasureMngImportTask extends AsyncTask<File, String, MeasureMngTaskResult> implements MeasureMngCommonTask, SurveyImporter.SurveyImporterFeedback {

    /**
     * Passed to the feedback when the task finishes.
     */
    private static final MeasureMngTaskTag TAG = MeasureMngTaskTag.IMPORT_TASK;

    private static final String SHP_FILE_EXT = "shp";

    private MeasureMngTaskFeedback measureMngFeedback;
    private Activity activity;
    /**
     * When true, a picked directory is deleted with its content after the import; a picked single
     * file is never deleted.
     */
    private boolean removeAfterImport;
    /**
     * Null until getMetaHelper first runs; onPostExecute releases it only if it was obtained.
     */
    private MetaDatabaseHelper helper;
    private File pickedFile;
    /**
     * Cached by getMeasureMapLayers, so the matching loop queries the measurement layers only once
     * per run.
     */
    private List<MapLayer> measureMapLayers;

    public MeasureMngImportTask(Activity activity, MeasureMngTaskFeedback measureMngFeedback, boolean removeAfterImport) {
        updateContext(activity, measureMngFeedback);
        this.removeAfterImport = removeAfterImport;
    }

    @Override
    public void updateContext(Activity activity, MeasureMngTaskFeedback measureMngFeedback) {
        this.activity = activity;
        // Obtains the helper again with the new activity, then releases the previous hold.
        if (this.helper != null) {
            this.helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
            OpenHelperManager.releaseHelper();
        }
        this.measureMngFeedback = measureMngFeedback;
    }

    @Override
    protected void onPreExecute() {
        ScreenOrientationHelper.lockScreenOrientation(activity);
        // The preparation message is shown on the UI thread before any background work starts.
        measureMngFeedback.onTaskProgressChange(activity.getString(R.string.measurement_import_layer_prepare_progress));
        super.onPreExecute();
    }

    @Override
    protected MeasureMngTaskResult doInBackground(File... files) {
        // Only the first file is used.
        pickedFile = files[0];

        File shapeFile = null;
        try {
            if(pickedFile != null && pickedFile.isDirectory()) {
                // The first regular file that matches a measurement layer makes its whole parent
                // directory the source.
                for(File file : pickedFile.listFiles()) {
                    if(file.isFile()) {
                        if(isMeasureLayer(file)) {
                            shapeFile = file.getParentFile();
                            break;
                        }
                    }
                }
            } else {
                if(pickedFile != null && pickedFile.isFile() && isMeasureLayer(pickedFile)) {
                    shapeFile = pickedFile;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_layers_error));
        }

        // Reached when no file matched, including when pickedFile is null.
        if(shapeFile == null) {
            return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_settings_no_measurement_layers));
        } else {
            SurveySyncResult result = null;
            String message = null;
            try {
                List<String> tableNames = new ArrayList<String>();
                // Data table names of measurement layers that already hold data, passed to the
                // importer.
                List<Layer> layerWithData = QueryHelper.getMeasurementLayersWithData(getMetaHelper());
                for(Layer layer : layerWithData) {
                    LayerVector vector = (LayerVector) layer.getData();
                    String tableName = vector.getDataTableName();
                    tableNames.add(tableName);
                }

                File[] shpFiles = null;
                if (shapeFile.isDirectory()) {
                    // w folderze docelowym wybieramy pliki .shp
                    // w sytuacji gdy wybrano plik - tworzymy tablice z jednym plikiem
                    FileFilter filter = new FileFilter() {
                        public boolean accept(File pathname) {
                            // In the directory case every file whose lowercased name ends in "shp"
                            // is imported, whether or not it matched a measurement layer.
                            return pathname.getName().toLowerCase().endsWith("shp");
                        }
                    };
                    shpFiles = shapeFile.listFiles(filter);
                } else {
                    shpFiles = new File[] { shapeFile };
                }

                SurveyImporter importer = new SurveyImporter(activity, AMLDatabase.getInstance(), this);
                result = importer.syncSurveyFeatures(activity, getMetaHelper(), tableNames, shpFiles,
                        AppProperties.getInstance().getProjectEpsg(), AppProperties.getInstance().getMeasurementCharset(), MultimediaStorage.getInstance().getMultimediaDir());


            } catch (EncodingException encErr) {
                // Encoding and invalid-shape errors get their own messages; SQL and library errors
                // below leave result null and give the generic failure.
                return new MeasureMngTaskResult(false, activity.getString(R.string.add_vector_file_encoding_error));

            } catch (InvalidShapeException e) {
                return new MeasureMngTaskResult(false, activity.getString(R.string.add_vector_file_shape_error));

            } catch (SQLException e) {
                e.printStackTrace();
                result = null;
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
                result = null;
            }

            if(result == null) {
                return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_import_layer_failed));
            }

            // Trimmed attributes in any layer turn the run into a failure, even if the importer
            // reported success.
            if(result.trimmedLayers != null && result.trimmedLayers.size() > 0) {
                return new MeasureMngTaskResult(false, activity.getString(R.string.data_import_result_mesaure_attrs_trimmed));
            }

            // A success carries no message, since message is never assigned.
            MeasureMngTaskResult res = new MeasureMngTaskResult(result.success, !result.success ? activity
                    .getString(R.string.measurement_import_layer_failed) : message);

            // A non-empty additional message from the importer turns the result into a failure
            // with that message.
            if(! StringUtils.isNullOrEmpty(result.additionalMessage)) {
                res.setSuccess(false);
                res.setResultMsg(result.additionalMessage);
            }

            return res;
        }
    }

    private MetaDatabaseHelper getMetaHelper() {
        if (helper == null) {
            helper = OpenHelperManager.getHelper(activity,
                    MetaDatabaseHelper.class);
        }
        return helper;
    }

    /**
     * Matches a ".shp" name against the data table names, ignoring case. For "Points.SHP", the
     * pattern removes ".SHP", and "Points" then equals table "points".
     */
    private boolean isMeasureLayer(File file) throws SQLException {
        if (StringUtils.endsWith(file.getName(), SHP_FILE_EXT, true)) {
            for (MapLayer mapLayer : getMeasureMapLayers()) {
                LayerVector vector = (LayerVector) mapLayer.getLayer().getData();
                if (vector.getDataTableName().equalsIgnoreCase(
                        file.getName().replaceAll("(?i)\\." + SHP_FILE_EXT, ""))) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<MapLayer> getMeasureMapLayers() throws SQLException {
        if (measureMapLayers == null) {
            measureMapLayers = QueryHelper.getMeasurementMapLayers(getMetaHelper());
        }
        return measureMapLayers;
    }

    @Override
    protected void onPostExecute(MeasureMngTaskResult result) {
        // pickedFile is re-checked, so a picked single file is kept even when removeAfterImport is
        // true.
        if (removeAfterImport && pickedFile.isDirectory()) {
            FileHelper.deleteDirectoryWithContent(pickedFile);
        }

        if (helper != null) {
            OpenHelperManager.releaseHelper();
        }
        measureMngFeedback.onTaskFinish(TAG, result.success, result.resultMsg);
        ScreenOrientationHelper.unlockScreenOrientation(activity);
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(String... progressValues) {
        // The first progress value is inserted into the import progress string.
        measureMngFeedback.onTaskProgressChange(String.format(
                activity.getString(R.string.measurement_import_layer_progress),
                progressValues[0]));

        super.onProgressUpdate(progressValues);
    }

    @Override
    public void onImportProgress(String progress) {
        // Called by SurveyImporter on the background thread; publishProgress hands the value to
        // onProgressUpdate on the UI thread.
        publishProgress(progress);
    }
}
