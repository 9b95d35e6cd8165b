/*
 * Adds an order number and an activity code to the plan-note editor and shows them in the
 * extra-info line. When a new note's plan lookup leaves the activity group empty, the group falls
 * back to the extra "measureCD". Both values survive recreation through the saved bundle and are
 * passed to the order add call.
 */
package pl.com.jalrovia.activities;

import android.os.Bundle;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;

/**
 * Editor of a note on a work order item (note type 6): the plan position with the order number
 * ("nrZlec") and activity code ("activityCd").
 */
public class OrderNoteActivity extends PlanNoteActivity {
    private static final String ORDER_NUMBER = "nrZlec";
    private static final String ACTIVITY = "activityCd";
    private static final String MEASURE = "measureCD";

    long orderNumber;
    String activityCode = EMPTY_STRING;

    @Override
    public void setFields(boolean isEdited) {
        // When editing, super runs first, so the extra-info text is set again once the order
        // values are read.
        if (isEdited) {
            super.setFields(true);
            orderNumber = noteDetails.getNrZlc();
            activityCode = noteDetails.getActivityCd();
            tvExtraInfo.setText(getExtraInfo());
        } else {
            String number = extraText(ORDER_NUMBER);
            // An empty extra gives 0; non-numeric text makes Long.parseLong throw
            // NumberFormatException.
            orderNumber = number.isEmpty() ? 0 : Long.parseLong(number);
            activityCode = extraText(ACTIVITY);
            // Values are set before this call because super ends by showing getExtraInfo.
            super.setFields(false);
            // The extra "measureCD" fills the group only when the lookup found none; plan position
            // and type stay as they are.
            if (getGroupOfActivities().isEmpty()) {
                setPlanPosFields(getPlanPos(), getPlanType(), extraText(MEASURE));
            }
        }
    }

    @Override
    public void setSavedFields() {
        // A missing number returns 0 and a missing code returns the empty string, before super
        // restores the plan fields.
        orderNumber = extras.getLong(ORDER_NUMBER);
        activityCode = extras.getString(ACTIVITY, EMPTY_STRING);
        super.setSavedFields();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putLong(ORDER_NUMBER, orderNumber);
        bundle.putString(ACTIVITY, activityCode);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected String getExtraInfo() {
        return getString(R.string.note_order_number_label) + SEPARATOR + orderNumber + "\n"
                + getString(R.string.note_activity_label) + SEPARATOR + activityCode;
    }

    @Override
    protected int getTemplateType() {
        return 6;
    }

    @Override
    protected void addNote(NotesDatabase db) {
        db.addNoteToOrder(getForestAddress(), getNoteContent(), getControlDate(), getStatus(), getPlanPos(),
                getPlanType(), getGroupOfActivities(), activityCode, orderNumber, isNote(), getRealizationDate());
    }

    @Override
    protected void editNote(NotesDatabase db) {
        db.editNoteToOrder(getEditedNoteId(), getForestAddress(), getNoteContent(), getControlDate(), getStatus(),
                getPlanPos(), getGroupOfActivities(), orderNumber, getNoteType(), getRealizationDate());
    }
}
