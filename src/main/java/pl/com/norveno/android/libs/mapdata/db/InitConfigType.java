package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;

import pl.com.norveno.android.libs.R;

/**
 * Konfiguracja startowa aplikacji: skąd pochodzą bazy projektu. Odczytywana z zasobu
 * {@code init_config_type}.
 */
public final class InitConfigType {

    /** Meta database copied from the assets; vector database created and seeded. */
    public static final String TYPE_MLAS = "mlas";

    /** Both databases copied from the assets. */
    public static final String TYPE_TMAP = "tmap";

    /** Meta database copied from the assets. */
    public static final String TYPE_WAMBAF = "wambaf";

    private InitConfigType() {
    }

    public static String getCurrentConfig(Context context) {
        return context.getString(R.string.init_config_type);
    }
}
