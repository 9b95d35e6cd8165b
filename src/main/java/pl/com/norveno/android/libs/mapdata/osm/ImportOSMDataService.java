/*
 * Handles intents that either import every shapefile in an unpacked OSM package folder into the
 * vector database or drop all tables carrying the osm_ prefix. Each imported table gets a
 * non-editable LayerVector row in the meta database unless one already points at it, and removal
 * deletes those rows after clearing their related entries. Once an intent is handled, a status
 * broadcast always reports the success flag.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dorvoza.Stmt;
import dorvoza.VectorDatabase;
import pl.com.norveno.android.libs.mapdata.dataimport.ImporterServiceBase;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Import danych podkładowych OSM: pliki SHP z rozpakowanego pakietu (współrzędne WGS 84, tekst
 * UTF-8) trafiają do bazy wektorowej jako tabele osm_&lt;nazwa&gt; i są zapisywane w bazie meta jako
 * warstwy wektorowe bez edycji.
 */
public class ImportOSMDataService extends ImporterServiceBase {

    private static final String TAG = ImportOSMDataService.class.getSimpleName();

    /**
     * IMPORT_ACTION reads the folder from IMPORT_PATH_PARAM and, when REMOVE_OLD_PARAM is true
     * (default false), first drops the old OSM tables.
     */
    public static final String IMPORT_ACTION = "importUnzipedOSMPackage";
    public static final String IMPORT_PATH_PARAM = "importUnzipedOSMPackagePath";
    public static final String REMOVE_OLD_PARAM = "dataRemoveOld";
    public static final String CLEAN_ACTION = "cleanOsmLayersAction";

    /**
     * Used both to name imported tables and to find them in removeOsmTables, so tables made under
     * another prefix would not be removed.
     */
    private static final String TABLE_PREFIX = "osm_";
    private static final int OSM_SRID = 4326;
    private static final String OSM_CHARSET = "UTF-8";

    public ImportOSMDataService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns before the flag or broadcast is touched.
        if (intent == null) {
            return;
        }
        // Stays true until the outer finally, covering the whole handling.
        DOING_WORK.set(true);
        boolean success = false;
        VectorDatabase db = new VectorDatabase();
        try {
            // If opening fails, the exception reaches the outer catch without db.close being
            // called.
            db.open(AppProperties.getInstance().getVectorDbPath(), dorvoza.Constants.SQLITE_OPEN_READWRITE);
            try {
                // An action that is neither clean nor import leaves success false, so the
                // broadcast reports failure.
                if (CLEAN_ACTION.equals(intent.getAction())) {
                    removeOsmTables(db);
                    success = true;
                } else if (IMPORT_ACTION.equals(intent.getAction())) {
                    if (intent.getBooleanExtra(REMOVE_OLD_PARAM, false)) {
                        removeOsmTables(db);
                    }
                    // A missing path extra makes new File throw NullPointerException, which is not
                    // caught here; the finally block still sends the broadcast with success false.
                    success = importPackage(db, new File(intent.getStringExtra(IMPORT_PATH_PARAM)));
                }
            } finally {
                db.close();
            }
        } catch (dorvoza.Exception | SQLException e) {
            Log.e(TAG, "OSM import failed: " + e.getMessage());
        } finally {
            cleanup();
            DOING_WORK.set(false);
            // the finish of the package chain the import screen waits for
            Intent finished = new Intent(IMPORT_STATUS_ACTION);
            // The same success flag goes into both result extras.
            finished.putExtra(IMPORT_FINISH_IS_FILE_EXTRACTED, true);
            finished.putExtra(IMPORT_FINISH_RESULT_PARAM, success);
            finished.putExtra(IMPORT_SUCCESSFUL_KEY, success);
            LocalBroadcastManager.getInstance(this).sendBroadcast(finished);
        }
    }

    /**
     * The package comes unpacked; nothing to report.
     */
    @Override
    protected void unzipProgressCallback(int progress, int fileNum) {
    }

    private boolean importPackage(VectorDatabase db, File dir) throws dorvoza.Exception, SQLException {
        File[] shapes = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.toLowerCase(Locale.ENGLISH).endsWith(".shp");
            }
        });
        // listFiles returns null when dir is not a readable folder; that and a folder without
        // shapefiles both count as failure.
        if (shapes == null || shapes.length == 0) {
            return false;
        }
        for (File shp : shapes) {
            // Drops the four-character extension: roads.shp or ROADS.SHP gives roads, stored in
            // the table osm_ plus the normalized name.
            String name = shp.getName().substring(0, shp.getName().length() - 4);
            String table = TABLE_PREFIX + VectorDatabase.getNormalizedTableName(name);
            // Dropping first lets a re-import replace the table.
            db.drop_table(table, "Geometry");
            // Each file has its own transaction; a failure rolls back only that file and rethrows,
            // leaving files imported earlier in place and skipping the rest.
            db.beginTransaction();
            try {
                db.importShapefile(shp, table, OSM_SRID, OSM_CHARSET);
                db.commitTransaction();
            } catch (dorvoza.Exception e) {
                db.rollbackTransaction();
                throw e;
            }
            // Runs after commit, because the geometry type and averages are read from the imported
            // table.
            registerLayer(db, table, name);
        }
        return true;
    }

    private void registerLayer(VectorDatabase db, String table, String name) throws dorvoza.Exception, SQLException {
        // A row already pointing at the table is kept as it is, so re-imports add no duplicate
        // layers but also leave its stored type and averages unchanged.
        if (!getHelper().<LayerVector, Integer>getDaoFor(LayerVector.class).queryForEq("data_table_name", table).isEmpty()) {
            return;
        }
        LayerVector layer = new LayerVector();
        layer.setDataTableName(table);
        layer.setCrs(OSM_SRID);
        layer.setType(db.get_geometry_type(table));
        layer.setEditable(false);
        layer.setAvgGeometryPoints(db.getAvgGeomPointNum(table));
        layer.setAvgGeometrySize(db.getAvgGeomSize(table));
        getHelper().<LayerVector, Integer>getDaoFor(LayerVector.class).create(layer);
        layer.createCorespondingLayer(getHelper(), name);
    }

    private void removeOsmTables(VectorDatabase db) throws dorvoza.Exception, SQLException {
        List<String> tables = new ArrayList<String>();
        // substr compares the prefix literally, whereas with LIKE 'osm_%' the underscore would
        // match any character.
        Stmt stmt = db.prepare("SELECT name FROM sqlite_master WHERE type = 'table' AND substr(name, 1, ?) = ?");
        try {
            stmt.bind(1, TABLE_PREFIX.length());
            stmt.bind(2, TABLE_PREFIX);
            while (stmt.step()) {
                tables.add(stmt.column_string(0));
            }
        } finally {
            // Names are collected and the statement closed before any table is dropped.
            stmt.close();
        }
        for (String table : tables) {
            db.drop_table(table, "Geometry");
            // Every LayerVector row for the table is deleted after its related entries are
            // cleared; a dropped table with no row is skipped.
            for (LayerVector layer : getHelper().<LayerVector, Integer>getDaoFor(LayerVector.class)
                    .queryForEq("data_table_name", table)) {
                QueryHelper.clearEntriesRelatedTo(getHelper(), layer);
                getHelper().<LayerVector, Integer>getDaoFor(LayerVector.class).delete(layer);
            }
        }
    }
}
