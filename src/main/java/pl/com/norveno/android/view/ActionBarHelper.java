/*
 * Returns the action bar height in pixels by resolving the theme's actionBarSize attribute and
 * converting its dimension with the display metrics.
 */
package pl.com.norveno.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class ActionBarHelper {
    public static int getActionBarHeight(Context context) {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        Resources.Theme appTheme = context.getTheme();

        // When the theme does not resolve the attribute, the height stays 0, and the caller gets
        // 0.
        if (appTheme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, displaymetrics);
        }

        if (actionBarHeight == 0)
        {
            if (appTheme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, displaymetrics);
            }
        }

        return actionBarHeight;
    }
}
