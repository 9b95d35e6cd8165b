/*
 * One Runnable per tile. All tasks of a download share the doingWork and allOk flags, the progress
 * counter and the latch. run skips everything once doingWork is false. Otherwise it downloads the
 * tile into the TMS database cache only if it is not there yet, copies the cached tile as a PNG
 * into the WMS file cache, and publishes progress. Every path through run counts the latch down,
 * so a thread waiting on it is released after all tasks end, whether they succeeded, failed or
 * were skipped.
 */
package pl.com.norveno.android.services;

import android.content.Context;
import android.graphics.Bitmap;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.tileproviders.TMSProvider;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;

/**
 * Downloads one TMS tile for an offline map into the TMS cache (and its bytes into the tile file
 * cache the GeoPackage writer reads).
 */
public class DownloadTMSWorker implements Runnable {

	private final Context context;
	private final SyncHttpClient client;
	private final AtomicBoolean doingWork;
	private final AtomicBoolean allOk;
	private final AtomicLong counter;
	private final int layerId;
	private final LayerTms layer;
	private final TileUrl tileUrl;
	private final MapViewSettings mapViewSettings;
	private final CountDownLatch latch;
	private final long totalTiles;

	public DownloadTMSWorker(Context context, SyncHttpClient client, AtomicBoolean doingWork, AtomicBoolean allOk,
			AtomicLong counter, int layerId, LayerTms layer, TileUrl tileUrl, MapViewSettings mapViewSettings,
			CountDownLatch latch) {
		this.context = context;
		this.client = client;
		this.doingWork = doingWork;
		this.allOk = allOk;
		this.counter = counter;
		this.layerId = layerId;
		this.layer = layer;
		this.tileUrl = tileUrl;
		this.mapViewSettings = mapViewSettings;
		this.latch = latch;
		this.totalTiles = OfflineMapTileProgress.totalOf(latch);
	}

	@Override
	public void run() {
		try {
			// A stopped download leaves the tile untouched, but the finally block still counts the
			// latch down.
			if (!doingWork.get())
				return;
			// A tile already in the database is not downloaded again, but it is still copied to
			// the file cache and counted.
			if (!TMSDatabaseCache.getInstance().isTileInDB(tileUrl, layerId)) {
				int size = mapViewSettings.tileSize;
				// The pooled bitmap only serves as the download buffer; finally returns it to the
				// pool even when the download fails or throws.
				Bitmap target = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(size, size);
				try {
					int status = TMSProvider.downloadSingleTile(client, TMSProvider.prepareUrl(layer, tileUrl, mapViewSettings),
							tileUrl, layerId, layer, size, target);
					// A failed tile marks the whole download as not OK and is neither copied nor
					// counted. The other tasks keep running.
					if (status != TMSProvider.IMAGE_DOWNLOAD_OK) {
						allOk.set(false);
						return;
					}
				} finally {
					TemporaryBitmapPool.getInstance().pushBitmap(target);
				}
			}
			copyToFileCache();
			// counter counts only finished tiles, so after failures it ends below totalTiles.
			OfflineMapTileProgress.publish(context, counter.incrementAndGet(), totalTiles);
		} finally {
			latch.countDown();
		}
	}

	private void copyToFileCache() {
		JniBitmapHolder holder = TMSDatabaseCache.getInstance().getHolderFromDB(tileUrl, layerId);
		// If the database cannot return the tile, null is passed and nothing is written to the
		// file cache.
		copyToFileCache(holder == null ? null : holder.getBitmapAndFree(), layerId, layer.getCrs(), tileUrl, allOk);
	}

	/** Writes a downloaded tile into the tile file cache the GeoPackage writer reads. */
	static void copyToFileCache(Bitmap tile, int layerId, int crs, TileUrl tileUrl, AtomicBoolean allOk) {
		// A null tile is skipped without changing allOk.
		if (tile == null)
			return;
		WMSDatabaseCache cache = WMSDatabaseCache.getInstance();
		File temp = cache.getTempCacheFile(layerId, crs, tileUrl);
		// Written as PNG, where the quality value has no effect. The stream is closed before the
		// file is promoted.
		try (FileOutputStream out = new FileOutputStream(temp)) {
			tile.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// A write error marks the download as failed and leaves the temp file unpromoted.
			allOk.set(false);
			return;
		}
		// The temp file becomes the cached tile only after it has been fully written.
		cache.setTempCacheFilePersistent(layerId, crs, tileUrl, temp);
	}
}
