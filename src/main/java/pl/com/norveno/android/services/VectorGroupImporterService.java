/*
 * Imports a batch of shapefiles as vector layers, one per file and name pair carried in the
 * intent, into the vector database, and records matching entries in the meta database. Each
 * layer's table name is derived from its layer name. Before each layer a status message is posted
 * on the EventBus, and a single finished event with the success flag follows. The work is wrapped
 * in nested transactions on both databases, so a failure in any layer undoes the batch. The meta
 * database helper is obtained lazily and released when each intent has been handled.
 */
package pl.com.norveno.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import dorvoza.VectorDatabase;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;

public class VectorGroupImporterService extends IntentService {
    /**
     * FILE_AND_NAME_PAIRS carries a Parcelable array of VectorFileAndNamePair; a missing EPSG_KEY
     * reads as -1, and a missing IGNORE_XML_DEFINITION reads as false.
     */
    public static final String FILE_AND_NAME_PAIRS = "fileAndNamePairs";
    public static final String EPSG_KEY = "epsg";
    public static final String ENCODING_KEY = "encoding";
    public static final String IGNORE_XML_DEFINITION = "ignoreXmlDefinition";
    private static final String TAG = VectorGroupImporterService.class.getSimpleName();
    /**
     * Created by getHelper and released in cleanup, so it lives only for the handling of one
     * intent.
     */
    private MetaDatabaseHelper metaDatabaseHelper;

    /**
     * Acquires the helper through OpenHelperManager on first use; cleanup makes the single
     * matching releaseHelper call.
     */
    public MetaDatabaseHelper getHelper() {
        if (metaDatabaseHelper == null) {
            metaDatabaseHelper = OpenHelperManager.getHelper(this,
                    MetaDatabaseHelper.class);
        }
        return metaDatabaseHelper;
    }

    public VectorGroupImporterService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra must be present; its elements are copied into a typed array because the intent
        // returns them as a plain Parcelable[].
        Parcelable[] parcelables = intent.getParcelableArrayExtra(FILE_AND_NAME_PAIRS);
        final VectorFileAndNamePair[] fileAndNamePairs = new VectorFileAndNamePair[parcelables.length];
        System.arraycopy(parcelables, 0, fileAndNamePairs, 0, parcelables.length);

        final int epsg = intent.getIntExtra(EPSG_KEY, -1);
        final String encoding = intent.getStringExtra(ENCODING_KEY);
        final boolean ignoreXmlDefinition = intent.getBooleanExtra(IGNORE_XML_DEFINITION, false);

        final VectorDatabase db = AMLDatabase.getInstance();
        // Two transactions are nested. The vector database transaction is opened here and
        // committed inside the meta database transaction, and only after every layer has been
        // imported. One failing layer therefore rolls back the whole batch in both databases;
        // the tables made so far, which the shapefile import commits on its own, are dropped.
        final List<String> importedTables = new ArrayList<String>();
        try {
            try {
                db.beginTransaction();
                // callInTransaction commits the meta database only if call returns normally; an
                // SQLException thrown from call rolls it back and reaches the catch below.
                TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {

                    @Override
                    public Void call() throws SQLException {
                        try {
                            for (VectorFileAndNamePair fileAndName : fileAndNamePairs) {
                                // The layer name is posted before its import starts, so listeners
                                // see which layer is in progress.
                                onImportingLayer(fileAndName.getLayerName());
                                String importedLayerName = fileAndName.getLayerName();
                                String tableName = VectorDatabase.getNormalizedTableName(importedLayerName);
                                importVector(db, importedLayerName, tableName, epsg, encoding, new File(fileAndName.getFileAbsolutePath()), ignoreXmlDefinition, importedTables);
                            }
                            db.commitTransaction();
                        } catch (dorvoza.Exception e) {
                            // Vector database errors are wrapped as SQLException so that the meta
                            // transaction also rolls back.
                            throw new SQLException(e);
                        }
                        return null;
                    }
                });
                // Success is posted only once the meta database has committed as well.
                onImportFinished(true);
            } catch (SQLException e) {
                Log.e(TAG, "Error while creating vector layer: " + e.getMessage());
                // By this point the meta database has already rolled back. importedTables holds
                // only tables whose importShapefile call returned true.
                db.rollbackTransaction();
                for (String table : importedTables) {
                    db.drop_table(table, "Geometry");
                }
                onImportFinished(false);
            }
        } catch (dorvoza.Exception e) {
            // Reached when beginTransaction, rollbackTransaction or drop_table throws; a failed
            // finished event is still posted.
            Log.e(TAG, "Error handling savepoints in vector db");
            onImportFinished(false);
        }
        // Runs on every path that reaches the end, so the helper acquired for this intent is
        // released.
        cleanup();
    }

    private void cleanup() {
        if (metaDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            metaDatabaseHelper = null;
        }
    }

    /**
     * The layer name is inserted into the localized template through String.format with the
     * default locale.
     */
    private void onImportingLayer(String layerImportingTranslationKey) {
        String messageTemplate = getString(R.string.vector_layer_importing_template);
        String formattedMessage = String.format(Locale.getDefault(), messageTemplate, layerImportingTranslationKey);
        EventBus.getDefault().post(new ImportStatusEvent(formattedMessage));
    }

    private void onImportFinished(boolean isSuccess) {
        EventBus.getDefault().post(new ImportStatusEvent(isSuccess));
    }

    /**
     * A table joins importedTables only after importShapefile returns true; an SQLException from
     * creating the meta entries propagates to the enclosing transaction.
     */
    private void importVector(VectorDatabase db, String layerName, String layerTableName, int epsg, String encoding,
            File newVectorFile, boolean ignoreXmlDefinition, List<String> importedTables) throws dorvoza.Exception, SQLException {
        if (!db.importShapefile(newVectorFile, layerTableName, epsg, encoding)) {
            throw new dorvoza.Exception("Cannot import layer " + layerName);
        }
        importedTables.add(layerTableName);
        ImporterServiceHelper.createVectorMetabaseEntries(db, layerTableName, layerName, false, null, epsg, getHelper(), null,
                null, ignoreXmlDefinition);
    }

    /**
     * A CHANGE_STATUS event carries only a message, and a FINISHED event carries only the success
     * flag; the other field keeps its default of null or false.
     */
    public static class ImportStatusEvent {
        private final StatusType statusType;
        private String statusMessage;
        private boolean importSuccessful;

        public ImportStatusEvent(String statusMessage) {
            statusType = StatusType.CHANGE_STATUS;
            this.statusMessage = statusMessage;
        }

        public ImportStatusEvent(boolean importSuccessful) {
            statusType = StatusType.FINISHED;
            this.importSuccessful = importSuccessful;
        }

        public boolean isImportSuccessful() {
            return importSuccessful;
        }

        public StatusType getStatusType() {
            return statusType;
        }

        public String getStatusMessage() {
            return statusMessage;
        }

        public static enum StatusType {
            FINISHED, CHANGE_STATUS
        }
    }
}
