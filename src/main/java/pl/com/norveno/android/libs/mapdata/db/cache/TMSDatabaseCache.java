/*
 * Stores tile images in a single table keyed by the pair of tile id and layer id, so the same tile
 * can be cached for several layers. Reading and writing go through query helpers inherited from
 * CacheDatabase. Each such call runs under the static dbLock. A process-wide instance is opened
 * lazily by getInstance, and the table is created only when the file is new. Database errors are
 * logged and turned into null, false or 0 rather than thrown. The exception is the constructor,
 * which fails with IllegalStateException. closeDbInstance and deleteDbFile reset the singleton so
 * the next getInstance reopens the cache.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.graphics.Bitmap;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.io.File;
import java.util.List;
import java.util.TreeMap;

import dorvoza.CacheDatabase;
import dorvoza.JniTileWrapper;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Cache database manager for TMS sources
 * 
 */
public class TMSDatabaseCache extends CacheDatabase {
	private static final String TAG = TMSDatabaseCache.class.getSimpleName();
	
	private static final String CACHE_TABLE_NAME = "tms_tiles";
	
	private static final String KEY_ID = "id";
	
	private static final String KEY_LAYER_ID = "layer_id";

	private static final String KEY_IMG = "image";

	/**
	 * The composite primary key lets one tile id appear once per layer, and INSERT OR REPLACE
	 * relies on it to overwrite an existing tile.
	 */
	private static final String CREATE_CACHE_TABLE = "CREATE TABLE " + CACHE_TABLE_NAME + " ("
			+ KEY_ID + " INTEGER NOT NULL, "
			+ KEY_IMG + " BLOB, "
			+ KEY_LAYER_ID + " INTEGER NOT NULL, PRIMARY KEY (" + KEY_ID + ", " + KEY_LAYER_ID + "));";
	
	private static TMSDatabaseCache mInstance = null;

	/**
	 * Static, so it also guards the close in closeDbInstance and serializes every database call on
	 * the single instance.
	 */
	private static final Object dbLock = new Object();
	
	/**
	 * Size of tile image in pixels
	 */
	private static final int CACHE_IMG_SIZE = 256;
	
	public static synchronized TMSDatabaseCache getInstance() {
		if (mInstance == null) {
			mInstance = new TMSDatabaseCache();
		}
		return mInstance;
	}
	
	private TMSDatabaseCache() {
		boolean shouldCreate;
		String path = getCachePath();
		File cacheFile = new File(path);
		// Existence is recorded before open so the table is created only for a cache file that did
		// not exist beforehand.
		if (!cacheFile.exists()) {
			shouldCreate = true;
		} else {
			shouldCreate = false;
		}
		
		try {
			open(path);

			if (shouldCreate) {
				this.execSQL(CREATE_CACHE_TABLE);
			}
		} catch (dorvoza.Exception e) {
			// Any failure to open or create the table makes getInstance throw, leaving mInstance
			// null so a later call tries again.
			throw new IllegalStateException("Cannot initialize TMS cache");
		}
	}

	public static synchronized void closeDbInstance() {
		if (mInstance != null) {
			synchronized(dbLock) {
				mInstance.close();
			}
			mInstance = null;
		}
	}
	
	public JniBitmapHolder getHolderFromDB(TileUrl tileUrl, int layerId) {
	    JniBitmapHolder jniBitmapHolder = null;
	    
		long id = tileUrl.getTileId();
		
		String sql = "SELECT " + KEY_IMG + " FROM " + CACHE_TABLE_NAME + " WHERE " + KEY_ID + "=? AND " + KEY_LAYER_ID + "=?";
		// Bound in the order of the placeholders: tile id first, then layer id.
		final long[] bindArgs = {id, layerId};
		try {
			synchronized(dbLock) {
				jniBitmapHolder = this.retrieveRow(sql, bindArgs, CACHE_IMG_SIZE);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Cannot retrieve tile from cache: " + e.getMessage());
		}
		
		// Null when the query fails; the value returned by retrieveRow otherwise.
		return jniBitmapHolder;
	}

	public void addTileToDB(TileUrl tileUrl, int layerId, Bitmap bitmap) {
		long id = tileUrl.getTileId();
		 
		String sql = "INSERT OR REPLACE INTO " + CACHE_TABLE_NAME + " (" + KEY_ID + ", " + KEY_LAYER_ID + ", " + KEY_IMG +
				") VALUES (?, ?, ?)";
		
		// Holds only the two key values; the bitmap is handed to storeRow separately.
		final long[] bindArgs = {id, layerId};
		try {
			synchronized(dbLock) {
				storeRow(sql, bitmap, bindArgs, CACHE_IMG_SIZE);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Tile not put in cache: " + e.getMessage());
		}
	}

	public void addTileDataToDB(TileUrl tileUrl, int layerId, byte[] data) {
		long id = tileUrl.getTileId();
		 
		String sql = "INSERT OR REPLACE INTO " + CACHE_TABLE_NAME + " (" + KEY_ID + ", " + KEY_LAYER_ID + ", " + KEY_IMG +
				") VALUES (?, ?, ?)";
		
		// Same row shape as addTileToDB, but the image is given as ready-made bytes.
		final long[] bindArgs = {id, layerId};
		try {
			synchronized(dbLock) {
				storeRow(sql, data, bindArgs);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Tile not put in cache: " + e.getMessage());
		}
	}

	public boolean isTileInDB(TileUrl tileUrl, int layerId) {
		long id = tileUrl.getTileId();

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT 1 FROM ")
				.append(CACHE_TABLE_NAME)
				.append(" WHERE ")
				.append(KEY_LAYER_ID)
				.append("=? AND ")
				.append(KEY_ID)
				.append("=?");
		// Order matches the placeholders, which here put the layer before the id.
		final long[] bindArgs = {layerId, id};
		try {
			synchronized(dbLock) {
				return this.isTileInDb(sql.toString(), bindArgs);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error checking for tile in db: " + e.getMessage() + " assuming false");
		}

		// Errors are treated as a missing tile, so callers fetch it again rather than fail.
		return false;
	}
	
	public double getAvgTileSize(int layerId) {
		// Averages the stored image length in bytes for one layer; layerId is an int, so it is
		// concatenated directly.
		String sql = "SELECT avg(length(" + KEY_IMG + ")) FROM " + CACHE_TABLE_NAME + " WHERE " + KEY_LAYER_ID + "=" + layerId;
		try {
			synchronized(dbLock) {
				return this.doubleResultQuery(sql);
			}
		} catch (dorvoza.Exception e) {
			// Query errors report an average of 0.
			return 0;
		}
	}
	
	public TreeMap<TileUrl, JniBitmapHolder> getTilesArray(final List<TileUrl> tileUrls, int layerId) {
		// Returns null for a null or empty list instead of building an empty IN clause.
		if (tileUrls == null || tileUrls.isEmpty()) {
			return null;
		}
		
		// The count query and the row query share the same filter, so the count matches the rows
		// that retrieveRows then reads.
		StringBuilder countSQL = new StringBuilder();
		countSQL.append("SELECT COUNT(");
		countSQL.append(KEY_ID);
		countSQL.append(") FROM ");
		countSQL.append(CACHE_TABLE_NAME);
		countSQL.append(" WHERE ");
		countSQL.append(KEY_LAYER_ID);
		countSQL.append("=? AND ");
		countSQL.append(KEY_ID);
		countSQL.append(" IN (");
		// Ids are appended unquoted, for ids 7 and 9 giving "IN (7,9)", and the layer is bound
		// through the single placeholder.
		for (int i = 0; i < tileUrls.size(); i++) {
			if (i > 0) {
				countSQL.append(",");
			}
			countSQL.append(tileUrls.get(i).getTileId());
		}
		countSQL.append(")");
		
		StringBuilder querySQL = new StringBuilder();
		querySQL.append("SELECT ");
		querySQL.append(KEY_ID);
		querySQL.append(", ");
		querySQL.append(KEY_IMG);
		querySQL.append(" FROM ");
		querySQL.append(CACHE_TABLE_NAME);
		querySQL.append(" WHERE ");
		querySQL.append(KEY_LAYER_ID);
		querySQL.append("=? AND ");
		querySQL.append(KEY_ID);
		querySQL.append(" IN (");
		for (int i = 0; i < tileUrls.size(); i++) {
			if (i > 0) {
				querySQL.append(",");
			}
			querySQL.append(tileUrls.get(i).getTileId());
		}
		querySQL.append(")");

		final long[] bindArgs = {layerId};

		JniTileWrapper[] tileResults;
		try {
			synchronized(dbLock) {
				tileResults = this.retrieveRows(countSQL.toString(),
						querySQL.toString(), bindArgs, CACHE_IMG_SIZE);
			}
			if (tileResults != null) {
				TreeMap<TileUrl, JniBitmapHolder> tileHolder = new TreeMap<TileUrl, JniBitmapHolder>();
				for (JniTileWrapper result : tileResults) {
					// Map keys are rebuilt from the stored ids, so tiles requested but not cached
					// are absent from the map.
					tileHolder.put(TileUrl.getFromId(result.getTileId()), result.getHolder());
				}
				
				return tileHolder;
			} else {
				Log.w(TAG, "Retrieving tile array resulted in null");
				return null;
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error retrieving tile array: " + e.getMessage());
			// Errors, like a null result, give null rather than an empty map.
			return null;
		}
	}
	
	private static String getCachePath() {
		return AppProperties.getInstance().getCachePath() + CacheDbExtensions.TMS.dbExtension;
	}
	
	public static synchronized boolean deleteDbFile() {
		closeDbInstance();
		boolean result1 = false, result2 = false;
		String path = getCachePath();
		File cacheFile = new File(path);
		result1 = cacheFile.delete();
		
		cacheFile = new File(path + "-journal");
		result2 = cacheFile.delete();
		
		// True if either the cache file or its journal was deleted.
		return result1 || result2;
	}
}
