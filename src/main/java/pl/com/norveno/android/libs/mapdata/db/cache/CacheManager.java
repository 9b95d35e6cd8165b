package pl.com.norveno.android.libs.mapdata.db.cache;

import android.os.AsyncTask;

import java.io.File;

import pl.com.norveno.android.libs.commons.io.FileHelper;

/**
 * Czyszczenie pamięci podręcznych kafli.
 */
public final class CacheManager {

    private CacheManager() {
    }

    /**
     * Removes every cached tile of the type.
     */
    public static void clearCache(CacheDbExtensions type) {
        switch (type) {
            case TMS:
                TMSDatabaseCache.deleteDbFile();
                break;
            case ARS:
                ARSDatabaseCache.deleteDbFile();
                break;
            case VECTOR:
                VectorDatabaseCache.deleteDbFile();
                break;
            default:
                File dir = FileTileCache.getCacheDir(type);
                if (dir.exists()) {
                    FileHelper.deleteDirectoryWithContent(dir);
                }
                break;
        }
    }

    /**
     * Removes the drawn vector tiles of one map, so its layers are drawn again.
     */
    public static void clearVectorCacheForMap(int mapId) {
        VectorDatabaseCache.deleteMapTiles(mapId);
    }

    /**
     * Removes the drawn vector tiles of all maps in the background.
     */
    public static class ClearVectorCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            VectorDatabaseCache.deleteDbFile();
            return null;
        }
    }
}
