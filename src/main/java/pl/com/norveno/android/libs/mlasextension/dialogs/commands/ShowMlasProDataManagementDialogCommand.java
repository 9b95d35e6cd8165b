/*
 * Opens MLasProDataDialog with both import sections switched on through its argument bundle, then
 * passes it the project URI and update flag. The dialog is added under DataDialog.TAG, so lookups
 * by the shared data-dialog tag find it. FACTORY builds the command from an activity, a URI and a
 * Boolean in that order.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;

import pl.com.norveno.android.apps.mlaspro7.dialog.MLasProDataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;

public class ShowMlasProDataManagementDialogCommand extends ShowDataManagementDialogCommand {

    public static final ShowDataManagementDialogCommandFactory FACTORY = new Factory();

    public ShowMlasProDataManagementDialogCommand(Activity activity, String projectUri, boolean isUpdate) {
        super(activity, projectUri, isUpdate);
    }

    @Override
    public void executeCommand() {

        final MLasProDataDialog dataDialog = new MLasProDataDialog();

        Bundle arguments = new Bundle();
        // Both keys, dataImportVisibilityKey and dataSilpImportVisibilityKey, are always written
        // as true by this command.
        arguments.putBoolean("dataImportVisibilityKey", true);
        arguments.putBoolean("dataSilpImportVisibilityKey", true);
        // Arguments are set before the transaction adds the fragment, while the framework still
        // accepts them.
        dataDialog.setArguments(arguments);

        dataDialog.setProjectUri(projectUri, isUpdate);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(dataDialog, DataDialog.TAG);
        // A state-loss commit does not throw after the host has saved its state, but the added
        // dialog may not survive a restore.
        transaction.commitAllowingStateLoss();

    }

    private static class Factory implements ShowDataManagementDialogCommandFactory {
        @Override
        public ShowDataManagementDialogCommand createCommand(Object... params) {

            // A null Boolean in the third position throws when it is unboxed; casts on the first
            // two throw on wrong types.
            return new ShowMlasProDataManagementDialogCommand((Activity) params[0], (String) params[1], (Boolean) params[2]);
        }
    }
}
