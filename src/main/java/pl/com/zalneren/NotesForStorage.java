/*
 * On creation, and again after each details answer that is neither a cancel nor a map request,
 * reads the notes for the "noteID" extra and the owner from NotesDatabase and shows each as date,
 * address and text. A tap opens Details for that note. A map-position answer with data is passed
 * up unchanged and closes this screen.
 */
package pl.com.zalneren;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import pl.com.jalrovia.AllNotes;
import pl.com.jalrovia.Details;
import pl.com.jalrovia.NoteItemExtended;
import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;

/**
 * The notes of a grouped list row (one note per sub-stock, extra "noteID" names one of them). A
 * tap opens the note's details; any change there returns 1001 with the caller's filter extras,
 * so the list reloads with its filter.
 */
public class NotesForStorage extends ListActivity {
    private static final int DETAILS_NOTE = 1001;
    /**
     * Kept in the same order as the rows, so a list position indexes both.
     */
    private ArrayList<NoteItemExtended> notes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        load();
    }

    private void load() {
        // The database is opened and closed around each load.
        NotesDatabase db = new NotesDatabase(this);
        db.open();
        // -1 is used when the starting intent has no "noteID".
        notes = db.getNotes(getIntent().getIntExtra("noteID", -1), NoteSettingsPersister.getNotesOwnerID(this));
        db.close();
        ArrayList<String> rows = new ArrayList<>();
        for (NoteItemExtended note : notes) {
            rows.add(note.getControlDate() + "  " + note.getNoteAddress() + "\n" + note.getNoteText());
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, Details.class);
        intent.putExtra("noteID", notes.get(position).getNoteID());
        intent.putExtra("key_app_type", getIntent().getStringExtra("key_app_type"));
        intent.putExtra("notePosition", position);
        // Request code 1 is never checked; the result code alone decides.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A map-position answer without data falls to the next branch and only reloads the list.
        if (resultCode == AllNotes.NOTE_SHOW_MAP_POSITION && data != null) {
            setResult(AllNotes.NOTE_SHOW_MAP_POSITION, data);
            finish();
        } else if (resultCode != RESULT_CANCELED) {
            Intent result = new Intent();
            // The caller's extras are copied back; the result is set without finishing, so the
            // caller gets it when the user leaves.
            result.putExtras(getIntent());
            setResult(DETAILS_NOTE, result);
            load();
        }
    }
}
