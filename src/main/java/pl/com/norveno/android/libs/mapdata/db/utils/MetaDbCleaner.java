package pl.com.norveno.android.libs.mapdata.db.utils;

import android.database.sqlite.SQLiteDatabase;

/**
 * Przygotowuje bazę meta dla nowego projektu: zostają mapy, warstwy serwerów i style, znikają
 * warstwy z danymi poprzedniego projektu.
 */
public final class MetaDbCleaner {

    private MetaDbCleaner() {
    }

    /**
     * Removes the raster, GeoPackage and non-editable vector layers with their map entries and
     * attributes. Survey layers (editable vector layers) stay, as they are definitions.
     */
    public static void prepareEmptyProjectDb(String metaDbPath) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(metaDbPath, null, SQLiteDatabase.OPEN_READWRITE);
        try {
            db.beginTransaction();
            try {
                db.execSQL("DELETE FROM layer_vector_attribute_dict WHERE layer_vector_attribute_id IN "
                        + "(SELECT a.id FROM layer_vector_attribute a JOIN layer_vector v ON a.layer_vector_id = v.id "
                        + "WHERE v.editable = 0)");
                db.execSQL("DELETE FROM layer_vector_attribute WHERE layer_vector_id IN "
                        + "(SELECT id FROM layer_vector WHERE editable = 0)");
                db.execSQL("DELETE FROM map_layer WHERE layer_id IN (SELECT l.id FROM layer l WHERE "
                        + "(l.type = 'VECTOR' AND l.layer_data_id IN (SELECT id FROM layer_vector WHERE editable = 0)) "
                        + "OR l.type IN ('RASTER', 'GP_RASTER'))");
                db.execSQL("DELETE FROM layer WHERE (type = 'VECTOR' AND layer_data_id IN "
                        + "(SELECT id FROM layer_vector WHERE editable = 0)) OR type IN ('RASTER', 'GP_RASTER')");
                db.execSQL("DELETE FROM layer_vector WHERE editable = 0");
                db.execSQL("DELETE FROM layer_raster");
                db.execSQL("DELETE FROM layer_raster_geopackage");
                db.execSQL("DELETE FROM geopackage");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            db.close();
        }
    }
}
