/*
 * Builds a GeoPackage file step by step: the empty schema and reference systems come from raw SQL
 * scripts, then each layer gets a gpkg_contents row, a tile matrix set, tile matrices, a pyramid
 * table and its tiles. The schema script must run first, and a layer's pyramid table must exist
 * before insertTile, since each insert targets those tables. Each insert binds a prepared
 * statement, steps it once and closes it in finally, then mirrors the row into the inherited
 * in-memory maps; tiles are written to the file only.
 */
package pl.com.norveno.android.amldata;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.geopackage.GeoPackageType;
import pl.com.norveno.android.amldata.geopackage.model.GpkgContents;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrix;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrixSet;
import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;

/**
 * GeoPackage opened for writing. Each insert also updates the maps loaded by loadAllContent, so
 * the writer sees its own rows without reloading.
 */
public abstract class GeoPackageCreatorDatabase extends GeoPackageDatabase {

    /**
     * Pattern for last_change: time with milliseconds and a literal Z, which matches the value
     * only because insertContents sets the formatter's zone to UTC.
     */
    private static final String LAST_CHANGE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Runs the whole script text in one exec call; the later inserts need the tables it creates.
     */
    protected void createEmptyStructure(RawResourcesTextReader r) throws dorvoza.Exception {
        exec(r.readText(R.raw.gpkg_create_empty_structure), null);
    }

    protected void insertSRS(RawResourcesTextReader r) throws dorvoza.Exception {
        exec(r.readText(R.raw.gpkg_insert_srs), null);
    }

    protected void insertContents(RawResourcesTextReader r, String layer, GeoPackageType type, MapExtent extent,
            int srsId) throws dorvoza.Exception, GpkgContentInvalidException {
        // A fresh formatter is set to UTC, and a single now is used for both the row and the
        // in-memory entry, so both carry the same time.
        SimpleDateFormat sdf = new SimpleDateFormat(LAST_CHANGE_FORMAT, Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();
        // identifier is bound to the layer name as well, and description is the literal empty
        // string.
        Stmt stmt = prepare("INSERT INTO gpkg_contents (table_name, data_type, identifier, description, last_change, "
                + "min_x, min_y, max_x, max_y, srs_id) VALUES (?, ?, ?, '', ?, ?, ?, ?, ?, ?)");
        try {
            stmt.bind(1, layer);
            stmt.bind(2, type.type);
            stmt.bind(3, layer);
            stmt.bind(4, sdf.format(now));
            stmt.bind(5, extent.getMinX());
            stmt.bind(6, extent.getMinY());
            stmt.bind(7, extent.getMaxX());
            stmt.bind(8, extent.getMaxY());
            stmt.bind(9, srsId);
            stmt.step();
        } finally {
            stmt.close();
        }
        // Reached only after step returns; a failed insert throws first, so the map never gains a
        // row the file lacks.
        contents.put(layer, new GpkgContents(layer, type.type, "", layer, now, extent.getMaxX(), extent.getMaxY(),
                extent.getMinX(), extent.getMinY(), srsId));
    }

    protected void insertTileMatrixSet(RawResourcesTextReader r, String layer, MapExtent extent, int srsId)
            throws dorvoza.Exception, GpkgContentInvalidException {
        Stmt stmt = prepare("INSERT INTO gpkg_tile_matrix_set (table_name, srs_id, min_x, min_y, max_x, max_y) "
                + "VALUES (?, ?, ?, ?, ?, ?)");
        try {
            stmt.bind(1, layer);
            stmt.bind(2, srsId);
            stmt.bind(3, extent.getMinX());
            stmt.bind(4, extent.getMinY());
            stmt.bind(5, extent.getMaxX());
            stmt.bind(6, extent.getMaxY());
            stmt.step();
        } finally {
            stmt.close();
        }
        tileMatrixSets.put(layer, new GpkgTileMatrixSet(layer, extent.getMaxX(), extent.getMaxY(), extent.getMinX(),
                extent.getMinY(), srsId));
    }

    protected void insertTileMatrix(RawResourcesTextReader r, GpkgTileMatrix m) throws dorvoza.Exception {
        // A row that violates a uniqueness constraint replaces the old row instead of failing.
        Stmt stmt = prepare("INSERT OR REPLACE INTO gpkg_tile_matrix (table_name, zoom_level, matrix_width, "
                + "matrix_height, tile_width, tile_height, pixel_x_size, pixel_y_size) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        try {
            stmt.bind(1, m.tableName);
            stmt.bind(2, m.zoomLevel);
            stmt.bind(3, m.matrixWidth);
            stmt.bind(4, m.matrixHeight);
            stmt.bind(5, m.tileWidth);
            stmt.bind(6, m.tileHeight);
            stmt.bind(7, m.pixelXSize);
            stmt.bind(8, m.pixelYSize);
            stmt.step();
        } finally {
            stmt.close();
        }
        // The list for a table is created on first use and keeps the matrices in insertion order.
        List<GpkgTileMatrix> list = tileMatrices.get(m.tableName);
        if (list == null) {
            list = new ArrayList<>();
            tileMatrices.put(m.tableName, list);
        }
        list.add(m);
    }

    protected void createPyramidStructure(RawResourcesTextReader r, String layer) throws dorvoza.Exception {
        // Every ${table} becomes the layer name with its double quotes doubled, e.g. a"b gives
        // a""b; the name is then added to pyramidTables.
        exec(r.readText(R.raw.gpkg_create_pyramid_table).replace("${table}", layer.replace("\"", "\"\"")), null);
        pyramidTables.add(layer);
    }

    protected void insertTile(RawResourcesTextReader r, String layer, TileUrl tileUrl, byte[] data)
            throws dorvoza.Exception {
        // The table name is quoted the same way; zoom, column and row are bound from tileUrl
        // without any conversion.
        Stmt stmt = prepare("INSERT OR REPLACE INTO \"" + layer.replace("\"", "\"\"")
                + "\" (zoom_level, tile_column, tile_row, tile_data) VALUES (?, ?, ?, ?)");
        try {
            stmt.bind(1, tileUrl.getZoom());
            stmt.bind(2, tileUrl.getTileX());
            stmt.bind(3, tileUrl.getTileY());
            stmt.bind(4, data);
            stmt.step();
        } finally {
            stmt.close();
        }
    }
}
