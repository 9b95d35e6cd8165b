/*
 * Supplies the one shared notes settings entry for the Lite build, using this library's own icon
 * and texts.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsNotesItemFactory;

public class SettingsNotesMlasLiteItemFactory extends SettingsNotesItemFactory {
    public static final SettingsNotesMlasLiteItemFactory INSTANCE = new SettingsNotesMlasLiteItemFactory();

    /**
     * With a protected constructor, callers use INSTANCE, while subclasses can still be created.
     */
    protected SettingsNotesMlasLiteItemFactory() {
    }

    @Override
    public SettingsAdapterItem create(Context context) {
        return new SettingsAdapterItem(14, 0, R.drawable.notes_icon, context.getString(R.string.notes_setting_title), context.getString(R.string.notes_setting_description), null);
    }
}
