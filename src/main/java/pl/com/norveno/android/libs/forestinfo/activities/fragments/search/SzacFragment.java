/*
 * Provides the search form for one kind of record: a forestry dropdown, a year with a comparison
 * operator, a type, a group and a three-way control-status choice. Three background tasks fill the
 * dropdowns from the local database: forestries from FArodes addresses, years from ac_lok, and
 * groups from ac_lok filtered by the other fields. Whenever the forestry, year, operator or type
 * text changes, the group query is rebuilt and the previous group task is cancelled, so only the
 * newest result refills the group list. requestSearchResult packs the form values into an Intent
 * and starts ForestInfoSearchService, which performs the search itself.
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Implements SearchFragment through requestSearchResult and FilterFragment.DefaultFilters through
 * the three filter methods at the end.
 */
public class SzacFragment extends Fragment implements SearchFragment, FilterFragment.DefaultFilters {

    /**
     * Used as the log tag when the built group query is logged.
     */
    private static final String TAG = SzacFragment.class.getSimpleName();
    private ForestInfoSearchActivity mForestInfoSearch;

    private ClearableInstantAutoComplete mLesn;
    private InstantAutoComplete mYearOperator;
    private ClearableInstantAutoComplete mYear;
    private ClearableInstantAutoComplete mType;
    private ClearableInstantAutoComplete mGroup;
    private ArrayAdapter<String> mLesnAdapter;
    private ArrayAdapter<CharSequence> mTypeAdapter;
    private ArrayAdapter<String> mGroupAdapter;
    private ArrayAdapter<String> mYearAdapter;
    private RadioButton mStatusControlAll;
    private RadioButton mStatusControlControled;
    private RadioButton mStatusControlNotControled;
    /**
     * Holds the most recent group task, so a new request can cancel it and onDestroy can interrupt
     * it.
     */
    GroupDataAsyncTask groupAsyncTask;

    /**
     * Loads the distinct gr_czynn values from ac_lok that match the filters captured when the task
     * was built. Because its inputs are copied in the constructor, later edits to the form do not
     * affect a task that is already running.
     */
    private class GroupDataAsyncTask extends AsyncTask<Void, Void, List<String[]>>{

        String forestry;
        String year;
        String yearOperator;
        String type;

        /**
         * The type2 argument is the short type code from mSzacTypes, or an empty string when the
         * type text matches no label.
         */
        public GroupDataAsyncTask(String lesn, String year, String yearOperator, String type2) {
            forestry = lesn;
            this.year = year;
            // Only known comparison operators are kept; any other text leaves the year unfiltered.
            String op = yearOperator.trim();
            if(op.equals("\u2265"))
                op = ">=";
            if(op.equals("\u2264"))
                op = "<=";
            // For example, " >= " trims to ">=" and is kept, while "=>" is not in the list and
            // becomes "", which drops the year condition entirely.
            this.yearOperator = Arrays.asList("=", "==", "<", ">", "<=", ">=", "<>", "!=").contains(op) ? op : "";
            type = type2;
        }

        @Override
        protected void onCancelled(){
            // Runs instead of onPostExecute once the task is cancelled, so the progress circle
            // taken in onPreExecute is still released.
            mForestInfoSearch.releaseProgressCircle(true);
        }

        @Override
        protected void onPreExecute(){
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params){
            try {
                StringBuilder queryBuilder = new StringBuilder();
                List<String> queryArgs = new ArrayList<String>();
                queryBuilder.append("SELECT DISTINCT ");

                queryBuilder.append("gr_czynn");
                queryBuilder.append(" FROM ");
                queryBuilder.append("ac_lok");
                // A WHERE clause is added only if at least one condition will follow. The year
                // counts only when both the year and the operator are non-empty, and each later
                // condition adds " AND " only if an earlier one was written.
                if(forestry.length()>0||(year.length()>0&&yearOperator.length()>0)||type.length()>0){
                    queryBuilder.append(" WHERE ");
                    if(forestry.length()>0){
                        queryBuilder.append("substr(");
                        queryBuilder.append("adres");
                        // SQLite substr counts from 1, so this compares characters 9 and 10 of
                        // adres with the selected forestry.
                        queryBuilder.append(",9,2) = ?");
                        queryArgs.add(forestry);
                    }
                    if(type.length()>0){
                        if(forestry.length()>0){
                            queryBuilder.append(" AND ");
                        }
                        queryBuilder.append("typ_szac");
                        queryBuilder.append(" = ?");
                        queryArgs.add(type);
                    }
                    if(year.length()>0&&yearOperator.length()>0){
                        if(type.length()>0||forestry.length()>0){
                            queryBuilder.append(" AND ");
                        }
                        // The operator is written into the SQL text, not bound as a parameter. The
                        // single-character ≥ and ≤ from the dropdown become their two-character
                        // SQL forms first; the constructor has already limited it to known operators.
                        if(yearOperator.equals("\u2265"))
                            yearOperator = new String(">=");
                        if(yearOperator.equals("\u2264"))
                            yearOperator = "<=";
                        queryBuilder.append("rok");
                        // Example: forestry "01", type "S", year "2010" and operator ">=" give
                        // "SELECT DISTINCT gr_czynn FROM ac_lok WHERE substr(adres,9,2) = ? AND
                        // typ_szac = ? AND rok>=?" with the arguments "01", "S" and "2010".
                        queryBuilder.append(yearOperator);
                        queryBuilder.append("?");
                        queryArgs.add(year);
                    }
                }
                Log.d(TAG, queryBuilder.toString());

                // queryRaw returns one String[] per row, and its only column, gr_czynn, is at
                // index 0.
                List<String[]> groupData = mForestInfoSearch
                        .getDataDb().getDao(AcLok.class)
                        .queryRaw(queryBuilder.toString(), queryArgs.toArray(new String[0])).getResults();

                return groupData;
            } catch (SQLException e) {
                // Database error
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onPostExecute(List<String[]> groupData){
            // Releases the progress circle before touching the views, pairing it with the request
            // made in onPreExecute.
            mForestInfoSearch.releaseProgressCircle(true);
            // The group adapter is cleared first, so the list shows only the rows from this query.
            mGroupAdapter.clear();
            if(groupData!=null){
                if(groupData.isEmpty()){
                    mGroup.setText("");
                    // With no matching groups the field is emptied and disabled. mGroup has no
                    // text watcher, so clearing it does not start another query.
                    mGroup.setEnabled(false);
                } else {
                    mGroup.setEnabled(true);
                    for(String[] group:groupData){
                        // Null gr_czynn values are skipped, so they never appear as dropdown
                        // entries.
                        if(group[0]!=null)
                            mGroupAdapter.add(group[0]);
                    }
                }
                // If the user is in the field, focus moves to the parent and the dropdown is
                // reopened, so the newly loaded list is shown right away.
                if(mGroup.hasFocus()) {
                    mGroup.clearFocus();
                    ((View) mGroup.getParent()).requestFocus();
                    mGroup.showDropDown();
                }
            }
        }
    }

    /**
     * Maps the type labels shown in the type dropdown to the one-letter codes used in queries and
     * in the search Intent. It is cleared and refilled each time the view is created.
     */
    private HashMap<String, String> mSzacTypes = new HashMap<String, String>();

    @Override
    public void onDestroy() {
        // cancel(true) also interrupts a running query; onCancelled then releases the progress
        // circle.
        if(groupAsyncTask!=null)
            groupAsyncTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view when the fragment has no container to be placed in.
        if (container == null) {
            return null;
        }

        mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
        mSzacTypes.clear();
        mSzacTypes.put("Sztuki", "S");
        mSzacTypes.put("Masy", "M");
        mSzacTypes.put("Por\u00f3w.", "Z");

        View view = inflater.inflate(R.layout.forestinfo_search_szac, container, false);

        ArrayAdapter<CharSequence> operatorsAdapter = ArrayAdapter.createFromResource(mForestInfoSearch,
                R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);

        // Select lesn dropdown
        mLesn = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_szac_lesn);
        mLesnAdapter = new ArrayAdapter<String>(this.mForestInfoSearch,
                R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mLesn.setAdapter(mLesnAdapter);

        mYearOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_szac_year_operator);
        mYearOperator.setAdapter(operatorsAdapter);
        // The operator starts as the first entry of the operators resource. The text watchers are
        // only attached later in onViewStateRestored, so this does not trigger a group query.
        mYearOperator.setText(operatorsAdapter.getItem(0));

        mYear = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_szac_year);
        mYearAdapter = new ArrayAdapter<String>(
                this.mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mYear.setAdapter(mYearAdapter);

        // Select type dropdown
        mType = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_szac_type);
        mTypeAdapter = ArrayAdapter.createFromResource(
                mForestInfoSearch, R.array.forestinfo_search_szac_types, R.layout.forestinfo_dropdown_item);

        mType.setAdapter(mTypeAdapter);

        mGroup = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_szac_group);
        mGroupAdapter = new ArrayAdapter<String>(this.mForestInfoSearch,
                R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mGroup.setAdapter(mGroupAdapter);

        mStatusControlAll = (RadioButton) view.findViewById(R.id.forestinfo_search_szac_control_status_all);
        // The three status buttons are kept mutually exclusive by hand: each click handler checks
        // its own button and unchecks the other two, so after any click exactly one is checked.
        mStatusControlAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mStatusControlAll.setChecked(true);
                mStatusControlControled.setChecked(false);
                mStatusControlNotControled.setChecked(false);
            }
        });
        mStatusControlControled = (RadioButton) view.findViewById(R.id.forestinfo_search_szac_control_status_controlled);
        mStatusControlControled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mStatusControlAll.setChecked(false);
                mStatusControlControled.setChecked(true);
                mStatusControlNotControled.setChecked(false);
            }
        });
        mStatusControlNotControled = (RadioButton) view.findViewById(R.id.forestinfo_search_szac_control_status_not_controlled);
        mStatusControlNotControled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mStatusControlAll.setChecked(false);
                mStatusControlControled.setChecked(false);
                mStatusControlNotControled.setChecked(true);
            }
        });

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        // Changes to the forestry, year, operator and type texts all call requestGroupData,
        // because each is a filter of the group query. The group field has no watcher, since it is
        // the query's output.
        mLesn.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                requestGroupData();
            }
        });

        mYear.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                requestGroupData();
            }
        });

        mYearOperator.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                requestGroupData();
            }
        });

        mType.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                requestGroupData();
            }
        });

        // The forestry and year lists are loaded each time this runs. The year task calls
        // requestGroupData when it finishes, so the group list is filled even when nothing is
        // restored.
        requestLesnData();
        requestYearData();
        // When restored forestry or year text is present, the groups are requested immediately
        // rather than waiting for the year task to finish.
        if(mLesn.getText().length()>0||mYear.getText().length()>0)
            requestGroupData();

        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the fragment resumes, the action bar's icon and title are set for this search
        // type.
        ActionBar actionBar = mForestInfoSearch.getActionBar();
        actionBar.setIcon(R.drawable.forestinfo_icon_szac);
        actionBar.setTitle(getString(R.string.forestinfo_szac_title));
    }

    /**
     * NewApi lint is suppressed because executeOnExecutor is only called behind the SDK 11 check
     * below.
     */
    @SuppressLint("NewApi")
    private void requestLesnData() {

        AsyncTask<Void, Void, List<String[]>> lesnArodesTask = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected void onPreExecute(){
                mForestInfoSearch.requestProgressCircle();
                super.onPreExecute();
            }

            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // Selects adress_forest from the FArodes rows whose arodes_typ_cd equals the
                    // fixed code, sorted ascending by the full address.
                    List<String[]> results = mForestInfoSearch.getDataDb().getDao(FArodes.class)
                            .queryBuilder().selectColumns("adress_forest")
                            .orderBy("adress_forest", true)
                            .where().eq("arodes_typ_cd", "L-CTWO")
                            .queryRaw().getResults();

                    List<String[]> lesn = new ArrayList<String[]>();
                    for (String[] wlschArodes : results) {
                        // Each address is reduced to its forestry part by getLesn. That part may
                        // be null, and the null is filtered out in onPostExecute.
                        lesn.add(new String[] { getLesn(wlschArodes[0]) });
                    }
                    return lesn;
                } catch (SQLException e) {
                    // Database error
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> lesnList) {
                mForestInfoSearch.releaseProgressCircle(true);
                if (lesnList != null) {
                    if (lesnList.isEmpty()) {
                        // Clearing the text fires the forestry watcher, so an empty forestry list
                        // also refreshes the group list.
                        mLesn.setText("");
                        mLesn.setEnabled(false);
                    } else {
                        mLesn.setEnabled(true);
                        for (String[] lesn : lesnList) {
                            if(lesn[0]!=null)
                                mLesnAdapter.add(lesn[0]);
                        }
                    }
                    if(mLesn.hasFocus()) {
                        mLesn.clearFocus();
                        ((View) mLesn.getParent()).requestFocus();
                        mLesn.showDropDown();
                    }
                }
            }
        };

        // From API 11, execute runs tasks one after another on a single serial executor. The
        // thread pool lets this task run alongside the year and group tasks.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            lesnArodesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            lesnArodesTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestYearData() {

        AsyncTask<Void, Void, List<String[]>> yearAcLokTask = new AsyncTask<Void, Void, List<String[]>>() {

            @Override
            protected void onPreExecute(){
                mForestInfoSearch.requestProgressCircle();
                super.onPreExecute();
            }

            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // Reads the distinct rok values from ac_lok. orderBy with false sorts them
                    // descending, so the newest year appears first in the dropdown.
                    List<String[]> results = mForestInfoSearch.getDataDb().getDao(AcLok.class)
                            .queryBuilder().selectRaw("DISTINCT rok")
                            .orderBy("rok", false)
                            .queryRaw().getResults();

                    return results;
                } catch (SQLException e) {
                    // Database error
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(List<String[]> yearList) {
                mForestInfoSearch.releaseProgressCircle(true);
                if (yearList != null) {
                    if (yearList.isEmpty()) {
                        // As with the forestry field, clearing the year fires its watcher and
                        // therefore requests the groups again.
                        mYear.setText("");
                        mYear.setEnabled(false);
                    } else {
                        mYear.setEnabled(true);
                        for (String[] year : yearList) {
                            if(year[0]!=null)
                                mYearAdapter.add(year[0]);
                        }
                    }
                    if(mYear.hasFocus()) {
                        mYear.clearFocus();
                        ((View) mYear.getParent()).requestFocus();
                        mYear.showDropDown();
                    }
                }
                // Requests the groups even when yearList is null, so the group list always follows
                // the year load.
                requestGroupData();
            }
        };

        if (android.os.Build.VERSION.SDK_INT >= 11) {
            yearAcLokTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            yearAcLokTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void requestGroupData() {

        // cancel(false) does not interrupt a query that is already running, but it stops that
        // task's onPostExecute, so a slower old result cannot overwrite a newer one.
        if(groupAsyncTask!=null)
            groupAsyncTask.cancel(false);
        // Turns the shown type label into its code. Text that matches no label gives null, which
        // is passed on as "" and leaves the type unfiltered.
        String szacType = mSzacTypes.get(mType.getText().toString());
        groupAsyncTask = new GroupDataAsyncTask(mLesn.getText().toString(), mYear.getText().toString(), mYearOperator.getText().toString(),
                (szacType == null)? "" : szacType);
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            groupAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            groupAsyncTask.execute();
        }
    }

    // Returns the fourth '-'-separated part of the address, or null if there is none
    private String getLesn(String adress) {
        // The splitter walks the parts one at a time, and the nested checks stop as soon as a part
        // is missing.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('-');
        splitter.setString(adress);
        if (splitter.hasNext()) {
            splitter.next();
            if (splitter.hasNext()) {
                splitter.next();
                if (splitter.hasNext()) {
                    splitter.next();
                    if (splitter.hasNext()) {
                        // For example, "a-b-c-d-e" returns "d", while "a-b-c" returns null because
                        // it has only three parts.
                        return splitter.next();
                    }
                }
            }
        }
        return null;
    }

    @SuppressLint("NewApi")
    @Override
    public void requestSearchResult() {
        Intent intent = new Intent(getActivity(), ForestInfoSearchService.class);
        intent.setFlags(ForestInfoSearchService.SEARCH_SZAC);
        intent.putExtra("dbPath", ((ForestInfoSearchActivity) getActivity()).getDbPath());
        intent.putExtra("lesn", mLesn.getText().toString());
        intent.putExtra("year", mYear.getText().toString());
        // Receives the type code, or null when the type text matches none of the labels in
        // mSzacTypes.
        intent.putExtra("type", mSzacTypes.get(mType.getText().toString()));
        intent.putExtra("group", mGroup.getText().toString());
        // The operator is passed as the raw field text, without the trimming and mapping that
        // GroupDataAsyncTask applies.
        intent.putExtra("mYearOperator", mYearOperator.getText().toString());
        // controlStatus is "C" for controlled and "N" for not controlled. It is left out entirely
        // when "all" is chosen.
        if(mStatusControlControled.isChecked()||mStatusControlNotControled.isChecked())
            intent.putExtra("controlStatus", (mStatusControlControled.isChecked())?"C":"N");
        // The result option and last selection id are read from the activity and passed along
        // unchanged to the service.
        intent.putExtra("forest_info_search_result",
                ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
        intent.putExtra("key_last_selection_id",
                ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
        ((ForestInfoSearchActivity) getActivity()).serviceStarted();
        ((ForestInfoSearchActivity) getActivity()).startService(intent);
        ((ForestInfoSearchActivity) getActivity()).showProgressDialog();
    }

    @Override
    public boolean filtersAvailable() {
        // Reports that this search offers no filters, and the two filter methods below do nothing.
        return false;
    }

    @Override
    public void showFilters() {

    }

    @Override
    public void filterPicked(Integer filter) {

    }
}
