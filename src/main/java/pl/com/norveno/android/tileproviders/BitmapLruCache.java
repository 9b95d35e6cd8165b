/*
 * Keeps decoded tile bitmaps in memory, keyed by tile id, in an LruCache whose limit is counted in
 * bytes. Each entry wraps a bitmap with a draw status and a claim counter: get claims an entry,
 * and callers call release when drawing ends. When an entry leaves the cache, its bitmap goes back
 * to TemporaryBitmapPool only if no claim is outstanding. A single shared instance is built by
 * initInstance from a share of the device memory class, and rebuilding it evicts the old cache
 * first.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import java.util.concurrent.atomic.AtomicInteger;

import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;

public final class BitmapLruCache {

	private static final String TAG = BitmapLruCache.class.getSimpleName();

	/**
	 * report bitmap status, in cache
	 * 
	 */
	public static class CachedBitmap {

		/**
		 * don't update bitmap
		 */
		public static final int DO_NOT_UPDATE  = 0;
		
		/**
		 * put incomplete bitmap, which will be updated later
		 */
		public static final int INCOMPLETE = 1;
		
		/**
		 * put complete bitmap
		 */
		public static final int COMPLETE   = 2;

		private Bitmap bitmap;
		private int status;
		/**
		 * Raised by claim (which get calls) and lowered by release; entryRemoved reads it to
		 * decide whether the bitmap may be handed back to the pool.
		 */
		private AtomicInteger clainCount = new AtomicInteger(0); // how many workers get this bitmap
		
		public CachedBitmap(Bitmap bitmap, int status) {
			this.bitmap = bitmap;
			this.status = status;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public int getStatus() {
			return status;
		}
		
		/**
		 * This method must be called after {@link #getBitmap()} call
		 * when drawing is finished
		 */
		public void release() {
			clainCount.decrementAndGet();
		}
		
		/**
		 * Count claims for getting bitmap. 
		 * Taking the bitmap from the cache increases claim count.
		 * The method {@link #release()} described above decrease claim count.
		 */
		public void claim() {
			clainCount.incrementAndGet();
		}
		
		public boolean isClaimed() {
			return clainCount.get()>0;
		}
		
		public boolean isComplete() {
			return status == COMPLETE;
		}
		
		public boolean isToDraw() {
			return status != DO_NOT_UPDATE;
		}
		
		public boolean isRecycled() {
			return (bitmap == null || bitmap.isRecycled());
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		
		/**
		 * Equality compares status first, then the bitmaps, so two entries with equal status and
		 * no bitmap are equal.
		 */
		public boolean equals(Object o) {
			if(o == this)
				return true;
			CachedBitmap other = (CachedBitmap) o;
			if(other.status != status) {
				return false;
			}
			if(bitmap == null && other.bitmap == null)
				return true;
			if(bitmap != null && other.bitmap != null) {
				return bitmap.equals(other.bitmap);
			} else {
				return false;
			}

		}
		
	}

	private static BitmapLruCache instance;

	private final LruCache<Long, CachedBitmap> bitmapCache;

	public BitmapLruCache(int cacheSizeInBytes) {

		// The limit is in bytes because sizeOf reports each bitmap's byte count; an entry with a
		// null bitmap costs 0 and so never causes an eviction.
		bitmapCache = new LruCache<Long, CachedBitmap>(cacheSizeInBytes) {

			@Override
			protected int sizeOf(Long key, CachedBitmap value) {
				if (value.bitmap == null) {
					return 0;
				} else {
					return value.bitmap.getByteCount();
				}
			}

			@Override
			protected void entryRemoved(boolean evicted, Long key, CachedBitmap oldValue, CachedBitmap newValue) {
				// A bitmap still claimed by a drawing worker is only dropped from the cache and
				// not pushed to the pool, so it cannot be handed out for reuse while it is being
				// drawn.
				if(!oldValue.isClaimed()) {
					TemporaryBitmapPool.getInstance().pushBitmap(oldValue.bitmap);
				}
				super.entryRemoved(evicted, key, oldValue, newValue);
			}

		};
	}

	/**
	 * Clear (recycle) tile lru cache
	 */
	public void clear() {
		bitmapCache.evictAll();
	}

	/**
	 * Get tile from cache and claim it.
	 */
	public CachedBitmap get(TileUrl tile) {
		final Long key = tile.getTileId();
		// The lookup and the claim happen under one lock held here, so a hit is claimed before
		// another caller synchronizing on the cache can act on it; callers must call release on
		// any non-null result.
		synchronized (bitmapCache) {
			CachedBitmap bitmap = bitmapCache.get(key);
			if(bitmap != null)
				bitmap.claim();
			return bitmap;
		}

	}

	public String getCacheInformation() {
		String cacheInfo = String.format("Cache parameters: %n");
		cacheInfo += String.format("evictionCount=%d %n", bitmapCache.evictionCount());
		cacheInfo += String.format("hitCount=%d %n", bitmapCache.hitCount());
		cacheInfo += String.format("missCount=%d %n", bitmapCache.missCount());
		// allCount is hits plus misses, the total number of lookups.
		cacheInfo += String.format("allCount=%d %n", bitmapCache.hitCount() + bitmapCache.missCount());
		cacheInfo += String.format("putCount=%d %n", bitmapCache.putCount());
		cacheInfo += String.format("size=%d %n", bitmapCache.size());
		return cacheInfo;

	}

	/**
	 * Return singleton instance of BitmapLruCache
	 */
	public static BitmapLruCache getInstance() {
		// Returns null until initInstance has run once.
		return instance;
	}

	/**
	 * Init singleton instance of BitmapLruCache
	 */
	public static synchronized void initInstance(Context context) {
		// The old cache is evicted before the new one is built, so its unclaimed bitmaps return to
		// the pool first.
		if (instance != null) {
			Log.d(TAG, "Reloading bitmap lru cache");
			instance.recycle();
		}
		Resources res = context.getResources();
		int memoryClassPercent = res.getInteger(R.integer.aml_main_bmp_cache_memory_class_percent);
		// The byte limit comes from a configured percentage of the device memory class.
		int cacheSize = DeviceMemoryClass.getInstance().getPercentageCacheSize(memoryClassPercent);
		instance = new BitmapLruCache(cacheSize);
	}

	/**
	 * Put bitmap to cache
	 */
	public void put(TileUrl url, Bitmap bitmap, int status) {
		Long key = url.getTileId();
		CachedBitmap imageBitmap = new CachedBitmap(bitmap, status);
		// Putting under an existing tile id replaces the old entry, and entryRemoved then runs for
		// it.
		bitmapCache.put(key, imageBitmap);
	}

	/**
	 * Recycle cache - clear cache.
	 */
	public boolean recycle() {
		// Evicts every entry through entryRemoved; the method always returns false.
		clear();

		return false;
	}

	public void remove(TileUrl url) {
		// The removed entry goes through entryRemoved like an evicted one.
		bitmapCache.remove(url.getTileId());
	}

	
}
