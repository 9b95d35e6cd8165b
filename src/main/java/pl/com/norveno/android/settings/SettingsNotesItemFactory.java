package pl.com.norveno.android.settings;

import android.content.Context;

/**
 * Makes the notes settings row of the settings list; the base edition has none. The instance registered first stays in force; until one is registered the base one
 * is used.
 */
public class SettingsNotesItemFactory {

    private static final SettingsNotesItemFactory BASE_INSTANCE = new SettingsNotesItemFactory();
    private static SettingsNotesItemFactory instance;

    protected SettingsNotesItemFactory() {
    }

    public static synchronized void registerInstance(SettingsNotesItemFactory factory) {
        if (instance == null) {
            instance = factory;
        }
    }

    public static synchronized SettingsNotesItemFactory getInstance() {
        return instance != null ? instance : BASE_INSTANCE;
    }

    /**
     * The row to show, or null when the edition has none.
     */
    public SettingsAdapterItem create(Context context) {
        return null;
    }
}
