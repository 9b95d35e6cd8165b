package pl.com.norveno.android.libs.gps.commons;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Settings of the GPS and RTK sources (receiver address, corrections server, ...). Values are kept
 * as text in the shared preferences of the gps library, so a value stored as a number can also be
 * read as text and back.
 */
public class GpsProperties {

	private static final String PREFS_NAME = "pl.com.norveno.android.libs.gps";

	private static GpsProperties instance;

	private final SharedPreferences preferences;

	private GpsProperties(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Called once at application start (GpsComponentFactory.initInstance).
	 */
	public static synchronized void initInstance(Context context) {
		if (instance == null) {
			instance = new GpsProperties(context);
		}
	}

	/**
	 * null until initInstance has run.
	 */
	public static GpsProperties getInstance() {
		return instance;
	}

	/**
	 * Returns an empty string, never null, for a missing key.
	 */
	public String getPreference(String key) {
		return preferences.getString(key, "");
	}

	public void putPreference(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	public void putPreference(String key, int value) {
		putPreference(key, String.valueOf(value));
	}

	public int getIntPreference(String key) {
		return getIntPreference(key, 0);
	}

	/**
	 * Missing or non-numeric values give defaultValue.
	 */
	public int getIntPreference(String key, int defaultValue) {
		try {
			return Integer.parseInt(getPreference(key).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean getBoolPreference(String key) {
		return Boolean.parseBoolean(getPreference(key).trim());
	}

	/**
	 * Returns a copy, empty for a missing key.
	 */
	public Set<String> getSetPreference(String key) {
		return new HashSet<String>(preferences.getStringSet(key, new HashSet<String>()));
	}
}
