/*
 * Supplies the settings list with one fixed row: id 2, the data icon, and the localized data title
 * and description. A single shared INSTANCE is exposed, and the protected constructor still lets
 * subclasses be made.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsDataItemFactory;

/**
 * Data management row (id 2) of this edition.
 */
public class SettingsDataMlasLiteItemFactory extends SettingsDataItemFactory {
    public static final SettingsDataMlasLiteItemFactory INSTANCE = new SettingsDataMlasLiteItemFactory();

    protected SettingsDataMlasLiteItemFactory() {
    }

    @Override
    public SettingsAdapterItem create(Context context) {
        return new SettingsAdapterItem(2, 0, R.drawable.settings_data, context.getString(R.string.data), context.getString(R.string.data_description), null);
    }
}
