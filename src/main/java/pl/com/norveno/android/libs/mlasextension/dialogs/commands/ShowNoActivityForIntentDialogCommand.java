/*
 * Shows NoActivityForIntentDialog for an array of external intents, first removing any dialog
 * under the same tag so only one is shown. It implements Command directly and keeps its own
 * fragment manager and intents instead of extending a base command.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;

public class ShowNoActivityForIntentDialogCommand implements Command {

    private final FragmentManager fragmentManager;
    /**
     * Handed to each new dialog through setIntents on every run.
     */
    private final NoActivityForIntentDialog.ExternalIntents[] intents;

    public ShowNoActivityForIntentDialogCommand(FragmentManager fragmentManager, NoActivityForIntentDialog.ExternalIntents[] intents) {
        this.fragmentManager = fragmentManager;
        this.intents = intents;
    }

    @Override
    public void executeCommand() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment previous = fragmentManager.findFragmentByTag(NoActivityForIntentDialog.TAG);

        // The removal is done in the same transaction as the add, so the old dialog never coexists
        // with the new one.
        if (previous != null) {
            transaction.remove(previous);
        }

        NoActivityForIntentDialog intentDialog = new NoActivityForIntentDialog();
        intentDialog.setIntents(intents);

        transaction.add(intentDialog, NoActivityForIntentDialog.TAG);
        // A state-loss commit does not throw after the host has saved its state, but the change
        // may not survive restoration.
        transaction.commitAllowingStateLoss();
    }
}
