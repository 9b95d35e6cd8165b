/*
 * Reuses the plan-note editor for estimations, which have no plan position. The plan position is
 * forced empty, the estimation type fills the plan-type slot and the activity group fills the
 * group slot. Year and agenda number are parsed from the note or the extras, restored from the
 * saved bundle, shown in the extra-info line and passed to the estimation add and edit calls.
 */
package pl.com.jalrovia.activities;

import android.os.Bundle;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;

/**
 * Editor of a note on an estimation of harvest (note type 8): estimation type ("type"), group of
 * activities ("activityCd"), year ("year") and agenda number ("nrRapt"). It has no plan position.
 */
public class EstimationNoteActivity extends PlanNoteActivity {
    private static final String TYPE = "type";
    private static final String ACTIVITY = "activityCd";
    private static final String YEAR = "year";
    private static final String AGENDA_NUMBER = "nrRapt";

    int estimationYear;
    int agendaNumber;

    @Override
    public void setFields(boolean isEdited) {
        // super runs first and the plan fields are overwritten afterwards. For a new note, super's
        // database lookup goes to the empty getPlanFieldsData override below, so nothing is read.
        super.setFields(isEdited);
        if (isEdited) {
            // Plan position becomes empty, the note's estimation type becomes the plan type, and
            // its measure code becomes the group.
            setPlanPosFields(EMPTY_STRING, noteDetails.getTypSzac(), noteDetails.getMeasureCd());
            String year = noteDetails.getRokSzac();
            // Null or empty gives 0, "2023" gives 2023, and non-numeric text makes
            // Integer.parseInt throw NumberFormatException.
            estimationYear = year == null || year.isEmpty() ? 0 : Integer.parseInt(year);
            agendaNumber = noteDetails.getNrRapt();
        } else {
            setPlanPosFields(EMPTY_STRING, extraText(TYPE), extraText(ACTIVITY));
            String year = extraText(YEAR);
            String agenda = extraText(AGENDA_NUMBER);
            estimationYear = year.isEmpty() ? 0 : Integer.parseInt(year);
            agendaNumber = agenda.isEmpty() ? 0 : Integer.parseInt(agenda);
        }
        // super showed the extra-info line before year and agenda were set, so the text is set
        // again with the parsed values.
        tvExtraInfo.setText(getExtraInfo());
    }

    @Override
    public void setSavedFields() {
        // Only year and agenda are restored here; type and group come back through the plan keys
        // super reads.
        estimationYear = extras.getInt(YEAR);
        agendaNumber = extras.getInt(AGENDA_NUMBER);
        super.setSavedFields();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putInt(YEAR, estimationYear);
        bundle.putInt(AGENDA_NUMBER, agendaNumber);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Left empty so that a new estimation note never looks up a plan position.
     */
    @Override
    protected void getPlanFieldsData(long planPosNumber) {
    }

    @Override
    protected String getExtraInfo() {
        return getString(R.string.note_estimation_year_label) + SEPARATOR + estimationYear + "\n"
                + getString(R.string.note_agenda_number_label) + SEPARATOR + agendaNumber;
    }

    @Override
    protected int getTemplateType() {
        return 8;
    }

    @Override
    protected void addNote(NotesDatabase db) {
        db.addNoteToEstimation(getForestAddress(), getNoteContent(), getControlDate(), getStatus(), getPlanType(),
                getGroupOfActivities(), estimationYear, agendaNumber, isNote(), getRealizationDate());
    }

    @Override
    protected void editNote(NotesDatabase db) {
        db.editNoteToEstimation(getEditedNoteId(), getForestAddress(), getNoteContent(), getControlDate(), getStatus(),
                getPlanType(), getGroupOfActivities(), estimationYear, agendaNumber, getNoteType(), getRealizationDate());
    }
}
