/*
 * Extends the shared details screen with three realization fields: date, status and note. They are
 * filled from the loaded note once super.onCreate has run. The edit and delete buttons are hidden,
 * so saving a realization is the only change this screen offers. onClick handles the date view,
 * the status view and the save button, and passes every other view to the superclass handler.
 * Saving writes through NotesDatabase, sets the persisted sync flag, broadcasts the sync request
 * and then finishes.
 */
package pl.com.jalrovia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.jalrovia.sync.commons.NoteSettingsPersister;

/**
 * Details of a recommendation received from another user, where the responder records the
 * realization: date, status and a note. Saving marks the recommendations for synchronization and
 * returns 1001 with empty filter fields so the list reloads unfiltered.
 */
public class RecommendationDetails extends Details {
    private TextView tvRealizationDate;
    private TextView tvRealizationStatus;
    private EditText etRealizationNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvRealizationDate = (TextView) findViewById(R.id.tvRecommendationRealizationDate);
        tvRealizationStatus = (TextView) findViewById(R.id.tvRecommendationRealizationStatus);
        // These lookups and the reads of note below rely on super.onCreate having run first.
        etRealizationNote = (EditText) findViewById(R.id.etRecommendationRealizationNote);
        tvRealizationDate.setText(note.getRealizationDateText());
        tvRealizationStatus.setText(note.getRealizationStatus());
        etRealizationNote.setText(note.getRecommendation());
        tvRealizationDate.setOnClickListener(this);
        tvRealizationStatus.setOnClickListener(this);
        findViewById(R.id.bRecommendationSave).setOnClickListener(this);
        findViewById(R.id.bDetailsEdit).setVisibility(View.GONE);
        findViewById(R.id.bDetailsDelete).setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.recommendation_details;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvRecommendationRealizationDate) {
            // The tapped date view itself is handed to the picker fragment.
            new DatePickerFragmentOld(v).show(getFragmentManager(), "DatePicker");
        } else if (id == R.id.tvRecommendationRealizationStatus) {
            // The database is opened only for this read and closed before the dialog appears. The
            // status list is an ArrayList already in memory, so it stays usable in the click
            // handler.
            NotesDatabase db = new NotesDatabase(this);
            db.open();
            final ArrayList<StatusItem> statuses = db.getRecommendationStatus();
            db.close();
            // Labels are built in list order, so the index the dialog reports selects the matching
            // StatusItem directly.
            String[] labels = new String[statuses.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = statuses.get(i).getStatusText();
            }
            new AlertDialog.Builder(this).setTitle(R.string.tvStatus)
                    .setItems(labels, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the label text is kept. Save passes this text, not the status
                            // id.
                            tvRealizationStatus.setText(statuses.get(which).getStatusText());
                        }
                    }).show();
        } else if (id == R.id.bRecommendationSave) {
            NotesDatabase db = new NotesDatabase(this);
            db.open();
            // All three values are read as the text on screen. An untouched field saves the value
            // it was filled with in onCreate.
            db.addRecommendation(noteId, tvRealizationDate.getText().toString(),
                    tvRealizationStatus.getText().toString(), etRealizationNote.getText().toString());
            db.close();
            // The flag is stored before the broadcast goes out.
            NoteSettingsPersister.setRecommendationsSyncNeeded(this, true);
            sendBroadcast(new Intent(RecommendationsActivity.SYNC_NEEDED_BROADCAST_REQUEST));
            // The list reloads with the filter fields of the result: it handed none, so all are empty.
            Intent result = new Intent();
            for (String filter : Filtr.KEYS) {
                result.putExtra(filter, "");
            }
            // Sent as a result code for the list screen to read.
            setResult(AllNotes.DETAILS_NOTE, result);
            finish();
        } else {
            // Views this screen does not handle keep the shared details behaviour.
            super.onClick(v);
        }
    }
}
