package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * A source of map tiles of one kind of layer (TMS, WMS, raster, vector ...). Its workers run on
 * its own thread pool and put the tiles they make into the provider's memory cache; the main
 * tile provider puts the tiles of all providers together.
 */
public abstract class BaseTileProvider extends ThreadPoolExecutor {

	protected static final String tag = BaseTileProvider.class.getSimpleName();

	/** marks a tile the layer has nothing to draw on */
	private static final Bitmap EMPTY_TILE = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

	protected final Context appContext;
	protected final MapViewSettings mapViewSettings;
	protected int tileSize;

	private final TileProviderCallbackHandler callbackHandler;
	private final LruCache<Long, Bitmap> tileCache;
	private final Set<Long> tasksInQueue = new HashSet<Long>();
	private volatile boolean recycled = false;
	private volatile boolean offlineMode = false;

	public BaseTileProvider(Context context, int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler rejectedHandler,
			MapViewSettings mapViewSettings, TileProviderCallbackHandler callbackHandler, int cacheSize) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, rejectedHandler);
		this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.mapViewSettings = mapViewSettings;
		this.tileSize = mapViewSettings.tileSize;
		this.callbackHandler = callbackHandler;
		// the size is in bytes; a small value is taken as a number of tiles. At least 16 tiles are
		// kept, so the four parts of the meta-tiles the workers (up to four) cut stay until the map
		// draws them.
		final int tileBytes = tileSize * tileSize * 4;
		final int bytes = Math.max(cacheSize > 4096 ? cacheSize : cacheSize * tileBytes, 16 * tileBytes);
		this.tileCache = new LruCache<Long, Bitmap>(bytes) {
			@Override
			protected int sizeOf(Long key, Bitmap value) {
				return value == EMPTY_TILE ? 1 : value.getByteCount();
			}
		};
	}

	/**
	 * Starts a worker making the tile, unless one is already queued.
	 *
	 * @return true when a worker was started
	 */
	protected abstract boolean addWorkerTask(TileUrl url);

	public abstract String getProviderType();

	protected abstract String getUrlMapType();

	/**
	 * Tiles of the list kept in the provider's database cache; null when the provider has none.
	 */
	protected TreeMap<TileUrl, JniBitmapHolder> getTilesFromDbCache(List<TileUrl> tilesToCheck) {
		return null;
	}

	protected void recycleProvider() {
	}

	public boolean isRecycled() {
		return recycled;
	}

	public boolean isOfflineMode() {
		return offlineMode;
	}

	public void setOfflineMode(boolean offlineMode) {
		this.offlineMode = offlineMode;
	}

	/**
	 * @return true when the tile was not queued and is now
	 */
	protected boolean putTaskIfNotInQueue(TileUrl url) {
		boolean added;
		boolean first;
		synchronized (tasksInQueue) {
			first = tasksInQueue.isEmpty();
			added = tasksInQueue.add(url.getTileId());
		}
		if (added && first)
			callbackHandler.sendEmptyMessage(getProviderType(), TileProviderCallbackHandler.What.NEW_TASK_ADDED);
		return added;
	}

	protected void removeTask(TileUrl url) {
		boolean last;
		synchronized (tasksInQueue) {
			boolean removed = tasksInQueue.remove(url.getTileId());
			last = removed && tasksInQueue.isEmpty();
		}
		if (last)
			callbackHandler.sendEmptyMessage(getProviderType(), TileProviderCallbackHandler.What.LAST_TASK_REMOVED);
	}

	public boolean hasPendingTasks() {
		synchronized (tasksInQueue) {
			return !tasksInQueue.isEmpty();
		}
	}

	protected void putEmptyTileInCache(TileUrl url) {
		if (!recycled)
			tileCache.put(url.getTileId(), EMPTY_TILE);
	}

	/**
	 * Keeps a copy of the bitmap; the caller may reuse the bitmap.
	 */
	protected void putBitmapInCache(TileUrl url, Bitmap bitmap) {
		if (recycled || bitmap == null || bitmap.isRecycled())
			return;
		tileCache.put(url.getTileId(), bitmap.copy(Bitmap.Config.ARGB_8888, false));
	}

	protected void putHolderInCache(TileUrl url, JniBitmapHolder holder) {
		Bitmap bitmap = holder.getBitmapAndFree();
		if (bitmap == null)
			putEmptyTileInCache(url);
		else if (!recycled)
			tileCache.put(url.getTileId(), bitmap);
	}

	/**
	 * @return true when the provider has made the tile (a drawn or an empty one)
	 */
	public boolean hasTileInCache(TileUrl url) {
		return tileCache.get(url.getTileId()) != null;
	}

	/**
	 * @return the provider's tile, or null when it is empty or not made yet
	 */
	public Bitmap getTileFromCache(TileUrl url) {
		Bitmap bitmap = tileCache.get(url.getTileId());
		return bitmap == EMPTY_TILE ? null : bitmap;
	}

	public void clearCache() {
		tileCache.evictAll();
	}

	protected void sendCallbackUrlMessage(TileUrl url) {
		callbackHandler.sendMessage(getProviderType(), TileProviderCallbackHandler.What.TILE_UPDATED_IN_CACHE, url);
	}

	protected void sendCallbackMessageWithPayload(int what, Object payload) {
		callbackHandler.sendMessageWithPayload(getProviderType(), what, payload);
	}

	/**
	 * Drops the queued work of the provider.
	 */
	public void cancelTasks() {
		getQueue().clear();
		synchronized (tasksInQueue) {
			boolean hadTasks = !tasksInQueue.isEmpty();
			tasksInQueue.clear();
			if (hadTasks)
				callbackHandler.sendEmptyMessage(getProviderType(), TileProviderCallbackHandler.What.LAST_TASK_REMOVED);
		}
	}

	public void recycle() {
		if (recycled)
			return;
		recycled = true;
		cancelTasks();
		shutdownNow();
		recycleProvider();
		tileCache.evictAll();
	}

	/**
	 * @param opacity layer opacity in percent (0..100)
	 * @return the alpha 0..255
	 */
	public static int convertAlphaValue(int opacity) {
		int o = Math.max(0, Math.min(100, opacity));
		return Math.round(o * 255f / 100f);
	}

	/**
	 * Told when a tile server does not answer in time.
	 */
	public interface OnTimeoutListener {
		void onServerTimeout(String layerName, String wmtsLayers);

		void onServerUnreachable(String serverUrl, String shortName);
	}
}
