/*
 * Toolbar item with the forest address search icon and title; a tap shows the search dialog when
 * the context is an activity.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.app.Activity;
import android.content.Context;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.adressforestsearch.AdressForestSearchDialog;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Forest tools item that opens the forest address search dialog on the activity showing the map.
 */
public class AdressForestSearchToolbarItem extends ToolbarItem implements MapToolStarter {
    private final Context context;

    public AdressForestSearchToolbarItem(Context context) {
        super(R.drawable.toolbar_forest_address_search, R.string.adress_forest_search_title);
        this.context = context;
    }

    @Override
    public void startMapTool(MapComponent mapViewComponent) {
        // Only an activity supplies the fragment manager used below, so any other context makes
        // the tap do nothing.
        if (!(context instanceof Activity))
            return;
        Activity activity = (Activity) context;
        // A dialog already shown under the same tag blocks a second one, so repeated taps open at
        // most one.
        if (activity.getFragmentManager().findFragmentByTag(AdressForestSearchDialog.TAG) == null)
            new AdressForestSearchDialog().show(activity.getFragmentManager(), AdressForestSearchDialog.TAG);
    }
}
