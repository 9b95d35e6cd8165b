/*
 * Fills intent-picker rows from the base select-dialog item layout. Each row's text view gets the
 * item's label, with its icon as a left compound drawable. The icon is scaled to a square of the
 * small forced button size, spaced from the label by 8 dp.
 */
package pl.com.norveno.android.libs.commons.dialogs.intentpickers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.com.norveno.android.libs.commons.R;

/**
 * Rows with the application's icon left of its label.
 */
class IntentPickerItemsAdapter extends ArrayAdapter<IntentPickerItem> {

    private static final int COMPOUND_DRAWABLE_PADDING_DIP = 8;
    private final int drawableDimension;

    IntentPickerItemsAdapter(Context context, List<IntentPickerItem> objects) {
        super(context, android.R.layout.select_dialog_item, android.R.id.text1, objects);
        // getDimension gives pixels as a float; the cast drops the fraction.
        drawableDimension = (int) context.getResources().getDimension(R.dimen.button_size_forced_small);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        IntentPickerItem item = getItem(position);
        if (item.icon != null) {
            // setCompoundDrawables draws using the drawable's own bounds, so they are set here to
            // the forced square size. The same shared Drawable is resized on each bind.
            item.icon.setBounds(0, 0, drawableDimension, drawableDimension);
        }
        tv.setCompoundDrawables(item.icon, null, null, null);
        tv.setText(item.label);
        tv.setCompoundDrawablePadding(
                (int) ((getContext().getResources().getDisplayMetrics().density * COMPOUND_DRAWABLE_PADDING_DIP) + 0.5f));
        return view;
    }
}
