/*
 * Upgrades the meta database to version 17 in two stages. First it deletes cached map data: every
 * directory named 2180 inside each subdirectory of the WMTS cache, plus the vector cache database
 * file. It then runs the SQL statements read from the raw upgrade resource. Cache clean-up
 * failures are printed and ignored, while failures in the SQL stage are printed and rethrown.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;

public class SixteenToSeventeenMetaDbConverter extends MetaDbConverter {

	@Override
	public void convert(MetaDatabaseHelper dbHelper, SQLiteDatabase db, File metaDbFile, Context context) throws SQLException {
		// deleting old EPSG:2180 cache
		try {
			clearCacheFor2180(WMTSDatabaseCache.getCacheDir());

			// deleting old vector cache
			VectorDatabaseCache.deleteDbFile();
		}
		catch (Exception e) {
			// A failed cache deletion does not stop the schema upgrade below.
			e.printStackTrace();
		}

		try {

			// end transaction
			db.setTransactionSuccessful();
			// The caller's transaction is committed here so the script runs outside it; a new one
			// is opened once every statement has run.
			db.endTransaction();
			// execute upgrade script
			final SQLRawResourcesTextReader reader = new SQLRawResourcesTextReader(context.getResources(), "UTF-8");
			final List<String> sqlSqls = reader.readLines(R.raw.metabase_sixteen_to_seventeen);
			for (final String sql : sqlSqls) {
				// Each entry is one statement; line breaks inside it become spaces before it is
				// executed.
				db.execSQL(sql.replace("\n", " "));
			}

			// start transaction
			db.beginTransaction();
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Does nothing when the cache directory is missing or is a plain file; getMapDirs returns null
	 * when there are no subdirectories, and then nothing is deleted.
	 */
	private void clearCacheFor2180(File cacheDir) {
		if (cacheDir.exists() && cacheDir.isDirectory()) {
			final File[] mapaCachetDirs = getMapDirs(cacheDir);
			final List<File> dirsToDelete = new ArrayList<File>();
			if (mapaCachetDirs != null) {
				for (final File f : mapaCachetDirs) {
					dirsToDelete.addAll(get2180Dirs(f));
				}
			}
			for (final File dir : dirsToDelete) {
				FileHelper.deleteDirectoryWithContent(dir);
			}
		}
	}

	private List<File> get2180Dirs(File f) {
		final File[] listFiles = f.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				// Names are trimmed first, so " 2180" also matches.
				return pathname.getName().trim().equals("2180");
			}
		});
		if (listFiles != null && listFiles.length > 0) {
			return Arrays.asList(listFiles);
		} else {
			return new ArrayList<File>();
		}
	}

	private File[] getMapDirs(File cacheDir) {
		final File[] listFiles = cacheDir.listFiles(new FileFilter() {

			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		if (listFiles != null && listFiles.length > 0) {
			return listFiles;
		}
		return null;
	}

	@Override
	public boolean matches(int oldVersion, int newVersion) {
		// Runs for every upgrade that starts below 17.
		return oldVersion < 17;
	}

}
