/*
 * Opens a GeoPackage SQLite file read-only, caches its raster metadata in memory and serves map
 * tiles from it as bitmaps. openDb loads contents, tile matrices, tile matrix sets, spatial
 * reference systems and the list of existing tile tables in one pass. The getters read only these
 * caches, so they are usable only after openDb succeeds. getTile is the one method that queries on
 * demand, selecting a single tile by column, row and zoom. Load failures close the database and
 * surface as IllegalStateException.
 */
package pl.com.norveno.android.amldata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import dorvoza.Database;
import dorvoza.Stmt;

import pl.com.norveno.android.amldata.geopackage.GeoPackageType;
import pl.com.norveno.android.amldata.geopackage.model.GpkgContents;
import pl.com.norveno.android.amldata.geopackage.model.GpkgSpatialRefSys;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrix;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrixSet;
import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

public class GeoPackageDatabase extends Database {
    private final String TAG = GeoPackageDatabase.class.getSimpleName();

    /**
     * Raster content rows keyed by table name, filled by loadAllContent.
     */
    Map<String, GpkgContents> contents;
    /**
     * Per table, one entry per gpkg_tile_matrix row, in the order the query returned them.
     */
    Map<String, List<GpkgTileMatrix>> tileMatrices;
    Map<String, GpkgTileMatrixSet> tileMatrixSets;
    private Map<Integer, GpkgSpatialRefSys> spatialRefSys;
    private boolean allContentLoaded = false;
    /**
     * Names from contents that exist as real tables in the file.
     */
    List<String> pyramidTables;

    public void openDb(String filePath) {
        try {
            // Opened read-only, so nothing here writes to the package.
            open(filePath, dorvoza.Constants.SQLITE_OPEN_READONLY);
            try {
                // If loading fails after the file opened, the handle is closed first so a failed
                // open leaves nothing open. Close errors are only logged, so the original cause is
                // the one rethrown.
                loadAllContent();
            } catch (GpkgContentInvalidException | ParseException | dorvoza.Exception e) {
                try {
                    close();
                } catch (dorvoza.Exception closeError) {
                    Log.e(TAG, closeError.toString());
                }
                throw e;
            }
        } catch (GpkgContentInvalidException | ParseException | dorvoza.Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            // Checked errors become unchecked here, so callers of openDb see only
            // IllegalStateException.
            throw new IllegalStateException("Database cannot be opened: " + e.getMessage(), e);
        }
    }

    protected void loadAllContent() throws dorvoza.Exception, GpkgContentInvalidException, ParseException {
        // Contents must load before pyramid tables, because loadPyramidTables builds its query
        // from the contents map through getAllContents.
        contents = loadPackageContent();
        tileMatrices = loadTileMatrix();
        tileMatrixSets = loadTileMatrixSet();
        spatialRefSys = loadSpatialRefSys();
        pyramidTables = loadPyramidTables();
        // Set only after every loader has succeeded; a failure part way through leaves it false.
        allContentLoaded = true;
    }

    protected boolean isAllContentLoaded() {
        return allContentLoaded;
    }

    /**
     * Uses the tile matrix set bounds, not the bounds from gpkg_contents; the table must have a
     * loaded tile matrix set entry.
     */
    public MapExtent getLayerExtent(String tableName) {
        GpkgTileMatrixSet tileMatrixSet = getTileMatrixSets(tableName);
        return new MapExtent(tileMatrixSet.minX, tileMatrixSet.minY, tileMatrixSet.maxX, tileMatrixSet.maxY);
    }

    public GpkgSpatialRefSys getSpatialRefSys(int srsId) {
        // Returns null for an srs_id that is not present in gpkg_spatial_ref_sys.
        return spatialRefSys.get(srsId);
    }

    public GpkgContents getContents(String tableName) {
        return contents.get(tableName);
    }

    public List<GpkgContents> getAllContents() {
        // Returns a fresh list over the map values, so callers can change it without touching the
        // cache; its order follows HashMap iteration.
        return new ArrayList(contents.values());
    }

    public List<GpkgTileMatrix> getTileMatrices(String tableName) {
        return tileMatrices.get(tableName);
    }

    public GpkgTileMatrixSet getTileMatrixSets(String tableName) {
        return tileMatrixSets.get(tableName);
    }

    public List<GpkgTileMatrixSet> getAllTileMatrixSets() {
        return new ArrayList(tileMatrixSets.values());
    }

    protected List<String> getPyramidTables() {
        return pyramidTables;
    }

    public void closeDb() {
        try {
            close();
        } catch (dorvoza.Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            throw new IllegalStateException("DorvoZa error on close: " + e.getMessage(), e);
        }
    }


    private Map<Integer, GpkgSpatialRefSys> loadSpatialRefSys() throws dorvoza.Exception, GpkgContentInvalidException {
        Map<Integer, GpkgSpatialRefSys> contentMap = new HashMap<>();
        // Every reference system row is loaded, not only those used by raster tables; a repeated
        // srs_id keeps the last row read.
        Stmt sSpatialRefSys = prepare("SELECT srs_name, srs_id, organization, organization_coordsys_id, definition, description FROM gpkg_spatial_ref_sys;");

        try {
            while (sSpatialRefSys.step()) {
                String name = sSpatialRefSys.column_string(0);
                int srsId = sSpatialRefSys.column_int(1);
                String organisation = sSpatialRefSys.column_string(2);
                int organisationCoordSysId = sSpatialRefSys.column_int(3);
                String definition = sSpatialRefSys.column_string(4);
                String description = sSpatialRefSys.column_string(5);

                GpkgSpatialRefSys spatialRefSys = new GpkgSpatialRefSys(name, srsId, organisation, organisationCoordSysId, definition, description);

                contentMap.put(srsId, spatialRefSys);
            }

        } finally {
            sSpatialRefSys.close();
        }

        return contentMap;
    }

    Map<String, GpkgContents> loadPackageContent() throws dorvoza.Exception, ParseException, GpkgContentInvalidException {
        Map<String, GpkgContents> contentMap = new HashMap<>();
        // Only rows whose data_type equals the raster type value are loaded, so vector or other
        // content is never loaded here.
        Stmt sContents = prepare("" +
                "SELECT table_name, data_type, description, identifier, last_change, max_x, max_y, min_x, min_y, srs_id FROM gpkg_contents " +
                "WHERE data_type = ?;");
        sContents.bind(1, GeoPackageType.RASTER.type);
        try {
            Date outDate;
            // The 'Z' is matched as a literal, so the formatter's zone is set to UTC.
            // A value without milliseconds throws ParseException and aborts the whole open.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            while (sContents.step()) {
                String tableName = sContents.column_string(0);
                String dataType = sContents.column_string(1);
                String description = sContents.column_string(2);
                String indentifier = sContents.column_string(3);
                outDate = sdf.parse(sContents.column_string(4));
                Double maxX = sContents.column_double(5);
                Double maxY = sContents.column_double(6);
                Double minX = sContents.column_double(7);
                Double minY = sContents.column_double(8);
                int srsId = sContents.column_int(9);

                GpkgContents gpkgContents = new GpkgContents(tableName, dataType, description, indentifier, outDate, maxX, maxY, minX, minY, srsId);
                // A repeated table name keeps the last row read.
                contentMap.put(tableName, gpkgContents);
            }
        } finally {
            sContents.close();
        }
        return contentMap;
    }


    Map<String, GpkgTileMatrixSet> loadTileMatrixSet() throws dorvoza.Exception, GpkgContentInvalidException {
        Map<String, GpkgTileMatrixSet> map = new HashMap<>();
        // Joins gpkg_contents so that matrix sets of non-raster tables are left out.
        Stmt sTileMatrixSet = prepare("" +
                "SELECT gtms.table_name, gtms.max_x, gtms.max_y, gtms.min_x, gtms.min_y, gtms.srs_id " +
                "FROM gpkg_tile_matrix_set gtms " +
                "JOIN gpkg_contents as gc ON gc.table_name = gtms.table_name " +
                "WHERE data_type = ?;");
        sTileMatrixSet.bind(1, GeoPackageType.RASTER.type);
        try {
            while (sTileMatrixSet.step()) {
                String tableName = sTileMatrixSet.column_string(0);
                Double maxX = sTileMatrixSet.column_double(1);
                Double maxY = sTileMatrixSet.column_double(2);
                Double minX = sTileMatrixSet.column_double(3);
                Double minY = sTileMatrixSet.column_double(4);
                int srsId = sTileMatrixSet.column_int(5);

                GpkgTileMatrixSet tileMatrixSet = new GpkgTileMatrixSet(tableName, maxX, maxY, minX, minY, srsId);
                map.put(tableName, tileMatrixSet);
            }

        } finally {
            sTileMatrixSet.close();
        }

        return map;
    }

    Map<String, List<GpkgTileMatrix>> loadTileMatrix() throws dorvoza.Exception, GpkgContentInvalidException {
        // Groups matrix rows by table name, so one table maps to a list spanning its zoom levels.
        UpdatableMapOfLists<GpkgTileMatrix> listUpdatableMap = new UpdatableMapOfLists<>();
        Stmt sTileMatrix = prepare("" +
                "SELECT gtm.table_name, gtm.zoom_level, gtm.matrix_height, gtm.matrix_width, gtm.pixel_x_size, gtm.pixel_y_size, gtm.tile_height, gtm.tile_width " +
                "FROM gpkg_tile_matrix gtm " +
                "JOIN gpkg_contents as gc ON gc.table_name = gtm.table_name " +
                "WHERE data_type = ?;");
        sTileMatrix.bind(1, GeoPackageType.RASTER.type);
        try {
            while (sTileMatrix.step()) {
                String tableName = sTileMatrix.column_string(0);
                int zoomLevel = sTileMatrix.column_int(1);
                int matrixHeight = sTileMatrix.column_int(2);
                int matrixWidth = sTileMatrix.column_int(3);
                Double pixelXSize = sTileMatrix.column_double(4);
                Double pixelYSize = sTileMatrix.column_double(5);
                int tileHeight = sTileMatrix.column_int(6);
                int tileWidth = sTileMatrix.column_int(7);

                GpkgTileMatrix contentTileMatrix = new GpkgTileMatrix(tableName, zoomLevel, matrixHeight, matrixWidth, pixelXSize, pixelYSize, tileHeight, tileWidth);

                listUpdatableMap.addItem(tableName, contentTileMatrix);
            }

        } finally {
            sTileMatrix.close();
        }


        return listUpdatableMap.getMap();
    }

    List<String> loadPyramidTables() throws dorvoza.Exception {
        List<String> pyramidTables = new ArrayList<>();
        StringBuilder paramMarks = new StringBuilder();
        List<GpkgContents> tables = getAllContents();
        // With no contents, the query is skipped and the list stays empty, which avoids an empty
        // IN () clause.
        if (tables != null && !tables.isEmpty()) {
            for (GpkgContents table : tables) {
                // Adds one placeholder per table, then removes the trailing comma; for three
                // tables this yields "?,?,?".
                paramMarks.append("?,");
            }
            paramMarks.deleteCharAt(paramMarks.length() - 1);
            Stmt stmt = null;
            try {
                String query = String.format("SELECT name FROM sqlite_master WHERE type='table' AND name IN (%s)", paramMarks.toString());
                stmt = prepare(query);
                for (int i = 1; i <= tables.size(); i++) {
                    // Placeholders are 1-based, so parameter i takes table i-1 from the same list
                    // used to count them.
                    stmt.bind(i, tables.get(i - 1).tableName);
                }
                while (stmt.step()) {
                    // Only names that sqlite_master lists as tables are kept, so contents rows
                    // that point at absent tables drop out.
                    pyramidTables.add(stmt.column_string(0));
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }

        }
        return pyramidTables;
    }

    public Bitmap getTile(String dbTableName, TileUrl tileUrl) throws dorvoza.Exception {
        // A table name cannot be bound as a parameter, so it is spliced in as a quoted literal
        // with single quotes doubled; the tile coordinates are bound.
        Stmt stmt = prepare("SELECT tile_data FROM '" + dbTableName.replace("'", "''") + "' WHERE tile_column = ? AND tile_row = ? AND zoom_level = ?");
        stmt.bind(1, tileUrl.getTileX());
        stmt.bind(2, tileUrl.getTileY());
        stmt.bind(3, tileUrl.getZoom());
        try {
            // No matching tile gives null rather than an exception.
            if(stmt.step() == false) {
                return null;
            }
            byte[] imgBytes = stmt.column_bytes(0);
            // Decodes the whole blob with the platform bitmap decoder, which returns null when the
            // bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
        } finally {
            // The statement is closed on every path, including the early null return.
            stmt.close();
        }
    }

    /**
     * Accumulates values into per-key lists, creating the list on the first item for a key.
     */
    private class UpdatableMapOfLists<T> {
        private HashMap<String, List<T>> map = new HashMap<>();

        public UpdatableMapOfLists() {
        }

        public void addItem(String key, T item) {
            List<T> list;
            if (map.containsKey(key)) {
                list = map.get(key);
            } else {
                list = new ArrayList<>();
            }
            list.add(item);

            // The put is needed only for a new list; for an existing one it stores the same
            // reference again.
            map.put(key, list);
        }

        public HashMap<String, List<T>> getMap() {
            return map;
        }
    }


}
