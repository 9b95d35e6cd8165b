/*
 * Registers the device's current Firebase Cloud Messaging token with the note sync server and
 * stores whether that worked. Each intent carries either a licence key or a ready cookie name and
 * value. A licence key is posted to the login path so the server's cookies fill a per-request
 * cookie store. Either way a cookie header results, and it goes with a JSON post of the token to
 * the update path. The shared static client runs requests synchronously on the service's worker
 * thread, so login finishes before the cookie store is read, and the register handler records the
 * outcome through NoteSettingsPersister. A partial wake lock keeps the CPU awake until the service
 * is destroyed.
 */
package pl.com.jalrovia.sync.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.PowerManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

import pl.com.jalrovia.R;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.commons.NoteSynchronizationHelper;
import pl.com.jalrovia.sync.models.FcmRegistrationModel;
import pl.com.jalrovia.sync.models.UserPublicKey;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class FcmTokenRegistrationService extends IntentService {

    /**
     * Intent extra keys: callers supply either LICENCE_KEY or both cookie extras, and the licence
     * key wins when both are present.
     */
    public static final String COOKIE_NAME = "cookieNameKey";
    public static final String COOKIE_VALUE = "cookieValueKey";
    public static final String LICENCE_KEY = "licenceKey";
    /**
     * Used for the connect, socket and response timeouts, in milliseconds.
     */
    private static final int TIMEOUT = 30_000;
    private static final String DEFAULT_CHARSET = HTTP.UTF_8;
    private static final String CONTENT_TYPE_JSON = "application/json";

    private static SyncHttpClient httpClient = new SyncHttpClient();

    private PowerManager.WakeLock wakeLock;
    /**
     * Reassigned on every intent that passes the input check, because one of the two branches
     * below always runs, so a header from an earlier intent is never reused.
     */
    private Header[] cookieHeader = null;

    public FcmTokenRegistrationService() {
        super(FcmTokenRegistrationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        acquireWakeLock();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        String licenceKey = intent.getStringExtra(LICENCE_KEY);
        String cookieName = intent.getStringExtra(COOKIE_NAME);
        String cookieValue = intent.getStringExtra(COOKIE_VALUE);
        // Nothing is sent unless a token exists and the caller gave either a licence key or a
        // complete cookie pair. A missing token leaves the stored FCM state untouched.
        if ((!StringUtils.isNullOrEmpty(refreshedToken)) && ((!StringUtils.isNullOrEmpty(licenceKey)) ||
                (!StringUtils.isNullOrEmpty(cookieName) && !StringUtils.isNullOrEmpty(cookieValue)))) {
            BasicCookieStore cookieStore = new BasicCookieStore();
            SyncHttpClient httpClient = prepareHttpClient(cookieStore);
            if (!StringUtils.isNullOrEmpty(licenceKey)) {
                // The synchronous client blocks here until login completes, so cookies the server
                // sets are already in cookieStore when prepareCookieHeader builds the header for
                // the server address.
                performLogin(httpClient, licenceKey);
                try {
                    cookieHeader = NoteSynchronizationHelper.prepareCookieHeader(cookieStore, getServerAddress());
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    cookieHeader = null;
                }
            } else if (!StringUtils.isNullOrEmpty(cookieName) && !StringUtils.isNullOrEmpty(cookieValue)) {
                // The caller's cookie name becomes the header name and its value the header value.
                cookieHeader = new Header[]{new BasicHeader(cookieName, cookieValue)};
            }
            // A null or empty header array skips registration and leaves the stored FCM state as
            // it was.
            if (cookieHeader != null && cookieHeader.length > 0) {
                try {
                    FcmRegistrationModel fcmRegistrationModel = new FcmRegistrationModel();
                    fcmRegistrationModel.setFcmToken(refreshedToken);
                    // Synchronous mode runs the callbacks on this thread before post returns, so
                    // the state is saved before onHandleIntent ends.
                    registerResponse.setUseSynchronousMode(true);
                    ByteArrayEntity registerRequest = new ByteArrayEntity(new ObjectMapper().writeValueAsString(fcmRegistrationModel).getBytes(DEFAULT_CHARSET));
                    registerRequest.setContentType(CONTENT_TYPE_JSON);
                    httpClient.post(this, getServerAddress() + getString(R.string.note_sync_path_update_fcm), cookieHeader, registerRequest, CONTENT_TYPE_JSON, registerResponse);
                } catch (UnsupportedEncodingException | JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        super.onDestroy();
    }

    /**
     * The lock is created once per service instance and acquired only when not already held.
     * Repeated intents therefore keep a single acquisition, which the one release in onDestroy
     * balances.
     */
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FcmTokenRegistrationService.class.getSimpleName() + "WakelockTag");
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        wakeLock.release();
    }

    private AsyncHttpResponseHandler loginResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                if (responseBody != null && responseBody.length > 0) {
                    UserPublicKey userPublicKey = new ObjectMapper().readValue(new String(responseBody), UserPublicKey.class);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

        }
    };

    /**
     * Posts the given string unchanged as the JSON login body. An encoding failure returns before
     * any request is made.
     */
    private void performLogin(SyncHttpClient httpClient, String loginJson) {
        ByteArrayEntity loginRequest;
        try {
            loginResponseHandler.setUseSynchronousMode(true);
            loginRequest = new ByteArrayEntity(loginJson.getBytes(DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        loginRequest.setContentType(CONTENT_TYPE_JSON);
        httpClient.post(this, getServerAddress() + getString(R.string.note_sync_path_login), loginRequest, CONTENT_TYPE_JSON, loginResponseHandler);
    }

    /**
     * Reconfigures the shared static client on every call and swaps in the fresh cookie store, so
     * cookies from an earlier registration do not carry into this one. Redirects, including
     * relative ones, are followed.
     */
    private SyncHttpClient prepareHttpClient(CookieStore cookieStore) {
        httpClient.setEnableRedirects(true, true);
        httpClient.setResponseTimeout(TIMEOUT);
        httpClient.setTimeout(TIMEOUT);
        httpClient.setConnectTimeout(TIMEOUT);
        httpClient.setCookieStore(cookieStore);
        return httpClient;
    }

    /**
     * Only HTTP 200 marks the token as registered. Another success code leaves the saved state
     * unchanged, while any failure sets it to false.
     */
    AsyncHttpResponseHandler registerResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if (statusCode == HttpStatus.SC_OK) {
                NoteSettingsPersister.setFcmState(FcmTokenRegistrationService.this, true);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            NoteSettingsPersister.setFcmState(FcmTokenRegistrationService.this, false);
        }
    };

    private String getServerAddress() {
        return getString(R.string.note_sync_server_address);
    }
}
