package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Pool of mutable ARGB bitmaps reused by the tile workers, so tiles do not allocate a bitmap
 * each time.
 */
public class TemporaryBitmapPool {

	/** bitmaps kept per size at most */
	private static final int MAX_POOLED = 16;

	private static TemporaryBitmapPool instance = new TemporaryBitmapPool();


	private final List<Bitmap> pool = new ArrayList<Bitmap>();

	/**
	 * Starts with an empty pool.
	 */
	public static synchronized void initInstance() {
		instance = new TemporaryBitmapPool();
	}

	public static synchronized TemporaryBitmapPool getInstance() {
		return instance;
	}

	/**
	 * @return a cleared mutable bitmap of the size, from the pool or new
	 */
	public Bitmap pullOrCreateBitmap(int width, int height) {
		synchronized (pool) {
			for (int i = pool.size() - 1; i >= 0; i--) {
				Bitmap b = pool.get(i);
				if (b.getWidth() == width && b.getHeight() == height) {
					pool.remove(i);
					b.eraseColor(Color.TRANSPARENT);
					return b;
				}
			}
		}
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Gives a bitmap back; it must not be used by the caller afterwards.
	 */
	public void pushBitmap(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable())
			return;
		synchronized (pool) {
			for (Bitmap b : pool) {
				if (b == bitmap)
					return;
			}
			int sameSize = 0;
			for (Bitmap b : pool) {
				if (b.getWidth() == bitmap.getWidth() && b.getHeight() == bitmap.getHeight())
					sameSize++;
			}
			if (sameSize < MAX_POOLED)
				pool.add(bitmap);
		}
	}

	public void clear() {
		synchronized (pool) {
			pool.clear();
		}
	}
}
