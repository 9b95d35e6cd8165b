/*
 * Supplies map tiles for the single visible WMTS layer of the selected map. A request for any tile
 * is widened to its 2×2 meta tile and queued once as a WMTSWorkerTask. The task tries the database
 * cache first and, unless offline, downloads through the shared SyncHttpClient. It then applies
 * layer opacity, or draws an error tile if the download fails, and slices the meta-tile bitmap
 * into tile-sized pieces for the cache and callbacks. For zoom levels past the server's maximum,
 * the task fetches the parent tile instead and scales up the part it needs. Tasks that share a
 * parent are serialized through parentTileLock.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;

public class WMTSProvider extends BaseTileProvider {

	static final boolean DEBUG = false;

	/**
	 * Results of downloadSingleTile. Any value other than OK makes performSingleServerRequest draw
	 * an error tile, and only TIMEOUT also notifies the timeout listener.
	 */
	public static final int IMAGE_DOWNLOAD_OK = 0;
	public static final int IMAGE_DOWNLOAD_TIMEOUT = 1;
	public static final int IMAGE_DOWNLOAD_ERROR = 2;

	private static final String TAG = WMTSProvider.class.getSimpleName();

	private static final String HTTP_PREFIX = "http://";
	/**
	 * Edge length of a meta tile in tiles, so one request fetches a 2×2 block; with a tileSize of
	 * 256 the bitmap is 512×512.
	 */
	public static final int WMTS_META_TILE_SIZE = 2;

	private static final String LAYER_REQUEST_PARAM = "Layer";
	private static final String TILE_MATRIX_SET_PARAM = "TileMatrixSet";
	private static final String TILE_MATRIX_PARAM = "TileMatrix";
	private static final String TILE_COL_PARAM = "TileCol";
	private static final String TILE_ROW_PARAM = "TileRow";

	/**
	 * Fixed GetTile parameters added to every URL before the layer and matrix parameters; as a
	 * HashMap, the order in which these five appear in the query is unspecified.
	 */
	private static Map<String, String> GET_MAP_QUERY_PARAMS = new HashMap<String, String>();
	static {
		GET_MAP_QUERY_PARAMS.put("REQUEST", "GetTile");
		GET_MAP_QUERY_PARAMS.put("SERVICE", "WMTS");
		GET_MAP_QUERY_PARAMS.put("VERSION", "1.0.0");
		GET_MAP_QUERY_PARAMS.put("FORMAT", "image/png");
		GET_MAP_QUERY_PARAMS.put("Style", "");
	}
	private final LayerWmts wmtsLayer;
	private final MapLayer wmtsMapLayer;
	private final int tileSize;
	private final int epsg;
	private final int bmpSize;
	/**
	 * Captured by value when each task is created in addWorkerTask, so tasks queued before
	 * setOnTimeoutListener keep the earlier value.
	 */
	private BaseTileProvider.OnTimeoutListener onTimeoutListener;
	private final int metaTileSize = WMTS_META_TILE_SIZE;
	/**
	 * Ids of parent tiles currently held by virtual-level tasks; the set is also the monitor for
	 * both the wait and the notifyAll, and is only touched inside synchronized blocks.
	 */
	private final Set<Long> parentTileLock = new HashSet<Long>();

	/**
	 * One client shared by every instance and worker thread of this class.
	 */
	private static SyncHttpClient client;
	static {
		client = new SyncHttpClient();
	}


	public WMTSProvider(Context context, MetaDatabaseHelper dbHelper,
			int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> blockingQueue, MapViewSettings mvs,
			RejectedExecutionHandler ree, TileProviderCallbackHandler tpch,
			int map_id, int layersCount) {
		// tileSize comes from the view settings, and bmpSize is the meta-tile edge in pixels
		// derived from it.
		super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, blockingQueue, 
				ree, mvs, tpch, layersCount);
		tileSize = mvs.tileSize;
		bmpSize = this.tileSize * metaTileSize;
		try {
			epsg = AppProperties.getInstance().getSelectedMapCrs();
			List<MapLayer> ml = QueryHelper.getVisibleMapLayersByType(dbHelper, 
					AppProperties.getInstance().getSelectedMapId(), 
					 Layer.LayerType.WMTS);
			// The constructor throws IllegalStateException when more than one WMTS layer is
			// visible, when none is, and on any SQLException from the queries.
			if(ml.size() > 1){
				throw new IllegalStateException("Only one WMTS layer may be visible at a time");
			}
			if(ml.isEmpty()){
				throw new IllegalStateException("Do not instantiate WMTSProvider if no WMTS layer is visible");
			}
			wmtsMapLayer = ml.get(0);
			// Loads the layer's type-specific data so the cast to LayerWmts on the next line has
			// something to return.
			QueryHelper.getLayerData(dbHelper, wmtsMapLayer.getLayer());
			wmtsLayer = (LayerWmts) wmtsMapLayer.getLayer().getData();
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot instantiate WMTSProvider due to " +
					"layer list error: " + e.getMessage());
		}
	}


	/**
	 * True only when the map has at least one visible WMTS layer and online layers are not
	 * DISABLED; a database error yields false. The constructor is stricter and also rejects more
	 * than one layer.
	 */
	protected static boolean shouldBeInstantiated(MetaDatabaseHelper dbHelper, int mapId){
		try {
			return  !QueryHelper.getVisibleMapLayersByType(dbHelper, mapId, 
						Layer.LayerType.WMTS).isEmpty() && 
					!AppFeatures.getInstance().stateOfOnlineLayers().
						equals(AppFeatureState.DISABLED);
		} catch (SQLException e) {
			Log.e(tag, "Cannot check if WMTSProvider is needed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Blocks while another task holds the same parent tile id, so children of one parent do not
	 * fetch it at the same time. If interrupted, it keeps waiting for the key and restores the
	 * interrupt flag afterwards.
	 */
	protected void aquireLock(long poolKey) {
		boolean interrupted = false;
		synchronized (parentTileLock) {
			// A loop rather than a single check, because notifyAll wakes waiters for every key and
			// the key may still be taken.
			while (parentTileLock.contains(poolKey)) {
				try {
					parentTileLock.wait();
				} catch (InterruptedException e) {
					Log.w(TAG, "Interrupted, still waiting for the key");
					interrupted = true;
				}
			}
			// Claiming the key inside the same synchronized block as the check keeps the test and
			// the claim atomic.
			parentTileLock.add(poolKey);
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Must follow each aquireLock with the same key; without it, waiters on that parent block
	 * forever.
	 */
	protected void releaseLock(long poolKey) {
		synchronized (parentTileLock) {
			parentTileLock.remove(poolKey);
			// waiters may be blocked on different keys, so wake all of them
			parentTileLock.notifyAll();
		}
	}

	public void setOnTimeoutListener(BaseTileProvider.OnTimeoutListener timeoutListener) {
		this.onTimeoutListener = timeoutListener;
	}

	@Override
	protected boolean addWorkerTask(TileUrl requestedTile) {
		if (isRecycled()) {
			return false;
		}
		// Tiles in the same 2×2 block map to one meta-tile URL, so requests for any of the four
		// collapse into a single task.
		TileUrl metaTileUrl = mapViewSettings.calculateTileUrlOfMetaTile(requestedTile, metaTileSize);

		boolean taskAdded = putTaskIfNotInQueue(metaTileUrl);
		if (taskAdded) {
			execute(new WMTSWorkerTask(metaTileUrl, bmpSize, onTimeoutListener));
		}
		// False when the provider is recycled or a task for this meta tile is already queued.
		return taskAdded;
	}

	/**
	 * Builds a GetTile request URL. Type 1 layers pick the service and layer from the current
	 * scale, other types use the fixed configured values. TileCol is the tile's x and TileRow its
	 * y.
	 */
	public static String prepareWmtsUrl(LayerWmts wmtsLayer, TileUrl requestedTileUrl, 
			MapViewSettings mapViewSettings) {
		String serviceUrl;
		String layer;
		
		// type 1: service and layer are chosen by the current scale
		if (wmtsLayer.getType().intValue() == 1) {
			int scaleId = mapViewSettings.getScaleIndex();
			double scale = mapViewSettings.getMapReferenceSystem().getScaleResolution(scaleId);
			WMTSHelper.WMTSServiceAndLayer serviceAndLayer = WMTSHelper.getMatchingServiceAndLayer(
					wmtsLayer, scale);
			serviceUrl = wmtsLayer.getBaseUrl() + serviceAndLayer.getService();
			layer = serviceAndLayer.getLayer();
		} else {
			serviceUrl = wmtsLayer.getBaseUrl() + wmtsLayer.getServices();
			layer = wmtsLayer.getWmtsLayers();
		}

		if(!serviceUrl.startsWith(HTTP_PREFIX) && !serviceUrl.startsWith("https://")){
			serviceUrl = HTTP_PREFIX + serviceUrl;
		}
		Uri uri = Uri.parse(serviceUrl);
		Uri.Builder builder = uri.buildUpon();
		
		for(String param : GET_MAP_QUERY_PARAMS.keySet()){
			String value = GET_MAP_QUERY_PARAMS.get(param);
			builder.appendQueryParameter(param, value);			
		}
		
		builder.appendQueryParameter(LAYER_REQUEST_PARAM, layer);
		builder.appendQueryParameter(TILE_MATRIX_SET_PARAM, wmtsLayer.getTileMatrixSet());
		
		builder.appendQueryParameter(TILE_MATRIX_PARAM, prepareMatrixSet(
				wmtsLayer.getTileMatrixTemplate(), requestedTileUrl, 
				wmtsLayer.getTileMatrixIdOffset()));
		
		builder.appendQueryParameter(TILE_COL_PARAM, String.valueOf(
				requestedTileUrl.getTileX()));
		builder.appendQueryParameter(TILE_ROW_PARAM, String.valueOf(
				requestedTileUrl.getTileY()));
		
		return builder.build().toString();
	}

	/**
	 * Replaces every "{z}" with zoom plus offset; for example, the template "L{z}" at zoom 5 with
	 * offset 2 gives "L7". A template without "{z}" is returned unchanged.
	 */
	private static String prepareMatrixSet(String tileMatrixTemplate,
			TileUrl requestedTileUrl, Integer tileMatrixIdOffset) {
		String s = tileMatrixTemplate;
		s = s.replace("{z}", String.valueOf(requestedTileUrl.getZoom() + 
				tileMatrixIdOffset));
		return s;
	}

	/**
	 * Handles one meta tile: it loads or downloads the bitmap, adjusts it, slices it into the
	 * cache and then frees its queue slot.
	 */
	class WMTSWorkerTask implements Runnable {
		private final TileUrl requestedTileUrl;
		private final int bmpSize;
		private final OnTimeoutListener onTimeoutListener;

		public WMTSWorkerTask(TileUrl requestedTileUrl, int bmpSize, OnTimeoutListener onTimeoutListener) {
			this.requestedTileUrl = requestedTileUrl;
			this.bmpSize = bmpSize;
			this.onTimeoutListener = onTimeoutListener;
		}

		/**
		 * Stores an empty entry for each of the metaTileSize² tiles of the block, stopping early
		 * once the provider is recycled.
		 */
		private void putEmptyMetaTileInCache(TileUrl metaTileUrl) {
			for (int tx = 0; tx < metaTileSize; tx++) {
				for (int ty = 0; ty < metaTileSize; ty++) {
					if (isRecycled()) {
						return;
					}
					TileUrl tu = mapViewSettings.calculateTileUrlFromMetaTile(
							metaTileUrl, tx, ty, metaTileSize);
					putEmptyTileInCache(tu);
				}
			}
		}

		/**
		 * Reuses one pooled tile bitmap for all four parts, each drawn with a negative offset so
		 * that part (tx, ty) lands at the origin. With tileSize 256, part (1, 0) draws the meta
		 * tile at (-256, 0), showing its top-right quarter.
		 */
		private void sliceMetaTile(TileUrl metaTileUrl, Bitmap result) {
			if (isRecycled()) {
				return;
			}
			Bitmap partTile = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
			for (int tx = 0; tx < metaTileSize; tx++) {
				for (int ty = 0; ty < metaTileSize; ty++) {
					if (isRecycled()) {
						TemporaryBitmapPool.getInstance().pushBitmap(partTile);
						return;
					}
					// Without clearing, transparent pixels of the source would let the previous
					// part show through.
					partTile.eraseColor(Color.TRANSPARENT);
					TileUrl tu = mapViewSettings.calculateTileUrlFromMetaTile(
							metaTileUrl, tx, ty, metaTileSize);
					Canvas canvas = new Canvas(partTile);
					canvas.drawBitmap(result, -tx * tileSize, -ty * tileSize, null);
					putBitmapInCache(tu, partTile);
					sendCallbackUrlMessage(tu);
				}
			}
			TemporaryBitmapPool.getInstance().pushBitmap(partTile);
		}

		/**
		 * getTileFromDB fills result, keyed by tile, layer id and epsg; a non-null return counts
		 * as a hit and is followed by the opacity step.
		 */
		private boolean loadedFromDatabase(TileUrl requestedTileUrl, MapLayer
				wmtsMapLayer,Bitmap result) {
			Bitmap dbResult = WMTSDatabaseCache.getInstance().getTileFromDB(
					requestedTileUrl, wmtsMapLayer.getLayer().getId(),
					WMTSProvider.this.epsg, result);
			if (dbResult != null) {
				setBitmapOpacity(result, wmtsMapLayer);
				return true;
			}
			return false;
		}

		/**
		 * Opacity 100 leaves the bitmap untouched. Otherwise the pixels are copied out, result is
		 * cleared, and the copy is drawn back with reduced alpha. Drawing result onto itself would
		 * blend with the old pixels instead of replacing them.
		 */
		private void setBitmapOpacity(Bitmap result, MapLayer wmtsMapLayer) {
			if (wmtsMapLayer.getOpacity() != 100) {
				Bitmap copy = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(
						tileSize * metaTileSize, tileSize * metaTileSize);
				new Canvas(copy).drawBitmap(result, 0, 0, new Paint());
				result.eraseColor(Color.TRANSPARENT);

				Canvas c = new Canvas(result);
				Paint paint = new Paint();
				paint.setAlpha(convertAlphaValue(wmtsMapLayer.getOpacity()));
				c.drawBitmap(copy, 0, 0, paint);
				TemporaryBitmapPool.getInstance().pushBitmap(copy);
			}
		}

		/**
		 * On OK the layer opacity is applied; a timeout, an error, or an IllegalStateException
		 * while building the URL puts an error tile into result instead.
		 */
		private void performSingleServerRequest(SyncHttpClient client, LayerWmts wmtsLayer, 
				TileUrl requestedTileUrl, MapLayer wmtsMapLayer, Bitmap result) {
			int downloadStatus;
			try {
				final String url = prepareWmtsUrl(wmtsLayer, requestedTileUrl,  mapViewSettings);
				downloadStatus = downloadSingleTile(appContext, client, url,
						wmtsMapLayer.getLayer().getId(), epsg,
						requestedTileUrl, result);
				if(downloadStatus == IMAGE_DOWNLOAD_TIMEOUT) {
					onTimeoutListener.onServerTimeout(wmtsMapLayer.getName(), 
							wmtsLayer.getWmtsLayers());
					Log.i(TAG, "Timeout on " + url);
				}
			} catch (IllegalStateException e) {
				Log.e(TAG, "Invalid WMTS configuration");
				downloadStatus = IMAGE_DOWNLOAD_ERROR;
			}
			switch (downloadStatus) {
			case IMAGE_DOWNLOAD_OK:
				setBitmapOpacity(result, wmtsMapLayer);
				break;
			default:
				ErrorTileGenerator.drawErrorTile(appContext, result);
			}
		}
		
		@Override
		public void run() {
			if (isRecycled()) {
				return;
			}
			boolean isVirtual = false;
			TileUrl tileUrl = requestedTileUrl;
			// Beyond the layer's zoom range nothing is downloaded: the block is cached as empty
			// and the task slot freed.
			if (wmtsLayer.zoomLevelExeedsRange(tileUrl.getZoom())) {
				putEmptyMetaTileInCache(tileUrl);
				removeTask(tileUrl);
				return;
			}

			// A virtual level has no server tiles, so the parent meta tile at getZoomMax is
			// fetched and later cropped and scaled.
			if (wmtsLayer.isVirtualLevel(tileUrl.getZoom())) {
				isVirtual = true;
				tileUrl = mapViewSettings.calculateParentTileUrlFromTile(tileUrl, 
						wmtsLayer.getZoomMax());
			}
			Bitmap result = TemporaryBitmapPool.getInstance()
					.pullOrCreateBitmap(bmpSize, bmpSize);
			long poolKey = tileUrl.getTileId();
			
			// Sibling blocks share this parent id, so they fetch it one at a time; the first
			// download is persisted to the database cache, where the next task can find it.
			if (isVirtual) {
				aquireLock(poolKey);
			}
			
			if(!loadedFromDatabase(tileUrl, wmtsMapLayer, result)){
				// In offline mode a database miss leads to no download and no error tile.
				if(!isOfflineMode()){
					performSingleServerRequest(client, wmtsLayer, tileUrl, 
						wmtsMapLayer, result);
				}
			}

			// The lock is released before scaling because scaling touches only this task's own
			// bitmap.
			if (isVirtual) {
				releaseLock(poolKey);
				getScaledPartOfParentTile(tileUrl, result, bmpSize);
			}
			// Slicing uses the requested URL, not the parent's, so cached tiles land at the zoom
			// that was asked for.
			sliceMetaTile(requestedTileUrl, result);
			TemporaryBitmapPool.getInstance().pushBitmap(result);
			// Until this point, putTaskIfNotInQueue rejects further requests for this meta tile.
			removeTask(requestedTileUrl);
		}

		/**
		 * Copies the parent bitmap aside, clears result, and stretches the offset rectangle of the
		 * parent over the full size×size area. If the offset covers half the width, that region is
		 * enlarged twofold.
		 */
		private void getScaledPartOfParentTile(TileUrl tu, Bitmap result, int size) {
			Bitmap parentMap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(size, size);
			new Canvas(parentMap).drawBitmap(result, 0, 0, null);

			result.eraseColor(Color.TRANSPARENT);

			Canvas c = new Canvas(result);
			Rect offset = mapViewSettings.getScreenOffsetOfChildMetaTile(requestedTileUrl,
					tu, metaTileSize);
			Rect dst = new Rect(0, 0, size, size);
			c.drawBitmap(parentMap, offset, dst, null);
			TemporaryBitmapPool.getInstance().pushBitmap(parentMap);
		}
	}

	/**
	 * Downloads a single tile into the database cache and reads it into outTile.
	 * @return one of IMAGE_DOWNLOAD_OK, IMAGE_DOWNLOAD_TIMEOUT, IMAGE_DOWNLOAD_ERROR
	 */
	public static int downloadSingleTile(Context context, SyncHttpClient client, final String url,
			final int id, final int epsg, final TileUrl ru, Bitmap outTile) {
		// The semaphore starts with no permits and each callback releases one, so the caller
		// returns only after a callback or an interrupt. The status defaults to ERROR.
		final Semaphore s = new Semaphore(0);
		final AtomicInteger status = new AtomicInteger(IMAGE_DOWNLOAD_ERROR);
		File tempCacheFile = WMTSDatabaseCache.getInstance().getTempCacheFile(
				id, epsg, ru);
		AsyncHttpResponseHandler responseHandler = new FileAsyncHttpResponseHandler(
				tempCacheFile, false) {

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				//do nothing
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File tempFile) {
				WMTSDatabaseCache.getInstance().setTempCacheFilePersistent(id, epsg,
						ru, tempFile);
				Bitmap dbResult = WMTSDatabaseCache.getInstance().getTileFromDB(ru, id,
						epsg, outTile);
				if (dbResult != null) {
					status.set(IMAGE_DOWNLOAD_OK);
				} else {
					status.set(IMAGE_DOWNLOAD_ERROR);
				}
				s.release();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, File tempFile) {
				Log.e(TAG, url);
				e.printStackTrace();
				if (tempFile.exists()) {
					tempFile.delete();
				}
				if (e.getCause() instanceof ConnectTimeoutException || 
						e.getCause() instanceof SocketTimeoutException) {
					status.set(IMAGE_DOWNLOAD_TIMEOUT);
				} else {
					status.set(IMAGE_DOWNLOAD_ERROR);
				}
				s.release();
			}

		};
		// Synchronous mode runs the callbacks on the calling thread instead of posting them to a
		// Looper, which a worker-pool thread may lack.
		responseHandler.setUseSynchronousMode(true);
		client.get(context, url, responseHandler);
		try {
			s.acquire();
		} catch (InterruptedException e) {
			// After an interrupt, whatever status was set so far is returned, which is ERROR if no
			// callback ran.
			Log.w(TAG, "Interrupted, not waiting for download to finish");
		}
		return status.get();
	}

	@Override
	protected String getUrlMapType() {
		return "WMTS";
	}


	@Override
	public String getProviderType() {
		// Returns the simple class name.
		return TAG;
	}
}
