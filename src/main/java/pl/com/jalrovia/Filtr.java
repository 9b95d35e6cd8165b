/*
 * Keeps the whole notes-list filter in one Bundle of strings owned by the activity; each tab
 * fragment only shows and edits it. Each bound view writes its trimmed text back through a
 * TextWatcher into set, and startFilter copies the whole Bundle into the result, so a value
 * entered on one tab survives a switch to another. The Bundle and the selected tab go into the
 * saved instance state. The recommendation mode and app type are read from the intent on every
 * creation. onCreate fills values before showTab commits the first tab.
 */
package pl.com.jalrovia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity.AppType;

/**
 * Filter screen of the notes lists. Its tabs (general, plan, wood, recommendation) write into the
 * fields of this activity; "save" on any tab returns RESULT_FIRST_USER + 1 with every filter field
 * ("" for unset). Extras: the current filter fields, "is_recommendation_mode" and "key_app_type".
 */
public class Filtr extends FragmentActivity implements View.OnClickListener {
    private static final String IS_RECOMMENDATION_MODE = "is_recommendation_mode";
    private static final String KEY_APP_TYPE = "key_app_type";
    private static final String CURRENT_TAB = "filtr_current_tab";
    /**
     * Each key serves as an incoming intent extra, an outgoing result extra and a saved-state key,
     * so renaming one changes all three.
     */
    static final String DATE_FROM = "DateFrom";
    static final String DATE_TO = "DateTo";
    static final String DEPARTMENT = "Department";
    static final String SECTION = "Section";
    static final String WYDZIELENIA = "Wydzielenia";
    static final String STATUS = "Status";
    static final String NOTE_TYPE = "NoteType";
    static final String RECOMMENDATION = "Recommendation";
    static final String RECOMMENDATION_DATE = "RecommendationDate";
    static final String PLAN_YEAR = "PlanYear";
    static final String PLAN_TYPE = "PlanType";
    static final String PLAN = "Plan";
    static final String ROD = "ROD";
    static final String WOD = "WOD";
    static final String DIAETER = "Diaeter";
    static final String NUMBER = "Number";
    static final String REALIZATION_DATE = "RealizationDate";
    static final String REALIZATION_RESPONDER = "RealizationResponder";
    static final String REALIZATION_OWNER = "RealizationOwner";
    static final String REALIZATION_STATUS = "RealizationStatus";
    /** The filter fields, as AllNotes reads them from a result. */
    static final String[] KEYS = {DATE_FROM, DATE_TO, DEPARTMENT, SECTION, WYDZIELENIA, STATUS, NOTE_TYPE,
            RECOMMENDATION, RECOMMENDATION_DATE, PLAN_YEAR, PLAN_TYPE, PLAN, ROD, WOD, DIAETER, NUMBER, REALIZATION_DATE,
            REALIZATION_RESPONDER, REALIZATION_OWNER, REALIZATION_STATUS};

    /**
     * Every key in KEYS holds a non-null string: onCreate and set replace null with "", and get
     * falls back to "" for a missing key.
     */
    private final Bundle values = new Bundle();
    private boolean recommendationMode;
    private AppType mAppType = AppType.FULL;
    /**
     * Id of the selected tab button; it is saved under CURRENT_TAB, so recreation keeps the same
     * highlight.
     */
    private int currentTab = R.id.bFiltrTabGeneral;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filtr);
        // Saved state takes precedence over the intent, so edits made before a rotation are not
        // replaced by the caller's original filter. With neither source, every field starts as "".
        Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (source == null) {
            source = new Bundle();
        }
        for (String key : KEYS) {
            String value = source.getString(key);
            values.putString(key, value == null ? "" : value);
        }
        // Mode and app type come from the intent even on recreation, because onSaveInstanceState
        // stores neither.
        recommendationMode = getIntent().getBooleanExtra(IS_RECOMMENDATION_MODE, false);
        if (getIntent().hasExtra(KEY_APP_TYPE)) {
            mAppType = AppType.valueOf(getIntent().getStringExtra(KEY_APP_TYPE));
        }
        for (int id : new int[]{R.id.bFiltrTabGeneral, R.id.bFiltrTabPlan, R.id.bFiltrTabWood, R.id.bFiltrTabRecommendation}) {
            findViewById(id).setOnClickListener(this);
        }
        // On recreation the fragment manager brings back the fragment that was showing, so only
        // the button highlights are reset here. Committing a new fragment would replace the
        // restored one.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt(CURRENT_TAB, currentTab);
            for (int id : new int[]{R.id.bFiltrTabGeneral, R.id.bFiltrTabPlan, R.id.bFiltrTabWood, R.id.bFiltrTabRecommendation}) {
                findViewById(id).setSelected(id == currentTab);
            }
        } else {
            // A fresh start opens the recommendation tab in recommendation mode and the general
            // tab otherwise.
            showTab(recommendationMode ? R.id.bFiltrTabRecommendation : R.id.bFiltrTabGeneral);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Filter fields go into the saved state under their own keys, which is why onCreate can
        // read them from either source with the same loop.
        outState.putAll(values);
        outState.putInt(CURRENT_TAB, currentTab);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Only the four tab buttons are registered with this listener, so the clicked id is the
        // tab to show.
        showTab(v.getId());
    }

    private void showTab(int tabId) {
        Fragment fragment;
        // Any id other than plan, wood or recommendation opens the general tab.
        if (tabId == R.id.bFiltrTabPlan) {
            fragment = new FiltrPlan();
        } else if (tabId == R.id.bFiltrTabWood) {
            fragment = new FiltrWood();
        } else if (tabId == R.id.bFiltrTabRecommendation) {
            fragment = new FiltrRecommendation();
        } else {
            fragment = new FiltrGeneral();
        }
        currentTab = tabId;
        // The button of the new tab is marked selected and the other three are cleared.
        for (int id : new int[]{R.id.bFiltrTabGeneral, R.id.bFiltrTabPlan, R.id.bFiltrTabWood, R.id.bFiltrTabRecommendation}) {
            findViewById(id).setSelected(id == tabId);
        }
        // replace removes the previous tab's fragment. That tab's values already live in this
        // activity, so nothing typed there is lost.
        getSupportFragmentManager().beginTransaction().replace(R.id.filtr_container, fragment).commit();
    }

    /**
     * Returns every filter field to the notes list and closes.
     */
    public void startFilter() {
        // The result holds all KEYS, with "" for unset ones. The code RESULT_FIRST_USER + 1 equals
        // 2, which keeps it apart from the RESULT_FIRST_USER (1) that an edit returns.
        Intent result = new Intent();
        result.putExtras(values);
        setResult(RESULT_FIRST_USER + 1, result);
        finish();
    }

    public boolean isRecommendationMode() {
        return recommendationMode;
    }

    public AppType getmAppType() {
        return mAppType;
    }

    /**
     * A missing key reads as "", never null.
     */
    private String get(String key) {
        return values.getString(key, "");
    }

    /**
     * Null is stored as "", so later reads and the result never carry null.
     */
    private void set(String key, String value) {
        values.putString(key, value == null ? "" : value);
    }

    /**
     * Each accessor pair reads or writes one key of values through get and set. The
     * recommendation-date and realization pairs lack the Filter prefix but work the same way.
     */
    public String getFilterDateFrom() { return get(DATE_FROM); }
    public void setFilterDateFrom(String value) { set(DATE_FROM, value); }
    public String getFilterDateTo() { return get(DATE_TO); }
    public void setFilterDateTo(String value) { set(DATE_TO, value); }
    public String getFilterDepartment() { return get(DEPARTMENT); }
    public void setFilterDepartment(String value) { set(DEPARTMENT, value); }
    public String getFilterSection() { return get(SECTION); }
    public void setFilterSection(String value) { set(SECTION, value); }
    public String getFilterWydzielenia() { return get(WYDZIELENIA); }
    public void setFilterWydzielenia(String value) { set(WYDZIELENIA, value); }
    public String getFilterStatus() { return get(STATUS); }
    public void setFilterStatus(String value) { set(STATUS, value); }
    public String getFilterNoteType() { return get(NOTE_TYPE); }
    public void setFilterNoteType(String value) { set(NOTE_TYPE, value); }
    public String getFilterRecommendation() { return get(RECOMMENDATION); }
    public void setFilterRecommendation(String value) { set(RECOMMENDATION, value); }
    public String getFilterPlanYear() { return get(PLAN_YEAR); }
    public void setFilterPlanYear(String value) { set(PLAN_YEAR, value); }
    public String getFilterPlanType() { return get(PLAN_TYPE); }
    public void setFilterPlanType(String value) { set(PLAN_TYPE, value); }
    public String getFilterPlan() { return get(PLAN); }
    public void setFilterPlan(String value) { set(PLAN, value); }
    public String getFilterROD() { return get(ROD); }
    public void setFilterROD(String value) { set(ROD, value); }
    public String getFilterWOD() { return get(WOD); }
    public void setFilterWOD(String value) { set(WOD, value); }
    public String getFilterDiaeter() { return get(DIAETER); }
    public void setFilterDiaeter(String value) { set(DIAETER, value); }
    public String getFilterNumber() { return get(NUMBER); }
    public void setFilterNumber(String value) { set(NUMBER, value); }
    public String getRecommendationDate() { return get(RECOMMENDATION_DATE); }
    public void setRecommendationDate(String value) { set(RECOMMENDATION_DATE, value); }
    public String getRealizationDate() { return get(REALIZATION_DATE); }
    public void setRealizationDate(String value) { set(REALIZATION_DATE, value); }
    public String getRealizationStatus() { return get(REALIZATION_STATUS); }
    public void setRealizationStatus(String value) { set(REALIZATION_STATUS, value); }
    public String getRealizationOwner() { return get(REALIZATION_OWNER); }
    public void setRealizationOwner(String value) { set(REALIZATION_OWNER, value); }
    public String getRealizationResponder() { return get(REALIZATION_RESPONDER); }
    public void setRealizationResponder(String value) { set(REALIZATION_RESPONDER, value); }

    /**
     * General tab: control dates, forest address parts (department, section, sub-area), status,
     * note type and note/recommendation.
     */
    public static class FiltrGeneral extends Fragment implements View.OnClickListener {
        /**
         * Set in onCreateView before any bindText call, since bindText reads and writes through
         * it.
         */
        private Filtr activity;
        private TextView tvDateFrom;
        private TextView tvDateTo;
        private TextView tvStatus;
        private TextView tvNoteType;
        private TextView tvRecommendation;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.filtr_general, container, false);
            activity = (Filtr) getActivity();
            tvDateFrom = bindText(v, R.id.tvFiltrGeneralDateFrom, DATE_FROM);
            tvDateTo = bindText(v, R.id.tvFiltrGeneralDateTo, DATE_TO);
            bindText(v, R.id.etFiltrDepartment, DEPARTMENT);
            bindText(v, R.id.etFiltrSection, SECTION);
            bindText(v, R.id.etFiltrWydzielenie, WYDZIELENIA);
            tvStatus = bindText(v, R.id.tvFiltrStatus, STATUS);
            tvNoteType = bindText(v, R.id.tvFiltrNoteType, NOTE_TYPE);
            tvRecommendation = bindText(v, R.id.tvFiltrRecommendation, RECOMMENDATION);
            // These five views are filled by pickers on click, and a long click clears one. The
            // cleared "" reaches values through the same watcher as any other change.
            for (TextView picker : new TextView[]{tvDateFrom, tvDateTo, tvStatus, tvNoteType, tvRecommendation}) {
                picker.setOnClickListener(this);
                picker.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        ((TextView) view).setText("");
                        // Returning true consumes the long click, so the picker's click handler
                        // does not also fire.
                        return true;
                    }
                });
            }
            v.findViewById(R.id.bSaveFiltrGeneral).setOnClickListener(this);
            v.findViewById(R.id.bCancelFiltrGeneral).setOnClickListener(this);
            return v;
        }

        private TextView bindText(View root, int id, final String key) {
            // The stored value is shown before the watcher is added, so this initial setText is
            // not written back.
            TextView view = (TextView) root.findViewById(id);
            view.setText(activity.get(key));
            view.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every change, whether typed or set by a picker, is trimmed and stored at
                    // once; there is no separate apply step before save.
                    activity.set(key, s.toString().trim());
                }
            });
            return view;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Both date views share one picker class, and the tapped view is passed to it.
            if (id == R.id.tvFiltrGeneralDateFrom || id == R.id.tvFiltrGeneralDateTo) {
                new DatePickerFragment(v).show(getFragmentManager(), "DatePicker");
            } else if (id == R.id.tvFiltrStatus) {
                // Status labels are read from the database each time the picker opens. The
                // database is closed before the dialog appears.
                NotesDatabase db = new NotesDatabase(activity);
                db.open();
                ArrayList<String> labels = new ArrayList<>();
                for (StatusItem item : db.getStatus()) {
                    labels.add(item.getStatusText());
                }
                db.close();
                choose(tvStatus, labels);
            } else if (id == R.id.tvFiltrNoteType) {
                NotesDatabase db = new NotesDatabase(activity);
                db.open();
                // Note type labels come straight from the database list.
                ArrayList<String> labels = db.getNotesTypes();
                db.close();
                choose(tvNoteType, labels);
            } else if (id == R.id.tvFiltrRecommendation) {
                // The recommendation filter offers two fixed choices from string resources.
                ArrayList<String> labels = new ArrayList<>();
                labels.add(getString(R.string.FiltrZalecenieOption1));
                labels.add(getString(R.string.FiltrZalecenieOption2));
                choose(tvRecommendation, labels);
            } else if (id == R.id.bSaveFiltrGeneral) {
                // Save on this tab returns every field, including the fields set on other tabs.
                activity.startFilter();
            } else if (id == R.id.bCancelFiltrGeneral) {
                // Cancel finishes without setResult, so the caller receives RESULT_CANCELED.
                activity.finish();
            }
        }

        /**
         * Shows the labels as a dialog list. The picked label becomes the target view's text, and
         * that view's watcher stores it. The negative button closes the dialog without any change.
         */
        private void choose(final TextView target, final ArrayList<String> labels) {
            new AlertDialog.Builder(activity)
                    .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            target.setText(labels.get(which));
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }
    }
}
