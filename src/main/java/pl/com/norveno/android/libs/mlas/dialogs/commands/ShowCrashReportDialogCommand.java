/*
 * A command object that only holds a FragmentManager, given to the constructor or as the first
 * argument of FACTORY; running it has no effect.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.app.FragmentManager;

import pl.com.norveno.android.libs.commons.commands.Command;

public class ShowCrashReportDialogCommand implements Command {
    public static final ShowCrashReportDialogCommandFactory FACTORY =
        new ShowCrashReportDialogCommandFactory() {
            @Override
            public ShowCrashReportDialogCommand createCommand(Object... args) {
                // args[0] must be a FragmentManager: with no arguments this throws
                // ArrayIndexOutOfBoundsException, and with another type it throws
                // ClassCastException.
                return new ShowCrashReportDialogCommand((FragmentManager) args[0]);
            }
        };

    protected final FragmentManager fragmentManager;

    public ShowCrashReportDialogCommand(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void executeCommand() {
        // Intentionally does nothing.
    }
}
