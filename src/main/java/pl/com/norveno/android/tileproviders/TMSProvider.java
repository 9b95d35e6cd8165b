/*
 * Serves tiles of the single visible TMS layer. Each WorkerTask rejects zooms outside the layer
 * range, maps virtual zooms to the parent tile at the layer's maximum zoom, then checks the TMS
 * database cache and, unless offline, downloads through the shared static SyncHttpClient.
 * downloadSingleTile blocks the worker until the response callback has run, decodes into a pooled
 * bitmap and stores the raw bytes in the database cache. The memory cache then gets a bitmap,
 * holder, empty tile or error tile, followed by a callback message and removal of the task.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicHeader;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

public class TMSProvider extends BaseTileProvider {
	private static final String TAG = TMSProvider.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Status codes returned by downloadSingleTile; ERROR is also what comes back when the wait is
	 * interrupted before any callback has run.
	 */
	public static final int IMAGE_DOWNLOAD_OK = 0;
	public static final int IMAGE_DOWNLOAD_TIMEOUT = 1;
	public static final int IMAGE_DOWNLOAD_ERROR = 2;
	/**
	 * The 12000 ms timeout and 2 retries are set on the shared client before each download.
	 */
	private static final int CONNECTION_TIMEOUT_DEFAULT = 12 * 1000;
	private static final int MAX_DOWNLOAD_TRIALS_COUNT = 2;


	private MapLayer tmsLayer;
	/**
	 * Shared by all instances and worker threads; layer headers are passed per request in
	 * downloadSingleTile.
	 */
	private static SyncHttpClient client = new SyncHttpClient();

	protected TMSProvider(Context ctx,
						  MetaDatabaseHelper metaHelper,
						  int defaultNumThreads, int maxNumThreads, long keepAlive, TimeUnit unit,
						  BlockingQueue<Runnable> poolQueue, MapViewSettings mapViewSettings,
						  RejectedExecutionHandler rejectHandler,
						  TileProviderCallbackHandler customCallbackHandler,
						  int currentMapId, int nthCacheSize) {
		super(ctx, defaultNumThreads, maxNumThreads, keepAlive, unit,
				poolQueue, rejectHandler, mapViewSettings, customCallbackHandler, nthCacheSize);
		try {
			List<MapLayer> ml = QueryHelper.getVisibleMapLayersByType(metaHelper, currentMapId, Layer.LayerType.TMS);
			// Exactly one visible TMS layer is required, and zero or several make construction
			// fail. The single layer's data is then loaded so WorkerTask can cast it to LayerTms.
			if (ml.size() > 1) throw new IllegalStateException("Only one TMS layer may be visible at a time");
			else if (ml.isEmpty()) throw new IllegalStateException("Do not instantiate TMSProvider if no TMS layer is visible");
			tmsLayer = ml.get(0);
			QueryHelper.getLayerData(metaHelper, tmsLayer.getLayer());
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot instantiate TMSProvider due to layer list error: " + e.getMessage());
		}
	}

	protected static boolean shouldBeInstantiated(MetaDatabaseHelper metaHelper, int currentMapId) {
		try {
			List<MapLayer> tl = QueryHelper.getVisibleMapLayersByType(
				metaHelper, currentMapId, Layer.LayerType.TMS
			);
			// True only with at least one visible TMS layer and the online-layer feature not
			// DISABLED; the constructor still throws if more than one such layer is visible.
			boolean some = !tl.isEmpty() && !AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.DISABLED);
			return some;
		} catch (SQLException e) {
			Log.e(tag, "Cannot check if TMSProvider is needed: " + e.getMessage());
			return false;
		}
	}

	@Override
	protected TreeMap<TileUrl, JniBitmapHolder> getTilesFromDbCache(List<TileUrl> tilesToCheck) {
		// Lookups are keyed by the layer id as well as by the tile coordinates.
		return TMSDatabaseCache.getInstance().getTilesArray(tilesToCheck, tmsLayer.getLayer().getId());
	}

	@Override
	protected boolean addWorkerTask(TileUrl url) {
		// A recycled provider accepts no new tasks and reports false.
		if (isRecycled()) {
			return false;
		}
		boolean shouldStartTask = putTaskIfNotInQueue(url);
		if (shouldStartTask) execute(new WorkerTask(url));
		return shouldStartTask;
	}

	@Override
	protected void recycleProvider() {
		super.recycleProvider();
	}

	public static String prepareUrl(LayerTms layer, TileUrl url, MapViewSettings settings) {
		// Example: with zoom 3, x 5, tileY 2 and a layer of type 2 where getYTilesCount returns 8,
		// y becomes 8 - (2 + 1) = 5, so {z}/{x}/{y} turns into 3/5/5; any other layer type keeps y
		// as 2.
		return layer.getUrl()
				.replace("{z}", String.valueOf(url.getZoom()))
				.replace("{x}", String.valueOf(url.getTileX()))
				.replace("{y}", String.valueOf((
						(layer.getType() == 2) ? settings.getYTilesCount() - (url.getTileY() + 1) : url.getTileY()
				)));
	}

	@Override
	public String getProviderType() {
		return TAG;
	}

	class WorkerTask implements Runnable {
		private TileUrl requestedTileUrl;

		public WorkerTask(TileUrl requestedTileUrl) {
			this.requestedTileUrl = requestedTileUrl;
		}

		/**
		 * Used when no image can exist for the tile, so the view receives an empty tile instead of
		 * waiting on a pending one.
		 */
		private void handleWithEmptyTile(TileUrl urlToTransform) {
			putEmptyTileInCache(urlToTransform);
			sendCallbackUrlMessage(urlToTransform);
			removeTask(urlToTransform);
		}

		@Override
		public void run() {
			if (isRecycled()) {
				return;
			}
			LayerTms layerData = (LayerTms) tmsLayer.getLayer().getData();
			boolean isVirtualLevel = false;
			TileUrl tileUrlToCheck = requestedTileUrl;

			//check if tile zoom is within allowed range on this layer
			if (layerData.zoomLevelExeedsRange(requestedTileUrl.getZoom())) {
				// A zoom outside the layer's range gets an empty tile without touching the
				// database cache or the network.
				handleWithEmptyTile(requestedTileUrl);
				return;
			}
			//check if tile zoom level should be virtually resampled from parent tile
			if (layerData.isVirtualLevel(requestedTileUrl.getZoom())) {
				isVirtualLevel = true;
				// For a virtual zoom, the parent tile at the layer's maximum zoom is fetched
				// instead and the requested part is cut out and enlarged afterwards;
				// requestedTileUrl still keys the memory cache and the callbacks.
				tileUrlToCheck = mapViewSettings.calculateParentTileUrlFromTile((requestedTileUrl), layerData.getZoomMax());
			}
			//try to obtain tile from db cache
			if (TMSDatabaseCache.getInstance().isTileInDB(tileUrlToCheck, tmsLayer.getLayer().getId())) {
				// A database cache hit ends the task here without going online.
				JniBitmapHolder holder = TMSDatabaseCache.getInstance().getHolderFromDB(tileUrlToCheck, tmsLayer.getLayer().getId());
				Bitmap tmp;
				if (holder == null) {
					handleWithEmptyTile(requestedTileUrl);
				} else {
					if (isVirtualLevel) {
						// A virtual level needs a Bitmap that can be cropped in place, while a
						// holder for a real zoom goes into the cache unchanged.
						tmp = holder.getBitmapAndFree();
						getScaledPartOfParentTile(tileUrlToCheck, tmp, tileSize);
						putBitmapInCache(requestedTileUrl, tmp);
					} else {
						putHolderInCache(requestedTileUrl, holder);
					}
				}
				sendCallbackUrlMessage(requestedTileUrl);
				removeTask(requestedTileUrl);
				return;
			}

			// In offline mode every database cache miss becomes an empty tile.
			if (isOfflineMode()) {
				handleWithEmptyTile(requestedTileUrl);
				return;
			}

			String url = prepareUrl(layerData, tileUrlToCheck, mapViewSettings);

			if (isRecycled()) return;

			// The client is static, so every task rewrites this setting, and the setting applies
			// to all instances.
			client.setMaxRetriesAndTimeout(MAX_DOWNLOAD_TRIALS_COUNT, CONNECTION_TIMEOUT_DEFAULT);

			Bitmap target = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
			// Blocks this worker thread until the response has been handled.
			int status = TMSProvider.downloadSingleTile(client, url, tileUrlToCheck,
					tmsLayer.getLayer().getId(), layerData, tileSize, target);

			// A timeout caches nothing, so after removeTask a later request for the tile can try
			// again.
			if (status == IMAGE_DOWNLOAD_TIMEOUT) {
				// Timeout - don't draw anything, for now (cache error tile?)
				Log.i(TAG, "Timeout on " + url);
			} else {
				if (status == IMAGE_DOWNLOAD_OK && !isRecycled()) {
					Bitmap tmp;
					if (isVirtualLevel) {
						tmp = target;
						getScaledPartOfParentTile(tileUrlToCheck, tmp, tileSize);
						putBitmapInCache(requestedTileUrl, tmp);
					} else {
						putBitmapInCache(requestedTileUrl, target);
					}
					sendCallbackUrlMessage(requestedTileUrl);
				} else {
					// Every other outcome, including OK after the provider was recycled meanwhile,
					// caches an error tile drawn onto the pooled bitmap.
					ErrorTileGenerator.drawErrorTile(appContext, target);
					putBitmapInCache(requestedTileUrl, target);
					sendCallbackUrlMessage(requestedTileUrl);
				}
			}
			TemporaryBitmapPool.getInstance().pushBitmap(target);
			removeTask(requestedTileUrl);
		}

		/**
		 * Crops the child's area out of the parent image in place. The parent is copied to a
		 * scratch pooled bitmap and tmp is cleared. The rectangle from getScreenOffsetOfChildTile
		 * is then drawn from the copy, stretched over the full tileSize square of tmp. The copy is
		 * needed because tmp would otherwise be both source and destination.
		 */
		private void getScaledPartOfParentTile(TileUrl tileUrlToCheck, Bitmap tmp, int tileSize) {
			Bitmap tilePart = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
			Canvas workSpace = new Canvas(tilePart);
			workSpace.drawBitmap(tmp, 0, 0, null);
			tmp.eraseColor(Color.TRANSPARENT);
			workSpace = new Canvas(tmp);
			workSpace.drawBitmap(tilePart, mapViewSettings.getScreenOffsetOfChildTile(requestedTileUrl, tileUrlToCheck), new Rect(0, 0, tileSize, tileSize), null);
			TemporaryBitmapPool.getInstance().pushBitmap(tilePart);
		}
	}

	/**
	 * Downloads single tile into the given bitmap and stores its data in the TMS database cache
	 *
	 * @param url             url of the tile to be downloaded, already inserted into format from TMS layer
	 * @param tileUrl         tile identification params (coords)
	 * @param layer_id        layer identifier (used in cache)
	 * @param layer_data      data of the layer of this tile
	 * @param output_tile     bitmap out arg
	 * @return status of the retrieval of data
	 */
	public static int downloadSingleTile(SyncHttpClient client, String url, final TileUrl tileUrl, final int layer_id, final LayerTms layer_data, int tile_size, final Bitmap output_tile) {
		// The semaphore starts with no permits, so acquire below waits until onSuccess or
		// onFailure releases one, and each callback releases exactly one.
		final Semaphore waitDownloadingTileFromServer = new Semaphore(0);
		// Starts as ERROR, so an interrupted wait returns ERROR.
		final AtomicInteger downloadResult = new AtomicInteger(IMAGE_DOWNLOAD_ERROR);
		List<Header> extraHeaders = new ArrayList<Header>();
		for (LayerTms.TmsExtraHeader header : layer_data.getExtraHeadersAsSet()) {
			// A layer-defined User-Agent is replaced by a fixed value, and all other extra headers
			// are sent as configured.
			if (header.getHeaderName().equals("User-Agent")) { //override
				extraHeaders.add(new BasicHeader("User-Agent", "pl.com.norveno.android.libs.mlas"));
			} else {
				extraHeaders.add(new BasicHeader(header.getHeaderName(), header.getHeaderValue()));
			}
		}

		AsyncHttpResponseHandler handler = new BinaryHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				if ((binaryData != null) && (binaryData.length > 0)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// inBitmap with inMutable decodes straight into output_tile and reuses its
					// memory; inPreferredConfig matches the target's config.
					options.inMutable = true;
					options.inBitmap = output_tile;
					options.inSampleSize = 1;
					options.inPreferredConfig = output_tile.getConfig();

					Bitmap bm = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length, options);
					if (bm == null) {
						downloadResult.set(IMAGE_DOWNLOAD_ERROR);
					} else {
						// Only bytes that decoded successfully are stored raw in the database
						// cache under this layer id.
						TMSDatabaseCache.getInstance().addTileDataToDB(tileUrl, layer_id, binaryData);
						downloadResult.set(IMAGE_DOWNLOAD_OK);
					}
				} else {
					downloadResult.set(IMAGE_DOWNLOAD_ERROR);
				}
				waitDownloadingTileFromServer.release();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] binaryData, Throwable error) {
				Log.e(TAG, url);
				error.printStackTrace();
				// Only a connect or socket timeout as the cause counts as TIMEOUT; every other
				// failure, including HTTP error statuses, is ERROR.
				if (error.getCause() instanceof ConnectTimeoutException ||
					error.getCause() instanceof SocketTimeoutException) {
					downloadResult.set(IMAGE_DOWNLOAD_TIMEOUT);
				} else {
					downloadResult.set(IMAGE_DOWNLOAD_ERROR);
				}
				waitDownloadingTileFromServer.release();
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
			}
		};
		// Synchronous mode runs the callbacks on the calling thread instead of posting them to a
		// Looper, which a pool thread does not have.
		handler.setUseSynchronousMode(true);

		client.get(null, url, extraHeaders.toArray(new Header[0]), null, handler);
		try {
			// If the wait is interrupted, the result holds whatever a callback has set so far, or
			// ERROR if none has run.
			waitDownloadingTileFromServer.acquire();
		} catch (InterruptedException e) {
			Log.w(TAG, "Interrupted, not waiting for download to finish");
		}

		return downloadResult.get();
	}

	@Override
	protected String getUrlMapType() {
		return "TMS";
	}
}
