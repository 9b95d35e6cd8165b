/*
 * Lets the application decide how the measurement command is built from untyped arguments.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import pl.com.norveno.android.libs.commons.commands.Command;

public interface StartLayerMeasurementCommandFacotry {
    /** params[0]: the MapComponent. */
    Command createCommand(Object... params);
}
