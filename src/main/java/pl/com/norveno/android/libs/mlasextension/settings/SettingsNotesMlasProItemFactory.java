package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.jalrovia.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsNotesItemFactory;

/**
 * Pro variant of the notes settings entry. Its icon comes from pl.com.jalrovia resources and its
 * texts from pdfprint resources.
 */
public class SettingsNotesMlasProItemFactory extends SettingsNotesItemFactory {
    public static final SettingsNotesMlasProItemFactory INSTANCE = new SettingsNotesMlasProItemFactory();

    protected SettingsNotesMlasProItemFactory() {
    }

    @Override
    public SettingsAdapterItem create(Context context) {
        return new SettingsAdapterItem(14, 0, R.drawable.notes_icon, context.getString(pl.com.jaldetra.pdfprint.R.string.notes_setting_title), context.getString(pl.com.jaldetra.pdfprint.R.string.notes_setting_description), null);
    }
}
