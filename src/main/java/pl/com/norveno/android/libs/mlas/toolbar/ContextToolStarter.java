package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * Contract of a context (ring) toolbar item: a tap starts its tool for the screen point that was
 * long-pressed.
 */
public interface ContextToolStarter {
    void startContextTool(MapComponent mapViewComponent, PointF touchPoint);
}
