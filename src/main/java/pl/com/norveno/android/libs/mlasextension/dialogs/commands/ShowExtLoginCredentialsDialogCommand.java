/*
 * A factory-built command that shows the server login credentials dialog through a given fragment
 * manager, replacing any instance already registered under the dialog's tag. The static FACTORY
 * lets callers that know only the base command type get this variant.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommandFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.ServerLoginCredentialsDialog;

public class ShowExtLoginCredentialsDialogCommand extends ShowLoginCredentialsDialogCommand {

    public static final ShowLoginCredentialsDialogCommandFactory FACTORY = new Factory();

    public ShowExtLoginCredentialsDialogCommand(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public void executeCommand() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment previous = fragmentManager.findFragmentByTag(ServerLoginCredentialsDialog.TAG);

        // Removing the old dialog and adding the new one in one transaction keeps at most one
        // dialog under this tag.
        if (previous != null) {
            transaction.remove(previous);
        }
        ServerLoginCredentialsDialog loginCredentialsDialog = new ServerLoginCredentialsDialog();

        transaction.add(loginCredentialsDialog, ServerLoginCredentialsDialog.TAG);
        // A plain commit throws IllegalStateException if it is called after the host has saved its
        // state.
        transaction.commit();
    }

    private static class Factory implements ShowLoginCredentialsDialogCommandFactory {
        @Override
        public ShowLoginCredentialsDialogCommand createCommand(Object... params) {
            // params[0] must be a FragmentManager. A missing first argument, or one of another
            // type, throws.
            return new ShowExtLoginCredentialsDialogCommand((FragmentManager) params[0]);
        }
    }

}
