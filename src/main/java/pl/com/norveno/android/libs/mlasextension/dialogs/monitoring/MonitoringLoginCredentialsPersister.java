/*
 * Reads and writes the three monitoring settings in one private SharedPreferences file. Each
 * getter falls back to an empty string when nothing has been saved, and getServerAddress
 * normalizes the stored address before the login and transfer paths are appended.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Login, password and address of the monitoring server, kept in the app's preferences.
 */
public class MonitoringLoginCredentialsPersister {

    private static final String PREFS = "pl.com.norveno.android.monitoring_login";
    private static final String LOGIN_KEY = "monitoringServerLogin";
    private static final String PASS_KEY = "monitoringServerPass";
    private static final String ADDRESS_KEY = "monitoringServerAddress";

    /**
     * Offers static access only, so no instances are made.
     */
    private MonitoringLoginCredentialsPersister() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getServerLoginString(Context context) {
        return prefs(context).getString(LOGIN_KEY, "");
    }

    public static String getServerPassString(Context context) {
        return prefs(context).getString(PASS_KEY, "");
    }

    public static String getServerAddressString(Context context) {
        return prefs(context).getString(ADDRESS_KEY, "");
    }

    /**
     * The address without a trailing slash, ready for the download paths to be appended.
     */
    public static String getServerAddress(Context context) {
        // Trims the spaces first, then strips every trailing slash: " srv/app// ", for example,
        // gives "srv/app", and an empty value stays empty.
        String address = getServerAddressString(context).trim();
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        return address;
    }

    public static void saveCredentials(Context context, String login, String pass, String address) {
        // apply writes to disk in the background, while reads through these preferences see the
        // new values at once.
        prefs(context).edit()
                .putString(LOGIN_KEY, login)
                .putString(PASS_KEY, pass)
                .putString(ADDRESS_KEY, address)
                .apply();
    }
}
