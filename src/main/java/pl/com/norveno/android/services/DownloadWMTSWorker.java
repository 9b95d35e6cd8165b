/*
 * Runs as one task among many that share one latch, one stop flag, one success flag and one
 * progress counter. The task skips all work once the stop flag is cleared. Otherwise it downloads
 * the tile only when the WMTS database cache lacks it, then copies it to the file cache and
 * publishes progress. A failed download clears the success flag and publishes nothing. The latch
 * is counted down on every exit, so a thread waiting on it is released even after a stop, a
 * failure or an exception.
 */
package pl.com.norveno.android.services;

import android.content.Context;

import com.loopj.android.http.SyncHttpClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.tileproviders.WMTSProvider;

/**
 * Downloads one WMTS tile for an offline map or a print into the WMTS cache (and its bytes into
 * the tile file cache the GeoPackage writer reads).
 */
public class DownloadWMTSWorker implements Runnable {

	private final Context context;
	private final SyncHttpClient client;
	private final AtomicBoolean doingWork;
	private final AtomicBoolean allOk;
	private final AtomicLong counter;
	private final int layerId;
	private final LayerWmts layer;
	private final TileUrl tileUrl;
	private final MapViewSettings mapViewSettings;
	private final CountDownLatch latch;
	private final long totalTiles;

	public DownloadWMTSWorker(Context context, SyncHttpClient client, AtomicBoolean doingWork, AtomicBoolean allOk,
			AtomicLong counter, int layerId, LayerWmts layer, TileUrl tileUrl, MapViewSettings mapViewSettings,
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
		// The first worker built for a latch fixes the total for all of them, so every worker must
		// be built before any runs; a total taken after a count-down would be too small.
		this.totalTiles = OfflineMapTileProgress.totalOf(latch);
	}

	@Override
	public void run() {
		try {
			if (!doingWork.get())
				return;
			// A tile already in the cache is not fetched again, but it is still copied and
			// counted.
			if (WMTSDatabaseCache.getInstance().getTileFromDB(tileUrl, layerId, layer.getCrs(), null) == null) {
				int status = WMTSProvider.downloadSingleTile(context, client,
						WMTSProvider.prepareWmtsUrl(layer, tileUrl, mapViewSettings), layerId, layer.getCrs(), tileUrl, null);
				if (status != WMTSProvider.IMAGE_DOWNLOAD_OK) {
					allOk.set(false);
					return;
				}
			}
			copyToFileCache();
			// The counter is shared, so each successful tile gets its own number; for example, the
			// third tile to finish publishes 3 of the total.
			OfflineMapTileProgress.publish(context, counter.incrementAndGet(), totalTiles);
		} finally {
			latch.countDown();
		}
	}

	private void copyToFileCache() {
		// The tile is read from the database again because the lookup in run returned null when
		// the tile had to be downloaded first.
		DownloadTMSWorker.copyToFileCache(WMTSDatabaseCache.getInstance().getTileFromDB(tileUrl, layerId, layer.getCrs(), null),
				layerId, layer.getCrs(), tileUrl, allOk);
	}
}
