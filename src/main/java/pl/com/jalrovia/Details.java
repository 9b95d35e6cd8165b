/*
 * Shows one note loaded from NotesDatabase by the id extra and hands the user's choice back to the
 * caller as the activity result. Edit starts the editor picked by editorFor; if that editor
 * answers RESULT_FIRST_USER with data, the data is forwarded and this screen closes. Delete asks
 * for confirmation, removes the row and returns the position the caller passed in. Show-map
 * returns the forest address, and export runs a background task named after the current time.
 * showNote fills the views from the loaded note, and getLayoutId lets a subclass supply another
 * layout.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.com.jalrovia.activities.CompilationNoteActivity;
import pl.com.jalrovia.activities.EstimationNoteActivity;
import pl.com.jalrovia.activities.ExecutionNoteActivity;
import pl.com.jalrovia.activities.OrderNoteActivity;
import pl.com.jalrovia.activities.PlanNoteActivity;
import pl.com.jalrovia.activities.ProjectNoteActivity;
import pl.com.jalrovia.activities.StorageNoteActivity;
import pl.com.jalrovia.activities.TaksacjaNoteActivity;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.norveno.android.libs.commons.filepicker.TransferFileCapableActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity.AppType;

/**
 * Details of one note (extra "noteID"). From here the note can be edited (result
 * RESULT_FIRST_USER with the edited fields), deleted (result 4 with "notePosition"), shown on the
 * map (result 102 with "address_forest") or exported to an Excel sheet.
 */
public class Details extends TransferFileCapableActivity implements View.OnClickListener {
    static final int EDIT_NOTE = 1;
    static final int DELETE_NOTE = 4;
    private static final String NOTE_ID = "noteID";
    private static final String NOTE_POSITION = "notePosition";
    private static final String KEY_APP_TYPE = "key_app_type";

    protected NoteModel note;
    protected int noteId;
    /**
     * Defaults to FULL. An intent extra carries an enum constant's name, and valueOf throws
     * IllegalArgumentException for a name that is not a constant.
     */
    protected AppType mAppType = AppType.FULL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        noteId = getIntent().getIntExtra(NOTE_ID, -1);
        if (getIntent().hasExtra(KEY_APP_TYPE)) {
            mAppType = AppType.valueOf(getIntent().getStringExtra(KEY_APP_TYPE));
        }
        NotesDatabase db = new NotesDatabase(this);
        db.open();
        // The database is closed in finally, so a failing query does not leave it open. The note
        // is loaded here, before showNote and the edit-button rule below read it.
        try {
            note = db.getNoteDetails(noteId);
        } finally {
            db.close();
        }
        showNote();
        ((Button) findViewById(R.id.bDetailsEdit)).setOnClickListener(this);
        ((Button) findViewById(R.id.bDetailsDelete)).setOnClickListener(this);
        ((Button) findViewById(R.id.bDetailsShowMap)).setOnClickListener(this);
        ((Button) findViewById(R.id.bDetailsExport)).setOnClickListener(this);
        // A note already sent or received may not be changed.
        boolean editable = note.getNoteSaveDate() == null && note.getNoteSynchroDate() == null;
        findViewById(R.id.bDetailsEdit).setVisibility(editable ? View.VISIBLE : View.GONE);
        findViewById(R.id.bDetailsDelete).setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    protected int getLayoutId() {
        return R.layout.details;
    }

    /**
     * Type label: a type above AllNotes.NUMBER_OF_NOTES_TYPES is shown as a recommendation, a type
     * equal to or below it as a note.
     */
    protected void showNote() {
        ((TextView) findViewById(R.id.tvDetailsAddress)).setText(note.getAddressForest());
        ((TextView) findViewById(R.id.tvDetailsType)).setText(getString(note.getNoteType() > AllNotes.NUMBER_OF_NOTES_TYPES
                ? R.string.notes_document_type_recomendation : R.string.notes_document_type_note));
        ((TextView) findViewById(R.id.tvDetailsControlDate)).setText(note.getCheckDateText());
        ((TextView) findViewById(R.id.tvDetailsStatus)).setText(note.getNoteUserType());
        ((TextView) findViewById(R.id.tvDetailsText)).setText(note.getNoteText());
        ((TextView) findViewById(R.id.tvDetailsRecommendationDate)).setText(note.getRecommendationDateText());
    }

    /**
     * @return the editor of a note type; types above 8 are the recommendations of the same kinds
     */
    static Class<? extends Activity> editorFor(int noteType) {
        // The remainder maps a recommendation type onto the note type of the same kind, so type 3
        // and type 3 plus NUMBER_OF_NOTES_TYPES both reach case 3. A remainder of 0 goes to the
        // default editor, as does any other value outside 1 to 7, including the negative
        // remainders Java gives for negative types.
        switch (noteType % AllNotes.NUMBER_OF_NOTES_TYPES) {
            case 1:
                return TaksacjaNoteActivity.class;
            case 2:
                return PlanNoteActivity.class;
            case 3:
                return StorageNoteActivity.class;
            case 4:
                return ExecutionNoteActivity.class;
            case 5:
                return ProjectNoteActivity.class;
            case 6:
                return OrderNoteActivity.class;
            case 7:
                return CompilationNoteActivity.class;
            default:
                return EstimationNoteActivity.class;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bDetailsEdit) {
            Intent intent = new Intent(this, editorFor(note.getNoteType()));
            // Besides the id, the editor gets the caller's list position (-1 if the caller sent
            // none), the note type and the app type name.
            intent.putExtra("noteId", noteId);
            intent.putExtra(NOTE_POSITION, getIntent().getIntExtra(NOTE_POSITION, -1));
            intent.putExtra("noteType", note.getNoteType());
            intent.putExtra(KEY_APP_TYPE, mAppType.toString());
            // The editor's answer comes back in onActivityResult under EDIT_NOTE.
            startActivityForResult(intent, EDIT_NOTE);
        } else if (id == R.id.bDetailsDelete) {
            new AlertDialog.Builder(this).setTitle(R.string.delete_note)
                    .setMessage(R.string.delete_note_confirmation_with_question_mark)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NotesDatabase db = new NotesDatabase(Details.this);
                            db.open();
                            // The row is deleted in the dialog callback on the main thread. The
                            // screen then returns DELETE_NOTE with the list position it was
                            // started with.
                            db.deleteNote(noteId);
                            db.close();
                            Intent result = new Intent();
                            result.putExtra(NOTE_POSITION, getIntent().getIntExtra(NOTE_POSITION, -1));
                            setResult(DELETE_NOTE, result);
                            finish();
                        }
                    }).setNegativeButton(R.string.no, null).show();
        } else if (id == R.id.bDetailsShowMap) {
            Intent result = new Intent();
            result.putExtra(AllNotes.ADDRESS_FORREST, note.getAddressForest());
            // Returns the address under AllNotes' key with AllNotes' map code, leaving the note
            // unchanged.
            setResult(AllNotes.NOTE_SHOW_MAP_POSITION, result);
            finish();
        } else if (id == R.id.bDetailsExport) {
            // The current time, down to the second, names the export.
            String name = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // The last argument is true for every app type except LITE. The thread pool executor
            // lets this task run alongside other AsyncTasks instead of waiting in the default
            // serial queue.
            new ExportSingleNoteAsyncTask(this, name, note, mAppType != AppType.LITE)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_FIRST_USER answer carrying data is forwarded, unchanged, and closes this
        // screen. A cancelled edit leaves the details open with the old content.
        if (requestCode == EDIT_NOTE && resultCode == RESULT_FIRST_USER && data != null) {
            setResult(RESULT_FIRST_USER, data);
            finish();
        }
    }
}
