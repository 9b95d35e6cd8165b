/*
 * Shows a fresh CrashReportDialog on the given fragment manager under CrashReportDialog.TAG.
 * FACTORY creates the command from a parameter list whose first entry is the manager.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.app.FragmentManager;

import pl.com.norveno.android.libs.mlas.dialogs.CrashReportDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;

public class ShowMlasProCrashReportDialogCommand extends ShowCrashReportDialogCommand {

    public static final ShowCrashReportDialogCommandFactory FACTORY = new Factory();

    public ShowMlasProCrashReportDialogCommand(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public void executeCommand() {
        final CrashReportDialog crashReportDialog = new CrashReportDialog();

        // No existing dialog is looked up or removed first, so repeated runs can stack instances
        // under the same tag.
        crashReportDialog.show(fragmentManager, CrashReportDialog.TAG);
    }

    private static class Factory implements ShowCrashReportDialogCommandFactory {
        @Override
        public ShowMlasProCrashReportDialogCommand createCommand(Object... params) {
            // The first parameter is cast to FragmentManager; an empty array or a wrong type
            // throws.
            return new ShowMlasProCrashReportDialogCommand((FragmentManager) params[0]);
        }
    }
}
