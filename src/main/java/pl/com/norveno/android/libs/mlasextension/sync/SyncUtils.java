package pl.com.norveno.android.libs.mlasextension.sync;

import android.content.Context;
import android.net.Uri;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SyncUtils {

    private SyncUtils() {
    }

    /**
     * The measurement server's login address with the stored login and password as parameters.
     */
    public static String prepareLoginUrl(Context context) {
        AppProperties properties = AppProperties.getInstance();
        return Uri.parse(context.getString(R.string.synchronization_url) + context.getString(R.string.synchronization_login))
                .buildUpon()
                .appendQueryParameter("login", properties.getMeasurementServerLoginCredentials())
                .appendQueryParameter("password", properties.getMeasurementServerPassCredentials())
                .build().toString();
    }
}
