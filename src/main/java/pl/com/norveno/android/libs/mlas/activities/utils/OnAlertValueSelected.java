/*
 * Click listener for a list of thresholds. Each pick writes the item's value to SharedPreferences,
 * marks it as selected in a PredefinedTimeValuesAdapter and shows its text in the field.
 * OnAlertValueTyped reuses storeValue for typed values.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import pl.com.norveno.android.libs.PredefinedTimeValuesAdapter;
import pl.com.norveno.android.libs.TimeValue;

/**
 * Stores the value picked from a drop-down list of thresholds under its key in the given
 * preferences file, and shows its text in the field.
 */
public class OnAlertValueSelected<T> implements AdapterView.OnItemClickListener {
    private final String prefsName;
    private final TextView view;
    private final String key;

    public OnAlertValueSelected(String prefsName, TextView view, String key) {
        this.prefsName = prefsName;
        this.view = view;
        this.key = key;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // The unchecked cast assumes the adapter holds TimeValue<T> items.
        TimeValue<T> item = (TimeValue<T>) parent.getItemAtPosition(position);
        storeValue(view.getContext(), prefsName, key, item.getValue());
        if (parent.getAdapter() instanceof PredefinedTimeValuesAdapter)
            ((PredefinedTimeValuesAdapter<T>) parent.getAdapter()).setSelectedValue(item.getValue());
        // Clears any error the field still shows, such as one set for a typed value that was out
        // of range.
        view.setError(null);
        view.setText(item.getDisplayValue());
    }

    static void storeValue(Context context, String prefsName, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        // The setter is chosen by runtime class: 30 as an Integer goes through putInt, while a
        // Double 2.5 matches no branch and is stored as the string "2.5".
        if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            editor.putString(key, String.valueOf(value));
        // apply changes the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }
}
