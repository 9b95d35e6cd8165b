package pl.com.jalrovia.activities;

import android.content.Intent;
import android.view.View;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.TemplatesToPosition;

/**
 * Editor of a note on the forest description (note type 1).
 */
public class TaksacjaNoteActivity extends NoteActivity {
    private static final int TEMPLATE_TYPE_DESCRIPTION = 1;

    @Override
    public void setupControls() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == pl.com.jalrovia.R.id.ivAddTemplate) {
            Intent intent = new Intent(this, TemplatesToPosition.class);
            intent.putExtra(TEMPLATE_TYPE, TEMPLATE_TYPE_DESCRIPTION);
            startActivityForResult(intent, ACTION_SELECT_TEMPLATE);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public Boolean onSaveNote() {
        NotesDatabase db = new NotesDatabase(this);
        db.open();
        try {
            if (getEditedNoteId() >= 0) {
                db.editNoteToOpisTaksacyjny(getEditedNoteId(), getForestAddress(), getNoteContent(), getControlDate(),
                        getStatus(), getNoteType(), getRealizationDate());
                setResult(EDIT_NOTE, PlanNoteActivity.editResult(this));
            } else {
                db.addNoteToOpisTaksacyjny(getForestAddress(), getNoteContent(), getControlDate(), getStatus(), isNote(),
                        getRealizationDate());
                mHandler.post(mNoteAddedResults);
            }
        } finally {
            db.close();
        }
        return true;
    }
}
