package pl.com.norveno.android.libs.mlasextension.sync;

import android.content.Context;
import android.net.Uri;

import com.loopj.android.http.RequestParams;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SyncUtils {

    private SyncUtils() {
    }

    /**
     * The measurement server's login address. The stored login and password are not part of it:
     * they go in the form posted to it (see prepareLoginParams).
     */
    public static String prepareLoginUrl(Context context) {
        return Uri.parse(context.getString(R.string.synchronization_url) + context.getString(R.string.synchronization_login))
                .buildUpon()
                .build().toString();
    }

    /**
     * The stored login and password as the login form's parameters.
     */
    public static RequestParams prepareLoginParams() {
        AppProperties properties = AppProperties.getInstance();
        RequestParams params = new RequestParams();
        params.put("login", properties.getMeasurementServerLoginCredentials());
        params.put("password", properties.getMeasurementServerPassCredentials());
        return params;
    }
}
