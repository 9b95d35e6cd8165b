package pl.com.norveno.android.libs.properties;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Class for getting application preferences
 *
 */
public final class AppPreferences {

	private static final int DEFAULT_MODE = Context.MODE_PRIVATE;
	private Context appCtx;
	private final String prefsName;

	/**
	 * Rejects a null or empty name before using the context, then keeps only the application
	 * context rather than the one passed in.
	 */
	private AppPreferences(final Context appContext,
			final String prefsName) {
		this.prefsName = prefsName;
		if (StringUtils.isNullOrEmpty(this.prefsName)) {
			throw new IllegalArgumentException("Preferences name is required");
		}
		this.appCtx = getApplicationContext(appContext);
	}

	/**
	 * Returns application context
	 */
	private static Context getApplicationContext(final Context context) {
		return context.getApplicationContext();
	}

	/**
	 * Creates a new instance for the given preferences name
	 */
	public static AppPreferences getInstance(final Context appContext, final String prefsName) {
		return new AppPreferences(appContext, prefsName);
	}

	/**
	 * Get reference to {@link SharedPreferences} object holding preferences for
	 * library in application
	 *
	 */
	public SharedPreferences getShared() {
		return getShared(prefsName);
	}

	/**
	 * Get reference to {@link SharedPreferences} object holding preferences for
	 * library in application
	 *
	 */
	public SharedPreferences getShared(final String name) {
		if (name == null) {
			throw new IllegalArgumentException("Name cannot be null value");
		}
		return appCtx.getSharedPreferences(name, DEFAULT_MODE);
	}

	public File getCacheDir() {
		return appCtx.getCacheDir();
	}

}
