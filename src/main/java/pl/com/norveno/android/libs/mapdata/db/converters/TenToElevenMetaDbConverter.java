/*
 * Meta database step from version 10 to 11 that creates the table of GeoPackage files and the
 * table of raster layers read from them.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

/**
 * Adds GeoPackage files and their raster layers.
 */
public class TenToElevenMetaDbConverter extends SqlMetaDbConverter {
    public TenToElevenMetaDbConverter() {
        // Each layer_raster_geopackage row points at its file through the db column.
        super(10,
                "CREATE TABLE IF NOT EXISTS geopackage (id INTEGER PRIMARY KEY AUTOINCREMENT, db_name VARCHAR)",
                "CREATE TABLE IF NOT EXISTS layer_raster_geopackage (id INTEGER PRIMARY KEY AUTOINCREMENT, crs INTEGER, "
                        + "data_table_name VARCHAR, data_extent VARCHAR, db INTEGER)");
    }
}
