/*
 * Toolbar entry with a print icon and title; starting it sends a local "mapView:printMap"
 * broadcast through the shared MapComponent instance rather than the component passed in.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Intent;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class PrintMapToolbarItem extends ToolbarItem implements MapToolStarter {
    public PrintMapToolbarItem() {
        super(R.drawable.baseline_print_black_48, R.string.map_print);
    }

    @Override
    public void startMapTool(MapComponent mapViewComponent) {
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("mapView:printMap"));
    }
}
