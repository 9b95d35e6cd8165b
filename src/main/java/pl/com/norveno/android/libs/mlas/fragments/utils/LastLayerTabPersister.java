/*
 * Stores the index of the last open layer-manager tab in private shared preferences and reads it
 * back, giving 0 before anything was saved.
 */
package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.content.Context;

/**
 * Remembers which tab of the layer manager was open last.
 */
public class LastLayerTabPersister {

	private static final String PREFS_NAME = "pl.com.norveno.android.libs.mlas.layers";
	private static final String KEY_LAST_TAB = "lastLayerTab";

	public static int getLastTab(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_LAST_TAB, 0);
	}

	public static void saveLastTab(Context context, int tab) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_LAST_TAB, tab).apply();
	}
}
