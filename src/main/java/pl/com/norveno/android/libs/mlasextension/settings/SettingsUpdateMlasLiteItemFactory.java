/*
 * Builds the update settings row, with its icon, title and description, only when the instance was
 * made with updatesOffered true. Otherwise create falls through to the base factory. The two
 * shared instances cover both cases.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsUpdateItemFactory;

/**
 * Application update row (id 12). DEFAULT_INSTANCE is the base behaviour, for builds whose
 * updates are turned off: it gives no row.
 */
public class SettingsUpdateMlasLiteItemFactory extends SettingsUpdateItemFactory {
    public static final SettingsUpdateMlasLiteItemFactory INSTANCE = new SettingsUpdateMlasLiteItemFactory(true);
    public static final SettingsUpdateMlasLiteItemFactory DEFAULT_INSTANCE = new SettingsUpdateMlasLiteItemFactory(false);

    /**
     * Fixed per instance, so the instance a build registers decides whether the row is offered.
     */
    private final boolean updatesOffered;

    protected SettingsUpdateMlasLiteItemFactory(boolean updatesOffered) {
        this.updatesOffered = updatesOffered;
    }

    @Override
    public SettingsAdapterItem create(Context context) {
        if (!updatesOffered) {
            return super.create(context);
        }
        return new SettingsAdapterItem(12, 0, R.drawable.settings_update, context.getString(R.string.settings_update_title), context.getString(R.string.settings_update_description), null);
    }
}
