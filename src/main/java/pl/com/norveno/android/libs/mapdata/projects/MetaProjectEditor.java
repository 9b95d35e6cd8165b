package pl.com.norveno.android.libs.mapdata.projects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Kopie bazy meta projektu przygotowane do wysłania lub spakowania.
 */
public final class MetaProjectEditor {

    private static final String COPY_DIR = "_project_meta";

    private MetaProjectEditor() {
    }

    /**
     * Copies the meta database into a folder beside the caches and removes from the copy the
     * layers of GeoPackages lying outside the project (named by a full path), which do not travel
     * with it.
     *
     * @return the copy
     */
    public static File prepareMetaWithoutExternalGpkg(Context context, File metaDb) throws IOException, SQLException {
        File dir = new File(AppProperties.getInstance().getCachePath() + COPY_DIR);
        if (dir.exists()) {
            FileHelper.deleteDirectoryWithContent(dir);
        }
        dir.mkdirs();
        File copy = new File(dir, metaDb.getName());
        FileHelper.copy(metaDb, copy);
        SQLiteDatabase db;
        try {
            db = SQLiteDatabase.openDatabase(copy.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
        try {
            db.beginTransaction();
            try {
                String externalLayers = "SELECT id FROM layer_raster_geopackage WHERE db IN "
                        + "(SELECT id FROM geopackage WHERE db_name LIKE '/%')";
                db.execSQL("DELETE FROM map_layer WHERE layer_id IN (SELECT id FROM layer WHERE type = 'GP_RASTER' "
                        + "AND layer_data_id IN (" + externalLayers + "))");
                db.execSQL("DELETE FROM layer WHERE type = 'GP_RASTER' AND layer_data_id IN (" + externalLayers + ")");
                db.execSQL("DELETE FROM layer_raster_geopackage WHERE id IN (" + externalLayers + ")");
                db.execSQL("DELETE FROM geopackage WHERE db_name LIKE '/%'");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        } finally {
            db.close();
        }
        return copy;
    }
}
