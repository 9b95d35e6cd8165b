/*
 * Contract for a GPS reader, extending GpsReaderAdapter: a display name resource, a config dialog
 * or config activity intent chosen through getConfigType, and whether the reader is an advanced
 * GPS.
 */
package pl.com.norveno.android.libs.gps.service;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;

public interface GpsReader extends GpsReaderAdapter  {

    public enum ConfigType{
        NO_CONFIG,CONFIG_DIALOG,CONFIG_ACTIVITY

    }

    int getNameResId();

    DialogFragment getConfigDialog(Context context, GpsComponentConfigDialogFeedback gPSComponentConfigDialogFeedback);

    /**
     * Use if config activity is needed
     */
    Intent getConfigActivityIntent(Context context);

    ConfigType getConfigType();

    boolean isAdvancedGps();

}
