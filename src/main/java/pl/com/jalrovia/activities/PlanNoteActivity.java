/*
 * Edits a note tied to a plan position and serves as the base for the other measure editors.
 * setFields fills the three plan fields from the edited note or, for a new note, from a lookup in
 * the forest database, then shows the extra-info line. Subclasses supply that line, the template
 * type and the add and edit calls. setPlanPosFields is the one place that stores plan values,
 * replaces null with the empty string and updates the views. onSaveNote opens the notes database
 * and edits when an edited note id exists, otherwise it adds.
 */
package pl.com.jalrovia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.List;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.jalrovia.TemplatesToPosition;
import pl.com.norveno.android.libs.forestinfo.Constants;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;

/**
 * Editor of a note on a planned measure (note type 2). The plan position comes as extra "planPos"
 * with "dbPath", and its plan type and group of activities are read from f_object_measures. The
 * editors of the other measure kinds extend it.
 */
public class PlanNoteActivity extends NoteActivity {
    private static final String TAG = PlanNoteActivity.class.getSimpleName();
    private static final String PLAN_POS = "planPos";
    private static final String SAVED_PLAN_POS = "savedPlanPos";
    private static final String SAVED_PLAN_TYPE = "savedPlanType";
    private static final String SAVED_PLAN_GROUP = "savedPlanGroup";

    /**
     * Never null after setPlanPosFields, so callers can call isEmpty on the getters' results.
     */
    String planPos = EMPTY_STRING;
    String planType = EMPTY_STRING;
    String groupOfActivities = EMPTY_STRING;

    TextView tvPlanPos;
    TextView tvPlanType;
    TextView tvGroupOfActivities;
    TextView tvExtraInfo;

    @Override
    public int getResourcesLayoutID() {
        return R.layout.note_plan;
    }

    @Override
    public void setupControls() {
        tvPlanPos = (TextView) findViewById(R.id.tvNotePlanPos);
        tvPlanType = (TextView) findViewById(R.id.tvNotePlanType);
        tvGroupOfActivities = (TextView) findViewById(R.id.tvNotePlanGroup);
        tvExtraInfo = (TextView) findViewById(R.id.tvNoteExtraInfo);
    }

    @Override
    public void setFields(boolean isEdited) {
        // super runs first; for a new note the lookup then uses the plan position extra.
        super.setFields(isEdited);
        if (isEdited) {
            setPlanPosFields(noteDetails.getPlanPos(), noteDetails.getPlanTypeCd(), noteDetails.getMeasureCd());
        } else {
            getPlanFieldsData(getPlanPosNumber());
        }
        showExtraInfo();
    }

    @Override
    public void setSavedFields() {
        // Plan fields are restored before super, and the extra-info line is refreshed last.
        // Subclasses therefore set their own values before calling this.
        setPlanPosFields(extras.getString(SAVED_PLAN_POS), extras.getString(SAVED_PLAN_TYPE),
                extras.getString(SAVED_PLAN_GROUP));
        super.setSavedFields();
        showExtraInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putString(SAVED_PLAN_POS, getPlanPos());
        bundle.putString(SAVED_PLAN_TYPE, getPlanType());
        bundle.putString(SAVED_PLAN_GROUP, getGroupOfActivities());
        super.onSaveInstanceState(bundle);
    }

    public String getPlanPos() {
        return planPos;
    }

    public String getPlanType() {
        return planType;
    }

    public String getGroupOfActivities() {
        return groupOfActivities;
    }

    public void setPlanPosFields(String planPos, String planType, String groupOfActivities) {
        this.planPos = planPos == null ? EMPTY_STRING : planPos;
        this.planType = planType == null ? EMPTY_STRING : planType;
        this.groupOfActivities = groupOfActivities == null ? EMPTY_STRING : groupOfActivities;
        // The views exist only after setupControls. All three are found in that one call, so
        // checking tvPlanPos covers them.
        if (tvPlanPos != null) {
            tvPlanPos.setText(this.planPos);
            tvPlanType.setText(this.planType);
            tvGroupOfActivities.setText(this.groupOfActivities);
        }
    }

    /**
     * @return the plan position given by the caller, 0 when none
     */
    public long getPlanPosNumber() {
        String value = extraText(PLAN_POS);
        // An absent extra gives 0. Any value type is read through its text, and non-numeric text
        // makes Long.parseLong throw NumberFormatException.
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    /**
     * Fills the plan fields of a new note from the forest database.
     */
    protected void getPlanFieldsData(long planPosNumber) {
        // Without a plan position or a database path, the plan fields keep their current values.
        if (planPosNumber == 0 || !extras.containsKey(DATABASE_PATH)) {
            return;
        }
        DatabaseOpenHelper helper = new DatabaseOpenHelper(extras.getString(DATABASE_PATH), 17);
        try {
            // an order's or a compilation's plan position is the plan's last nine digits, as the order screens match it
            List<String[]> rows = helper.getDao(FObjectMeasures.class).queryRaw(
                    "SELECT plan_type_cd, measure_cd FROM f_object_measures WHERE plan_pos=?"
                            + " OR CAST(SUBSTR(plan_pos, LENGTH(plan_pos)-8) AS INTEGER)=?",
                    String.valueOf(planPosNumber), String.valueOf(planPosNumber)).getResults();
            // Only the first matching row is used. With no row, type and group are null, and
            // setPlanPosFields turns them into empty strings.
            String type = rows.isEmpty() ? null : rows.get(0)[0];
            String group = rows.isEmpty() ? null : rows.get(0)[1];
            // Numbers below Constants.intNumBaseThreshold are shown in decimal; larger ones are
            // shown through getReducedPlanNumber.
            setPlanPosFields(planPosNumber < Constants.intNumBaseThreshold ? String.valueOf(planPosNumber)
                    : getReducedPlanNumber(planPosNumber), type, group);
        } catch (SQLException e) {
            // On a query failure the error is logged and the plan fields keep their earlier
            // values.
            Log.e(TAG, "Cannot read plan position " + planPosNumber, e);
        } finally {
            // The helper is closed whether or not the query succeeded.
            helper.close();
        }
    }

    /**
     * Template type offered by the template picker: the note type of this editor.
     */
    protected int getTemplateType() {
        return 2;
    }

    /**
     * Text of the editor's own data line; none for plan notes.
     */
    protected String getExtraInfo() {
        return EMPTY_STRING;
    }

    private void showExtraInfo() {
        if (tvExtraInfo != null) {
            String info = getExtraInfo();
            tvExtraInfo.setText(info);
            // The view is hidden when the line is empty, as it is for plain plan notes, and shown
            // otherwise.
            tvExtraInfo.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * @return the extra as text, "" when absent
     */
    protected String extraText(String key) {
        // Null extras or a missing key give the empty string; any other value goes through
        // String.valueOf, so a long 42 gives "42".
        Object value = extras == null ? null : extras.get(key);
        return value == null ? EMPTY_STRING : String.valueOf(value);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivAddTemplate) {
            Intent intent = new Intent(this, TemplatesToPosition.class);
            // Each subclass's getTemplateType chooses which templates the picker lists.
            intent.putExtra(TEMPLATE_TYPE, getTemplateType());
            startActivityForResult(intent, ACTION_SELECT_TEMPLATE);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Boolean onSaveNote() {
        NotesDatabase db = new NotesDatabase(this);
        db.open();
        try {
            // An id of 0 or more counts as an edit; a negative id means a new note.
            if (getEditedNoteId() >= 0) {
                editNote(db);
                setResult(EDIT_NOTE, editResult(this));
            } else {
                addNote(db);
                // Adding sets no result here; the posted runnable handles the follow-up.
                mHandler.post(mNoteAddedResults);
            }
        } finally {
            // The database is closed even when the add or edit call throws.
            db.close();
        }
        return true;
    }

    protected void addNote(NotesDatabase db) {
        db.addNoteToPlan(getForestAddress(), getNoteContent(), getControlDate(), getStatus(), getPlanPos(), getPlanType(),
                getGroupOfActivities(), isNote(), getRealizationDate());
    }

    protected void editNote(NotesDatabase db) {
        db.editNoteToPlan(getEditedNoteId(), getForestAddress(), getNoteContent(), getControlDate(), getStatus(),
                getPlanPos(), getPlanType(), getGroupOfActivities(), getNoteType(), getRealizationDate());
    }

    /**
     * Result of an edit as the notes lists read it.
     */
    static Intent editResult(NoteActivity editor) {
        // Carries position, id, address, content, control date, type and status back to the list
        // screen under the editor's keys.
        Intent intent = new Intent();
        intent.putExtra(EDITED_NOTE_POSITION, editor.getEditedNotePosition());
        intent.putExtra(EDITED_NOTE_ID, editor.getEditedNoteId());
        intent.putExtra(NOTE_ADDRES_FORREST, editor.getForestAddress());
        intent.putExtra(NOTE_CONTENT, editor.getNoteContent());
        intent.putExtra(NOTE_DATE, editor.getControlDate());
        intent.putExtra(NOTE_TYPE, editor.getNoteType());
        intent.putExtra(NOTE_STATUS, editor.getStatus());
        // The realization date is sent only for entries that are not plain notes.
        if (!editor.isNote()) {
            intent.putExtra("noteRecommendationDate", editor.getRealizationDateText());
        }
        return intent;
    }
}
