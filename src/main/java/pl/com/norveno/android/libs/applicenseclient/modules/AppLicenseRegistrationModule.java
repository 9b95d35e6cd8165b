/*
 * Keeps one process-wide licence client whose latest answer lives in the preferences "appLicense",
 * so state and message survive restarts. registerInstance must run first, and AppRelease must hold
 * a version before any check. checkLicense marks the state CHECKING, then runs checkLicenseNow on
 * its own thread. checkLicenseNow posts the device id and release as JSON and stores the server's
 * decision. The listener then gets the stored state and message on the main thread. Writes go
 * through store and reads through getState or getMessage; all three synchronize on the instance.
 */
package pl.com.norveno.android.libs.applicenseclient.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.com.norveno.android.libs.commons.android.AppRelease;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Licence client of the application. The module is registered at start and keeps the last
 * answer of the licence server; a check sends this device's id and the release to the server and
 * stores what the server decided. Only the server grants a licence: a refusal, an error or no
 * answer at all leave the application unlicensed.
 *
 * The server address is the setting "licenseServerUrl" of the preferences "appLicense", or
 * R.string.app_license_server_url while the setting is empty.
 */
public final class AppLicenseRegistrationModule {

    public enum LicenseState {
        /** No answer from the server yet. */
        UNKNOWN,
        /**
         * Stored while a request is in flight; checkLicenseNow replaces it with GRANTED, REFUSED
         * or ERROR.
         */
        CHECKING,
        GRANTED,
        REFUSED,
        /** The server could not be reached or gave no readable answer. */
        ERROR
    }

    public interface LicenseCheckListener {
        void onLicenseChecked(LicenseState state, String message);
    }

    public static final String PREFERENCES_NAME = "appLicense";
    public static final String SERVER_URL_KEY = "licenseServerUrl";
    /**
     * Holds the enum name written by store, which getState turns back with valueOf.
     */
    private static final String STATE_KEY = "licenseState";
    private static final String MESSAGE_KEY = "licenseMessage";
    /**
     * Applied to both connecting and reading, so a silent server ends as ERROR after at most about
     * 15 seconds for each stage.
     */
    private static final int TIMEOUT_MS = 15000;

    private static AppLicenseRegistrationModule instance;

    private final Context context;
    /**
     * Bound to the main looper, so whatever it posts runs on the main thread, whichever thread
     * posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AppLicenseRegistrationModule(Context context) {
        // Keeps the application context, which lives as long as the process, since the singleton
        // outlives any single screen.
        this.context = context.getApplicationContext();
    }

    public static synchronized void registerInstance(Context context) {
        // The first registration wins; later calls with another context are ignored.
        if (instance == null) {
            instance = new AppLicenseRegistrationModule(context);
        }
    }

    /**
     * Null until registerInstance.
     */
    public static synchronized AppLicenseRegistrationModule getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getServerUrl() {
        String url = prefs().getString(SERVER_URL_KEY, null);
        // Example: a stored "" or no stored value both give the resource address.
        return (url == null || url.isEmpty()) ? context.getString(R.string.app_license_server_url) : url;
    }

    public void setServerUrl(String url) {
        prefs().edit().putString(SERVER_URL_KEY, url).apply();
    }

    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Sends "" rather than null when the system gives no id.
        return id == null ? "" : id;
    }

    public synchronized LicenseState getState() {
        // Falls back to UNKNOWN before any check; the stored text always comes from store, so
        // valueOf sees only enum names.
        return LicenseState.valueOf(prefs().getString(STATE_KEY, LicenseState.UNKNOWN.name()));
    }

    public synchronized String getMessage() {
        return prefs().getString(MESSAGE_KEY, "");
    }

    public boolean isLicensed() {
        return getState() == LicenseState.GRANTED;
    }

    private synchronized void store(LicenseState state, String message) {
        // commit writes to disk before returning, so the state is persisted before the background
        // thread reads it back.
        prefs().edit().putString(STATE_KEY, state.name()).putString(MESSAGE_KEY, message).commit();
    }

    /**
     * Asks the server on a background thread; the listener is called on the main thread.
     */
    public void checkLicense(final LicenseCheckListener listener) {
        // Set before the thread starts, so getState reports CHECKING as soon as checkLicense
        // returns.
        store(LicenseState.CHECKING, "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkLicenseNow();
                // Reads the outcome back from the preferences that checkLicenseNow just wrote, not
                // from its return value.
                final LicenseState state = getState();
                final String message = getMessage();
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLicenseChecked(state, message);
                        }
                    });
                }
            }
        }, "AppLicenseCheck").start();
    }

    /**
     * Sends {"deviceId","appCode","appName"} as JSON and reads {"status","message"}: status
     * "GRANTED" licenses, "REFUSED" refuses; anything else is an error.
     */
    LicenseState checkLicenseNow() {
        // Performs network I/O on the calling thread, so callers use a background thread, as
        // checkLicense does. AppRelease must hold a version, since getVersion throws
        // IllegalStateException, which neither catch below handles.
        HttpURLConnection connection = null;
        try {
            JSONObject request = new JSONObject();
            request.put("deviceId", getDeviceId());
            request.put("appCode", AppRelease.getVersion().code);
            request.put("appName", AppRelease.getVersion().name);
            byte[] body = request.toString().getBytes("UTF-8");

            // A malformed address raises MalformedURLException, an IOException, so it ends as
            // ERROR with the no-connection message.
            connection = (HttpURLConnection) new URL(getServerUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }

            int code = connection.getResponseCode();
            // Error codes (400 and up) have their body read from the error stream, so a refusal
            // sent as, say, 403 with {"status":"REFUSED"} is still read.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            JSONObject answer = new JSONObject(readAll(in));
            String status = answer.optString("status");
            String message = answer.optString("message");
            // GRANTED counts only with HTTP 200, while REFUSED counts at any code. Example: 500
            // with "GRANTED" falls through to ERROR, and 403 with "REFUSED" stores REFUSED.
            if ("GRANTED".equals(status) && code == HttpURLConnection.HTTP_OK) {
                store(LicenseState.GRANTED, message);
            } else if ("REFUSED".equals(status)) {
                store(LicenseState.REFUSED, message);
            } else {
                store(LicenseState.ERROR, context.getString(R.string.app_license_invalid_answer));
            }
        } catch (IOException e) {
            store(LicenseState.ERROR, context.getString(R.string.app_license_no_connection));
        } catch (JSONException e) {
            // Covers a body that is not JSON, including the "" readAll gives when no stream is
            // available.
            store(LicenseState.ERROR, context.getString(R.string.app_license_invalid_answer));
        } finally {
            // Runs on success and on both caught failures, releasing the connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Returns what was just stored, read back through the synchronized getState.
        return getState();
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            // An absent stream gives "", which the caller's JSON parsing rejects.
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int read;
            while ((read = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toString("UTF-8");
        } finally {
            // The stream is closed even if a read fails; the IOException still reaches
            // checkLicenseNow.
            in.close();
        }
    }
}
