/*
 * Builds the plan-search form of the forest info search screen. It has a chain of dropdown filters
 * (year, type, group, kind, assortment) whose choices come from SQL queries on the host activity's
 * database, plus groups of status radio buttons. Each list is filled by an AsyncTask, and each
 * task's onPostExecute starts the task for the next level. Text watchers on the fields restart the
 * chain from the level after the edited field, so each list offers only values that match the
 * choices above it. The dropdowns, adapters and task references are fields shared between the
 * fragment and its inner task classes, whose onPostExecute runs on the UI thread.
 * requestSearchResult and the year-filter dialog both pack the choices into an Intent for
 * ForestInfoSearchService and have the host activity start it and show progress.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Serves two roles: the host activity uses it as a SearchFragment for the free-form plan search,
 * and FilterFragment uses it as the DefaultFilters feedback target for the predefined filters.
 */
public class PlanSystemFragment extends Fragment implements SearchFragment, FilterFragment.DefaultFilters {
    static final private String TAG = PlanSystemFragment.class.getSimpleName();
    /**
     * The year operator only offers entries from a string-array resource and is combined with the
     * year text by SearchHelper when the search is built. The five clearable fields form the
     * filter chain, and each is narrowed by every field above it.
     */
    private InstantAutoComplete mYearOperator;
    private ClearableInstantAutoComplete mYear;
    private ClearableInstantAutoComplete mType;
    private ClearableInstantAutoComplete mGroup;
    private ClearableInstantAutoComplete mKind;
    private ClearableInstantAutoComplete mAssortment;

    /**
     * Three buttons per status group. The click listeners below check the clicked button and
     * uncheck its two siblings, so after any click exactly one button in the group is checked.
     */
    private RadioButton mStatusPlanAll;
    private RadioButton mStatusPlanFinished;
    private RadioButton mStatusPlanStarted;

    private RadioButton mStatusActivityAll;
    private RadioButton mStatusActivityFinished;
    private RadioButton mStatusActivityPlanned;

    /**
     * Assigned only when the app type is FULL. In other app types these stay null, so code that
     * reads them must check the app type first, as requestSearchResult does.
     */
    private RadioButton mStatusControlAll;
    private RadioButton mStatusControlControled;
    private RadioButton mStatusControlNotControled;

    /**
     * Set in onCreateView. The inner tasks use it for the database, the progress circle and as the
     * adapters' context.
     */
    private ForestInfoSearchActivity mForestInfoSearch;
    /**
     * The adapters start empty and are refilled by the matching task. mYearAdapter is also given
     * to the year field of the filter dialog, so that dialog offers the same years as the form.
     */
    private ArrayAdapter<String> mYearAdapter;
    private ArrayAdapter<String> mTypeAdapter;
    private ArrayAdapter<String> mGroupAdapter;
    private ArrayAdapter<String> mKindAdapter;
    private ArrayAdapter<String> mAssortmentAdapter;
    /**
     * Hold the most recently started task of each kind so that onDestroy can cancel them.
     */
    YearData yearAsyncTask;
    TypeData typeAsyncTask;
    GroupData groupAsyncTask;
    KindData kindAsyncTask;
    AssortmentData assortmentAsyncTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a parent container no view is inflated and null is returned.
        if (container == null) {
            return null;
        }
        mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
        View rootView = inflater.inflate(
                R.layout.forestinfo_search_plansystem, container, false);

        // Shared operator list; its first item becomes the default text of the year operator
        // field.
        ArrayAdapter<CharSequence> operators =  ArrayAdapter.createFromResource(mForestInfoSearch,
                R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);

        mStatusPlanAll = (RadioButton) rootView
                .findViewById(R.id.forestinfo_search_plansystem_status_plan_all);
        // These listeners refer to sibling buttons that are assigned further down. That works
        // because clicks can only arrive after onCreateView has assigned all three fields.
        mStatusPlanAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusPlanAll.setChecked(true);
                mStatusPlanFinished.setChecked(false);
                mStatusPlanStarted.setChecked(false);
            }
        });
        mStatusPlanFinished = (RadioButton) rootView
                .findViewById(R.id.forestinfo_search_plansystem_status_plan_finished);
        mStatusPlanFinished.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusPlanAll.setChecked(false);
                mStatusPlanFinished.setChecked(true);
                mStatusPlanStarted.setChecked(false);
            }
        });
        mStatusPlanStarted = (RadioButton) rootView
                .findViewById(R.id.forestinfo_search_plansystem_status_started);
        mStatusPlanStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusPlanAll.setChecked(false);
                mStatusPlanFinished.setChecked(false);
                mStatusPlanStarted.setChecked(true);
            }
        });
        // Same one-of-three rule as the plan status group, applied to the activity status buttons.
        mStatusActivityAll = (RadioButton) rootView
                .findViewById(R.id.forestinfo_search_plansystem_status_activity_all);
        mStatusActivityAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusActivityAll.setChecked(true);
                mStatusActivityFinished.setChecked(false);
                mStatusActivityPlanned.setChecked(false);
            }
        });
        mStatusActivityFinished = (RadioButton) rootView
                .findViewById(R.id.forestinfo_search_plansystem_status_activity_finished);
        mStatusActivityFinished.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusActivityAll.setChecked(false);
                mStatusActivityFinished.setChecked(true);
                mStatusActivityPlanned.setChecked(false);
            }
        });
        mStatusActivityPlanned = (RadioButton) rootView
                .findViewById(R.id.forestinfo_search_plansystem_status_activity_planned);
        mStatusActivityPlanned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStatusActivityAll.setChecked(false);
                mStatusActivityFinished.setChecked(false);
                mStatusActivityPlanned.setChecked(true);
            }
        });

        mYearOperator = (InstantAutoComplete) rootView
                .findViewById(R.id.forestinfo_search_plansystem_year_operator);
        mYearOperator.setAdapter(operators);
        mYearOperator.setText(operators.getItem(0));

        mYear = (ClearableInstantAutoComplete) rootView
                .findViewById(R.id.forestinfo_search_plansystem_year);
        // Each list field gets an adapter backed by an empty ArrayList, which supports the clear
        // and add calls the tasks make later to replace its contents.
        mYearAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mYear.setAdapter(mYearAdapter);

        mType = (ClearableInstantAutoComplete) rootView
                .findViewById(R.id.forestinfo_search_plansystem_type);
        mTypeAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mType.setAdapter(mTypeAdapter);

        mGroup = (ClearableInstantAutoComplete) rootView
                .findViewById(R.id.forestinfo_search_plansystem_group);
        mGroupAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mGroup.setAdapter(mGroupAdapter);

        mKind = (ClearableInstantAutoComplete) rootView
                .findViewById(R.id.forestinfo_search_plansystem_kind);
        mKindAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mKind.setAdapter(mKindAdapter);

        mAssortment = (ClearableInstantAutoComplete) rootView
                .findViewById(R.id.forestinfo_search_plansystem_assortment);
        mAssortmentAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mAssortment.setAdapter(mAssortmentAdapter);

        // Control status is offered only in the FULL app type. Otherwise the section is hidden
        // with INVISIBLE, which keeps its space in the layout, and the control radio fields are
        // never assigned.
        if (((ForestInfoSearchActivity) getActivity()).getAppType() != ForestInfoSearchActivity.AppType.FULL) {
            rootView.findViewById(R.id.forestinfo_search_plansystem_control_status_section).setVisibility(View.INVISIBLE);
        } else {
            mStatusControlAll = (RadioButton) rootView
                    .findViewById(R.id.forestinfo_search_plansystem_control_status_all);
            mStatusControlAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mStatusControlAll.setChecked(true);
                    mStatusControlControled.setChecked(false);
                    mStatusControlNotControled.setChecked(false);
                }
            });
            mStatusControlControled = (RadioButton) rootView
                    .findViewById(R.id.forestinfo_search_plansystem_control_status_controlled);
            mStatusControlControled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mStatusControlAll.setChecked(false);
                    mStatusControlControled.setChecked(true);
                    mStatusControlNotControled.setChecked(false);
                }
            });
            mStatusControlNotControled = (RadioButton) rootView
                    .findViewById(R.id.forestinfo_search_plansystem_control_status_not_controlled);
            mStatusControlNotControled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mStatusControlAll.setChecked(false);
                    mStatusControlControled.setChecked(false);
                    mStatusControlNotControled.setChecked(true);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // By the time this runs, the saved text of the fields has been restored, so the restored
        // values do not reach these watchers. The checks at the end of the method issue requests
        // for them instead.
        mYear.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change of the year, including clearing it, reloads the types for the new
                // year. TypeData then cascades on to group, kind and assortment.
                requestTypeData();
            }
        });
        mType.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A type change reloads the groups, which in turn cascades to kind and assortment.
                requestGroupData();
            }
        });
        mGroup.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A group change reloads the kinds, and KindData then reloads the assortments.
                requestKindData();
            }
        });
        mKind.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A kind change reloads only the assortments, the last level, which starts no
                // further task.
                requestAssortmentData();
            }
        });

        // Starts the full chain: YearData's onPostExecute calls requestTypeData, and each later
        // task starts the next one, ending with AssortmentData. The conditional requests below
        // start further tasks for levels whose field already holds text.
        requestYearData();
        if(mYear.getText().length() > 0){
            requestTypeData();
        }
        if(mType.getText().length() > 0){
            requestGroupData();
        }
        if(mGroup.getText().length() > 0){
            requestKindData();
        }
        if(mKind.getText().length() > 0){
            requestAssortmentData();
        }

        // The superclass call comes after the watchers and requests have been set up.
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the action bar shows the plan search icon and title whenever this
        // fragment becomes active again.
        ActionBar ab = mForestInfoSearch.getActionBar();
        ab.setIcon(R.drawable.forestinfo_icon_plan_system);
        ab.setTitle(getString(R.string.forestinfo_plansystem_title));
    }

    @SuppressLint("NewApi")
    private void requestYearData() {
        yearAsyncTask = new YearData();
        // From HONEYCOMB on, plain execute runs tasks one at a time on a serial executor.
        // THREAD_POOL_EXECUTOR lets these lookups run in parallel. Older versions fall back to
        // execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            yearAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            yearAsyncTask.execute();
    }

    @Override
    public void onDestroy() {
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute. Cancelling here
        // therefore keeps the chain from touching views or starting new tasks after the fragment
        // is destroyed.
        if(this.yearAsyncTask != null){
                this.yearAsyncTask.cancel(true);
        }
        if(this.typeAsyncTask != null){
            this.typeAsyncTask.cancel(true);
        }
        if(this.groupAsyncTask != null){
            this.groupAsyncTask.cancel(true);
        }
        if(this.kindAsyncTask != null){
            this.kindAsyncTask.cancel(true);
        }
        if(this.assortmentAsyncTask != null){
            this.assortmentAsyncTask.cancel(true);
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    private void requestTypeData() {
        // Double quotes are removed because TypeData places the year between double quotes in its
        // SQL text; for example, a typed value 12"3 is sent as 123.
        typeAsyncTask = new TypeData(mYear.getText().toString().replace("\"", ""));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            typeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            typeAsyncTask.execute();
    }

    @SuppressLint("NewApi")
    private void requestGroupData() {
        // Group lookups are narrowed by both year and type, and each value is passed with its
        // double quotes removed.
        groupAsyncTask = new GroupData(mYear.getText().toString().replace("\"", ""), mType.getText().toString().replace("\"", ""));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            groupAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            groupAsyncTask.execute();
    }

    @SuppressLint("NewApi")
    private void requestKindData() {
        // Kinds depend on year, type and group, all read from the fields at the moment the request
        // is made.
        kindAsyncTask = new KindData(mYear.getText().toString().replace("\"", ""),
                mType.getText().toString().replace("\"", ""),
                mGroup.getText().toString().replace("\"", ""));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            kindAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            kindAsyncTask.execute();
    }

    @SuppressLint("NewApi")
    private void requestAssortmentData() {
        // Assortments depend on all four fields above them in the chain.
        assortmentAsyncTask = new AssortmentData(mYear.getText().toString().replace("\"", ""),
                mType.getText().toString().replace("\"", ""),
                mGroup.getText().toString().replace("\"", ""),
                mKind.getText().toString().replace("\"", ""));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            assortmentAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            assortmentAsyncTask.execute();
    }

    @SuppressLint("NewApi")
    @Override
    public void requestSearchResult() {
        // Builds the plan search request. setFlags replaces any flags with SEARCH_PLAN, which
        // tells the service which search to run.
        Intent serviceIntent = new Intent(getActivity(),
                ForestInfoSearchService.class);

        serviceIntent.setFlags(ForestInfoSearchService.SEARCH_PLAN);
        serviceIntent.putExtra("dbPath", ((ForestInfoSearchActivity)getActivity()).getDbPath());
        // Status choices are sent as the checked state of single buttons, under keys named after
        // the fields.
        serviceIntent.putExtra("mStatusPlanFinished", mStatusPlanFinished.isChecked());
        serviceIntent.putExtra("mStatusPlanStarted", mStatusPlanStarted.isChecked());
        serviceIntent.putExtra("mStatusActivityAll", mStatusActivityAll.isChecked());
        serviceIntent.putExtra("mStatusActivityPlanned", mStatusActivityPlanned.isChecked());
        // The year condition combines the year text with the chosen operator. The other fields use
        // the single-argument form of prepareCondition.
        serviceIntent.putExtra("year", SearchHelper.prepareCondition(mYear, mYearOperator));
        serviceIntent.putExtra("type",SearchHelper.prepareCondition(mType));
        serviceIntent.putExtra("group",SearchHelper.prepareCondition(mGroup));
        serviceIntent.putExtra("kind",SearchHelper.prepareCondition(mKind));
        serviceIntent.putExtra("assortment",SearchHelper.prepareCondition(mAssortment));
        // The app-type test comes first so the control buttons, which are null outside FULL, are
        // read only when they exist. The extra is "C" for controlled and "N" for not controlled,
        // and it is left out entirely when "all" is checked.
        if(((ForestInfoSearchActivity) getActivity()).getAppType() == ForestInfoSearchActivity.AppType.FULL && (mStatusControlControled.isChecked() || mStatusControlNotControled.isChecked())){
            serviceIntent.putExtra("controlStatus", mStatusControlControled.isChecked()?"C":"N");
        }

        // The result option and last selection id come from the host activity. The activity is
        // then told that a service started, the service is launched and a progress dialog is
        // shown.
        serviceIntent.putExtra("forest_info_search_result",
                ((ForestInfoSearchActivity) getActivity())
                        .getSearchResultOption());
        serviceIntent.putExtra("key_last_selection_id",
                ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());

        ((ForestInfoSearchActivity) getActivity()).serviceStarted();
        ((ForestInfoSearchActivity) getActivity()).startService(serviceIntent);
        ((ForestInfoSearchActivity) getActivity()).showProgressDialog();
    }

    /**
     * Shows a dialog asking for the year of the predefined filter at position res. res indexes
     * getFilterNamesResources() for the dialog title and is passed on unchanged to initFilter.
     */
    public void filterByRes(final Integer res) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setFocusableInTouchMode(true);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        layout.setLayoutParams(params);
        TextView label = new TextView(getActivity());
        label.setText(getString(R.string.forestinfo_woodstock_year));
        final InstantAutoComplete dialogYear = new InstantAutoComplete(getActivity());
        // Converts 80 dp to pixels for the current screen density.
        dialogYear.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
        dialogYear.setAdapter(mYearAdapter);
        dialogYear.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialogYear.setFocusable(false);
        // Picks the default year. When no years were loaded, it uses the current year from a
        // calendar created with the Polish locale; otherwise it uses the last adapter entry.
        // YearData adds years in descending order, so the last entry is the oldest; for a list of
        // three years, newest first, the third one is chosen.
        if(dialogYear.getText().length() == 0)
            if(mYearAdapter.getCount() == 0){
                dialogYear.setText(String.valueOf(Calendar.getInstance(new Locale("pl")).get(Calendar.YEAR)));
            } else {
                dialogYear.setText(mYearAdapter.getItem(mYearAdapter.getCount()-1));
            }
        layout.addView(label);
        layout.addView(dialogYear);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getFilterNamesResources()[res])
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Integer.valueOf throws NumberFormatException when the text is empty or
                        // not a whole number, so the field must hold a plain integer when OK is
                        // pressed.
                        initFilter(res, Integer.valueOf(dialogYear.getText().toString()));
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Sends a predefined-filter search to the service, with the filter index and the chosen year
     * as extras.
     */
    private void initFilter(Integer res, int year){
        Intent serviceIntent = new Intent(getActivity(),
                ForestInfoSearchService.class);
        serviceIntent.putExtra("dbPath", ((ForestInfoSearchActivity)getActivity()).getDbPath());
        serviceIntent.putExtra("filterResource", res);
        serviceIntent.putExtra("year" , year);
        serviceIntent.putExtra("forest_info_search_result",
                ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
        serviceIntent.putExtra("key_last_selection_id",
                ((ForestInfoSearchActivity)getActivity()).getLastSelectionId());
        // addFlags adds SEARCH_PLAN_FILTER to the intent's flags; the service uses it to tell this
        // search from the plain plan search built by requestSearchResult.
        serviceIntent.addFlags(ForestInfoSearchService.SEARCH_PLAN_FILTER);

        ((ForestInfoSearchActivity) getActivity()).serviceStarted();
        ((ForestInfoSearchActivity) getActivity()).startService(serviceIntent);
        ((ForestInfoSearchActivity)getActivity()).showProgressDialog();
        Log.d(TAG, "Searching plan system results");
    }

    /**
     * The two arrays are parallel: position i in the raw filter resources and position i in the
     * title strings describe the same filter, so their order must stay aligned.
     */
    public Integer[] getFilterResources() {
        return new Integer[]{R.raw.subarea_filter_odnowienia, R.raw.subarea_filter_czyszczenia, R.raw.subarea_filter_trzebieze, R.raw.subarea_filter_rebnie};
    }

    public Integer[] getFilterNamesResources() {
        return new Integer[]{R.string.subarea_filter_odnowienia_tite, R.string.subarea_filter_czyszczenia_tite, R.string.subarea_filter_trzebieze_tite, R.string.subarea_filter_rebnie_tite};
    }

    @Override
    public boolean filtersAvailable() {
        // Both getters build new non-null arrays, so this always returns true.
        return ((getFilterResources() != null) && (getFilterNamesResources() != null));
    }

    @Override
    public void filterPicked(Integer filterResource) {
        // Called when a filter is picked from the list. It opens the year dialog before any search
        // starts.
        filterByRes(filterResource);
    }

    @Override
    public void showFilters() {
        // This fragment is registered as the feedback target, so a pick in the list comes back
        // through filterPicked.
        FilterFragment f = new FilterFragment();
        f.setFeedback(this);
        f.buildFiltersList(getActivity(), getFilterResources(), getFilterNamesResources());

    }

    /**
     * Last level of the chain: lists assortment codes for the chosen year, type, group and kind,
     * and starts no further task.
     */
    private class AssortmentData extends AsyncTask<Void, Void, List<String[]>>{
        String year;
        String planType;
        String group;
        String kind;

        public AssortmentData(String year, String type, String group, String kind){
            this.year = year;
            this.planType = type;
            this.group = group;
            this.kind = kind;
        }

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            List<String[]> results = null;
            try {
                // Selects characters 4 to 6 of cs_plan_grp_cd (SQLite positions start at 1); for
                // example, a code ABCDEFG gives DEF. f_arodes is cross joined and then limited in
                // WHERE to rows whose arodes_int_num matches object_ref. Only plan goals that have
                // a detail_info and the unit M3 count.
                String query = "SELECT SUBSTR(cs_plan_grp_cd,4,3) FROM f_arodes,f_plan_goal JOIN f_object_measures ON f_object_measures.plan_pos=f_plan_goal.plan_pos" +
                        " WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND f_plan_goal.detail_info not null and f_plan_goal.unit_cd= 'M3' ";

                // Each condition is added only when its field is non-empty, so an empty field
                // means no restriction on that column.
                if(year.length() > 0)
                    query += " AND f_object_measures.plan_year=\"" + year + "\"";
                if(planType.length() > 0)
                    query += " AND f_object_measures.plan_type_cd=\"" + planType + "\"";
                if(group.length() > 0)
                    query += " AND f_object_measures.measure_cd=\"" + group + "\"";
                if(kind.length() > 0)
                    query += " AND f_plan_goal.detail_info=\"" + kind + "\"";
                // GROUP BY makes each extracted code appear once, and the ORDER BY that follows
                // sorts the codes ascending.
                query += " GROUP BY SUBSTR(cs_plan_grp_cd,4,3)";
                query += " ORDER BY SUBSTR(cs_plan_grp_cd,4,3) ASC";
                // queryRaw returns each row as a String array, of which only column 0 is used
                // below.
                results = mForestInfoSearch.getDataDb().getDao(FObjectMeasures.class).queryRaw(query).getResults();
            } catch (SQLException e) {
                // SQL errors are rethrown as a RuntimeException from the background thread, with
                // the original exception as the cause.
                throw new RuntimeException("Database query error", e);
            }
            return results;
        }

        @Override
        protected void onPostExecute(List<String[]> result) {
            // Releases the progress circle requested in onPreExecute.
            mForestInfoSearch.releaseProgressCircle(true);
            // Old entries are dropped before new ones are added, so the list matches the latest
            // query.
            mAssortmentAdapter.clear();
            if (result != null) {
                // With no matches, the field is emptied and disabled so that a leftover value no
                // longer narrows the search.
                if(result.isEmpty()) {
                    mAssortment.setText("");
                    mAssortment.setEnabled(false);
                } else {
                    mAssortment.setEnabled(true);
                    for (String[] item : result) {
                        // Null column values are skipped so the dropdown holds no null entries.
                        if (item[0] != null) {
                            mAssortmentAdapter.add(item[0]);
                        }
                    }
                }
                // If the user is in the field, focus moves to the parent and the dropdown is
                // reopened, so the new entries show at once.
                if (mAssortment.hasFocus()){
                    mAssortment.clearFocus();
                    ((View) mAssortment.getParent()).requestFocus();
                    mAssortment.showDropDown();
                }
            }
        }
    }

    /**
     * Lists the detail_info values for the chosen year, type and group, then requests the
     * assortments.
     */
    private class KindData extends AsyncTask<Void, Void, List<String[]>>{
        String year;
        String planType;
        String group;

        public KindData(String year, String type, String group){
            this.year = year;
            this.planType = type;
            this.group = group;
        }

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            List<String[]> results = null;
            try {

                // Uses the same joins and M3 unit condition as AssortmentData, but selects the
                // whole detail_info value.
                String query = "SELECT detail_info FROM f_arodes,f_plan_goal  JOIN f_object_measures ON f_object_measures.plan_pos=f_plan_goal.plan_pos" +
                        " WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND f_plan_goal.detail_info not null and f_plan_goal.unit_cd= 'M3' ";

                if(year.length() > 0)
                    query += " AND f_object_measures.plan_year=\"" + year + "\"";
                if(planType.length() > 0)
                    query += " AND f_object_measures.plan_type_cd=\"" + planType + "\"";
                if(group.length() > 0)
                    query += " AND f_object_measures.measure_cd=\"" + group + "\"";
                query += " GROUP BY detail_info";
                query += " ORDER BY detail_info ASC";
                results = mForestInfoSearch.getDataDb().getDao(FObjectMeasures.class).queryRaw(query).getResults();
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
            return results;
        }

        @Override
        protected void onPostExecute(List<String[]> result) {
            mForestInfoSearch.releaseProgressCircle(true);
            mKindAdapter.clear();
            if (result != null) {
                // Clearing the text here also fires mKind's watcher, which calls
                // requestAssortmentData in addition to the call at the end of this method.
                if(result.isEmpty()){
                    mKind.setText("");
                    mKind.setEnabled(false);
                } else {
                    mKind.setEnabled(true);
                    for (String[] item : result) {
                        if (item[0] != null) {
                            mKindAdapter.add(item[0]);
                        }
                    }
                }
                if (mKind.hasFocus()){
                    mKind.clearFocus();
                    ((View) mKind.getParent()).requestFocus();
                    mKind.showDropDown();
                }
            }
            // Runs even when the result is empty or null, so the assortments always reload after
            // the kinds.
            requestAssortmentData();
        }
    }

    /**
     * Lists the measure codes for the chosen year and type, then requests the kinds.
     */
    private class GroupData extends AsyncTask<Void, Void, List<String[]>>{
        String year;
        String planType;

        public GroupData(String year, String type){
            this.year = year;
            this.planType = type;
        }

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            List<String[]> results = null;
            try {
                String query;
                // The base query keeps only f_arodes rows of type 'WYDZIEL'. When a year is set,
                // the whole query is replaced by one with an added plan_year condition, and the
                // type condition appended next always follows the WHERE clause.
                query = "SELECT measure_cd FROM f_arodes,f_object_measures WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL' ";
                if(year.length() > 0)
                    query = "SELECT measure_cd FROM f_arodes,f_object_measures WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL'  AND f_object_measures.plan_year=\"" + year + "\"";
                if(planType.length() > 0)
                    query += " AND f_object_measures.plan_type_cd=\"" + planType + "\"";
                query += " GROUP BY measure_cd";
                query += " ORDER BY measure_cd ASC";
                results = mForestInfoSearch.getDataDb().getDao(FObjectMeasures.class).queryRaw(query).getResults();
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
            return results;
        }

        @Override
        protected void onPostExecute(List<String[]> result) {
            mForestInfoSearch.releaseProgressCircle(true);
            mGroupAdapter.clear();
            if (result != null){
                if(result.isEmpty()){
                    // Clearing the text also fires mGroup's watcher, which requests the kinds as
                    // well.
                    mGroup.setText("");
                    mGroup.setEnabled(false);
                } else {
                    mGroup.setEnabled(true);
                    for (String[] item : result) {
                        if (item[0] != null) {
                            mGroupAdapter.add(item[0]);
                        }
                    }
                }
                if (mGroup.hasFocus()){
                    mGroup.clearFocus();
                    ((View) mGroup.getParent()).requestFocus();
                    mGroup.showDropDown();
                }
            }
            // Continues the chain with the current field values, whatever the result was.
            requestKindData();
        }
    }

    /**
     * Lists the plan type codes for the chosen year, then requests the groups.
     */
    private class TypeData extends AsyncTask<Void, Void, List<String[]>>{
        String year;

        TypeData(String year){
            this.year = year;
        }

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            List<String[]> results = null;
            try {
                String query;
                query = "SELECT plan_type_cd FROM f_arodes,f_object_measures WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL' ";
                // Same pattern as GroupData: with a year, the base query is replaced by one that
                // also filters on plan_year.
                if(year.length() > 0)
                    query = "SELECT plan_type_cd FROM f_arodes,f_object_measures WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL'  AND f_object_measures.plan_year=\"" + year + "\"";
                query += " GROUP BY plan_type_cd";
                query += " ORDER BY plan_type_cd ASC";
                results = mForestInfoSearch.getDataDb().getDao(FObjectMeasures.class).queryRaw(query).getResults();
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
            return results;
        }

        @Override
        protected void onPostExecute(List<String[]> result) {
            mTypeAdapter.clear();
            if (result != null){
                if(result.isEmpty()){
                    // Clearing the text also fires mType's watcher, which requests the groups.
                    mType.setText("");
                    mType.setEnabled(false);
                } else {
                    mType.setEnabled(true);
                    for (String[] item : result) {
                        if (item[0] != null) {
                            mTypeAdapter.add(item[0]);
                        }
                    }
                }
                if (mType.hasFocus()){
                    mType.clearFocus();
                    ((View) mType.getParent()).requestFocus();
                    mType.showDropDown();
                }
            }
            // Continues the chain even when the result is empty or null.
            requestGroupData();
        }
    }


    /**
     * First level of the chain: it takes no parameters and lists every plan year that has a
     * matching f_arodes row.
     */
    private class YearData extends AsyncTask<Void, Void, List<String[]>>{

        @Override
        protected void onPreExecute() {
            mForestInfoSearch.requestProgressCircle();
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            List<String[]> results = null;
            try {
                // Years are grouped so each appears once and are sorted descending; filterByRes
                // relies on this order when it takes the last entry.
                String query = "SELECT plan_year FROM f_arodes,f_object_measures WHERE f_arodes.arodes_int_num=f_object_measures.object_ref GROUP BY plan_year ORDER BY plan_year DESC";
                results = mForestInfoSearch.getDataDb().getDao(FObjectMeasures.class).queryRaw(query).getResults();
            } catch (SQLException e) {
                throw new RuntimeException("Database query error", e);
            }
            return results;
        }

        @Override
        protected void onPostExecute(List<String[]> result) {
            if (result != null){
                if(result.isEmpty()){
                    mYear.setText("");
                    mYear.setEnabled(false);
                } else {
                    mYear.setEnabled(true);
                    for(String[] item : result) {
                        if (item[0] != null) {
                            mYearAdapter.add(item[0]);
                        }
                    }
                }
                if(mYear.hasFocus()) {
                    mYear.clearFocus();
                    ((View)mYear.getParent()).requestFocus();
                    mYear.showDropDown();
                }
            }
            // Starts the type level with the current year text, whatever the result was.
            requestTypeData();
        }
    }

}
