/*
 * Toolbar item that, on a tap, looks up the main map view in the activity held as context and runs
 * a new coordinates tool on it.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.app.Activity;
import android.content.Context;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.CoordinatesMapTool;

/**
 * Starts the coordinates tool on the main screen's map view.
 */
public class CoordinatesToolbarItem extends ToolbarItem implements MapToolStarter {
    private final Context context;

    public CoordinatesToolbarItem(Context context) {
        super(R.drawable.coord, R.string.coordinates_tool);
        this.context = context;
    }

    @Override
    public void startMapTool(MapComponent mapViewComponent) {
        if (!(context instanceof Activity))
            return;
        // The map view is found by id in the activity's layout, not taken from the passed
        // component. If the view is absent, nothing happens.
        MapViewBase mapView = (MapViewBase) ((Activity) context).findViewById(R.id.geo_main_mapView);
        if (mapView != null)
            mapView.executeCustomTool(new CoordinatesMapTool());
    }
}
