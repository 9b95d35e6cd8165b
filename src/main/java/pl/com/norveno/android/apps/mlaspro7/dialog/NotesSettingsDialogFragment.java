package pl.com.norveno.android.apps.mlaspro7.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import pl.com.jalrovia.AddTemplate;
import pl.com.jalrovia.AllNotes;
import pl.com.jalrovia.RecommendationsActivity;
import pl.com.jalrovia.Status;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro7.R;
import pl.com.zalneren.StorageList;

/**
 * The notes entry of the settings: opens the own notes list or the recommendations received,
 * both on the forest data of the current project, the note status dictionary, a new note
 * template, or the wood on stock of the forest data. "Pokaż" on a note of the list closes the
 * settings and shows the note's stand on the map.
 */
public class NotesSettingsDialogFragment extends DialogFragment {

    public static final String DB_PATH_EXTRA = "dbPath";
    public static final String APP_TYPE_EXTRA = "key_app_type";
    public static final String APP_TYPE_FULL = "FULL";
    public static final int NOTES_REQUEST = 7781;
    private static final Class<?>[] SCREENS = {AllNotes.class, RecommendationsActivity.class, Status.class,
            AddTemplate.class, StorageList.class};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] items = new String[]{
                getString(R.string.notes_settings_notes_list),
                getString(R.string.notes_settings_recommendations),
                getString(R.string.notes_settings_statuses),
                getString(R.string.notes_settings_add_template),
                getString(R.string.notes_settings_wood_stock)
        };
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.notes_settings_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), SCREENS[which]);
                        intent.putExtra(DB_PATH_EXTRA, AMLDatabase.getDbPathDefault());
                        intent.putExtra(APP_TYPE_EXTRA, APP_TYPE_FULL);
                        // the notes list may end with a note to show on the map, which the settings
                        // hand on to the map screen
                        getActivity().startActivityForResult(intent, NOTES_REQUEST);
                    }
                })
                .setNegativeButton(R.string.close, null)
                .create();
    }
}
