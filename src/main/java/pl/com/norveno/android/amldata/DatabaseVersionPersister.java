package pl.com.norveno.android.amldata;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the vector database's version in the preferences while the database file can't hold it
 * (0 means nothing is kept); the kept value is dropped once the file carries its version.
 */
public class DatabaseVersionPersister {
	private static final String PREFERENCES_NAME = "pl.com.norveno.android.amldata.database_version";
	private static final String KEY_DATABASE_VERSION = "databaseVersion";

	public static int getOldDatabaseVersion(Context context) {
		return preferences(context).getInt(KEY_DATABASE_VERSION, 0);
	}

	public static void removeCurrentDatabaseVersionFromSharedPreferences(Context context) {
		preferences(context).edit().remove(KEY_DATABASE_VERSION).apply();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
