/*
 * Keeps a process-wide SQLite cache of PNG-encoded tile images in three tables of the same shape,
 * keyed by tile id. The table is chosen per call by the setName argument. getInstance lazily opens
 * the database and creates the tables only when the file did not exist yet. closeDbInstance closes
 * it under cacheDbLock and clears the singleton, and deleteDbFile closes it before removing the
 * files, so the next getInstance starts a fresh cache.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.TreeMap;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ARSDatabaseCache {

	static final String TAG = ARSDatabaseCache.class.getSimpleName();

	private static final String CACHE_TABLE_ORTO = "tiles_orto";
	private static final String CACHE_TABLE_TOPO = "tiles_topo";
	private static final String CACHE_TABLE_SKAN = "tiles_skan";

	private static final String ID_COLUMN_NAME = "id";
	private static final String IMAGE_COLUMN_NAME = "image";
	private final static String CREATE_CACHE_TABLE_ORTO = "CREATE TABLE " + CACHE_TABLE_ORTO + " ("
			+ ID_COLUMN_NAME + " INTEGER PRIMARY KEY, "
			+ IMAGE_COLUMN_NAME + " BLOB NOT NULL);";

	private final static String CREATE_CACHE_TABLE_TOPO = "CREATE TABLE " + CACHE_TABLE_TOPO + " ("
			+ ID_COLUMN_NAME + " INTEGER PRIMARY KEY, "
			+ IMAGE_COLUMN_NAME + " BLOB NOT NULL);";
	private final static String CREATE_CACHE_TABLE_SKAN = "CREATE TABLE " + CACHE_TABLE_SKAN + " ("
			+ ID_COLUMN_NAME + " INTEGER PRIMARY KEY, "
			+ IMAGE_COLUMN_NAME + " BLOB NOT NULL);";

	private static ARSDatabaseCache mInstance;
	/**
	 * Shared by every lookup and insert; it is replaced only by building a new instance after
	 * closeDbInstance.
	 */
	private SQLiteDatabase cacheDb;

	/**
	 * closeDbInstance holds this lock while closing; it is exposed so callers can synchronize on
	 * the same object.
	 */
	private final Object cacheDbLock = new Object();

	private ARSDatabaseCache() {
		boolean shouldCreate;
		String path = getCachePath();
		File cacheFile = new File(path);
		// Existence is recorded before openOrCreateDatabase, because opening creates the file and
		// a later check would always find it.
		if (!cacheFile.exists()) {
			shouldCreate = true;
		} else {
			shouldCreate = false;
		}

		cacheDb = SQLiteDatabase.openOrCreateDatabase(path, null);
		if (shouldCreate) {
			cacheDb.execSQL(CREATE_CACHE_TABLE_ORTO);
			cacheDb.execSQL(CREATE_CACHE_TABLE_TOPO);
			cacheDb.execSQL(CREATE_CACHE_TABLE_SKAN);
		}
	}

	public static synchronized ARSDatabaseCache getInstance() {
		if (mInstance == null) {
			mInstance = new ARSDatabaseCache();
		}
		return mInstance;
	}

	public Object getCacheDbLock() {
		return cacheDbLock;
	}

	public static synchronized void closeDbInstance() {
		if (mInstance != null) {
			synchronized(mInstance.getCacheDbLock()) {
				mInstance.cacheDb.close();
			}
			// Clearing the reference makes the next getInstance reopen the database instead of
			// returning a closed one.
			mInstance = null;
		}
	}

	private static String getCachePath() {
		return AppProperties.getInstance().getCachePath() + CacheDbExtensions.ARS.dbExtension;
	}

	public void addTileToDB(TileUrl tileUrl, Bitmap bitmap, String setName) {
		long tileId = tileUrl.getTileId();
        ContentValues initialValues;
		try {
			initialValues = new ContentValues();
			initialValues.put(ID_COLUMN_NAME, tileId);
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try {
				// Each tile is stored as a PNG, so getTileFromDB and getTilesArray return PNG
				// bytes.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, raw);
				byte[] byteVal = raw.toByteArray();
				initialValues.put(IMAGE_COLUMN_NAME, byteVal);
			} finally {
				raw.close();
			}
			// With id as the primary key, inserting a tile that is already cached fails with a
			// constraint error, which is logged and rethrown below.
			cacheDb.insertOrThrow(setName, null, initialValues);
		} catch (IOException e) {
			// Only closing the in-memory stream can raise IOException here; it is wrapped as an
			// unchecked exception.
			throw new IllegalStateException("IOException: " + e.getMessage(), e);
		} catch (SQLException e){
			Log.e(TAG, String.format("SQLException: tileId=%d, url=%s %n%s", tileId, tileUrl, e.getMessage()));
			throw e;
		}
	}

	public boolean isTileInDB(TileUrl tileUrl, String setName) {
		Cursor cursor = cacheDb.rawQuery("SELECT COUNT(*) FROM '" + setName + "' WHERE " + ID_COLUMN_NAME + " = ?",
				new String[] { String.valueOf(tileUrl.getTileId()) });
		try {
			if (cursor.moveToFirst()) {
				int val = cursor.getInt(0);
				// The id is the primary key, so the count is either 0 or 1.
				return val == 1;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return false;
	}

	public TreeMap<TileUrl, byte[]> getTilesArray(List<TileUrl> tileUrls, String setName) {

		// Returns null, not an empty map, for a null or empty list; a non-empty list can still
		// give an empty map when nothing is cached.
		if (tileUrls == null || tileUrls.size() == 0) {
			return null;
		}

		TreeMap<TileUrl, byte[]> tilesArrayMap = new TreeMap<TileUrl, byte[]>();

		String vals = "";
		for (int i = 0; i < tileUrls.size(); i++) {
			// Builds a quoted list, for ids 12 and 34 giving "'12', '34'".
			vals += "'" + tileUrls.get(i).getTileId() + "'";
			if (i < tileUrls.size() - 1) {
				vals += ", ";
			}
		}

		String rawQuery = "SELECT %1$s, %2$s FROM '%3$s' WHERE %2$s IN (%4$s)";

		Cursor cursor = cacheDb.rawQuery(String.format(rawQuery, IMAGE_COLUMN_NAME, ID_COLUMN_NAME, setName, vals), new String[] {});
		try {
			while (cursor.moveToNext()) {
				byte[] imageInByte = cursor.getBlob(cursor.getColumnIndex(IMAGE_COLUMN_NAME));
				// Keys are rebuilt from the stored id, so tiles requested but not cached are
				// absent from the map.
				TileUrl url = TileUrl.getFromId(
						cursor.getLong(cursor.getColumnIndex(ID_COLUMN_NAME)));
				tilesArrayMap.put(url, imageInByte);
			}
		} finally {
			cursor.close();
		}

		return tilesArrayMap;
	}

	public Bitmap getTileFromDB(TileUrl tileUrl, String setName) {
		Cursor cursor = cacheDb.query(setName, new String[] { IMAGE_COLUMN_NAME }, ID_COLUMN_NAME + " = ?",
				new String[] { String.valueOf(tileUrl.getTileId()) }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				byte[] imageInByte = cursor.getBlob(cursor.getColumnIndex(IMAGE_COLUMN_NAME));
				// Returns null when the tile is not cached.
				return BitmapFactory.decodeByteArray(imageInByte, 0, imageInByte.length);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return null;
	}

	public static synchronized boolean deleteDbFile() {
		closeDbInstance();
		boolean result1 = false, result2 = false;
		String path = getCachePath();
		File cacheFile = new File(path);
		result1 = cacheFile.delete();

		cacheFile = new File(path + "-journal");
		result2 = cacheFile.delete();

		// True if either file was deleted; for example, a missing journal with a deleted main file
		// still gives true.
		return result1 || result2;
	}

}
