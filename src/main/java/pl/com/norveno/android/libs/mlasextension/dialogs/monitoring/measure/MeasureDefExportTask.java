/*
 * Exports measurement layers that changed since their last sync on a background thread, writing
 * one zip archive per layer and reporting progress and the result through local broadcasts.
 * doInBackground reads layer definitions from measures.def beside the vector database and
 * recreates an export folder in the external cache. For each changed layer that has a data table,
 * it writes a .media index of multimedia files, a shapefile, and, for layers with monitoring
 * attributes, a .monit CSV. It packs them into a zip and deletes the temporary files. The metadata
 * helper is acquired lazily and released when doInBackground ends, and the layers field filled
 * there is broadcast with the zip list in onPostExecute.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dorvoza.Stmt;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorSync;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Progress values carry a percentage and a message resource id; the result is the list of created
 * zip files, or null when an exception aborted the export.
 */
public class MeasureDefExportTask extends AsyncTask<Void, MeasureDefExportProgress, List<File>> {

    /**
     * Action shared by the progress intents and the final result intent; the keys below name their
     * extras.
     */
    public static final String MEASURE_EXPORT_SERVICE_BROADCAST_KEY = "MeasureExportServiceBroadcast";
    public static final String MEASURE_EXPORT_SERVICE_PROGRESS_KEY = "MeasureExportServiceProgress";
    public static final String MEASURE_EXPORT_SERVICE_PROGRESS_VALUE_KEY = "MeasureExportServiceProgressValue";
    public static final String MEASURE_EXPORT_SERVICE_PROGRESS_TOTAL_VALUE_KEY = "MeasureExportServiceProgressTotalValue";
    public static final String MEASURE_EXPORT_SERVICE_COOKIE_KEY = "MeasureExportServiceCookie";
    public static final String MEASURE_EXPORT_SERVICE_FILES_TO_UPLOAD_KEY = "MeasureExportServiceFilesToUpload";
    public static final String MEASURE_EXPORT_SERVICE_LAYERS_DEF_KEY = "MeasureExportServiceLayersDef";

    private static final char CSV_SEPARATOR = ';';
    private static final String SHP_EXPORT_DIR = "mLasProDpn/shpExport";
    private static final String MEDIA_FILE_EXT = ".media";
    private static final String ZIP_FILE_EXT = ".zip";
    private static final String MONIT_FILE_EXT = ".monit";
    private static final String MULTIMEDIA_DIR = "multimedia";
    /**
     * Suffix appended to a layer's data table name to form its monitoring table, e.g. "roads"
     * becomes "roads_m".
     */
    public static final String MONITOR_TABLE_APPENDIX = "_m";
    private static String[] STATIC_MONIT_HEADER_ELEMENTS = {"shp_index", "object_guid"};
    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Running percentage in 0..100, advanced in progressStep increments per layer.
     */
    private int progress;
    private Activity activity;
    private MetaDatabaseHelper metaDatabaseHelper;
    /**
     * Parsed layer definitions, broadcast with the result. They stay null when measures.def is
     * absent, because doInBackground returns before assigning them.
     */
    private ArrayList<MeasureDefLayer> layers;

    public MeasureDefExportTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Lazily acquires the ORMLite helper; each acquisition must be matched by releaseHelper, which
     * the finally block of doInBackground does before resetting the field.
     */
    private MetaDatabaseHelper getHelper() {
        if (metaDatabaseHelper == null)
            metaDatabaseHelper =
                    OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);

        return metaDatabaseHelper;
    }

    @Override
    protected List<File> doInBackground(Void... args) {
        // -1 is published before any layer is handled, as a value outside the 0..100 range used
        // afterwards.
        publishProgress(new MeasureDefExportProgress(-1, R.string.measure_def_export_progress));

        progress = 0;

        // measures.def is expected in the directory that contains the vector database file.
        File measuresDefFile =
                new File(new File(
                        AppProperties.getInstance().getVectorDbPath()
                ).getParentFile(), "measures.def");

        // An empty list, not null, so onPostExecute broadcasts "nothing to upload" rather than a
        // failure.
        if (!measuresDefFile.exists())
            return new ArrayList<File>();

        layers = new ArrayList<MeasureDefLayer>();
        MeasureDefParser measureParser = new MeasureDefParser();

        // Parse errors are only logged; layers then keeps the empty list from above, the loop does
        // not run and an empty list is returned.
        try {
            layers = measureParser.parseFile(measuresDefFile);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        File shpExportDir = new File(activity.getExternalCacheDir(), SHP_EXPORT_DIR);

        // Wiped first so files left by an earlier run cannot match the layer-name prefix filter
        // used below.
        if (shpExportDir.exists())
            FileHelper.deleteDirectoryWithContent(shpExportDir);

        shpExportDir.mkdirs();

        try {
            // Maps attribute names from measures.def to the column names written into the
            // shapefile.
            MeasureColumnMapper lcm = new MeasureColumnMapper(activity, R.raw.measure_columns_map);
            ArrayList<File> fileList = new ArrayList<File>();

            // each layer is exported in five progress steps
            final int progressStep = layers.isEmpty() ? 0 : 100 / layers.size() / 5;
            // Integer division: with 3 layers, 100 / 3 / 5 = 6, so each exported layer advances
            // progress by 24 over its four increments. With more than 20 layers progressStep is 0
            // and progress stays at 0.
            int layerNum = 0;

            for (final MeasureDefLayer layer : layers) {
                layerNum += 1;

                publishProgress(new MeasureDefExportProgress(progress, R.string.measure_def_export_progress_msg));
                LayerVector layerVector = getLayerVector(layer.name);

                // A layer with no changes or no data table jumps progress to layerNum * 5 *
                // progressStep, e.g. 60 for the second layer when the step is 6.
                if (!changesInLayer(layer, layerVector) || !AMLDatabase.getInstance().table_exists(layer.name)) {
                    progress = layerNum * 5 * progressStep;
                    continue;
                }

                List<String> mappedAttributeList = new ArrayList<String>();
                List<String> selectAttributeList = new ArrayList<String>();
                List<String> filesToPack = new ArrayList<String>();
                List<File> filesToPackFile = new ArrayList<File>();

                // Photo, movie and record attributes; an SQLException here aborts the whole export
                // through the outer catch.
                List<LayerVectorAttribute> multimediaAttributes = getMultimediaAttributes(layer.name);

                // Every multimedia attribute of the layer appends to this single file.
                File mediaFile = new File(shpExportDir, layer.name + MEDIA_FILE_EXT);

                List<MultimediaItem> tmpMultimediaItemList = new ArrayList<MultimediaItem>();

                // The files themselves are packed from multimedia storage under a multimedia/
                // entry prefix. The temporary list is cleared per attribute so no item is added
                // twice.
                for (LayerVectorAttribute va : multimediaAttributes) {
                    tmpMultimediaItemList.addAll(
                    prepareMultimediaFile(
                        layer.name,
                        va.getColumnName(),
                        va.getTypeEnum(),
                        mediaFile
                    ));

                    for (MultimediaItem mi : tmpMultimediaItemList) {
                        filesToPack.add(MULTIMEDIA_DIR + "/" + mi.file.getName());
                        filesToPackFile.add(mi.file);
                    }

                    tmpMultimediaItemList.clear();
                }

                // The .media file exists only if at least one attribute yielded file references.
                if (mediaFile.exists()) {
                    filesToPack.add(mediaFile.getName());
                    filesToPackFile.add(mediaFile);
                }

                progress += progressStep;
                publishProgress(new MeasureDefExportProgress(progress, R.string.measure_def_export_progress_msg));

                // Both lists stay index-aligned: the i-th selected column is written under the
                // i-th mapped name.
                for (MeasureDefLayerAttribute a : layer.getAttributes()) {
                    selectAttributeList.add(a.name);
                    mappedAttributeList.add(lcm.getMappedColumn(a.name));
                }

                // Writes the shapefile parts for the selected columns into shpExportDir, taking
                // geometry from the "Geometry" column.
                MappedShpCreator ld = new MappedShpCreator(AMLDatabase.getInstance());

                ld.dumpToShp(
                        getHelper(),
                        layer.name,
                        mappedAttributeList,
                        selectAttributeList,
                        "Geometry",
                        DEFAULT_ENCODING,
                        shpExportDir
                );

                progress += progressStep;
                publishProgress(new MeasureDefExportProgress(progress, R.string.measure_def_export_progress_msg));

                // Takes every file whose name starts with the layer name, so the shapefile parts
                // written by dumpToShp are collected. .media is excluded because it was already
                // added above, and .zip because an earlier layer's archive may share the prefix.
                // This layer's .monit and .zip files are created only after this listing.
                File[] shpFiles = shpExportDir.listFiles(
                    new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.getName().startsWith(layer.name) && !pathname.getName().endsWith(MEDIA_FILE_EXT)
                                    && !pathname.getName().endsWith(ZIP_FILE_EXT);
                        }
                    }
                );

                // The same files are added in the same order to both lists, keeping the file list
                // and entry names aligned.
                filesToPackFile.addAll(Arrays.asList(shpFiles));

                for (File f : shpFiles)
                    filesToPack.add(f.getName());

                File monitFile = new File(shpExportDir, layer.name + "" + MONIT_FILE_EXT);

                // prepareMonitorFile writes nothing when the monitoring table has no rows, so the
                // file is checked again before packing.
                if (layer.getMAttributes() != null && layer.getMAttributes().size() > 0) {
                    prepareMonitorFile(layer, monitFile);

                    if (monitFile.exists()) {
                        filesToPackFile.add(monitFile);
                        filesToPack.add(monitFile.getName());
                    }
                }

                progress += progressStep;
                publishProgress(new MeasureDefExportProgress(progress, R.string.measure_def_export_progress_msg));

                File packedFile = new File(shpExportDir, layer.name + ZIP_FILE_EXT);

                // The file list and name list are parallel; entry i of the zip is named by
                // filesToPack.get(i).
                packFile(filesToPackFile, filesToPack, packedFile);

                fileList.add(packedFile);

                // Temporary exports are deleted after packing. Multimedia originals live under the
                // storage directory and were only referenced, so they are kept. The zip is not in
                // this list and survives.
                for (File f : filesToPackFile) {
                    if (!f.getAbsolutePath().startsWith(MultimediaStorage.getInstance().getMultimediaDir().getPath()))
                        f.delete();
                }

                progress += progressStep;
                publishProgress(new MeasureDefExportProgress(progress, R.string.measure_def_export_progress_msg));
            }

            // Holds only layers that were actually exported; empty when none changed.
            return fileList;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            // Releases the helper only when this run acquired it, and clears the field so a later
            // getHelper call acquires a fresh one.
            if (metaDatabaseHelper != null) {
                OpenHelperManager.releaseHelper();
                metaDatabaseHelper = null;
            }
        }

        // Reached only after one of the caught exceptions; onPostExecute forwards it as a null
        // file list.
        return null;
    }

    @Override
    protected void onPostExecute(List<File> files) {
        // Copied into an ArrayList so it can go into the Intent as a Serializable extra. Files are
        // passed for upload together with the parsed layer definitions; a failed export sends null.
        sendResult(files == null ? null : new ArrayList<File>(files));
        super.onPostExecute(files);
    }

    /**
     * Collects file references from a multimedia column, first from the layer's monitoring table
     * if it exists, with both row identifiers, then from the data table, with the data row
     * identifier only. A cell can list several names separated by ';', e.g. "a.jpg;b.jpg" gives
     * two items. Each item becomes one appended line in mediaFile. The items are returned even if
     * writing the file fails.
     */
    private List<MultimediaItem> prepareMultimediaFile(String tableName, String columnName, LayerVectorAttributeType type, File mediaFile) {
        ArrayList<MultimediaItem> multimediaItemList = new ArrayList<MultimediaItem>();

        Stmt stmt = null;

        AMLDatabase db = AMLDatabase.getInstance();

        try {
            String metaTable = tableName + MONITOR_TABLE_APPENDIX;

            if (db.table_exists(metaTable)) {
                stmt = db.prepare(
                    String.format(
                        Locale.ENGLISH,
                        "SELECT trim(%1$s), %2$s, %3$s FROM %4$s",
                        columnName,
                        MeasureAttributeType.UUID_.columnName,
                        MeasureAttributeType.UUID2.columnName,
                        metaTable
                    )
                );

                // Column 0 is the trimmed file list, column 1 the UUID_ column and column 2 the
                // UUID2 column.
                while (stmt.step()) {
                    for (String fileName : StringUtils.splitStringByChar(stmt.column_string(0), CSV_SEPARATOR)) {
                        multimediaItemList.add(
                            new MultimediaItem(
                                stmt.column_string(1),
                                stmt.column_string(2),
                                new File(MultimediaStorage.getInstance().getMultimediaDir(), fileName)
                            )
                        );
                    }
                }

                // Closed here because stmt is reused for the data-table query, and the finally
                // block closes only the latest statement.
                stmt.close();
            }

            stmt = db.prepare(String.format(
                    Locale.ENGLISH,
                    "SELECT trim(%1$s), %2$s FROM %3$s",
                    columnName,
                    LayerVectorAttributeType.UUID.defaultName,
                    tableName));

            // Data-table rows have no monitoring identifier, so null is passed and MultimediaItem
            // stores it as an empty string.
            while (stmt.step()) {
                for (String fileName : StringUtils.splitStringByChar(stmt.column_string(0), CSV_SEPARATOR)) {
                    multimediaItemList.add(
                            new MultimediaItem(
                                    stmt.column_string(1),
                                    null,
                                    new File(MultimediaStorage.getInstance().getMultimediaDir(), fileName)
                            )
                    );
                }
            }
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null)
                try {
                    stmt.close();
                } catch (dorvoza.Exception e) {
                    e.printStackTrace();
                }
        }

        if (multimediaItemList.size() > 0) {
            try {
                // Append mode lets several attributes of one layer share the same .media file.
                FileWriter fw = new FileWriter(mediaFile, true);
                try {
                    for (MultimediaItem mi : multimediaItemList) {
                        fw.write(mi.getString());
                        fw.write('\n');
                    }

                    fw.flush();
                } finally {
                    fw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return multimediaItemList;
    }

    /**
     * Looks up the LayerVector registered for the data table and returns its photo, movie and
     * record attributes sorted by order_key. Only the first matching LayerVector is used, and an
     * empty list is returned when none exists.
     */
    private List<LayerVectorAttribute> getMultimediaAttributes(final String tableName) throws SQLException {
        List<LayerVector> layersVector = getHelper().getDaoFor(LayerVector.class).queryForEq("data_table_name", tableName);

        List<LayerVectorAttribute> layerAttributes = new ArrayList<LayerVectorAttribute>();

        if (layersVector.size() > 0) {
            layerAttributes = getHelper().getDaoFor(LayerVectorAttribute.class)
                    .queryBuilder()
                    .orderBy("order_key", true)
                    .where()
                    .in(
                            "type",
                            LayerVectorAttributeType.PHOTO.toString(),
                            LayerVectorAttributeType.MOVIE.toString(),
                            LayerVectorAttributeType.RECORD.toString()
                    )
                    .and()
                    .eq("layer_vector_id", layersVector.get(0).getId())
                    .query();
        }

        return layerAttributes != null ? layerAttributes : new ArrayList<LayerVectorAttribute>();
    }

    /**
     * Returns true when the layer has no LayerVector or no sync record, treating it as never
     * synced. Otherwise it is true when the data table, or failing that the monitoring table, has
     * rows whose creation date is at or after the sync time. A missing monitoring table, an empty
     * count or a database error yields false.
     */
    private boolean changesInLayer(MeasureDefLayer layer, LayerVector layerVector) {
        boolean result = false;
        LayerVectorSync layerVectorSync = null;

        String sql = null;
        SQLException sqlEx = null;
        Stmt stmt = null;

        if (layerVector == null) {
            return true;
        }

        try {
            layerVectorSync = getHelper().getDaoFor(LayerVectorSync.class)
                    .queryBuilder().where().eq("layer_vector_id", layerVector.getId()).queryForFirst();

            if (layerVectorSync == null)
                return true;

            AMLDatabase db = AMLDatabase.getInstance();
            sql = String.format(
                    Locale.ENGLISH,
                    "SELECT COUNT(%1$s) FROM %2$s WHERE %1$s>=?",
                    LayerVectorAttributeType.CREATE_DATE.defaultName,
                    layer.name);

            stmt = db.prepare(sql);
            stmt.bind(1, layerVectorSync.getSyncTime());

            // Any new row in the data table settles the answer without checking the monitoring
            // table.
            if (stmt.step() && stmt.column_int(0) > 0)
                return true;
            else {
                // Only the query text is built here; it runs after the finally block has closed
                // the first statement.
                String tableName = layer.name + MONITOR_TABLE_APPENDIX;
                if (!db.table_exists(tableName)) {
                    return false;
                }
                sql = String.format(
                        Locale.ENGLISH,
                        "SELECT COUNT(%1$s) FROM %2$s WHERE %1$s>=?",
                        LayerVectorAttributeType.CREATE_DATE.defaultName,
                        tableName);

            }
        } catch (SQLException e) {
            // Deferred so the statement is closed in finally before the error is logged and false
            // returned.
            sqlEx = e;
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (stmt != null)
                try {
                    stmt.close();
                } catch (dorvoza.Exception e) {
                    e.printStackTrace();
                    return false;
                }

            if (sqlEx != null) {
                sqlEx.printStackTrace();
                return false;
            }
        }

        // Reaching this point means sql holds the monitoring-table query, because every other path
        // has already returned.
        stmt = null;

        try {
            AMLDatabase db = AMLDatabase.getInstance();
            stmt = db.prepare(sql);
            stmt.bind(1, layerVectorSync.getSyncTime());

            // A step that yields no row falls through to the final return of false.
            if (stmt.step()) {
                if (stmt.column_int(0) > 0)
                    return true;
                else
                    return false;
            }
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null)
                try {
                    stmt.close();
                } catch (dorvoza.Exception e) {
                    e.printStackTrace();
                    return false;
                }
        }

        return result;
    }

    /**
     * Returns the first LayerVector bound to the data table, or null when none is registered.
     */
    private LayerVector getLayerVector(String dataTableName) throws SQLException {
        return getHelper().getDaoFor(LayerVector.class)
                .queryBuilder().where().eq("data_table_name", dataTableName).queryForFirst();
    }

    /**
     * Streams each file into its own zip entry in 2048-byte chunks and always returns true; any
     * I/O failure propagates as IOException. Entry i takes its name from filesToPackName.get(i),
     * so both lists must be the same length and order.
     */
    private boolean packFile(List<File> filesToPack, List<String> filesToPackName, File result) throws IOException {
        final int BUFFER = 2048;
        boolean packed = true;

        FileOutputStream fos = new FileOutputStream(result);
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
        BufferedInputStream bis = null;

        try {
            for (int i = 0; i < filesToPack.size(); i++) {
                byte data[] = new byte[BUFFER];

                FileInputStream fis = new FileInputStream(filesToPack.get(i));

                bis = new BufferedInputStream(fis, BUFFER);

                ZipEntry packedFie = new ZipEntry(filesToPackName.get(i));

                zos.putNextEntry(packedFie);

                int count;

                while ((count = bis.read(data, 0, BUFFER)) != -1) {
                    zos.write(data, 0, count);
                }

                zos.closeEntry();
                // Each input is closed once its entry is complete. The finally block closes the
                // last one again in case the loop stopped midway.
                bis.close();
            }
        } finally {
            // Closing the zip stream finishes the archive; the underlying file stream is closed
            // after it.
            zos.close();
            fos.close();

            if (bis != null)
                bis.close();
        }

        return packed;
    }

    /**
     * Writes a semicolon-separated CSV for the layer's monitoring table. The header is shp_index,
     * object_guid, then every m-attribute name. Each row is "0", the UUID_ value, then all
     * selected columns. The file is written, replacing any earlier one, only when the table has at
     * least one row.
     */
    private void prepareMonitorFile(MeasureDefLayer layer, File monitFile) throws dorvoza.Exception, IOException, XmlPullParserException {
        StringBuilder monitFileContent = new StringBuilder();

        boolean dataExists = false;
        ArrayList<String> headerElements = new ArrayList<String>();
        ArrayList<String> valueElements = new ArrayList<String>();

        int counter = 0;

        for (String headerElement : STATIC_MONIT_HEADER_ELEMENTS)
            headerElements.add(headerElement);

        // Counted among m-attributes only, which matches its column position in the query because
        // the static headers are removed before the SELECT is built.
        int uuidColumnIndex = -1;

        for (MeasureDefLayerAttribute a : layer.getMAttributes()) {
            headerElements.add(a.name);

            if (a.name.equals(MeasureAttributeType.UUID_.columnName))
                uuidColumnIndex = counter;

            counter += 1;
        }

        monitFileContent.append(StringUtils.mergeItemsWithChar(headerElements, ';')).append("\n");

        // After removal only m-attribute names remain, each mapped through monitor_columns_map
        // into a source column.
        for (String headerElement : STATIC_MONIT_HEADER_ELEMENTS)
            headerElements.remove(headerElement);

        MeasureColumnMapper lcm = new MeasureColumnMapper(activity, R.raw.monitor_columns_map);

        StringBuilder query = new StringBuilder();
        query.append("SELECT ");

        for (int i = 0; i < headerElements.size(); i++) {
            if (i != 0) query.append(',');
            query.append(lcm.getMappedColumn(headerElements.get(i)));
        }

        query.append(" FROM ").append(layer.name + MONITOR_TABLE_APPENDIX);

        Stmt stmt = null;

        try {
            stmt = AMLDatabase.getInstance().prepare(query.toString());

            while (stmt.step()) {
                dataExists = true;

                // shp_index is written as the constant "0"; object_guid repeats the UUID_ column,
                // which also appears again among the row values.
                valueElements.add("0");
                valueElements.add(stmt.column_string(uuidColumnIndex));

                for (int i = 0; stmt.column_count() > i; i++) {
                    // String.valueOf turns a null column value into the text "null".
                    valueElements.add(String.valueOf(stmt.column(i)));
                }

                monitFileContent.append(StringUtils.mergeItemsWithChar(valueElements, ';')).append("\n");
                valueElements.clear();
            }
        } finally {
            if (stmt != null)
                stmt.close();
        }

        if (dataExists) {
            // false overwrites, unlike the appended .media file.
            FileWriter fw = new FileWriter(monitFile, false);
            try {
                fw.write(monitFileContent.toString());
                fw.flush();
            } finally {
                fw.close();
            }
        }
    }

    @Override
    protected void onProgressUpdate(MeasureDefExportProgress... values) {
        // Only the first value is used; each publishProgress call in doInBackground passes exactly
        // one.
        updateProgress(values[0]);
        super.onProgressUpdate(values);
    }

    private void updateProgress(MeasureDefExportProgress values) {
        Intent intent = new Intent(MEASURE_EXPORT_SERVICE_BROADCAST_KEY);

        // The total is fixed at 100, and the message resource id is resolved to text here on the
        // UI thread.
        intent.putExtra(MEASURE_EXPORT_SERVICE_PROGRESS_TOTAL_VALUE_KEY, 100);
        intent.putExtra(MEASURE_EXPORT_SERVICE_PROGRESS_VALUE_KEY, values.progress);
        intent.putExtra(MEASURE_EXPORT_SERVICE_PROGRESS_KEY, activity.getString(values.msg));

        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Uses the same action as progress updates, but carries the file list and layer definitions
     * instead of progress extras.
     */
    private void sendResult(ArrayList<File> result) {
        Intent intent = new Intent(MEASURE_EXPORT_SERVICE_BROADCAST_KEY);

        intent.putExtra(MEASURE_EXPORT_SERVICE_FILES_TO_UPLOAD_KEY, result);
        // The layers list is sent as parcelables, so MeasureDefLayer must implement Parcelable.
        intent.putParcelableArrayListExtra(MEASURE_EXPORT_SERVICE_LAYERS_DEF_KEY, layers);

        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * One line of the .media file: identifier, multimedia path, monitoring identifier. For
     * example, a data-table item gives "u1;multimedia\a.jpg;" with an empty last field. Inside the
     * file the path uses a backslash, while zip entries use '/'.
     */
    private class MultimediaItem {
        public final File file;
        public final String uuid;
        public final String uuid_m;

        public MultimediaItem(String uuid, String uuid_m, File file) {
            this.file = file;
            this.uuid = uuid;
            // A missing monitoring identifier is stored as "", so getString never writes "null" in
            // that field.
            this.uuid_m = uuid_m == null ? "" : uuid_m;
        }

        private String getFileNameWithDir() {
            return MULTIMEDIA_DIR + "\\" + this.file.getName();
        }

        public String getString() {
            return uuid + CSV_SEPARATOR + getFileNameWithDir() + CSV_SEPARATOR + uuid_m;
        }
    }
}
