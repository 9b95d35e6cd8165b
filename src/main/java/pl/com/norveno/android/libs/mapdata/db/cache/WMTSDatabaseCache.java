package pl.com.norveno.android.libs.mapdata.db.cache;

import java.io.File;

/**
 * Pamięć podręczna kafli WMTS.
 */
public class WMTSDatabaseCache extends FileTileCache {

    private static WMTSDatabaseCache instance;

    private WMTSDatabaseCache() {
        super(CacheDbExtensions.WMTS);
    }

    public static synchronized WMTSDatabaseCache getInstance() {
        if (instance == null) {
            instance = new WMTSDatabaseCache();
        }
        return instance;
    }

    /**
     * Folder of the cache, one subfolder per layer.
     */
    public static File getCacheDir() {
        return getCacheDir(CacheDbExtensions.WMTS);
    }
}
