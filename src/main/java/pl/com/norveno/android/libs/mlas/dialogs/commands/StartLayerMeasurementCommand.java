package pl.com.norveno.android.libs.mlas.dialogs.commands;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Starts measuring on a layer of the map; the application's subclass does the work.
 */
public abstract class StartLayerMeasurementCommand implements Command {

    protected final MapComponent mapComponent;

    public StartLayerMeasurementCommand(MapComponent mapComponent) {
        this.mapComponent = mapComponent;
    }
}
