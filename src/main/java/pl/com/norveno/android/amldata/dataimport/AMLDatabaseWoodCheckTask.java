package pl.com.norveno.android.amldata.dataimport;

import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import pl.com.norveno.android.amldata.silp.SilpImportOptions;

/**
 * Works out what an update package brings. The package's *.mlas file is a list of key=value lines:
 * version (package format), update (true for an update package), from and to (years) and data
 * (the option codes, ';'-separated). Every update option named in data gives one item.
 */
public class AMLDatabaseWoodCheckTask {

	private static final String TAG = AMLDatabaseWoodCheckTask.class.getSimpleName();

	/** The package format this import understands. */
	static final int PACKAGE_VERSION = 1;

	static final String KEY_VERSION = "version";
	static final String KEY_UPDATE = "update";
	static final String KEY_FROM = "from";
	static final String KEY_TO = "to";
	static final String KEY_DATA = "data";

	/**
	 * @return the items, empty when the package brings no update data; the first item's result
	 *         tells whether the update may run
	 */
	public static List<AMLDatabaseWoodUpdateItem> check(Resources resources, File packageDir,
			boolean skipVersionCheck) {
		List<AMLDatabaseWoodUpdateItem> items = new ArrayList<AMLDatabaseWoodUpdateItem>();
		Properties description = readDescription(packageDir);
		if (description == null) {
			return items;
		}
		int from;
		int to;
		try {
			from = Integer.parseInt(description.getProperty(KEY_FROM, "").trim());
			to = Integer.parseInt(description.getProperty(KEY_TO, "").trim());
		} catch (NumberFormatException e) {
			Log.w(TAG, "No year range in package " + packageDir);
			return items;
		}

		AMLDatabaseImportResult result = AMLDatabaseImportResult.SUCCESS;
		if (!new File(packageDir, AMLDatabaseImportTask.SILP_DB_FILE_NAME).exists()) {
			result = AMLDatabaseImportResult.FAILED_ON_SILP_DATA_NO_DB;
		} else if (!Boolean.parseBoolean(description.getProperty(KEY_UPDATE, "false").trim()) || from > to) {
			result = AMLDatabaseImportResult.FAILED_ON_UPDATE_DATA_RANGE_NOT_MATCH;
		} else if (!skipVersionCheck
				&& !String.valueOf(PACKAGE_VERSION).equals(description.getProperty(KEY_VERSION, "").trim())) {
			result = AMLDatabaseImportResult.FAILED_ON_UPDATING_PROJECT;
		}

		String[] codes = description.getProperty(KEY_DATA, "").split(";");
		for (SilpImportOptions option : SilpImportOptions.getUpdateOptions()) {
			for (String code : codes) {
				if (option.code.length() > 0 && option.code.equals(code.trim())) {
					items.add(new AMLDatabaseWoodUpdateItem(option, from, to, result));
					break;
				}
			}
		}
		return items;
	}

	private static Properties readDescription(File packageDir) {
		File[] files = packageDir.listFiles();
		if (files == null) {
			return null;
		}
		for (File file : files) {
			if (file.isFile() && file.getName().endsWith(ImportVectorDataService.MLAS_FILE_EXTENSION)) {
				Properties properties = new Properties();
				try {
					InputStream in = new FileInputStream(file);
					try {
						properties.load(in);
					} finally {
						in.close();
					}
					return properties;
				} catch (IOException e) {
					Log.e(TAG, "Cannot read " + file + ": " + e.getMessage());
					return null;
				}
			}
		}
		return null;
	}
}
