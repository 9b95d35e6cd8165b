package pl.com.norveno.android.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Makes the measurement server login row of the settings list (id 13). The instance registered first stays in force; until one is registered the base one
 * is used.
 */
public class SettingsLoginCredentialsItemFactory {

    private static final SettingsLoginCredentialsItemFactory BASE_INSTANCE = new SettingsLoginCredentialsItemFactory();
    private static SettingsLoginCredentialsItemFactory instance;

    protected SettingsLoginCredentialsItemFactory() {
    }

    public static synchronized void registerInstance(SettingsLoginCredentialsItemFactory factory) {
        if (instance == null) {
            instance = factory;
        }
    }

    public static synchronized SettingsLoginCredentialsItemFactory getInstance() {
        return instance != null ? instance : BASE_INSTANCE;
    }

    /**
     * The row to show, or null when the edition has none.
     */
    public SettingsAdapterItem create(Context context) {
        return new SettingsAdapterItem(13, 0, R.drawable.settings_login_credentials,
                context.getString(R.string.settings_login_credentials_title),
                context.getString(R.string.settings_login_credentials_description), null);
    }
}
