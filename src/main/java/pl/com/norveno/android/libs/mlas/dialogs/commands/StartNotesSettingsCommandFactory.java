package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.content.Context;

import pl.com.norveno.android.libs.commons.commands.Command;

public interface StartNotesSettingsCommandFactory {
    /** params[0]: the activity the settings are opened from. */
    Command createCommand(Context... params);
}
