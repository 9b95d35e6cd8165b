package pl.com.norveno.android.libs.commons.dialogs.intentpickers;

import android.graphics.drawable.Drawable;

/**
 * One application offered in an intent picker: its icon and label.
 */
class IntentPickerItem {
    public final Drawable icon;
    public final CharSequence label;

    IntentPickerItem(Drawable icon, CharSequence label) {
        this.icon = icon;
        this.label = label;
    }
}
