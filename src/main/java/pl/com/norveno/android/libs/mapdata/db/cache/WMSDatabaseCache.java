package pl.com.norveno.android.libs.mapdata.db.cache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * Pamięć podręczna kafli WMS.
 */
public class WMSDatabaseCache extends FileTileCache {

    private static final String GEOPACKAGE_DIR = "_gpkg";

    private static WMSDatabaseCache instance;

    private WMSDatabaseCache() {
        super(CacheDbExtensions.WMS);
    }

    public static synchronized WMSDatabaseCache getInstance() {
        if (instance == null) {
            instance = new WMSDatabaseCache();
        }
        return instance;
    }

    public static File getCacheDir() {
        return getCacheDir(CacheDbExtensions.WMS);
    }

    /**
     * Stored bytes of a tile, e.g. to copy it into a GeoPackage.
     *
     * @param temporary read the tile still being downloaded instead of the kept one
     * @return the bytes, or null when the tile is not cached
     * @throws IOException when the cached file cannot be read
     */
    public static byte[] getBlobFileFromDB(TileUrl tileUrl, int layerId, int epsg, boolean temporary) throws IOException {
        WMSDatabaseCache cache = getInstance();
        File file = temporary ? cache.getTempCacheFile(layerId, epsg, tileUrl) : cache.getTileFile(layerId, epsg, tileUrl);
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    /**
     * Folder where GeoPackages of offline maps are put together.
     */
    public static String getGeoPackageCacheDirPath() {
        return getCacheDir().getAbsolutePath() + GEOPACKAGE_DIR;
    }
}
