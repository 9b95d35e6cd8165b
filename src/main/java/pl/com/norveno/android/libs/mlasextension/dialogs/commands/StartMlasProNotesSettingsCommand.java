/*
 * Opens NotesSettingsDialogFragment from a context that must be an Activity, using that activity's
 * fragment manager and the tag "dialogFragment". FACTORY builds the command from the first context
 * passed.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.app.Activity;
import android.content.Context;

import pl.com.norveno.android.apps.mlaspro7.dialog.NotesSettingsDialogFragment;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommandFactory;

public class StartMlasProNotesSettingsCommand extends StartNotesSettingsCommand {

    public static final StartNotesSettingsCommandFactory FACTORY = new Factory();
    public static final String FILE_MIME_TYPE = "application/zip";


    public StartMlasProNotesSettingsCommand(Context context) {
        super(context);
    }

    @Override
    public void executeCommand() {

        NotesSettingsDialogFragment notesSettingsDialog = new NotesSettingsDialogFragment();
        // The cast throws ClassCastException when the context is not an Activity, for example an
        // application context.
        notesSettingsDialog.show(((Activity) context).getFragmentManager(), "dialogFragment");

    }

    private static class Factory implements StartNotesSettingsCommandFactory {

        @Override
        public StartNotesSettingsCommand createCommand(Context... params) {

            // Only params[0] is used and any further contexts are ignored; an empty array throws.
            return new StartMlasProNotesSettingsCommand(params[0]);
        }
    }

}
