package pl.com.norveno.android.libs.mlas.dialogs.commands;

import pl.com.norveno.android.libs.commons.commands.Command;

public interface ShowLoginCredentialsDialogCommandFactory {
    /** args[0]: the FragmentManager the dialog is shown in. */
    Command createCommand(Object... args);
}
