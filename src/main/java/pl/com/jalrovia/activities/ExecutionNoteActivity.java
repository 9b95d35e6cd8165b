/*
 * Adds an activity code and a booking date to the plan-note editor and shows them in the
 * extra-info line. When a new note's plan lookup finds no activity group, the group is taken from
 * the extra "measureCD". Both values are kept across recreation through the saved bundle and
 * passed to the execution add and edit calls.
 */
package pl.com.jalrovia.activities;

import android.os.Bundle;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;

/**
 * Editor of a note on an executed work (note type 4): the plan position with the activity code
 * ("activityCD") and booking date ("bookingDat") of the work.
 */
public class ExecutionNoteActivity extends PlanNoteActivity {
    private static final String ACTIVITY = "activityCD";
    private static final String BOOKING_DATE = "bookingDat";
    private static final String MEASURE = "measureCD";

    String activityCode = EMPTY_STRING;
    String bookingDate = EMPTY_STRING;

    @Override
    public void setFields(boolean isEdited) {
        // When editing, super fills the plan fields before these values are read, so the
        // extra-info text is set again afterwards.
        if (isEdited) {
            super.setFields(true);
            activityCode = noteDetails.getActivityCd();
            bookingDate = noteDetails.getBookingDate();
            tvExtraInfo.setText(getExtraInfo());
        } else {
            // Read before super.setFields(false), because super shows getExtraInfo at its end.
            activityCode = extraText(ACTIVITY);
            bookingDate = extraText(BOOKING_DATE);
            super.setFields(false);
            // The group stays empty when there is no plan position, no database path or no
            // matching row. In that case plan position and type are kept and only the group comes
            // from the extra.
            if (getGroupOfActivities().isEmpty()) {
                setPlanPosFields(getPlanPos(), getPlanType(), extraText(MEASURE));
            }
        }
    }

    @Override
    public void setSavedFields() {
        // A missing key gives the empty string, not null.
        activityCode = extras.getString(ACTIVITY, EMPTY_STRING);
        bookingDate = extras.getString(BOOKING_DATE, EMPTY_STRING);
        super.setSavedFields();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putString(ACTIVITY, activityCode);
        bundle.putString(BOOKING_DATE, bookingDate);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected String getExtraInfo() {
        return getString(R.string.note_activity_label) + SEPARATOR + activityCode + "\n"
                + getString(R.string.note_booking_date_label) + SEPARATOR + bookingDate;
    }

    @Override
    protected int getTemplateType() {
        return 4;
    }

    @Override
    protected void addNote(NotesDatabase db) {
        db.addNoteToExecution(getForestAddress(), getNoteContent(), getControlDate(), getStatus(), getPlanPos(),
                getPlanType(), getGroupOfActivities(), activityCode, bookingDate, isNote(), getRealizationDate());
    }

    @Override
    protected void editNote(NotesDatabase db) {
        db.editNoteToExecution(getEditedNoteId(), getForestAddress(), getNoteContent(), getControlDate(), getStatus(),
                getPlanPos(), getPlanType(), getGroupOfActivities(), activityCode, bookingDate, getNoteType(),
                getRealizationDate());
    }
}
