package pl.com.norveno.android.settings;

import android.content.Context;

/**
 * Makes the data management row of the settings list. The instance registered first stays in force; until one is registered the base one
 * is used.
 */
public class SettingsDataItemFactory {

    private static final SettingsDataItemFactory BASE_INSTANCE = new SettingsDataItemFactory();
    private static SettingsDataItemFactory instance;

    protected SettingsDataItemFactory() {
    }

    public static synchronized void registerInstance(SettingsDataItemFactory factory) {
        if (instance == null) {
            instance = factory;
        }
    }

    public static synchronized SettingsDataItemFactory getInstance() {
        return instance != null ? instance : BASE_INSTANCE;
    }

    /**
     * The row to show, or null when the edition has none.
     */
    public SettingsAdapterItem create(Context context) {
        return null;
    }
}
