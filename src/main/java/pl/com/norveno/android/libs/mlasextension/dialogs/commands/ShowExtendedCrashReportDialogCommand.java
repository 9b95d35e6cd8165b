/*
 * Shows a new CrashReportDialog under its TAG on the fragment manager passed in. The static
 * FACTORY lets callers build the command from the base command factory type.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.app.FragmentManager;

import pl.com.norveno.android.libs.mlas.dialogs.CrashReportDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;

public class ShowExtendedCrashReportDialogCommand extends ShowCrashReportDialogCommand {

    public static final ShowCrashReportDialogCommandFactory FACTORY = new Factory();

    public ShowExtendedCrashReportDialogCommand(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public void executeCommand() {
        final CrashReportDialog crashReportDialog = new CrashReportDialog();

        // show() does not check for a dialog already under the tag, so each call adds another
        // instance.
        crashReportDialog.show(fragmentManager, CrashReportDialog.TAG);
    }

    private static class Factory implements ShowCrashReportDialogCommandFactory {
        @Override
        public ShowExtendedCrashReportDialogCommand createCommand(Object... params) {
            // Expects a FragmentManager as the first parameter. Any other argument shape throws at
            // the cast or at the index.
            return new ShowExtendedCrashReportDialogCommand((FragmentManager) params[0]);
        }
    }
}
