package pl.com.norveno.android.libs.mapdata.db.cache;

import java.io.File;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Pamięć podręczna wyrysowanych kafli warstw wektorowych.
 */
public final class VectorDatabaseCache {

    private VectorDatabaseCache() {
    }

    public static File getCacheDir() {
        return new File(AppProperties.getInstance().getCachePath() + CacheDbExtensions.VECTOR.dbExtension);
    }

    /**
     * Removes the whole vector tile cache.
     *
     * @return true when something was removed
     */
    public static synchronized boolean deleteDbFile() {
        File dir = getCacheDir();
        if (!dir.exists()) {
            return false;
        }
        FileHelper.deleteDirectoryWithContent(dir);
        return !dir.exists();
    }

    /**
     * Removes the cached tiles of one map.
     */
    public static synchronized void deleteMapTiles(int mapId) {
        File dir = new File(getCacheDir(), String.valueOf(mapId));
        if (dir.exists()) {
            FileHelper.deleteDirectoryWithContent(dir);
        }
    }
}
