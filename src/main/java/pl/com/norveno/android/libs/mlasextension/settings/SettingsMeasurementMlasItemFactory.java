/*
 * Builds the measurement settings row with id 10, its icon, and its localized title and
 * description, in place of the base factory's row. One shared INSTANCE is exposed, and subclasses
 * can still use the protected constructor.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;

/**
 * Measurement settings row (id 10) of this edition; it opens the measurement tool settings.
 */
public class SettingsMeasurementMlasItemFactory extends SettingsMeasurementItemFactory {
    public static final SettingsMeasurementMlasItemFactory INSTANCE = new SettingsMeasurementMlasItemFactory();

    protected SettingsMeasurementMlasItemFactory() {
    }

    @Override
    public SettingsAdapterItem create(Context context) {
        return new SettingsAdapterItem(10, 0, R.drawable.settings_measurement, context.getString(R.string.settings_measurement_title), context.getString(R.string.settings_measurement_description), null);
    }
}
