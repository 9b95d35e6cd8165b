package pl.com.norveno.android.libs.mlas.dialogs.commands;

import pl.com.norveno.android.libs.commons.commands.Command;

public interface ShowDataManagementDialogCommandFactory {
    /** args: Activity, project file name (or null), Boolean update only. */
    Command createCommand(Object... args);
}
