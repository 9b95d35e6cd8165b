/*
 * Meta database step from version 1 to 2 that creates four tables for WMS: servers, the layers and
 * coordinate systems each server offers, and the WMS data of map layers, tied by wms_server_id.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

/**
 * Adds the WMS server dictionary and WMS layers.
 */
public class OneToTwoMetaDbConverter extends SqlMetaDbConverter {
    public OneToTwoMetaDbConverter() {
        // IF NOT EXISTS keeps a table that is already there as it is, so the step does not fail
        // when one of the four exists.
        super(1,
                "CREATE TABLE IF NOT EXISTS wms_server (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, url VARCHAR, "
                        + "user VARCHAR, password VARCHAR)",
                "CREATE TABLE IF NOT EXISTS wms_server_layer (id INTEGER PRIMARY KEY AUTOINCREMENT, wms_server_id INTEGER, "
                        + "name VARCHAR, title VARCHAR)",
                "CREATE TABLE IF NOT EXISTS wms_server_crs (id INTEGER PRIMARY KEY AUTOINCREMENT, wms_server_id INTEGER, "
                        + "crs INTEGER, crs_text VARCHAR)",
                "CREATE TABLE IF NOT EXISTS layer_wms (id INTEGER PRIMARY KEY AUTOINCREMENT, wms_server_id INTEGER, "
                        + "crs INTEGER, layer_list VARCHAR, style_list VARCHAR)");
    }
}
