package pl.com.norveno.android.libs.mlas.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    /**
     * Creates the shared client only once. Later calls keep the first client and ignore the token
     * they pass, until clearClient drops it.
     */
    public static void init(String accessToken) {
        if (sDbxClient == null) {
            // Create Dropbox client
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            sDbxClient = new DbxClientV2(config, accessToken);
        }
    }

    /**
     * Callers must run init first, or this throws IllegalStateException.
     */
    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }

    /**
     * Drops the shared client, so the next init creates one with the token it passes.
     */
    public static void clearClient() {
        sDbxClient = null;
    }

}
