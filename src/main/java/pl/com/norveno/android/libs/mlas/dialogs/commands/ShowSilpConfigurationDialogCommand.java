/*
 * Shows the connection configuration dialog at most once per FragmentManager: pending transactions
 * are run first, and the dialog is added under its tag only when no fragment with that tag is
 * found.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.dialogs.SilpConnectionDialog;

public class ShowSilpConfigurationDialogCommand implements Command {
    private final FragmentManager fragmentManager;

    public ShowSilpConfigurationDialogCommand(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }


    @Override
    public void executeCommand() {
        // Running pending transactions first makes a dialog added by a not-yet-executed
        // transaction visible to the tag lookup, so two quick calls do not add two dialogs.
        fragmentManager.executePendingTransactions();
        if (fragmentManager.findFragmentByTag(SilpConnectionDialog.TAG) != null) {
            return;
        }
        SilpConnectionDialog silpConnectionDialog = new SilpConnectionDialog();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The tag is checked first, so only one dialog is added.
        ft.add(silpConnectionDialog, SilpConnectionDialog.TAG);
        // Unlike commit(), this does not throw IllegalStateException once the host has saved its
        // state.
        ft.commitAllowingStateLoss();
    }

    
}
