/*
 * Exercises the current project's two tile caches. The TMS cache stores tiles per layer id and is
 * read as single holders, as batches and as size averages. The WMTS cache persists a written temp
 * file into a per-layer, per-EPSG directory tree. setUp switches to project "main" before either
 * cache is used, and each test ends by clearing its cache.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.TreeMap;

import com.jni.bitmap_operations.JniBitmapHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;

/** The tile caches of the current project, as the tile providers and the cache settings use them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TileCachesTest {

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.initInstance(context, "cache_test");
        AppProperties.getInstance().initProperties(context);
        AppProperties.getInstance().changeProject(context, "main", 2180);
    }

    /**
     * A 256 by 256 ARGB tile in a single colour, so a tile read back can be checked by its width.
     */
    private static Bitmap tile(int color) {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void tmsCacheStoresAndReturnsTilesPerLayer() {
        TMSDatabaseCache cache = TMSDatabaseCache.getInstance();
        TileUrl tile = new TileUrl(12, 2271, 1350);
        cache.addTileToDB(tile, 7, tile(Color.GREEN));
        cache.addTileDataToDB(new TileUrl(12, 2272, 1350), 7, new byte[]{1, 2, 3});

        assertTrue(cache.isTileInDB(tile, 7));
        // Tiles are keyed by layer as well, so the same tile under layer 8 is absent.
        assertFalse(cache.isTileInDB(tile, 8));
        JniBitmapHolder holder = cache.getHolderFromDB(tile, 7);
        assertNotNull(holder);
        // getBitmapAndFree releases the holder, so it must not be used again.
        Bitmap back = holder.getBitmapAndFree();
        assertEquals(256, back.getWidth());
        assertNull(cache.getHolderFromDB(tile, 8));

        // Only tiles found in the cache come back, keyed and ordered by TileUrl; the missing (12,
        // 1, 1) is left out rather than mapped to null.
        TreeMap<TileUrl, JniBitmapHolder> found = cache.getTilesArray(Arrays.asList(tile, new TileUrl(12, 1, 1)), 7);
        assertEquals(1, found.size());
        assertEquals(tile, found.firstKey());
        assertTrue(cache.getAvgTileSize(7) > 0);

        CacheManager.clearCache(CacheDbExtensions.TMS);
        assertFalse(TMSDatabaseCache.getInstance().isTileInDB(tile, 7));
        // Releases the TMS database singleton that getInstance opened.
        TMSDatabaseCache.closeDbInstance();
    }

    @Test
    public void wmtsCacheKeepsADownloadedTileAndCountsIt() throws Exception {
        WMTSDatabaseCache cache = WMTSDatabaseCache.getInstance();
        TileUrl tile = new TileUrl(3, 4, 5);
        File part = cache.getTempCacheFile(9, 2180, tile);
        try (FileOutputStream out = new FileOutputStream(part)) {
            tile(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Before setTempCacheFilePersistent the temp file is not a cache hit, so the lookup
        // returns null.
        assertNull(cache.getTileFromDB(tile, 9, 2180, tile(Color.BLACK)));
        assertTrue(cache.setTempCacheFilePersistent(9, 2180, tile, part));

        Bitmap out = tile(Color.BLACK);
        // On a hit the bitmap passed as the last argument is the one returned.
        assertEquals(out, cache.getTileFromDB(tile, 9, 2180, out));
        // A persisted tile sits under the cache dir at layer, EPSG and then the three TileUrl
        // values, as a png. With one tile stored, the average equals that file's length.
        assertEquals(new File(WMTSDatabaseCache.getCacheDir(), "9/2180/3/4/5.png").length(),
                cache.getAvgTileSize(9, 2180), 0.0);
        // An EPSG with no tiles averages 0.0.
        assertEquals(0.0, cache.getAvgTileSize(9, 4326), 0.0);

        CacheManager.clearCache(CacheDbExtensions.WMTS);
        assertFalse(WMTSDatabaseCache.getCacheDir().exists());
    }
}
