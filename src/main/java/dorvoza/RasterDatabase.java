package dorvoza;

import android.util.Log;

import java.io.File;

public class RasterDatabase extends Database {
    private static final String TAG = "RasterDatabase";
    /**
     * The extension of the metadata side table used by rasterlite.
     */
    private static final String RASTERLITE_TABLE_SUFFIX = "_metadata";

    /**
     * The extension of the raster side table used by rasterlite.
     */
    private static final String RASTERLITE_RASTERS_TABLE_SUFFIX = "_rasters";

    private static final int DEFAULT_QUALITY = 100;

    /**
     * 1024^3 = 1073741824 bytes (1 GiB).
     */
    public static final long MAX_FILE_SIZE = 1024L * 1024L * 1024L;

    public static boolean isFileTooBig(File file) {
        // A file of exactly MAX_FILE_SIZE bytes is accepted. File.length() gives 0 for a missing
        // file, so a missing file is never reported as too big.
        return file.length() > MAX_FILE_SIZE;
    }

    public static String getJournalFilePath(String file) {
        // SQLite names a database's rollback journal as its path plus "-journal".
        return file + "-journal";
    }

    /**
     * Loads a raster file into the DB in the given table, using the default quality.
     * 
     * @throws Exception
     */
    public void load_file(String pathName, String table, TileImageType imageType, int srid) throws Exception {
        load_file(pathName, table, imageType, srid, DEFAULT_QUALITY);
    }

    /**
     * Loads a raster file into the DB in the given table, rolling back on failure.
     * 
     * @throws Exception
     */
    public void load_file(String pathName, String table, TileImageType imageType, int srid, int quality)
            throws Exception {
        // Holding the instance lock keeps BEGIN, the load and COMMIT/ROLLBACK from interleaving
        // with other synchronized calls on this object.
        synchronized (this) {
            // Starts transaction and loads raster data to table.
            exec("BEGIN", null);
            try {
                _load_file(pathName, table, imageType.getUnderlayingType(), srid, quality);
                exec("COMMIT", null);
            } catch (Exception e) {
                // Any failure rolls back and rethrows the original exception. If ROLLBACK itself
                // throws, that exception replaces the original one.
                exec("ROLLBACK", null);
                Log.e(TAG, "Error loading raster file, performing rollback");
                throw e;
            }
        }
    }

    public int get_raster(String table, double minX, double minY, double maxX, double maxY, TileImageType imageType,
            int outputWidth, int outputHeight, byte[] buffer) throws Exception {
        synchronized (this) {
            return _get_raster(table, minX, minY, maxX, maxY, imageType.getUnderlayingType(), outputWidth,
                    outputHeight, buffer);
        }
    }

    /**
     * Returns the extent of the raster stored in the given table.
     * 
     * @param table Table name.
     * @return Raster extent bounding box.
     * @throws Exception
     */
    public LayerExtent getRasterExtent(String table) throws Exception {
        synchronized (this) {
            return _get_raster_extent(table);
        }
    }

    /**
     * Drops the table, discards the geometry columns from the metadata table.
     * 
     * @throws Exception
     */
    public void drop_table(String table) throws Exception {
        // These suffixes repeat RASTERLITE_TABLE_SUFFIX and RASTERLITE_RASTERS_TABLE_SUFFIX, so
        // keep them in step with the constants.
        String disableSQL = "SELECT DisableSpatialIndex('" + table + "_metadata', 'geometry')";
        String discardSQL = "SELECT DiscardGeometryColumn('" + table + "_metadata', 'geometry')";
        String dropMetaDataSQL = "DROP TABLE " + table + "_metadata";
        String dropRasterSQL = "DROP TABLE " + table + "_rasters";

        // Executes drop statements.
        exec(disableSQL, null);
        // The spatial index and geometry column are released before the metadata table is dropped.
        // If any statement throws, the later drops do not run.
        exec(discardSQL, null);
        exec(dropMetaDataSQL, null);
        exec(dropRasterSQL, null);
    }

    /**
     * Executes a VACUUM statement.
     * 
     * @throws Exception
     */
    public void vacuum() throws Exception {
        exec("VACUUM", null);
    }

    /**
     * Checks whether the metadata table of the given raster table exists.
     * 
     * @return true if it exists, false otherwise or on error
     */
    public boolean table_exists(String table) {
        // For table "roads", this looks for "roads_metadata".
        String query = "SELECT name FROM sqlite_master " + "WHERE type='table' AND name='" + table
                + RASTERLITE_TABLE_SUFFIX + "';";
        Stmt pstmt = null;
        try {
            try {
                pstmt = prepare(query);
                if (pstmt.step()) {
                    // Verifies graphics table existence.
                    return true;
                }

                return false;
            } finally {
                // The statement is closed before the outer catch runs, whether step() succeeded or
                // threw.
                if (pstmt != null) {
                    pstmt.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while checking for table: " + e.getMessage());
            // Errors are reported as false, so a failed query looks the same as a missing table.
            return false;
        }
    }

    /**
     * Additionally switches the journal mode to TRUNCATE unless mainDataSize is 1.
     */
    @Override
    protected void enableTransactionWorkaround(String dbName, int mainDataSize) throws Exception {
        // The base workaround runs first. TRUNCATE is applied only when mainDataSize is not 1.
        super.enableTransactionWorkaround(dbName, mainDataSize);
        if (mainDataSize != 1) {
            _exec("PRAGMA journal_mode = TRUNCATE;", null);
        }
    }

    private native void _load_file(String pathName, String table, int imageType, int srid, int quality)
            throws Exception;

    private native int _get_raster(String table, double minX, double minY, double maxX, double maxY, int imageType,
            int outputWidth, int outputHeight, byte[] buffer) throws Exception;

    private native LayerExtent _get_raster_extent(String table) throws Exception;

    /**
     * Plain holder for the bounds. It does not check that min values are at most max values.
     */
    public static class LayerExtent {
        private double minX;
        private double minY;
        private double maxX;
        private double maxY;

        public LayerExtent(double minX, double minY, double maxX, double maxY) {
            super();
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
        }

        public double getMinX() {
            return minX;
        }

        public double getMinY() {
            return minY;
        }

        public double getMaxX() {
            return maxX;
        }

        public double getMaxY() {
            return maxY;
        }
    }
}
