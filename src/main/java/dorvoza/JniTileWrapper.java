package dorvoza;

import com.jni.bitmap_operations.JniBitmapHolder;

/**
 * One tile read from a cache database: its id and its image.
 */
public class JniTileWrapper {
	private final long tileId;
	private final JniBitmapHolder holder;

	public JniTileWrapper(long tileId, JniBitmapHolder holder) {
		this.tileId = tileId;
		this.holder = holder;
	}

	public long getTileId() {
		return tileId;
	}

	public JniBitmapHolder getHolder() {
		return holder;
	}
}
