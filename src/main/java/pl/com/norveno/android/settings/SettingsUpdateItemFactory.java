package pl.com.norveno.android.settings;

import android.content.Context;

/**
 * Makes the application update row of the settings list; the base edition has none. The instance registered first stays in force; until one is registered the base one
 * is used.
 */
public class SettingsUpdateItemFactory {

    private static final SettingsUpdateItemFactory BASE_INSTANCE = new SettingsUpdateItemFactory();
    private static SettingsUpdateItemFactory instance;

    protected SettingsUpdateItemFactory() {
    }

    public static synchronized void registerInstance(SettingsUpdateItemFactory factory) {
        if (instance == null) {
            instance = factory;
        }
    }

    public static synchronized SettingsUpdateItemFactory getInstance() {
        return instance != null ? instance : BASE_INSTANCE;
    }

    /**
     * The row to show, or null when the edition has none.
     */
    public SettingsAdapterItem create(Context context) {
        return null;
    }
}
