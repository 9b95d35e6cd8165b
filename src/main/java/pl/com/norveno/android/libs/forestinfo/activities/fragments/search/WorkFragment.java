/*
 * Search form for work plans, with two date pickers, a plan-type field, a measure-group field and
 * a three-way control-status choice. When the view state is restored, a background query lists the
 * distinct plan types into the type field. Each edit of the type text, and the end of every type
 * query, starts a group query limited to that type. Only the most recently started group task may
 * fill the group list. requestSearchResult packs the form values into an intent for the search
 * service and shows the host activity's progress dialog; this search offers no filters.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;

/**
 * Fragment for work plan search option
 */
public class WorkFragment extends Fragment implements SearchFragment, FilterFragment.DefaultFilters {

    /**
     * Host activity, cast in onCreateView; it supplies the database, the progress circle, the
     * action bar and the search options used later.
     */
    private ForestInfoSearchActivity mForestInfoSearch;

    private DatePicker mDateFrom;

    private DatePicker mDateTo;

    private ClearableInstantAutoComplete mType;

    private ArrayAdapter<String> mTypeAdapter;

    private ClearableInstantAutoComplete mGroup;

    private ArrayAdapter<String> mGroupAdapter;

    private RadioButton mStatusControlAll;

    private RadioButton mStatusControlControled;

    private RadioButton mStatusControlNotControled;

    /**
     * Create view and initialize element
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a parent container no view is built and none of the control fields are set.
        if (container == null)
            return null;

        mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
        View view = inflater.inflate(R.layout.forestinfo_search_work, container, false);

        // initialize date from control
        mDateFrom = (DatePicker) view.findViewById(R.id.forestinfo_search_work_date_from);

        // initialize date to control
        mDateTo = (DatePicker) view.findViewById(R.id.forestinfo_search_work_date_to);

        // initialize type control
        mType = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_work_type);
        // Starts empty; TypeData appends the plan type codes when its query returns.
        mTypeAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
                new ArrayList<String>());
        mType.setAdapter(mTypeAdapter);

        // initialize group control
        mGroup = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_work_group);
        // Starts empty; GroupData clears and refills it for the current type text.
        mGroupAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item,
                new ArrayList<String>());
        mGroup.setAdapter(mGroupAdapter);

        // initialize status control radio button controls
        mStatusControlAll = (RadioButton) view.findViewById(R.id.forestinfo_search_work_control_status_all);
        // The three buttons are switched by hand: a click checks the clicked button and unchecks
        // the other two, so exactly one status stays chosen.
        mStatusControlAll.setOnClickListener(new View.OnClickListener() {

            /**
             * Handle click event on radio button all
             */
            @Override
            public void onClick(View v) {
                mStatusControlAll.setChecked(true);
                mStatusControlControled.setChecked(false);
                mStatusControlNotControled.setChecked(false);
            }
        });

        // Assigned after the first listener is attached; the listeners read these fields only at
        // click time, by which point all three are set.
        mStatusControlControled = (RadioButton) view.findViewById(R.id.forestinfo_search_work_control_status_controlled);
        mStatusControlControled.setOnClickListener(new View.OnClickListener() {

            /**
             * Handle click event on radio button controlled
             */
            @Override
            public void onClick(View v) {
                mStatusControlAll.setChecked(false);
                mStatusControlControled.setChecked(true);
                mStatusControlNotControled.setChecked(false);
            }
        });

        mStatusControlNotControled = (RadioButton) view.findViewById(R.id.forestinfo_search_work_control_status_not_controlled);
        mStatusControlNotControled.setOnClickListener(new View.OnClickListener() {

            /**
             * Handle click event on radio button not controlled
             */
            @Override
            public void onClick(View v) {
                mStatusControlAll.setChecked(false);
                mStatusControlControled.setChecked(false);
                mStatusControlNotControled.setChecked(true);
            }
        });

        return view;
    }

    /**
     * Attach type listener and load field data after view state is restored
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        // add group data refresh on type change
        mType.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, clearing included, starts a new group query; the newer task replaces
                // groupAsynkTask, so results of older ones are dropped.
                requestGroupData();
            }
        });

        // refresh all data
        requestTypeData();
        // Restored type text asks for groups at once; TypeData also requests groups when it
        // finishes, and only the last started task's result is shown.
        if (mType.getText().length() > 0) {
            requestGroupData();
        }

        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Prepare action bar on fragment resume
     */
    @Override
    public void onResume() {
        super.onResume();

        // set icon and title in action bar
        ActionBar actionBar = mForestInfoSearch.getActionBar();
        // Re-applied on each resume so the host's action bar shows the work icon and title while
        // this fragment is visible.
        actionBar.setIcon(R.drawable.forestinfo_icon_work);
        actionBar.setTitle(getString(R.string.forestinfo_work_title));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean filtersAvailable() {
        // No filter list for this search, so showFilters and filterPicked have nothing to do.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showFilters() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void filterPicked(Integer filterId) {
    }

    /** Type data async task. */
    TypeData typeAsynckTask;

    /**
     * Request available plan types
     */
    @SuppressLint("NewApi")
    private void requestTypeData() {

        // The reference is replaced by each new task so onDestroy cancels the latest one.
        typeAsynckTask = new TypeData();
        // From Honeycomb on, execute runs tasks one at a time on a shared serial queue, so the
        // thread pool executor lets the type and group queries run side by side; older releases
        // use execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            typeAsynckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            typeAsynckTask.execute();
        }

    }

    @Override
    public void onDestroy() {
        // Either task may still be running; cancel(true) interrupts it, and AsyncTask then calls
        // onCancelled instead of onPostExecute, so no result reaches the views of a destroyed
        // fragment.
        if (typeAsynckTask != null) {
            typeAsynckTask.cancel(true);
        }
        if (groupAsynkTask != null) {
            groupAsynkTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Type data async task
     */
    private class TypeData extends AsyncTask<Void, Void, List<String[]>> {
        @Override
        protected void onPreExecute() {
            // Shows the host's progress circle before the query starts on the background thread.
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                Dao<FObjectMeasures, ?> objectMeasures = mForestInfoSearch.getDataDb().getDao(
                        FObjectMeasures.class);
                // Distinct plan type codes of measures joined to arodes rows of type 'WYDZIEL', in
                // ascending order; GROUP BY yields one row per code, and a NULL code comes back as
                // a null first column.
                String selectString = "SELECT plan_type_cd " + "FROM f_arodes,f_object_measures "
                        + "WHERE f_arodes.arodes_int_num=f_object_measures.object_ref " + "AND f_arodes.arodes_typ_cd= 'WYDZIEL'  "
                        + "GROUP BY plan_type_cd " + "ORDER BY plan_type_cd ASC";
                GenericRawResults<String[]> data = objectMeasures.queryRaw(selectString);
                // Each row is a one-element String array holding the plan type code.
                return data.getResults();
            } catch (SQLException e) {
                // The SQLException is rethrown unchecked on the background thread, so no result
                // reaches onPostExecute.
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> response) {
            if (response != null) {
                // With no types the field is cleared and disabled; otherwise it is enabled and
                // each non-null code is appended to the adapter.
                if (response.isEmpty()) {
                    mType.setText("");
                    mType.setEnabled(false);
                } else {
                    mType.setEnabled(true);
                    for (String row[] : response) {
                        if (row[0] != null) {
                            mTypeAdapter.add(row[0]);
                        }
                    }
                }

                // show available values if view has focus
                if (mType.hasFocus()) {
                    // Focus moves to the parent before showDropDown so the newly loaded values
                    // open as a list under the field the user was in.
                    mType.clearFocus();
                    ((View) mType.getParent()).requestFocus();
                    mType.showDropDown();
                }
            }

            // Groups are refreshed after every type load, whether or not rows came back, so they
            // match the current type text.
            requestGroupData();
        }
    }

    /** Group data asynk task. */
    GroupData groupAsynkTask;

    /**
     * Group data type async task
     */
    private class GroupData extends AsyncTask<Void, Void, List<String[]>> {
        /**
         * Type code taken when the task is created, with double quotes already removed; an empty
         * string means any type.
         */
        String planType;

        public GroupData(String planType) {
            this.planType = planType;
        }

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                Dao<FObjectMeasures, ?> objectMeasures = mForestInfoSearch.getDataDb().getDao(
                        FObjectMeasures.class);
                // Distinct measure codes over the same 'WYDZIEL' join that TypeData uses.
                String selectString = "SELECT measure_cd " + "FROM f_arodes,f_object_measures "
                        + "WHERE f_arodes.arodes_int_num=f_object_measures.object_ref "
                        + "AND f_arodes.arodes_typ_cd= 'WYDZIEL' ";
                // Empty type text leaves out the plan type condition, so all measure codes are
                // listed; otherwise plan_type_cd must equal the text, written inside double
                // quotes.
                if (planType.length() > 0) {
                    selectString += " AND f_object_measures.plan_type_cd=\"" + planType + "\"";
                }
                // GROUP BY and ORDER BY are appended after the optional condition so that they
                // follow the whole WHERE clause.
                selectString += " GROUP BY measure_cd ORDER BY measure_cd ASC";
                GenericRawResults<String[]> data = objectMeasures.queryRaw(selectString);
                return data.getResults();
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> response) {
            // The circle is released before any early return. A result from a task that is no
            // longer the newest is dropped. Old groups are cleared before the null check, so a
            // null result leaves an empty list.
            mForestInfoSearch.releaseProgressCircle(true);
            if (this != groupAsynkTask)
                return;
            mGroupAdapter.clear();
            if (response == null)
                return;
            if (response.isEmpty()) {
                mGroup.setText("");
                mGroup.setEnabled(false);
            } else {
                mGroup.setEnabled(true);
                for (String row[] : response) {
                    if (row[0] != null) {
                        mGroupAdapter.add(row[0]);
                    }
                }
            }

            // show available values if view has focus
            if (mGroup.hasFocus()) {
                mGroup.clearFocus();
                ((View) mGroup.getParent()).requestFocus();
                mGroup.showDropDown();
            }
        }
    }

    /**
     * Request group data for current type selection
     */
    @SuppressLint("NewApi")
    private void requestGroupData() {
        // Current type text with double quotes stripped, so it fits inside the double-quoted
        // literal GroupData appends; storing the task here marks it as the newest for
        // GroupData.onPostExecute.
        groupAsynkTask = new GroupData(mType.getText().toString().replace("\"", ""));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            groupAsynkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            groupAsynkTask.execute();
        }
    }

    /**
     * Request search result
     */
    @SuppressLint("NewApi")
    @Override
    public void requestSearchResult() {
        // The search itself runs in ForestInfoSearchService; SEARCH_WORK is passed in the intent's
        // flags field to pick the work search.
        Intent intent = new Intent(getActivity(), ForestInfoSearchService.class);
        intent.setFlags(ForestInfoSearchService.SEARCH_WORK);

        intent.putExtra("dbPath", ((ForestInfoSearchActivity) getActivity()).getDbPath());
        intent.putExtra("dateFrom", mDateFrom.getText().toString());
        intent.putExtra("dateTo", mDateTo.getText().toString());
        intent.putExtra("type", SearchHelper.prepareCondition(mType));
        intent.putExtra("group", SearchHelper.prepareCondition(mGroup));
        // controlStatus is sent only for a specific status: "C" when controlled is checked, "N"
        // when not controlled is; with all checked the extra is absent.
        if (mStatusControlControled.isChecked() || mStatusControlNotControled.isChecked()) {
            intent.putExtra("controlStatus", mStatusControlControled.isChecked() ? "C" : "N");
        }
        intent.putExtra("forest_info_search_result", ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
        intent.putExtra("key_last_selection_id", ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
        ((ForestInfoSearchActivity) getActivity()).serviceStarted();
        getActivity().startService(intent);
        ((ForestInfoSearchActivity) getActivity()).showProgressDialog();

    }
}
