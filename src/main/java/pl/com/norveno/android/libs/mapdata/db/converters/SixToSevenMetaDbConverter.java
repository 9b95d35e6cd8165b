/*
 * Meta database step from version 6 to 7 that adds columns to raster, map and TMS tables and
 * creates the layer_wmts table.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

/**
 * Adds raster database numbers, private maps, WMTS layers and virtual zoom levels.
 */
public class SixToSevenMetaDbConverter extends SqlMetaDbConverter {
    public SixToSevenMetaDbConverter() {
        // DEFAULT 0 fills the new columns in rows that already exist, so old raster layers get
        // db_index 0, old maps are not private and old TMS layers get virtual_zoom_max 0.
        super(6,
                "ALTER TABLE layer_raster ADD COLUMN db_index INTEGER DEFAULT 0",
                "ALTER TABLE map ADD COLUMN private BOOLEAN DEFAULT 0",
                "ALTER TABLE layer_tms ADD COLUMN virtual_zoom_max INTEGER DEFAULT 0",
                "CREATE TABLE IF NOT EXISTS layer_wmts (id INTEGER PRIMARY KEY AUTOINCREMENT, crs INTEGER, type INTEGER, "
                        + "base_url VARCHAR, services VARCHAR, wmts_layers VARCHAR, tile_matrix_set VARCHAR, "
                        + "tile_matrix_template VARCHAR, tile_matrix_id_offset INTEGER, zoom_max INTEGER, "
                        + "virtual_zoom_max INTEGER DEFAULT 0, attribution VARCHAR)");
    }
}
