package pl.com.norveno.android.libs.mlas.activities.utils;

import pl.com.norveno.android.libs.TimeValue;

/**
 * A GPS alert threshold offered in a drop-down list, with the text shown for it.
 */
public class GpsAlertValue<T> extends TimeValue<T> {
    public GpsAlertValue(T value, String displayValue) {
        super(value, displayValue);
    }
}
