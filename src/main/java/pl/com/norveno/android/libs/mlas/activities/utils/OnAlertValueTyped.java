package pl.com.norveno.android.libs.mlas.activities.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Stores a whole number typed into a threshold field when it lies within [min, max]; otherwise the
 * field shows the given error message and nothing is stored.
 */
public class OnAlertValueTyped implements TextWatcher {
    private final TextView view;
    private final String prefsName;
    private final String key;
    private final int min;
    private final int max;
    private final int errorResId;

    public OnAlertValueTyped(TextView view, String prefsName, String key, int min, int max, int errorResId) {
        this.view = view;
        this.prefsName = prefsName;
        this.key = key;
        this.min = min;
        this.max = max;
        this.errorResId = errorResId;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        Integer value = parse(s.toString(), min, max);
        if (value == null) {
            view.setError(view.getContext().getString(errorResId));
            return;
        }
        view.setError(null);
        OnAlertValueSelected.storeValue(view.getContext(), prefsName, key, value);
    }

    /**
     * The typed whole number, or null when it is not one or lies outside [min, max].
     */
    static Integer parse(String text, int min, int max) {
        try {
            int value = Integer.parseInt(text.trim());
            return (value < min || value > max) ? null : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
