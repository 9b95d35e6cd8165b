package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Context (ring) toolbar item that adds the long-pressed place as a goto target and selects it.
 */
public class GotoPointContextToolbarItem extends ToolbarItem implements ContextToolStarter {

    public GotoPointContextToolbarItem() {
        super(R.drawable.toolbar_context_goto_point, R.string.screens_context_goto_point);
    }

    @Override
    public void startContextTool(MapComponent mapViewComponent, PointF touchPoint) {
        mapViewComponent.getGotoPointComponent().addScreenPointAndSelect(touchPoint.x, touchPoint.y);
    }
}
