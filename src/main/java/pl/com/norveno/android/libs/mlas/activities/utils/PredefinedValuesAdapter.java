package pl.com.norveno.android.libs.mlas.activities.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.PredefinedTimeValuesAdapter;
import pl.com.norveno.android.libs.TimeValue;

/**
 * Drop-down adapter of GPS alert thresholds; the same as the track log interval adapter.
 */
public class PredefinedValuesAdapter<T> extends PredefinedTimeValuesAdapter<T> {
    public PredefinedValuesAdapter(Context context, List<GpsAlertValue<T>> values) {
        super(context, new ArrayList<TimeValue<T>>(values));
    }
}
