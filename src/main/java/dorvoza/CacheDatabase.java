package dorvoza;

import android.graphics.Bitmap;

import com.jni.bitmap_operations.JniBitmapHolder;

public class CacheDatabase {

	static {
		// Runs once when the class is initialised. If the library cannot be found, the class fails
		// to load and no native method below can be bound.
		System.loadLibrary("cache_db");
	}

	/**
	 * Closes the native handle if the caller never did. This runs on the finalizer thread at an
	 * unspecified time, and close() may be reached both explicitly and here.
	 */
	@Override
	protected void finalize() throws Throwable {
		this.close();
		super.finalize();
	}

	/** 
	 * Internal native initializer. 
	 */
	private native void _open(String table) throws Exception;
	 
	/**
	 * Opens the cache database and switches it to WAL journaling.
	 */
	protected void open(String table) throws Exception {
		_open(table);
		execSQL("PRAGMA journal_mode = WAL;"); 
	}
	
	/**
	 * Release any native resources held by the Database.
	 */
	private native void cleanup();

	public void close() {
		_close();
	}

	protected native void _clearCache(String table, long[] tileID);
	
	/** cache database handle*/
	private long dbHandle;
	
	/**
	 *  Close the database.
	 */
	private native void _close();

	protected native void execSQL(String sql) throws Exception;

	private native int _isTileInDb(String table, long[] tileID) throws Exception;

	protected boolean isTileInDb(String table, long[] tileID)
	        throws Exception {
		// True only when the native call returns exactly 0. Any other value means false.
		return _isTileInDb(table, tileID) == 0;
	}

	private native void _storeRowBytes(String table, byte[] row, long[] tileID) throws Exception;

	private native void _storeBitmapHolder(String table, JniBitmapHolder bitmapHolder, long[] tileID) throws Exception;
	
	private native void _storeRow(String table, Bitmap row, long[] tileID) throws Exception;

	/**
	 * Store a tile
	 * 
	 * @param tablename
	 *            Selects the table where the tile will be stored.
	 * @param buffer
	 *            Buffer representing the tile.
	 * @param tileID  
	 *            X,Y,level format     
	 * @throws Exception 
	 */
	protected void storeRow(String tablename, byte[] buffer, long[] tileID) throws Exception {
		_storeRowBytes(tablename, buffer, tileID);
	}

	protected void storeBitmapHolder(String tablename, JniBitmapHolder bitmapHolder, long[] tileID)
	        throws Exception {
		_storeBitmapHolder(tablename, bitmapHolder, tileID);
	}

	/**
	 * Store a tile
	 * 
	 * @param tablename
	 *            Selects the table where the tile will be stored.
	 * @param buffer
	 *            Buffer representing the tile.
	 * @param tileID  
	 *            X,Y,level format  
	 * @param tileSize
	 *            The size of the tile(256,512 or etc)       
	 * @throws Exception
	 *             on pre-check fail (bitmap size differs from tileSize or color format is not ARGB_8888)
	 */
	protected void storeRow(String tablename, Bitmap buffer, long[] tileID, int tileSize)
	        throws Exception {
		// A null bitmap skips the pre-check and is passed to the native store unchanged.
		if (buffer != null) {
			// Pre-check the compatibility of the bitmap
			final String ORIENTATION = "Invalid bitmap format";
			// The bitmap must be square at tileSize and use 4-byte ARGB_8888 pixels. For example,
			// tileSize 256 needs 256x256, which is 262144 bytes. Calling equals on the constant
			// means a null config fails the check instead of throwing.
			if (buffer.getWidth() != tileSize || buffer.getHeight() != tileSize
			        || !(Bitmap.Config.ARGB_8888.equals(buffer.getConfig()))) {
				throw new Exception(ORIENTATION);
			}
		}
		_storeRow(tablename, buffer, tileID);
	}

	protected native JniTileWrapper[] retrieveRows(String table, String where,
			long[] buffer, int size) throws Exception;
	
	private native JniBitmapHolder _retrieveRow(String table, long[] buffer, int size) throws Exception;
	
	protected JniBitmapHolder retrieveRow(String table, long[] buffer, int size) throws Exception {
		return _retrieveRow(table, buffer, size);
	}

	protected native int countRows(String table, long[] tileID) throws Exception;

	protected native double doubleResultQuery(String query) throws Exception;
}
