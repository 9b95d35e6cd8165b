/*
 * Renders map tiles from raster layers stored in local databases. The constructor loads the
 * visible raster layers of the current map, and addWorkerTask queues one RasterWorkerTask per tile
 * not already pending. Each task reads every matching layer's image for the tile extent through
 * the native RasterDatabase, blends the images by layer opacity onto one pooled bitmap, caches it
 * and notifies the callback handler. All instances and tasks share one static lock around the
 * native read and the decode of the byte buffer. shouldBeInstantiated is the static check to call
 * before constructing a provider.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import dorvoza.RasterDatabase;
import dorvoza.TileImageType;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;

public class RasterProvider extends BaseTileProvider {

	private static final String TAG = RasterProvider.class.getSimpleName();
	@SuppressWarnings("unused")
	static final boolean DEBUG = false;

	// Object to sync raster buffer usage at the time of call of get_raster native method,
	// to disallow the event where multiple tasks tries to operate on the raster buffer
	// at the same time (like reading it, writing to it, etc.).
	//
	// The object is static, to disallow multiple RasterProvider instances
	// to communicate with raster buffer simultaneously.
	private static final Object RASTER_BUFFER_LOCK = new Object();

	private final RasterDatabase db;
	private List<MapLayer> visibleRasterLayers;
	private final int tileSize;
	private final int currentMapCrs;

	private byte[] rasterBuffer;

	protected RasterProvider(Context ctx, MetaDatabaseHelper metaHelper, int defaultNumThreads,
							 int maxNumThreads, long keepAlive, TimeUnit unit,
							 BlockingQueue<Runnable> poolQueue, RejectedExecutionHandler rejectHandler,
							 MapViewSettings mvSettings, TileProviderCallbackHandler customCallbackHandler,
							 int currentMapId, int currentProjectCrs, int nthCacheSize) {
		super(ctx, defaultNumThreads, maxNumThreads, keepAlive, unit,
				poolQueue, rejectHandler, mvSettings, customCallbackHandler, nthCacheSize);
		this.tileSize = mvSettings.tileSize;
		this.currentMapCrs = currentProjectCrs;

		// Allocate maximum buffer size a tile can be (4 bytes per pixel, RGBA)
		this.rasterBuffer = new byte[tileSize * tileSize * 4];
		this.db = new RasterDatabase();

		// Get visible layers:
		try {
			// The result of getLayerData is discarded, so it is called for its effect on each
			// Layer; run() later casts getData() to LayerRaster without loading anything itself.
			// Any SQLException stops construction with an IllegalStateException.
			visibleRasterLayers = QueryHelper.getVisibleMapLayersByType(metaHelper, currentMapId, Layer.LayerType.RASTER);
			for (MapLayer ml : visibleRasterLayers) {
				QueryHelper.getLayerData(metaHelper, ml.getLayer());
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot instantiate WMSProvider due to layer list error: " + e.getMessage());
		}

	}


	/**
	 * Returns true only when the current map has at least one visible raster layer and the
	 * raster-layer feature is not DISABLED; a failed query is logged and treated as false, so no
	 * provider gets built.
	 */
	protected static boolean shouldBeInstantiated(MetaDatabaseHelper metaHelper, int currentMapId) {
		try {
			List<MapLayer> rl = QueryHelper.getVisibleMapLayersByType(
				metaHelper, currentMapId, Layer.LayerType.RASTER
			);
			return !rl.isEmpty() && !AppFeatures.getInstance().stateOfRasterLayers().equals(AppFeatureState.DISABLED);
		} catch (SQLException e) {
			Log.e(tag, "Cannot check if RasterProvider is needed: " + e.getMessage());
			return false;
		}
	}

	@Override
	protected boolean addWorkerTask(TileUrl url) {
		// putTaskIfNotInQueue reports whether the tile was newly registered, so a tile that is
		// already pending is not executed a second time; the same flag is returned to the caller.
		boolean shouldStartTask = putTaskIfNotInQueue(url);
		if (shouldStartTask) execute(new RasterWorkerTask(url));
		return shouldStartTask;
	}

	@Override
	public String getProviderType() {
		return TAG;
	}

	@Override
	protected String getUrlMapType() {
		return "RASTER";
	}

	class RasterWorkerTask implements Runnable {
		private TileUrl tileUrl;

		public RasterWorkerTask(TileUrl tileUrl) {
			this.tileUrl = tileUrl;
		}

		@Override
		public void run() {
			if (isRecycled()) return;
			MapExtent tileExtent = mapViewSettings.calculateExtentOfTile(tileUrl);
			Bitmap rasterBmp;
			Canvas canvas;
			Paint paint = new Paint();
			Bitmap myBmp = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);

			// Layers are drawn in list order onto the same pooled tile bitmap, each one over the
			// previous.
			for (MapLayer layer : visibleRasterLayers) {
				if (isRecycled()) break;
				Layer l = layer.getLayer();
				LayerRaster rd = (LayerRaster) l.getData();
				MapExtent layerExtent = MapExtent.fromString(rd.getDataExtent());

				// A layer is skipped when its CRS is missing, differs from the project CRS, or its
				// data extent does not touch the tile extent, so its database is never opened for
				// this tile.
				if (
					(rd.getCrs() == null) ||
					!rd.getCrs().equals(currentMapCrs) ||
					!MapExtent.intersects(tileExtent, layerExtent)
				) continue;

				rasterBmp = null;
				// The value stays at -1 when the provider was recycled or the native call threw,
				// which keeps the decode below from running.
				int size = -1;
				// The decode stays inside the lock because it reads rasterBuffer; releasing the
				// lock before it would let another task overwrite the bytes between get_raster and
				// decodeByteArray.
				synchronized (RASTER_BUFFER_LOCK) {
					try {
						if (!isRecycled()) {
							try {
								// 1 = open read-only
								db.open(
									AppProperties.getInstance().getRasterDbPath(rd.getDbIndex()),
									1
								);
								size = db.get_raster(
									rd.getDataTableName(),
									tileExtent.getMinX(),
									tileExtent.getMinY(),
									tileExtent.getMaxX(),
									tileExtent.getMaxY(),
									TileImageType.PNG,
									tileSize,
									tileSize,
									rasterBuffer
								);
							} finally {
								// Closing in finally releases the database even when get_raster
								// throws; the database is opened again for every layer of every
								// tile.
								db.close();
							}
						}
					} catch (dorvoza.Exception e) {
						Log.e(tag, "Error while retrieving raster: " + e.getMessage());
					}

					// Obtain the raster...
					if (size > 0) {
						// Only the first size bytes are decoded, because the buffer is
						// tileSize*tileSize*4 long (262144 bytes for a 256-pixel tile) and is
						// reused across reads.
						rasterBmp = BitmapFactory.decodeByteArray(rasterBuffer, 0, size);
					}
				}

				if (rasterBmp != null) {
					if (!isRecycled()) {
						// convertAlphaValue turns the layer opacity into the Paint alpha, so a
						// lower opacity lets layers drawn earlier show through.
						paint.setAlpha(convertAlphaValue(layer.getOpacity()));
						// .. draw it to the bitmap
						canvas = new Canvas(myBmp);
						canvas.drawBitmap(rasterBmp, 0, 0, paint);
					}
					// The decoded layer bitmap is recycled whether or not it was drawn, because
					// nothing keeps a reference to it.
					rasterBmp.recycle();
				}
			}

			// When the provider was recycled, nothing is cached and no callback is sent, but the
			// bitmap still goes back to the pool and the task is still removed.
			if (!isRecycled()) {
				// After finishing imposing all the layers...
				// Save bitmap (or empty tile) to the cache:
				if (myBmp != null) {
					putBitmapInCache(tileUrl, myBmp);
				} else {
					putEmptyTileInCache(tileUrl);
				}
				sendCallbackUrlMessage(tileUrl);
			}

			TemporaryBitmapPool.getInstance().pushBitmap(myBmp);

			// Removing the task last lets a later request for the same tile start a new task.
			removeTask(tileUrl);
		}
	}
}
