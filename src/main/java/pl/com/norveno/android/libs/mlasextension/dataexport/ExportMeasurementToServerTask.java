/*
 * Turns a list of measurement table names into one zip and starts ExportMeasurementService on it.
 * A background task writes each table's shapefiles into a fresh work folder and, if asked, gathers
 * the media files named in the multimedia columns. It then zips both, and a null result stands for
 * failure at any step. On the UI thread the task either shows the failure toast or registers a
 * one-shot receiver and starts the service with the zip's path.
 */
package pl.com.norveno.android.libs.mlasextension.dataexport;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dorvoza.AttributeMaxLength;
import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.io.StreamHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Packs the chosen measurement layers (their shapefiles and optionally their media)
 * into one zip and hands it to {@link ExportMeasurementService} for the upload. The upload result
 * comes back as the service's broadcast and is shown as a toast.
 */
public class ExportMeasurementToServerTask {

    private static final String TAG = ExportMeasurementToServerTask.class.getSimpleName();
    /**
     * Work folder under the cache directory, deleted and recreated for each export.
     */
    private static final String EXPORT_DIR = "temp/server";
    private static final String FILE_DATE_FORMAT = "yyyy-MM-dd_HH.mm.ss";

    private final Activity activity;
    private final File mediaDir;

    public ExportMeasurementToServerTask(Activity activity, File mediaDir) {
        this.activity = activity;
        this.mediaDir = mediaDir;
    }

    public void export(List<String> tables, boolean attachMultimedia) {
        // The task keeps the application context, not the activity, so it can finish and show its
        // toasts after the activity is gone.
        new PackTask(activity.getApplicationContext(), attachMultimedia).execute(tables.toArray(new String[tables.size()]));
    }

    /**
     * Builds the zip in the background; null when nothing could be exported.
     */
    private class PackTask extends AsyncTask<String, Void, File> {
        private final Context context;
        private final boolean attachMultimedia;
        /**
         * Read once when the task is made, so a charset change during an export does not affect
         * it.
         */
        private final String charset;

        PackTask(Context context, boolean attachMultimedia) {
            this.context = context;
            this.attachMultimedia = attachMultimedia;
            this.charset = AppProperties.getInstance().getMeasurementCharset();
        }

        @Override
        protected File doInBackground(String... tables) {
            // No tables gives null, which onPostExecute shows as a failed export.
            if (tables.length == 0) {
                return null;
            }
            File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            File workDir = new File(base, EXPORT_DIR);
            if (workDir.exists()) {
                // Old content is removed so files from an earlier export are not zipped again.
                FileHelper.deleteDirectoryWithContent(workDir);
            }
            File layersDir = new File(workDir, "layers");
            layersDir.mkdirs();

            // Each getHelper here is matched by the releaseHelper in finally, on every exit path.
            MetaDatabaseHelper helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
            // The set drops a file named by several rows or columns, and its linked order keeps
            // the first-seen order in the zip.
            Set<File> media = new LinkedHashSet<File>();
            int exported = 0;
            try {
                for (String table : tables) {
                    List<LayerVectorAttribute> attributes = QueryHelper.getAttributesForVectorLayer(helper, table);
                    // A false result skips the table without counting it. The field limits come
                    // from the table's attribute definitions.
                    if (!AMLDatabase.getInstance().createShapeFilesWithFilteredData(table, charset, layersDir,
                            maxLengths(attributes), helper, null)) {
                        Log.w(TAG, "Nothing exported from " + table);
                        continue;
                    }
                    exported++;
                    if (attachMultimedia) {
                        collectMedia(table, attributes, media);
                    }
                }
                // If every table was skipped there is no zip, and the export counts as failed.
                if (exported == 0) {
                    return null;
                }
                // The name is the resource prefix followed by the current time in
                // FILE_DATE_FORMAT. The English locale keeps the digits ASCII.
                String name = context.getString(R.string.measurement_export_file_name)
                        + new SimpleDateFormat(FILE_DATE_FORMAT, Locale.ENGLISH).format(new Date()) + ".zip";
                // The zip sits in workDir, outside layersDir, so the listing in zip() does not
                // pick up the zip itself.
                File zip = new File(workDir, name);
                zip(layersDir, media, zip);
                return zip;
            } catch (Exception e) {
                Log.e(TAG, "Export failed: " + e.getMessage());
                return null;
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }

        @Override
        protected void onPostExecute(File zip) {
            if (zip == null) {
                Toast.makeText(context, R.string.measurement_export_progress_export_failed, Toast.LENGTH_LONG).show();
                return;
            }
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            // The receiver is registered before the service is started, so it is in place before
            // the service can send its result.
            broadcastManager.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Unregisters on the first broadcast, so each export shows one result toast.
                    broadcastManager.unregisterReceiver(this);
                    MeasurementExportResult result = (MeasurementExportResult) intent
                            .getSerializableExtra(ExportMeasurementService.RESULT_STATE_KEY);
                    // Anything other than SUCCESS, including a missing result extra, shows the
                    // failure toast.
                    Toast.makeText(c, result == MeasurementExportResult.SUCCESS
                            ? R.string.measurement_server_export_success
                            : R.string.measurement_server_export_failed, Toast.LENGTH_LONG).show();
                }
            }, new IntentFilter(ExportMeasurementService.BROADCAST_EXPORT_KEY));

            Intent service = new Intent(context, ExportMeasurementService.class);
            service.putExtra(ExportMeasurementService.FILE_PATH_TAG, zip.getAbsolutePath());
            context.startService(service);
        }
    }

    /**
     * Builds one DBF field limit per non-geometry attribute. STRING and DICTIONARY use the
     * attribute's own length, other types their default length, and each gets the DBF type for its
     * attribute type.
     */
    private static AttributeMaxLength[] maxLengths(List<LayerVectorAttribute> attributes) {
        List<AttributeMaxLength> result = new ArrayList<AttributeMaxLength>();
        for (LayerVectorAttribute attr : attributes) {
            LayerVectorAttributeType type = attr.getTypeEnum();
            if (LayerVectorAttributeType.isGeometryAttribute(type)) {
                continue;
            }
            int len = type == LayerVectorAttributeType.STRING || type == LayerVectorAttributeType.DICTIONARY
                    ? attr.getLength() : LayerVectorAttributeValue.getAttributeDefaultLength(type);
            result.add(new AttributeMaxLength(attr.getColumnName(), len, LayerVectorAttributeType.getDbfType(type)));
        }
        return result.toArray(new AttributeMaxLength[result.size()]);
    }

    /**
     * Adds the existing files named in the layer's multimedia columns (names separated by ';').
     */
    private void collectMedia(String table, List<LayerVectorAttribute> attributes, Set<File> media) throws dorvoza.Exception {
        for (LayerVectorAttribute attr : attributes) {
            if (!LayerVectorAttributeType.isMultimediaAttribute(attr.getTypeEnum())) {
                continue;
            }
            // Column and table names are wrapped in double quotes with any embedded quote doubled,
            // the standard SQL identifier quoting, so names with spaces or quotes still form valid
            // SQL.
            Stmt stmt = AMLDatabase.getInstance().prepare("SELECT \"" + attr.getColumnName().replace("\"", "\"\"")
                    + "\" FROM \"" + table.replace("\"", "\"\"") + "\"");
            try {
                while (stmt.step()) {
                    String value = stmt.column_string(0);
                    if (value == null) {
                        continue;
                    }
                    // For a value "a.jpg; b.jpg;" the items are "a.jpg" and " b.jpg", since split
                    // drops the trailing empty part. Each item is trimmed and looked up in
                    // mediaDir.
                    for (String item : value.split(";")) {
                        File file = new File(mediaDir, item.trim());
                        // Blank items and names that do not point to an existing regular file are
                        // left out.
                        if (item.trim().length() > 0 && file.isFile()) {
                            media.add(file);
                        }
                    }
                }
            } finally {
                // Closed in finally so the statement is released even when stepping throws.
                stmt.close();
            }
        }
    }

    /**
     * The layer files go to the zip root, the media under the media folder's name.
     */
    private void zip(File layersDir, Set<File> media, File zip) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            File[] files = layersDir.listFiles();
            // listFiles gives null if the folder cannot be listed; then only media go into the
            // zip.
            if (files != null) {
                for (File file : files) {
                    putEntry(out, file, file.getName());
                }
            }
            for (File file : media) {
                putEntry(out, file, mediaDir.getName() + "/" + file.getName());
            }
        } finally {
            // Closing in finally releases the output file even when an entry fails.
            out.close();
        }
    }

    private static void putEntry(ZipOutputStream out, File file, String name) throws IOException {
        // Each entry is opened, filled with the whole file and closed before the next one starts.
        out.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(file);
        try {
            StreamHelper.copyStream(in, out, null, null);
        } finally {
            in.close();
        }
        out.closeEntry();
    }
}
