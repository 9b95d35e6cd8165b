package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * Contract of a map toolbar item: a tap on it starts its tool.
 */
public interface MapToolStarter {
    void startMapTool(MapComponent mapViewComponent);
}
