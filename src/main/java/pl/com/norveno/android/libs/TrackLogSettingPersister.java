package pl.com.norveno.android.libs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Track log settings kept in their own preferences file: where the track log database lies, the
 * logging interval, whether logging runs and whether the map shows the track log shortcut.
 */
public class TrackLogSettingPersister {
    private static final String PREFS_NAME = "pl.com.norveno.android.tracklog";
    private static final String DB_PATH_KEY = "trackLogDbPath";
    private static final String TIME_INTERVAL_KEY = "trackLogTimeInterval";
    private static final String SERVICE_RUNNING_KEY = "trackLogServiceRunning";
    private static final String SHORTCUT_ENABLED_KEY = "trackLogShortcutEnabled";

    /** Interval used until one is picked: 5 seconds. */
    public static final long DEFAULT_TIME_INTERVAL = 5000L;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setTrackLogDbPath(Context context, String path) {
        prefs(context).edit().putString(DB_PATH_KEY, path).apply();
    }

    public static String getTrackLogDbPath(Context context) {
        return prefs(context).getString(DB_PATH_KEY, null);
    }

    /**
     * Interval between logged positions, in milliseconds.
     */
    public static Long getTimeInterval(Context context) {
        return prefs(context).getLong(TIME_INTERVAL_KEY, DEFAULT_TIME_INTERVAL);
    }

    public static void setTimeInterval(Context context, Long interval) {
        prefs(context).edit().putLong(TIME_INTERVAL_KEY, interval).apply();
    }

    /**
     * The flag TrackLogService sets while it logs.
     */
    public static boolean isTrackLogServiceRunning(Context context) {
        return prefs(context).getBoolean(SERVICE_RUNNING_KEY, false);
    }

    public static void setTrackLogServiceRunning(Context context, boolean running) {
        prefs(context).edit().putBoolean(SERVICE_RUNNING_KEY, running).apply();
    }

    public static boolean isTracklogShortcutEnabled(Context context) {
        return prefs(context).getBoolean(SHORTCUT_ENABLED_KEY, false);
    }

    public static void setTracklogShortcutEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(SHORTCUT_ENABLED_KEY, enabled).apply();
    }

    /**
     * File name without its extension: "trac_WGS84.shp" gives "trac_WGS84".
     */
    public static String getBaseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }
}
