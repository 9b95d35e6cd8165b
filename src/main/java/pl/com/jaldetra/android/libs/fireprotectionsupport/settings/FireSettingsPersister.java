/*
 * Static store for the fire tracking, kept in one private SharedPreferences file: the settings
 * written by FireSettingsDialog, the session token, the fires received by push and the last list
 * of user positions. Fires and user positions are stored as JSON through one shared Jackson
 * ObjectMapper. Every method opens the preferences through the application context, and every
 * write uses commit, so the values are on disk when the call returns. The fire methods are
 * synchronized on the class, so each read-modify-write of the fire list runs without another fire
 * method in between.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.com.jaldetra.android.libs.fireprotectionsupport.models.FireNotificationCoordinates;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.FireNotificationCoordinatesWithTime;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.UserListItem;

/**
 * Settings and state of the fire tracking: server address, credentials, update interval, the
 * session token, the fires received by push (kept FIRE_LIFETIME_MS) and the last user positions.
 */
public class FireSettingsPersister {
    private static final String TAG = "FireSettingsPersister";
    public static final String PREFERENCES = "fire_protection_preferences";
    public static final String SERVER_ADDRESS = "fire_server_address";
    public static final String LOGIN = "fire_login";
    public static final String PASSWORD = "fire_password";
    public static final String INTERVAL_SECONDS = "fire_interval_seconds";
    public static final String SHORTCUT_ENABLED = "fire_shortcut_enabled";
    private static final String TOKEN = "fire_token";
    private static final String FIRES = "fire_list";
    private static final String USERS = "fire_users_positions";
    /**
     * Used whenever no interval has been saved; 30 seconds becomes 30000 ms in getInterval.
     */
    private static final int DEFAULT_INTERVAL_SECONDS = 30;
    /**
     * 24 h in ms: 24 * 60 * 60 * 1000 = 86,400,000. The long literal keeps the product in long
     * arithmetic.
     */
    private static final long FIRE_LIFETIME_MS = 24L * 60 * 60 * 1000;
    /** Tolerance of a fire's coordinates when it is found again from a map position, in degrees. */
    private static final double SAME_FIRE_TOLERANCE = 0.0001;
    /**
     * ObjectMapper is thread-safe once configured, so one static instance serves all calls.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Fires kept on the device.
     */
    public static class FireList {
        /**
         * Starts empty, so a FireList created without JSON, as in the fallback of getFires, can be
         * added to at once.
         */
        private List<FireNotificationCoordinatesWithTime> list = new ArrayList<>();

        public List<FireNotificationCoordinatesWithTime> getList() {
            return list;
        }

        public void setList(List<FireNotificationCoordinatesWithTime> list) {
            this.list = list;
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context makes the result independent of the activity or
        // service passed in.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getServerAddress(Context context) {
        return prefs(context).getString(SERVER_ADDRESS, "");
    }

    public static String getLogin(Context context) {
        return prefs(context).getString(LOGIN, "");
    }

    public static String getPass(Context context) {
        return prefs(context).getString(PASSWORD, "");
    }

    /**
     * @return the interval of position updates and list polls in ms
     */
    public static long getInterval(Context context) {
        // Multiplying by 1000L turns the product into a long before it could overflow an int.
        return prefs(context).getInt(INTERVAL_SECONDS, DEFAULT_INTERVAL_SECONDS) * 1000L;
    }

    public static boolean isFireShortcutEnabled(Context context) {
        return prefs(context).getBoolean(SHORTCUT_ENABLED, false);
    }

    public static int getIntervalSeconds(Context context) {
        return prefs(context).getInt(INTERVAL_SECONDS, DEFAULT_INTERVAL_SECONDS);
    }

    /**
     * Stores the settings a person typed in. The session token belongs to the old credentials,
     * so the next start logs in again.
     */
    public static void saveSettings(Context context, String serverAddress, String login, String password,
                                    int intervalSeconds, boolean shortcutEnabled) {
        // Removing the token in the same commit means no later read can see the new credentials
        // paired with the old token.
        prefs(context).edit().putString(SERVER_ADDRESS, serverAddress).putString(LOGIN, login)
                .putString(PASSWORD, password).putInt(INTERVAL_SECONDS, intervalSeconds)
                .putBoolean(SHORTCUT_ENABLED, shortcutEnabled).remove(TOKEN).commit();
    }

    public static String getToken(Context context) {
        return prefs(context).getString(TOKEN, "");
    }

    public static void setToken(Context context, String token) {
        prefs(context).edit().putString(TOKEN, token).commit();
    }

    /**
     * When no list is stored, or the stored JSON no longer parses, this returns a new empty
     * FireList instead of failing. A parse error is only logged.
     */
    public static synchronized FireList getFires(Context context) {
        String json = prefs(context).getString(FIRES, null);
        if (json != null) {
            try {
                return MAPPER.readValue(json, FireList.class);
            } catch (IOException e) {
                Log.e(TAG, "Stored fires unreadable", e);
            }
        }
        return new FireList();
    }

    /**
     * Not synchronized itself, but it is called only from the synchronized fire methods, which
     * already hold the class lock. A serialization error is logged and leaves the stored list
     * unchanged.
     */
    private static void saveFires(Context context, FireList fires) {
        try {
            prefs(context).edit().putString(FIRES, MAPPER.writeValueAsString(fires)).commit();
        } catch (IOException e) {
            Log.e(TAG, "Cannot store fires", e);
        }
    }

    public static synchronized void setNewFire(Context context, FireNotificationCoordinates coordinates) {
        FireList fires = getFires(context);
        FireNotificationCoordinatesWithTime fire = new FireNotificationCoordinatesWithTime();
        fire.setLongitude(coordinates.getLongitude());
        fire.setLatitude(coordinates.getLatitude());
        fire.setAddress(coordinates.getAddress());
        // Stamped with the device clock at the moment of storage; clearOldFires compares against
        // this value.
        fire.setTime(System.currentTimeMillis());
        fires.getList().add(fire);
        saveFires(context, fires);
    }

    /**
     * Drops fires received more than FIRE_LIFETIME_MS ago.
     */
    public static synchronized void clearOldFires(Context context) {
        FireList fires = getFires(context);
        // For example, at now = 100,000,000 ms the limit is 13,600,000, so a fire stored at
        // 13,000,000 is dropped and one stored at 14,000,000 is kept.
        long limit = System.currentTimeMillis() - FIRE_LIFETIME_MS;
        boolean changed = false;
        for (Iterator<FireNotificationCoordinatesWithTime> it = fires.getList().iterator(); it.hasNext(); ) {
            if (it.next().getTime() < limit) {
                it.remove();
                changed = true;
            }
        }
        // Nothing is written back when no fire has expired.
        if (changed) {
            saveFires(context, fires);
        }
    }

    public static synchronized void clearAllFires(Context context) {
        prefs(context).edit().remove(FIRES).commit();
    }

    /**
     * Removes the fires at the given position. The position may come back from map coordinates,
     * so coordinates match within SAME_FIRE_TOLERANCE.
     */
    public static synchronized void clearSingleFire(Context context, FireNotificationCoordinatesWithTime fire) {
        FireList fires = getFires(context);
        for (Iterator<FireNotificationCoordinatesWithTime> it = fires.getList().iterator(); it.hasNext(); ) {
            FireNotificationCoordinatesWithTime stored = it.next();
            // Both axes must differ by less than 0.0001 degrees: a stored 52.23010 matches a given
            // 52.23018 (difference 0.00008) but not 52.23025. Every stored fire inside the
            // tolerance is removed, so near-duplicates at one spot are cleared together.
            if (Math.abs(stored.getLongitude() - fire.getLongitude()) < SAME_FIRE_TOLERANCE
                    && Math.abs(stored.getLatitude() - fire.getLatitude()) < SAME_FIRE_TOLERANCE) {
                it.remove();
            }
        }
        // The list is written back even when nothing matched.
        saveFires(context, fires);
    }

    public static void saveUsersPositions(Context context, UserListItem[] users) {
        try {
            // Stored as a bare JSON array, which getSavedUsersPositions reads back as
            // UserListItem[].
            prefs(context).edit().putString(USERS, MAPPER.writeValueAsString(users)).commit();
        } catch (IOException e) {
            Log.e(TAG, "Cannot store user positions", e);
        }
    }

    /**
     * Returns null both when nothing was stored and when the stored JSON cannot be read, so a
     * caller cannot tell the two cases apart.
     */
    public static UserListItem[] getSavedUsersPositions(Context context) {
        String json = prefs(context).getString(USERS, null);
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, UserListItem[].class);
        } catch (IOException e) {
            Log.e(TAG, "Stored user positions unreadable", e);
            return null;
        }
    }

    public static void clearUsersPositions(Context context) {
        prefs(context).edit().remove(USERS).commit();
    }
}
