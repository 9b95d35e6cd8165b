/*
 * Adds an order number, a compilation number and an activity code to the plan-note editor. These
 * come from the loaded note when editing, from intent extras for a new note, and from the saved
 * bundle after recreation. They are shown in the extra-info line and passed to the compilation add
 * and edit calls.
 */
package pl.com.jalrovia.activities;

import android.os.Bundle;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;

/**
 * Editor of a note on a compilation (acceptance) item (note type 7): the plan position with the
 * order number ("nrZlec"), compilation number ("nrZest") and activity code ("activityCd").
 */
public class CompilationNoteActivity extends PlanNoteActivity {
    private static final String ORDER_NUMBER = "nrZlec";
    private static final String COMPILATION_NUMBER = "nrZest";
    private static final String ACTIVITY = "activityCd";

    long orderNumber;
    long compilationNumber;
    String activityCode = EMPTY_STRING;

    @Override
    public void setFields(boolean isEdited) {
        // When editing, super fills the plan fields first. Its extra-info line was built before
        // these values were set, so the text is set again here.
        if (isEdited) {
            super.setFields(true);
            orderNumber = noteDetails.getNrZlc();
            compilationNumber = noteDetails.getNrZes();
            activityCode = noteDetails.getActivityCd();
            tvExtraInfo.setText(getExtraInfo());
        } else {
            // A new note reads its values before super.setFields(false), because super ends by
            // showing getExtraInfo. Reading them later would show 0 and an empty code.
            String order = extraText(ORDER_NUMBER);
            String compilation = extraText(COMPILATION_NUMBER);
            // An empty extra gives 0. Digits such as "000123" give 123, and other text makes
            // Long.parseLong throw NumberFormatException.
            orderNumber = order.isEmpty() ? 0 : Long.parseLong(order);
            compilationNumber = compilation.isEmpty() ? 0 : Long.parseLong(compilation);
            activityCode = extraText(ACTIVITY);
            super.setFields(false);
        }
    }

    @Override
    public void setSavedFields() {
        // Reads the keys written by onSaveInstanceState before super restores the plan fields and
        // refreshes the extra-info line. A missing number comes back as 0.
        orderNumber = extras.getLong(ORDER_NUMBER);
        compilationNumber = extras.getLong(COMPILATION_NUMBER);
        activityCode = extras.getString(ACTIVITY, EMPTY_STRING);
        super.setSavedFields();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putLong(ORDER_NUMBER, orderNumber);
        bundle.putLong(COMPILATION_NUMBER, compilationNumber);
        bundle.putString(ACTIVITY, activityCode);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected String getExtraInfo() {
        return getString(R.string.note_order_number_label) + SEPARATOR + orderNumber + "\n"
                + getString(R.string.note_compilation_number_label) + SEPARATOR + compilationNumber + "\n"
                + getString(R.string.note_activity_label) + SEPARATOR + activityCode;
    }

    @Override
    protected int getTemplateType() {
        // Same number as the class's note type; the template picker receives it.
        return 7;
    }

    @Override
    protected void addNote(NotesDatabase db) {
        db.addNoteToCompilation(getForestAddress(), getNoteContent(), getControlDate(), getStatus(), getPlanPos(),
                getPlanType(), getGroupOfActivities(), activityCode, orderNumber, compilationNumber, isNote(),
                getRealizationDate());
    }

    @Override
    protected void editNote(NotesDatabase db) {
        db.editNoteToCompilation(getEditedNoteId(), getForestAddress(), getNoteContent(), getControlDate(), getStatus(),
                getPlanPos(), getGroupOfActivities(), activityCode, orderNumber, compilationNumber, getNoteType(),
                getRealizationDate());
    }
}
