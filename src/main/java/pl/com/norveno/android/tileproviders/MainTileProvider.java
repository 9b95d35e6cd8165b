/*
 * Builds one tile provider per kind of visible layer of the selected map and composes their tiles
 * into the tile the map draws. The providers list is the drawing order: createProviders fills it
 * from bottom to top and adds the top vector provider last, and reloadTopVectorLayers re-appends
 * that provider so it stays last. drawFromCache first asks the shared BitmapLruCache, then stacks
 * each provider's cached tile onto a pooled bitmap, and stores the result only when every provider
 * had the tile. Provider events pass through providersCallbackHandler, which folds the busy state
 * of all providers into one start and one end message. Methods that change the list are
 * synchronized; the others work on a copy from currentProviders.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Puts together the tiles of the selected map: creates a provider for each kind of visible layer
 * (rasters at the bottom, then GeoPackage rasters, TMS, WMTS, WMS and the measurement vectors on
 * top), asks them for missing tiles and keeps the composed tiles in the bitmap cache.
 */
public class MainTileProvider {

	private static final String TAG = MainTileProvider.class.getSimpleName();
	/** share of the memory class for the tile cache of each provider (percent) */
	private static final int PROVIDER_CACHE_PERCENT = 5;

	private final Context context;
	private final int corePoolSize;
	private final int maxPoolSize;
	private final long keepAlive;
	private final TimeUnit unit;
	private final MapViewSettings mapViewSettings;
	private final TileProviderCallbackHandler mapCallbackHandler;

	/**
	 * Drawing order, bottom first; changed only under the instance lock.
	 */
	private final List<BaseTileProvider> providers = new ArrayList<BaseTileProvider>();
	private TopLayerVectorProvider topLayerVectorProvider = null;
	/**
	 * Kept apart from the list so that a listener set later through setOnTimeoutListener still
	 * reaches it.
	 */
	private WMTSProvider wmtsProvider = null;
	private BaseTileProvider.OnTimeoutListener onTimeoutListener = null;
	/**
	 * Tags of providers that have tasks running; guarded by its own monitor because both the
	 * handler and recycleProviders change it.
	 */
	private final Set<String> busyProviders = new HashSet<String>();
	/**
	 * Volatile because requestMissingTiles, setOfflineMode and the handler read these flags
	 * without the instance lock.
	 */
	private volatile boolean paused = false;
	private volatile boolean offlineMode = false;
	private volatile boolean recycled = false;
	private MetaDatabaseHelper metaDbHelper;
	private SelectionLayerManager selectionLayerManager;

	/**
	 * Hands the providers' events on to the map, clearing composed tiles a provider has
	 * changed, and reports busy from the first started task to the last finished one of all
	 * providers.
	 */
	private final TileProviderCallbackHandler providersCallbackHandler = new TileProviderCallbackHandler() {
		@Override
		public void handleMessage(String tag, int what, TileUrl tileUrl, Object payload) {
			// After recycle, no event is passed on to the map.
			if (recycled)
				return;
			switch (what) {
				// Only the change from no busy provider to one is forwarded. With providers A and
				// B: A starting is sent, B starting is not, A finishing is not, and B finishing is
				// sent.
				case What.NEW_TASK_ADDED: {
					boolean first;
					synchronized (busyProviders) {
						first = busyProviders.isEmpty();
						busyProviders.add(tag);
					}
					if (first)
						mapCallbackHandler.handleMessage(tag, what, tileUrl, payload);
					break;
				}
				case What.LAST_TASK_REMOVED: {
					boolean last;
					synchronized (busyProviders) {
						// remove is false for a tag not in the set, such as a provider already
						// dropped by recycleProviders, so a late end message from it forwards
						// nothing.
						last = busyProviders.remove(tag) && busyProviders.isEmpty();
					}
					if (last)
						mapCallbackHandler.handleMessage(tag, what, tileUrl, payload);
					break;
				}
				case What.TILE_UPDATED_IN_CACHE:
					// The provider's tile changed, so the composed tile is dropped and
					// drawFromCache composes it again next time.
					if (tileUrl != null && BitmapLruCache.getInstance() != null)
						BitmapLruCache.getInstance().remove(tileUrl);
					mapCallbackHandler.handleMessage(tag, what, tileUrl, payload);
					break;
				default:
					mapCallbackHandler.handleMessage(tag, what, tileUrl, payload);
			}
		}
	};

	public MainTileProvider(Context context, MetaDatabaseHelper metaDbHelper, SelectionLayerManager selectionLayerManager,
			int corePoolSize, int maxPoolSize, long keepAlive, TimeUnit unit, MapViewSettings mapViewSettings,
			TileProviderCallbackHandler callbackHandler) {
		this.context = context;
		this.corePoolSize = corePoolSize;
		this.maxPoolSize = maxPoolSize;
		this.keepAlive = keepAlive;
		this.unit = unit;
		this.mapViewSettings = mapViewSettings;
		this.mapCallbackHandler = callbackHandler;
		this.metaDbHelper = metaDbHelper;
		this.selectionLayerManager = selectionLayerManager;
		createProviders();
	}

	/**
	 * @return the number of worker threads suited to the device's processors (1..4)
	 */
	public static int getThreadCountForDevice() {
		// Clamps the processor count to 1..4: 8 cores give 4, 2 cores give 2.
		return Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));
	}

	private synchronized void createProviders() {
		final int mapId = AppProperties.getInstance().getSelectedMapId();
		final int mapCrs = mapViewSettings.getMapReferenceSystem().getSRID();
		final int cacheSize = providerCacheSize();
		// Any RuntimeException, such as the IllegalStateException a constructor throws on a
		// database error, stops the remaining providers of this block. The providers already added
		// stay, and the top vector provider is still tried.
		try {
			if (RasterProvider.shouldBeInstantiated(metaDbHelper, mapId))
				providers.add(new RasterProvider(context, metaDbHelper, corePoolSize, maxPoolSize, keepAlive, unit,
						newQueue(), newRejectPolicy(), mapViewSettings, providersCallbackHandler, mapId, mapCrs, cacheSize));
			if (GeoPackageProvider.shouldBeInstantiated(metaDbHelper, mapId))
				providers.add(new GeoPackageProvider(context, metaDbHelper, corePoolSize, maxPoolSize, keepAlive, unit,
						newQueue(), newRejectPolicy(), mapViewSettings, providersCallbackHandler, cacheSize));
			if (TMSProvider.shouldBeInstantiated(metaDbHelper, mapId))
				providers.add(new TMSProvider(context, metaDbHelper, corePoolSize, maxPoolSize, keepAlive, unit,
						newQueue(), mapViewSettings, newRejectPolicy(), providersCallbackHandler, mapId, cacheSize));
			if (WMTSProvider.shouldBeInstantiated(metaDbHelper, mapId)) {
				wmtsProvider = new WMTSProvider(context, metaDbHelper, corePoolSize, maxPoolSize, keepAlive, unit,
						newQueue(), mapViewSettings, newRejectPolicy(), providersCallbackHandler, mapId, cacheSize);
				// Passes on a listener that was set before this provider existed.
				wmtsProvider.setOnTimeoutListener(onTimeoutListener);
				providers.add(wmtsProvider);
			}
			if (WMSProvider.shouldBeInstantiated(metaDbHelper, mapId))
				providers.add(new WMSProvider(context, metaDbHelper, corePoolSize, maxPoolSize, keepAlive, unit,
						newQueue(), mapViewSettings, newRejectPolicy(), providersCallbackHandler, cacheSize, false));
			if (MapVectorProvider.shouldBeInstantiated(metaDbHelper, mapId))
				providers.add(new MapVectorProvider(context, metaDbHelper, corePoolSize, maxPoolSize, keepAlive, unit,
						newQueue(), newRejectPolicy(), mapViewSettings, providersCallbackHandler, mapId, mapCrs, cacheSize));
		} catch (RuntimeException e) {
			Log.e(TAG, "Cannot create a tile provider: " + e.getMessage(), e);
		}
		// Runs after the other providers so the measurement vectors end up last in the list and
		// are drawn on top.
		createTopLayerVectorProvider();
		// Applies the offline mode that was stored before these providers existed.
		for (BaseTileProvider provider : providers)
			provider.setOfflineMode(offlineMode);
	}

	private void createTopLayerVectorProvider() {
		// Cleared first so that a skipped or failed creation leaves no reference to an earlier
		// provider.
		topLayerVectorProvider = null;
		try {
			// The provider is needed when the top vector layers exist, something is selected, or
			// go-to objects are visible. Otherwise none is made, and clearMeasurementCache tries
			// again later.
			if (TopLayerVectorProvider.shouldBeInstantiated(metaDbHelper, 0) || !selectionLayerManager.isSelectionEmpty()
					|| pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectsService.getInstance().getVisibleObjectsCount() > 0) {
				topLayerVectorProvider = new TopLayerVectorProvider(context, metaDbHelper, selectionLayerManager,
						corePoolSize, maxPoolSize, keepAlive, unit, newQueue(), newRejectPolicy(),
						Thread.NORM_PRIORITY, mapViewSettings, providersCallbackHandler, providerCacheSize());
				providers.add(topLayerVectorProvider);
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "Cannot create the vector tile provider: " + e.getMessage(), e);
		}
	}

	private int providerCacheSize() {
		try {
			// Each provider's cache gets 5 percent of the memory class; if DeviceMemoryClass
			// throws IllegalStateException, the fixed size 64 is used instead.
			return pl.com.norveno.android.libs.commons.util.DeviceMemoryClass.getInstance()
					.getPercentageCacheSize(PROVIDER_CACHE_PERCENT);
		} catch (IllegalStateException e) {
			return 64;
		}
	}

	private static LinkedBlockingQueue<Runnable> newQueue() {
		// Each provider gets its own unbounded queue and its own rejection policy object.
		return new LinkedBlockingQueue<Runnable>();
	}

	private static ThreadPoolExecutor.DiscardOldestPolicy newRejectPolicy() {
		return new ThreadPoolExecutor.DiscardOldestPolicy();
	}

	private synchronized List<BaseTileProvider> currentProviders() {
		// Returns a copy, so callers can iterate without holding the lock while layersUpdated
		// clears and refills the list.
		return new ArrayList<BaseTileProvider>(providers);
	}

	/** A complete tile covers what the buffer showed there before (an emptied tile shows the map's background). */
	private void wipeTile(Canvas canvas, int x, int y) {
		// The clip limits the background to the tile's square, and restore removes the clip for
		// later drawing.
		canvas.save();
		canvas.clipRect(x, y, x + mapViewSettings.tileSize, y + mapViewSettings.tileSize);
		MapComponent.getInstance().drawBackgroundOnCanvas(canvas);
		canvas.restore();
	}

	/**
	 * Draws the composed tile with its corner at (x, y).
	 *
	 * @return true when the tile is complete; false when some provider has not made it yet
	 */
	public boolean drawFromCache(Canvas canvas, TileUrl tileUrl, int x, int y) {
		BitmapLruCache cache = BitmapLruCache.getInstance();
		if (cache != null) {
			// Every get is matched by the release in the finally block, on each path out.
			BitmapLruCache.CachedBitmap cached = cache.get(tileUrl);
			if (cached != null) {
				try {
					// A complete cached tile replaces what was there and ends the call. An
					// incomplete one is drawn over the existing pixels, and the providers are then
					// asked below so that newly arrived layers appear.
					if (cached.isComplete())
						wipeTile(canvas, x, y);
					if (!cached.isRecycled() && cached.isToDraw())
						canvas.drawBitmap(cached.getBitmap(), x, y, null);
					if (cached.isComplete())
						return true;
				} finally {
					cached.release();
				}
			}
		}
		boolean complete = true;
		Bitmap composed = null;
		Canvas composedCanvas = null;
		for (BaseTileProvider provider : currentProviders()) {
			// A provider without the tile makes the result incomplete, but the other layers are
			// still stacked to give a partial picture.
			if (!provider.hasTileInCache(tileUrl)) {
				complete = false;
				continue;
			}
			Bitmap layerTile = provider.getTileFromCache(tileUrl);
			// A provider that holds the tile but returns no usable bitmap counts as present and
			// adds nothing.
			if (layerTile == null || layerTile.isRecycled())
				continue;
			// The composite bitmap is taken from the pool only once the first layer has pixels.
			if (composed == null) {
				composed = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(mapViewSettings.tileSize,
						mapViewSettings.tileSize);
				composedCanvas = new Canvas(composed);
			}
			composedCanvas.drawBitmap(layerTile, 0, 0, null);
		}
		// Only a complete tile wipes the background first; a partial one is drawn over whatever
		// the canvas already shows.
		if (complete)
			wipeTile(canvas, x, y);
		if (composed != null)
			canvas.drawBitmap(composed, x, y, null);
		// Only complete composites are put in the cache and are not returned to the pool; composed
		// is null here when no provider had pixels. Partial composites go back to the pool, so the
		// next call composes again.
		if (complete && cache != null) {
			cache.put(tileUrl, composed, BitmapLruCache.CachedBitmap.COMPLETE);
		} else if (composed != null) {
			TemporaryBitmapPool.getInstance().pushBitmap(composed);
		}
		return complete;
	}

	/**
	 * Asks each provider for the tiles it has not made yet.
	 */
	public void requestMissingTiles(List<TileUrl> tiles) {
		// While paused or recycled, nothing is queued.
		if (paused || recycled)
			return;
		for (BaseTileProvider provider : currentProviders()) {
			for (TileUrl tile : tiles) {
				// Providers handle repeated requests themselves; MapVectorProvider, for one, maps
				// the tile to its meta-tile and queues that only once.
				if (!provider.hasTileInCache(tile))
					provider.addWorkerTask(tile);
			}
		}
	}

	public void pauseQueue() {
		paused = true;
	}

	public void resumeQueue() {
		paused = false;
	}

	public void cancelTasks() {
		for (BaseTileProvider provider : currentProviders())
			provider.cancelTasks();
	}

	public void setOfflineMode(boolean offlineMode) {
		// Stored so that providers created later get the same mode.
		this.offlineMode = offlineMode;
		for (BaseTileProvider provider : currentProviders())
			provider.setOfflineMode(offlineMode);
	}

	public synchronized void setOnTimeoutListener(BaseTileProvider.OnTimeoutListener listener) {
		// Stored so that a WMTS provider created later by createProviders gets it too.
		this.onTimeoutListener = listener;
		if (wmtsProvider != null)
			wmtsProvider.setOnTimeoutListener(listener);
	}

	public void clearMainCache() {
		if (BitmapLruCache.getInstance() != null)
			BitmapLruCache.getInstance().clear();
	}

	public void clearProvidersCache() {
		// Provider caches are cleared first, then the composites, which would otherwise keep
		// showing the old layer tiles.
		for (BaseTileProvider provider : currentProviders())
			provider.clearCache();
		clearMainCache();
	}

	public synchronized void clearMeasurementCache() {
		BaseTileProvider top = topLayerVectorProvider;
		if (top != null) {
			top.clearCache();
		} else {
			// a selection or go-to object that came after the map loaded needs the provider
			createTopLayerVectorProvider();
			if (topLayerVectorProvider != null)
				topLayerVectorProvider.setOfflineMode(offlineMode);
		}
		// Composed tiles still hold the old measurement layer, so they are dropped too.
		clearMainCache();
	}

	/**
	 * Rebuilds the providers after the layers of the map changed.
	 */
	public synchronized void layersUpdated() {
		// The order matters. Old providers are recycled and their busy state is reported as ended
		// before new ones are made, and the composites built from the old providers are dropped
		// last.
		recycleProviders();
		createProviders();
		clearMainCache();
	}

	/**
	 * Rebuilds the measurement vector provider (layers, styles, selection, go-to objects).
	 */
	public synchronized void reloadTopVectorLayers(MetaDatabaseHelper metaDbHelper, SelectionLayerManager selectionLayerManager) {
		// These references also serve later calls of createProviders.
		this.metaDbHelper = metaDbHelper;
		this.selectionLayerManager = selectionLayerManager;
		if (topLayerVectorProvider != null) {
			// Removed from the list before recycling, so no later copy from currentProviders
			// includes it; the new provider is appended at the end, on top again.
			providers.remove(topLayerVectorProvider);
			topLayerVectorProvider.recycle();
		}
		createTopLayerVectorProvider();
		if (topLayerVectorProvider != null)
			topLayerVectorProvider.setOfflineMode(offlineMode);
		clearMainCache();
	}

	private void recycleProviders() {
		for (BaseTileProvider provider : providers)
			provider.recycle();
		providers.clear();
		topLayerVectorProvider = null;
		wmtsProvider = null;
		// If any provider was busy, one end message is sent so the map does not stay busy; after
		// recycle it is suppressed.
		boolean wasBusy;
		synchronized (busyProviders) {
			wasBusy = !busyProviders.isEmpty();
			busyProviders.clear();
		}
		if (wasBusy && !recycled)
			mapCallbackHandler.handleMessage(TAG, TileProviderCallbackHandler.What.LAST_TASK_REMOVED, null, null);
	}

	public synchronized void recycle() {
		if (recycled)
			return;
		// Set before recycleProviders so that neither the busy-end message nor any late provider
		// event reaches the map.
		recycled = true;
		recycleProviders();
	}
}
