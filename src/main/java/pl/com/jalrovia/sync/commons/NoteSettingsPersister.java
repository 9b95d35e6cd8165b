package pl.com.jalrovia.sync.commons;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Notes synchronization settings: the owner id given by the server at login, the user's RSA key
 * pair (Base64), and the flags shown on the notes lists.
 */
public class NoteSettingsPersister {
    private static final String PREFERENCES = "notes_sync_preferences";
    private static final String OWNER_ID = "notes_owner_id";
    private static final String LAST_KNOWN_OWNER_ID = "notes_last_known_owner_id";
    private static final String PRIVATE_KEY = "notes_private_key";
    private static final String PUBLIC_KEY = "notes_public_key";
    private static final String NOTES_SYNC_NEEDED = "notes_sync_needed";
    private static final String RECOMMENDATIONS_SYNC_NEEDED = "recommendations_sync_needed";
    private static final String KEY_AUTO_BACKUP = "key_auto_backup";
    private static final String FCM_STATE = "fcm_registered";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * @return the owner id of the logged-in user, or -1 before the first login
     */
    public static long getNotesOwnerID(Context context) {
        return prefs(context).getLong(OWNER_ID, -1);
    }

    public static void setNotesOwnerID(Context context, long ownerId) {
        prefs(context).edit().putLong(OWNER_ID, ownerId).commit();
    }

    public static long getLastKnownNotesOwnerID(Context context) {
        return prefs(context).getLong(LAST_KNOWN_OWNER_ID, -1);
    }

    public static void setLastKnownNotesOwnerID(Context context, long ownerId) {
        prefs(context).edit().putLong(LAST_KNOWN_OWNER_ID, ownerId).commit();
    }

    public static String getPrivateKey(Context context) {
        return prefs(context).getString(PRIVATE_KEY, null);
    }

    public static String getPublicKey(Context context) {
        return prefs(context).getString(PUBLIC_KEY, null);
    }

    public static void setKeys(Context context, String privateKey, String publicKey) {
        prefs(context).edit().putString(PRIVATE_KEY, privateKey).putString(PUBLIC_KEY, publicKey).commit();
    }

    public static boolean isNotesSyncNeeded(Context context) {
        return prefs(context).getBoolean(NOTES_SYNC_NEEDED, false);
    }

    public static void setNotesSyncNeeded(Context context, boolean needed) {
        prefs(context).edit().putBoolean(NOTES_SYNC_NEEDED, needed).commit();
    }

    public static boolean isRecommendationsSyncNeeded(Context context) {
        return prefs(context).getBoolean(RECOMMENDATIONS_SYNC_NEEDED, false);
    }

    public static void setRecommendationsSyncNeeded(Context context, boolean needed) {
        prefs(context).edit().putBoolean(RECOMMENDATIONS_SYNC_NEEDED, needed).commit();
    }

    public static boolean isKeyAutoBackup(Context context) {
        return prefs(context).getBoolean(KEY_AUTO_BACKUP, false);
    }

    public static void setKeyAutoBackup(Context context, boolean autoBackup) {
        prefs(context).edit().putBoolean(KEY_AUTO_BACKUP, autoBackup).commit();
    }

    public static boolean getFcmState(Context context) {
        return prefs(context).getBoolean(FCM_STATE, false);
    }

    public static void setFcmState(Context context, boolean registered) {
        prefs(context).edit().putBoolean(FCM_STATE, registered).commit();
    }
}
