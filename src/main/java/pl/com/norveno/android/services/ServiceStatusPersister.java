/*
 * Stores one boolean in private shared preferences: the two setters write true or false under one
 * key, and the reader returns false until either setter has run.
 */
package pl.com.norveno.android.services;

import android.content.Context;

/**
 * Remembers across process restarts whether the database share service is running.
 */
public final class ServiceStatusPersister {

	private static final String PREFS = "pl.com.norveno.android.services.status";
	private static final String SHARE_SERVICE_RUNNING = "shareServiceRunning";

	private ServiceStatusPersister() {
	}

	public static void setShareServiceRunning(Context context) {
		set(context, true);
	}

	public static void setShareServiceStopped(Context context) {
		set(context, false);
	}

	public static boolean isShareServiceRunning(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(SHARE_SERVICE_RUNNING, false);
	}

	private static void set(Context context, boolean running) {
		// apply writes to disk asynchronously, but later reads in the process already see the new
		// value.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(SHARE_SERVICE_RUNNING, running).apply();
	}
}
