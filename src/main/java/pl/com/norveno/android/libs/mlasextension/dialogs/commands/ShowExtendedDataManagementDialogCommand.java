/*
 * Opens DataExtendedDialog for a project URI and registers it under the base DataDialog.TAG, so a
 * lookup by that tag returns this subclass. FACTORY builds the command from an untyped argument
 * list.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.app.Activity;
import android.app.FragmentTransaction;

import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.DataExtendedDialog;

public class ShowExtendedDataManagementDialogCommand extends ShowDataManagementDialogCommand {

    public static final ShowDataManagementDialogCommandFactory FACTORY = new Factory();

    public ShowExtendedDataManagementDialogCommand(Activity activity, String projectUri, boolean isUpdate) {
        super(activity, projectUri, isUpdate);
    }

    @Override
    public void executeCommand() {

        final DataExtendedDialog dataExtendedDialog = new DataExtendedDialog();

        // The project URI and update flag are set on the dialog before the transaction adds it.
        dataExtendedDialog.setProjectUri(projectUri, isUpdate);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(dataExtendedDialog, DataDialog.TAG);
        // commitAllowingStateLoss avoids an exception when state has already been saved, but this
        // transaction may then be lost when the activity is restored.
        transaction.commitAllowingStateLoss();

    }

    private static class Factory implements ShowDataManagementDialogCommandFactory {
        @Override
        public ShowDataManagementDialogCommand createCommand(Object... params) {

            // Arguments are read in the order activity, URI, update flag. A null third value
            // throws when it is unboxed to boolean.
            return new ShowExtendedDataManagementDialogCommand((Activity) params[0], (String) params[1], (Boolean) params[2]);
        }
    }
}
