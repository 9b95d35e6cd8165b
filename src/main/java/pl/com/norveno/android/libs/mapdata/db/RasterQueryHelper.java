package pl.com.norveno.android.libs.mapdata.db;

import java.sql.SQLException;

/**
 * Numery baz rastrów projektu (pliki rasters_N.sqlite).
 */
public final class RasterQueryHelper {

    private RasterQueryHelper() {
    }

    /**
     * The highest database number raster layers use, 0 when there are none.
     */
    public static int getCurrentDbIndex(MetaDatabaseHelper helper) throws SQLException {
        int max = 0;
        for (int index : MetaDatabaseHelper.getAllDbIndexes(helper)) {
            max = Math.max(max, index);
        }
        return max;
    }

    public static int getNextDbIndex(MetaDatabaseHelper helper) throws SQLException {
        return getCurrentDbIndex(helper) + 1;
    }
}
