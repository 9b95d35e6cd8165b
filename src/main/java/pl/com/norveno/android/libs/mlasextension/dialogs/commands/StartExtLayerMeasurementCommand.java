/*
 * Starts layer measurement on the map by broadcasting the start intent, first making sure the
 * multimedia storage singleton exists, registered with the map component's application context.
 * FACTORY builds the command from a MapComponent passed as the first parameter.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.content.Intent;

import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.mapview.MapComponent;

public class StartExtLayerMeasurementCommand extends StartLayerMeasurementCommand {

    public static final StartLayerMeasurementCommandFacotry FACTORY = new Factory();

    public StartExtLayerMeasurementCommand(MapComponent mapComponent) {
        super(mapComponent);
    }

    @Override
    public void executeCommand() {
        // Registration is lazy: storage is registered only when no instance exists yet, so
        // repeated runs reuse it.
        if (MultimediaStorage.getInstance() == null) {
            MultimediaStorage.registerInstance(mapComponent.getAppContext());
        }
        // Sent without a backupFilePath extra, so no backup file is named to the receiver.
        Intent intent = new Intent("mapView:startLayerMeasurement");
        // The broadcast goes through MapComponent.getInstance() rather than the mapComponent
        // passed to the constructor.
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);

    }

    private static class Factory implements StartLayerMeasurementCommandFacotry {
        @Override
        public StartExtLayerMeasurementCommand createCommand(Object... params) {
            return new StartExtLayerMeasurementCommand((MapComponent) params[0]);
        }
    }
}
