/*
 * Edits a filter made of plan year, plan type and plan position, with every value stored on the
 * hosting Filtr activity and shown in three text fields. Each field has a text watcher that writes
 * its text back to the activity and shows or hides a clear icon next to it. Tapping a field opens
 * a single-choice dialog filled from NotesDatabase, using the recommendation mode and the notes
 * owner id. The position list is narrowed by the year currently shown. A change of year, or
 * clearing the year, blanks the position. Save hands the stored values to the activity's
 * startFilter, and Cancel finishes the activity.
 */
package pl.com.jalrovia;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class FiltrPlan extends Fragment implements View.OnClickListener {

    Button bSave, bCancel;
    /**
     * Host activity, cast in onCreateView, so every read and write of filter state goes through
     * it; the cast throws ClassCastException if the fragment is hosted by any other activity.
     */
    Filtr activity;
    TextView planYear, planType, plan;
    ImageView bClearPlanType, bClearPlanPoz, bClearPlanYear;
    /**
     * Written to both the activity and the fields whenever a value is cleared.
     */
    private static final String _EMPTY_ = "";


    /**
     * Holds only the connection of the latest dialog; each list click opens it, copies the query
     * result and closes it before the dialog is built.
     */
    NotesDatabase db;



    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.filtr_plan, container, false);

        // Taken once per view creation, so the watchers and click handlers below use the activity
        // that was current at that time.
        activity = (Filtr) getActivity();


        this.planYear = (TextView) rootView.findViewById(R.id.tvFilterPlanYear);
        this.planYear.setOnClickListener(this);
        this.planType = (TextView) rootView.findViewById(R.id.tvFilterPlanType);
        this.planType.setOnClickListener(this);
        this.plan = (TextView) rootView.findViewById(R.id.tvFilterPlanPoz);
        this.plan.setOnClickListener(this);


        this.bSave = (Button) rootView.findViewById(R.id.bSaveFiltrPlan);
        this.bSave.setOnClickListener(this);
        this.bCancel = (Button) rootView.findViewById(R.id.bCancelFiltrPlan);
        this.bCancel.setOnClickListener(this);

        bClearPlanYear = (ImageView) rootView.findViewById(R.id.bClearFilterPlanYear);
        bClearPlanYear.setOnClickListener(this);

        // At this point the field holds only the text from the layout, so this check covers layout
        // text; stored values are applied at the end of the method.
        if (!this.planYear.getText().toString().isEmpty()) this.bClearPlanYear.setVisibility(View.VISIBLE);
        // Registered before the stored values are set further down, so those setText calls also
        // run afterTextChanged and write the same values back to the activity.
        this.planYear.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every text change, including the setText calls in onClick, so the
                // activity is updated even where onClick also calls the setter itself.
                activity.setFilterPlanYear(s.toString());
                // The icon tracks the field's text, so it hides as soon as the field is emptied by
                // a clear button or by a year change.
                if (!planYear.getText().toString().isEmpty()) bClearPlanYear.setVisibility(View.VISIBLE);
                else bClearPlanYear.setVisibility(View.GONE);
            }
        });

        bClearPlanType= (ImageView) rootView.findViewById(R.id.bClearFilterPlanType);
        bClearPlanType.setOnClickListener(this);

        if (!this.planType.getText().toString().isEmpty()) this.bClearPlanType.setVisibility(View.VISIBLE);
        this.planType.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                activity.setFilterPlanType(s.toString());
                if (!planType.getText().toString().isEmpty()) bClearPlanType.setVisibility(View.VISIBLE);
                else bClearPlanType.setVisibility(View.GONE);
            }
        });

        bClearPlanPoz= (ImageView) rootView.findViewById(R.id.bClearFilterPlanPoz);
        bClearPlanPoz.setOnClickListener(this);

        if (!this.plan.getText().toString().isEmpty()) this.bClearPlanPoz.setVisibility(View.VISIBLE);
        this.plan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                activity.setFilterPlan(s.toString());
                if (!plan.getText().toString().isEmpty()) bClearPlanPoz.setVisibility(View.VISIBLE);
                else bClearPlanPoz.setVisibility(View.GONE);
            }
        });




        // Restores the stored values; these calls fire the watchers attached above, and the
        // explicit VISIBLE calls only repeat what the watchers already did for non-empty values.
        this.planYear.setText(activity.getFilterPlanYear());
        if (!StringUtils.isNullOrEmpty(activity.getFilterPlanYear())) this.bClearPlanYear.setVisibility(View.VISIBLE);
        this.planType.setText(activity.getFilterPlanType());
        if (!StringUtils.isNullOrEmpty(activity.getFilterPlanType())) this.bClearPlanType.setVisibility(View.VISIBLE);
        this.plan.setText(activity.getFilterPlan());
        if (!StringUtils.isNullOrEmpty(activity.getFilterPlan())) this.bClearPlanPoz.setVisibility(View.VISIBLE);

        return rootView;
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the view id because one listener serves the three fields, the two buttons
        // and the three clear icons.
        int id = v.getId();
        if (id == R.id.bSaveFiltrPlan) {
            // Leaves the fragment as it is; applying the filter is left to the activity, which
            // already holds every value written by the watchers.
            activity.startFilter();
        } else if (id == R.id.tvFilterPlanYear) {
            // Year values depend on the recommendation mode and the notes owner, so the list is
            // queried again on each tap.
            this.db = new NotesDatabase(getActivity());
            this.db.open();
            final ArrayList<String> planPozYearValues = new ArrayList<String>(db.getPlanYear(activity.isRecommendationMode(),
                    NoteSettingsPersister.getNotesOwnerID(activity)));

            this.db.close();
            final ArrayAdapter<String> planPozYearAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_single_choice, planPozYearValues);

            // The preselected row is the index of the current text; indexOf gives -1 for an empty
            // or unknown value, which leaves no row checked.
            final AlertDialog planPozYear = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvFilterPlanYear))
                    .setSingleChoiceItems(planPozYearAdapter, planPozYearValues.indexOf(planYear.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();

            // The returned ids are discarded.
            planPozYear.getListView().getCheckedItemIds();
            planPozYear.getListView().setItemsCanFocus(true);
            // setSingleChoiceItems got a null listener, so this handler is what applies a pick and
            // closes the dialog on a single tap.
            planPozYear.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // A different year clears the position, because positions are listed per year.
                    // For example, with values [2019, 2020] and 2020 shown, tapping row 0 gives 1
                    // != 0, so the position is cleared. An empty year gives -1, which never
                    // matches, so any pick clears the position.
                    if (planPozYearValues.indexOf(planYear.getText().toString())!=i) {
                        activity.setFilterPlan(_EMPTY_);
                        plan.setText(_EMPTY_);
                    }
                    // The activity is set directly and again by the year watcher when the text
                    // changes.
                    activity.setFilterPlanYear(planPozYearAdapter.getItem(i));
                    planYear.setText(planPozYearAdapter.getItem(i));
                    planPozYear.dismiss();
                }
            });
            planPozYear.show();
        } else if (id == R.id.tvFilterPlanType) {
            this.db = new NotesDatabase(getActivity());
            this.db.open();
            final ArrayList<String> planValues = new ArrayList<String>(db.getPlanType(activity.isRecommendationMode(),
                    NoteSettingsPersister.getNotesOwnerID(activity)));
            this.db.close();
            final ArrayAdapter<String> planTypeAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_single_choice, planValues);

            final AlertDialog planTyp = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvFilterPlanType))
                    .setSingleChoiceItems(planTypeAdapter, planValues.indexOf(planType.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();

            planTyp.getListView().getCheckedItemIds();
            planTyp.getListView().setItemsCanFocus(true);
            planTyp.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    activity.setFilterPlanType(planTypeAdapter.getItem(i));
                    planType.setText(planTypeAdapter.getItem(i));
                    planTyp.dismiss();
                }
            });
            planTyp.show();


        } else if (id == R.id.tvFilterPlanPoz) {
            this.db = new NotesDatabase(getActivity());
            this.db.open();

            // Both branches yield the field's text, so an empty year is passed to the query as an
            // empty string.
            String currYear = (planYear.getText().toString().isEmpty())?_EMPTY_:planYear.getText().toString();
            // Positions are filtered by the year shown, together with the same mode and owner used
            // for the other lists.
            final ArrayList<String> planPozValues = new ArrayList<String>(db.getPlanPoz(currYear,
                    activity.isRecommendationMode(), NoteSettingsPersister.getNotesOwnerID(activity)));

            this.db.close();
            final ArrayAdapter<String> planPozAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_single_choice, planPozValues);

            final AlertDialog planPoz = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvFilterPlanPoz))
                    .setSingleChoiceItems(planPozAdapter, planPozValues.indexOf(plan.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();

            planPoz.getListView().getCheckedItemIds();
            planPoz.getListView().setItemsCanFocus(true);
            // Picking a position leaves year and type unchanged.
            planPoz.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    activity.setFilterPlan(planPozAdapter.getItem(i));
                    plan.setText(planPozAdapter.getItem(i));
                    planPoz.dismiss();
                }
            });
            planPoz.show();

        } else if (id == R.id.bCancelFiltrPlan) {
            // Ends the activity without startFilter; values the watchers already wrote to it are
            // not rolled back.
            getActivity().finish();
        } else if (id == R.id.bClearFilterPlanYear) {
            // Clearing the year also clears the position, the same rule the year dialog applies
            // when the year changes.
            activity.setFilterPlanYear(_EMPTY_);
            planYear.setText(_EMPTY_);
            activity.setFilterPlan(_EMPTY_);
            plan.setText(_EMPTY_);
        } else if (id == R.id.bClearFilterPlanType) {
            // Type is cleared on its own because no other value depends on it.
            activity.setFilterPlanType(_EMPTY_);
            planType.setText(_EMPTY_);
        } else if (id == R.id.bClearFilterPlanPoz) {
            activity.setFilterPlan(_EMPTY_);
            plan.setText(_EMPTY_);
        }
    }
}
