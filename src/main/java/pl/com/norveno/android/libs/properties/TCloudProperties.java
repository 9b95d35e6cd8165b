package pl.com.norveno.android.libs.properties;

import android.content.Context;

/**
 * tCloud settings kept beside the application's own: the id of the private map used for the
 * tCloud area preview.
 */
public final class TCloudProperties {

    private static final String PREFERENCES_NAME = "tCloud";
    private static final String OSM_MAP_ID_KEY = "osmMapId";

    private TCloudProperties() {
    }

    /**
     * -1 while no preview map is stored.
     */
    public static int getOSMMapId(Context context) {
        return AppPreferences.getInstance(context, PREFERENCES_NAME).getShared().getInt(OSM_MAP_ID_KEY, -1);
    }

    public static void setOSMMapId(Context context, int mapId) {
        AppPreferences.getInstance(context, PREFERENCES_NAME).getShared().edit().putInt(OSM_MAP_ID_KEY, mapId).apply();
    }
}
