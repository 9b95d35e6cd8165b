/*
 * Runnable for one WMS GetMap request, sharing doingWork, allOk, the progress counter and the
 * latch with the other tasks of a download. The meta-tile constructor derives a square extent from
 * the tile's x/y and the resolution. The print constructor takes the extent and pixel size as
 * given and stores the result under a fixed tile key. run downloads straight into a temp file of
 * the WMS cache and promotes it unless it is kept for the GeoPackage writer. It then publishes
 * progress and always counts the latch down.
 */
package pl.com.norveno.android.services;

import android.content.Context;

import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.tileproviders.WMSProvider;

/**
 * Downloads one WMS image into the WMS file cache: a (meta-)tile of an offline map, or the whole
 * map frame of a print (kept under the tile -1/0/0).
 */
public class DownloadWMSWorker implements Runnable {

	/**
	 * Fixed cache key for print images, so every print of a layer and CRS uses this same tile key.
	 */
	private static final TileUrl PRINT_TILE = new TileUrl(-1, 0, 0);

	private final AtomicBoolean doingWork;
	private final AtomicBoolean allOk;
	private final AtomicLong counter;
	private final int layerId;
	private final boolean temporary;
	private final LayerWms layer;
	private final TileUrl tileUrl;
	private final MapExtent extent;
	private final int width;
	private final int height;
	private final int srid;
	private final CountDownLatch latch;
	private final Context context;
	private final long totalTiles;

	/**
	 * A meta-tile (twice the tile size) of an offline map.
	 *
	 * @param geopackage true: the tile stays a temporary file for the GeoPackage writer
	 * @param resolution map units per pixel at the tile's scale
	 */
	public DownloadWMSWorker(Context context, SyncHttpClient client, AtomicBoolean doingWork, AtomicBoolean allOk,
			AtomicLong counter, int layerId, boolean geopackage, LayerWms layer, TileUrl tileUrl,
			MapViewSettings mapViewSettings, double resolution, CountDownLatch latch) {
		this.doingWork = doingWork;
		this.allOk = allOk;
		this.counter = counter;
		this.layerId = layerId;
		// With geopackage true, run leaves the download as a temp file instead of promoting it.
		this.temporary = geopackage;
		this.layer = layer;
		this.tileUrl = tileUrl;
		// The meta-tile is square and twice the tile size, e.g. 512 by 512 pixels for 256-pixel
		// tiles.
		this.width = mapViewSettings.tileSize * 2;
		this.height = this.width;
		this.srid = mapViewSettings.getMapReferenceSystem().getSRID();
		this.latch = latch;
		this.context = context;
		this.totalTiles = OfflineMapTileProgress.totalOf(latch);
		MapExtent full = mapViewSettings.getMapReferenceSystem().getFullExtent();
		// Tile x steps right from the full extent's left edge and y steps down from its top, one
		// whole meta-tile per index. Example: width 512 and resolution 2 give a span of 1024. With
		// full minX 0, maxY 10000 and tile (3,1), minX is 3072 and maxY is 8976, so the extent is
		// 3072 to 4096 by 7952 to 8976.
		double span = width * resolution;
		double minX = full.getMinX() + tileUrl.getTileX() * span;
		double maxY = full.getMaxY() - tileUrl.getTileY() * span;
		this.extent = new MapExtent(minX, maxY - span, minX + span, maxY);
	}

	/**
	 * One image of the given extent and size (a print's map frame).
	 */
	public DownloadWMSWorker(Context context, SyncHttpClient client, AtomicBoolean doingWork, AtomicBoolean allOk,
			AtomicLong counter, int layerId, LayerWms layer, MapViewSettings mapViewSettings, MapExtent extent,
			int width, int height, CountDownLatch latch) {
		this.doingWork = doingWork;
		this.allOk = allOk;
		this.counter = counter;
		this.layerId = layerId;
		// A print image is always promoted to the persistent cache.
		this.temporary = false;
		this.layer = layer;
		this.tileUrl = PRINT_TILE;
		this.extent = extent;
		this.width = width;
		this.height = height;
		this.srid = mapViewSettings.getMapReferenceSystem().getSRID();
		this.latch = latch;
		this.context = context;
		this.totalTiles = OfflineMapTileProgress.totalOf(latch);
	}

	@Override
	public void run() {
		try {
			if (!doingWork.get())
				return;
			WMSDatabaseCache cache = WMSDatabaseCache.getInstance();
			File temp = cache.getTempCacheFile(layerId, layer.getCrs(), tileUrl);
			// The image is downloaded directly into the temp file named by layer, CRS and tile
			// key.
			int status = WMSProvider.downloadGetMap(WMSProvider.prepareGetMapUrl(layer, extent, width, height, srid),
					layer.getWmsServer(), temp);
			// A failure marks allOk false and skips promotion and progress; the finally block
			// still counts the latch down.
			if (status != WMSProvider.IMAGE_DOWNLOAD_OK) {
				allOk.set(false);
				return;
			}
			if (!temporary)
				cache.setTempCacheFilePersistent(layerId, layer.getCrs(), tileUrl, temp);
			// Progress counts only successful images, so after failures the counter ends below
			// totalTiles.
			OfflineMapTileProgress.publish(context, counter.incrementAndGet(), totalTiles);
		} finally {
			latch.countDown();
		}
	}
}
