package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.content.Context;

import pl.com.norveno.android.libs.commons.commands.Command;

/**
 * Opens the notes settings; the application's subclass shows its dialog.
 */
public abstract class StartNotesSettingsCommand implements Command {

    protected final Context context;

    public StartNotesSettingsCommand(Context context) {
        this.context = context;
    }
}
