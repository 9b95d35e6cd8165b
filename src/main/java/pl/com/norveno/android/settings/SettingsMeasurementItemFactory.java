package pl.com.norveno.android.settings;

import android.content.Context;

/**
 * Makes the measurement settings row of the settings list; the base edition has none. The instance registered first stays in force; until one is registered the base one
 * is used.
 */
public class SettingsMeasurementItemFactory {

    private static final SettingsMeasurementItemFactory BASE_INSTANCE = new SettingsMeasurementItemFactory();
    private static SettingsMeasurementItemFactory instance;

    protected SettingsMeasurementItemFactory() {
    }

    public static synchronized void registerInstance(SettingsMeasurementItemFactory factory) {
        if (instance == null) {
            instance = factory;
        }
    }

    public static synchronized SettingsMeasurementItemFactory getInstance() {
        return instance != null ? instance : BASE_INSTANCE;
    }

    /**
     * The row to show, or null when the edition has none.
     */
    public SettingsAdapterItem create(Context context) {
        return null;
    }
}
