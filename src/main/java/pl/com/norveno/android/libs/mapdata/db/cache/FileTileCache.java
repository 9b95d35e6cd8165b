package pl.com.norveno.android.libs.mapdata.db.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Tile cache kept as files: {@code <cache dir>/<layer id>/<epsg>/<zoom>/<x>/<y>.png}.
 */
abstract class FileTileCache {

    private static final String TEMP_SUFFIX = ".part";

    private final CacheDbExtensions type;

    FileTileCache(CacheDbExtensions type) {
        this.type = type;
    }

    static File getCacheDir(CacheDbExtensions type) {
        return new File(AppProperties.getInstance().getCachePath() + type.dbExtension);
    }

    File getTileFile(int layerId, int epsg, TileUrl tileUrl) {
        return new File(getCacheDir(type), layerId + File.separator + epsg + File.separator + tileUrl.getZoom()
                + File.separator + tileUrl.getTileX() + File.separator + tileUrl.getTileY() + ".png");
    }

    /**
     * Draws the cached tile into out.
     *
     * @return out, or null when the tile is not cached or cannot be read
     */
    public Bitmap getTileFromDB(TileUrl tileUrl, int layerId, int epsg, Bitmap out) {
        File file = getTileFile(layerId, epsg, tileUrl);
        if (!file.exists()) {
            return null;
        }
        Bitmap tile = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (tile == null) {
            return null;
        }
        if (out == null) {
            return tile;
        }
        new Canvas(out).drawBitmap(tile, null, new android.graphics.Rect(0, 0, out.getWidth(), out.getHeight()), null);
        tile.recycle();
        return out;
    }

    /**
     * File to download a tile into; {@link #setTempCacheFilePersistent} then keeps it.
     */
    public File getTempCacheFile(int layerId, int epsg, TileUrl tileUrl) {
        File file = getTileFile(layerId, epsg, tileUrl);
        file.getParentFile().mkdirs();
        return new File(file.getPath() + TEMP_SUFFIX);
    }

    public boolean setTempCacheFilePersistent(int layerId, int epsg, TileUrl tileUrl, File tempFile) {
        File file = getTileFile(layerId, epsg, tileUrl);
        file.getParentFile().mkdirs();
        file.delete();
        return tempFile.renameTo(file);
    }

    /**
     * @return the stored bytes of the tile, or null when it is not cached
     */
    byte[] readTile(int layerId, int epsg, TileUrl tileUrl) {
        File file = getTileFile(layerId, epsg, tileUrl);
        try {
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Average size in bytes of the layer's cached tiles in the reference system; 0 with none.
     */
    public double getAvgTileSize(int layerId, int epsg) {
        long[] sizeAndCount = new long[2];
        sum(new File(new File(getCacheDir(type), String.valueOf(layerId)), String.valueOf(epsg)), sizeAndCount);
        return sizeAndCount[1] == 0 ? 0 : (double) sizeAndCount[0] / sizeAndCount[1];
    }

    private static void sum(File dir, long[] sizeAndCount) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                sum(child, sizeAndCount);
            } else if (!child.getName().endsWith(TEMP_SUFFIX)) {
                sizeAndCount[0] += child.length();
                sizeAndCount[1]++;
            }
        }
    }
}
