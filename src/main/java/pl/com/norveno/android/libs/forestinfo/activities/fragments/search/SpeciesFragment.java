/*
 * Builds the species search form: operator dropdowns, free-text fields and autocompletes whose
 * edits are turned into conditions and pushed to the parent ForestInfoFragment, which holds the
 * search state. Species and site-class suggestions are loaded from the FStoreySpecies table on
 * background tasks that hold the activity's progress indicator while they run. Part suggestions
 * are rebuilt locally whenever the part operator changes. Each numeric field pairs an operator
 * dropdown with a text field, and a change to either side recomputes the same condition from both.
 * The order of listener registration in onCreateView matters, because setText on an operator fires
 * any watcher already attached.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FStoreySpecies;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Runs as a child of ForestInfoFragment (getParentFragment is cast to it) and is hosted by
 * ForestInfoSearchActivity; it keeps no search values of its own, only views and suggestion
 * adapters.
 */
public class SpeciesFragment extends Fragment {
    private ClearableInstantAutoComplete mSpecies;
    private InstantAutoComplete mPartOperator;
    private ClearableInstantAutoComplete mPart;
    private InstantAutoComplete mAgeOperator;
    private EditText mAge;
    private ClearableInstantAutoComplete mClass;
    private InstantAutoComplete mBhdOperator;
    private EditText mBhd;
    private InstantAutoComplete mHeightOperator;
    private EditText mHeight;
    private InstantAutoComplete mVolumeOperator;
    private EditText mVolume;
    private CheckBox mDominant;

    /**
     * Suggestion adapters start empty. Species and class are filled once by their background
     * queries, and part is refilled by fillPartAdapter.
     */
    private ArrayAdapter<String> mSpeciesAdapter;
    private ArrayAdapter<String> mPartAdapter;
    private ArrayAdapter<String> mClassAdapter;

    /**
     * Receives every condition built here. It is set in onCreateView, so the watchers depend on
     * onCreateView having run with a non-null container.
     */
    private ForestInfoFragment mForestInfoFragment;
    /**
     * Provides the database and the progress circle used by the loading tasks.
     */
    private ForestInfoSearchActivity mForestInfoSearch;

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is inflated and no field, watcher or task is set up, so all
        // fields stay null.
        if (container == null) {
            return null;
        }
        mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
        mForestInfoFragment = (ForestInfoFragment) getParentFragment();
        View view = inflater.inflate(R.layout.forestinfo_search_species, container, false);
        // One operator list is shared by all five operator dropdowns, and item 0 is the default
        // written into each of them.
        ArrayAdapter<CharSequence> operatorsAdapter = ArrayAdapter.createFromResource(mForestInfoSearch,
                R.array.forestinfo_search_operators,
                R.layout.forestinfo_dropdown_item_operators);
        mSpecies = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_species_species);
        mSpeciesAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mSpecies.setAdapter(mSpeciesAdapter);
        mSpecies.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The species condition comes from the autocomplete alone, with no operator
                // attached.
                mForestInfoFragment.setSpecies(SearchHelper.prepareCondition(mSpecies));
            }
        });
        // Started before the rest of the form is built. Its result arrives later on the main
        // thread and touches only mSpecies and its adapter.
        requestSpeciesData();
        mPartOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_species_part_operator);
        mPartOperator.setAdapter(operatorsAdapter);
        mPart = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_species_part);
        mPartAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mPart.setAdapter(mPartAdapter);
        mPart.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Part is sent as raw text with double quotes removed, not through
                // SearchHelper.prepareCondition.
                mForestInfoFragment.setPart(mPart.getText().toString().replace("\"", ""));
            }
        });
        mPartOperator.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setPartOperator(SearchHelper.getConditionOperator(mPartOperator));
                // Changing the operator rebuilds the part suggestions, because the two extra
                // entries depend on the operator.
                fillPartAdapter();
            }
        });
        // Set after the watcher is attached, so the watcher fires now: the parent gets the default
        // part operator and fillPartAdapter runs once. That call reads mPart, so mPart must
        // already be assigned above.
        mPartOperator.setText(operatorsAdapter.getItem(0));
        mAgeOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_species_age_operator);
        mAgeOperator.setAdapter(operatorsAdapter);
        // Set before the watcher is attached, so no age condition is pushed yet and the watcher
        // never runs while mAge is still unassigned. The bhd, height and volume operators follow
        // the same order.
        mAgeOperator.setText(operatorsAdapter.getItem(0));
        mAgeOperator.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // A change to either the operator or the value rebuilds the condition from both
                // fields, so the parent gets the current pair after every edit of either one.
                mForestInfoFragment.setAge(SearchHelper.prepareCondition(mAge, mAgeOperator));
            }
        });
        mAge = (EditText) view.findViewById(R.id.forestinfo_search_species_age);
        mAge.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setAge(SearchHelper.prepareCondition(mAge, mAgeOperator));
            }
        });
        mClass = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_species_class);
        mClassAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mClass.setAdapter(mClassAdapter);
        mClass.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setCls(SearchHelper.prepareCondition(mClass));
            }
        });
        // On Honeycomb and later this runs alongside the species query, and each task holds the
        // progress circle for its own duration.
        requestClassData();
        mBhdOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_species_bhd_operator);
        mBhdOperator.setAdapter(operatorsAdapter);
        mBhdOperator.setText(operatorsAdapter.getItem(0));
        mBhdOperator.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setBhd(SearchHelper.prepareCondition(mBhd, mBhdOperator));
            }
        });
        mBhd = (EditText) view.findViewById(R.id.forestinfo_search_species_bhd);
        mBhd.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setBhd(SearchHelper.prepareCondition(mBhd, mBhdOperator));
            }
        });
        mHeightOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_species_height_operator);
        mHeightOperator.setAdapter(operatorsAdapter);
        mHeightOperator.setText(operatorsAdapter.getItem(0));
        mHeightOperator.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setHeight(SearchHelper.prepareCondition(mHeight, mHeightOperator));
            }
        });
        mHeight = (EditText) view.findViewById(R.id.forestinfo_search_species_height);
        mHeight.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setHeight(SearchHelper.prepareCondition(mHeight, mHeightOperator));
            }
        });
        mVolumeOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_species_volume_operator);
        mVolumeOperator.setAdapter(operatorsAdapter);
        mVolumeOperator.setText(operatorsAdapter.getItem(0));
        mVolumeOperator.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setVolume(SearchHelper.prepareCondition(mVolume, mVolumeOperator));
            }
        });
        mVolume = (EditText) view.findViewById(R.id.forestinfo_search_species_volume);
        mVolume.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                mForestInfoFragment.setVolume(SearchHelper.prepareCondition(mVolume, mVolumeOperator));
            }
        });
        mDominant = (CheckBox) view.findViewById(R.id.forestinfo_search_species_dominant);
        mDominant.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The checkbox state goes straight to the parent, with no condition building.
                mForestInfoFragment.setDominantChk(isChecked);
            }
        });
        return view;
    }

    /**
     * Rebuilds the part suggestions as "1" to "10", adding PJD and MJS only when the operator text
     * is exactly "=". With any other operator those two entries are left out, and a part field
     * holding either one is emptied. Emptying the field fires mPart's watcher, which sends an
     * empty part to the parent. Example: operator "=" gives 12 entries; switching to another
     * operator gives 10 and clears a chosen "MJS".
     */
    private void fillPartAdapter() {
        mPartAdapter.clear();
        for (Integer i = 1; i <= 10; i++) {
            mPartAdapter.add(i.toString());
        }
        if (mPartOperator.getText().toString().equals("=")) {
            mPartAdapter.add("PJD");
            mPartAdapter.add("MJS");
        } else {
            String part = mPart.getText().toString();
            if (part.equals("PJD") || part.equals("MJS")) {
                mPart.setText("");
            }
        }
    }

    /**
     * Request data for species autocomplete text view.
     */
    @SuppressLint("NewApi")
    private void requestSpeciesData() {
        // Loads each distinct non-null, non-empty species_cd from the FStoreySpecies table in
        // ascending order, as raw rows whose first column is the code.
        AsyncTask<Void, Void, List<String[]>> taskSpecies = new AsyncTask<Void, Void, List<String[]>>() {
            @Override
            protected void onPreExecute() {
                // Paired with the releaseProgressCircle call in onPostExecute.
                mForestInfoSearch.requestProgressCircle();
                super.onPreExecute();
            }

            @Override
            protected List<String[]> doInBackground(final Void... args) {
                try {
                    // groupBy on the single selected column gives one row per distinct code, and
                    // the where clause excludes null and empty codes.
                    return mForestInfoSearch.getDataDb().
                            getDao(FStoreySpecies.class).
                            queryBuilder().
                            selectColumns("species_cd").orderBy("species_cd", true).groupBy("species_cd").
                            where().
                            isNotNull("species_cd").
                            and().
                            ne("species_cd", "").
                            queryRaw().
                            getResults();
                } catch (SQLException e) {
                    // The checked SQLException is wrapped because doInBackground cannot declare
                    // it. The wrapped exception is raised on the background thread.
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(final List<String[]> results) {
                mForestInfoSearch.releaseProgressCircle(false);
                if (results != null) {
                    // When there are no codes, the field is emptied and disabled. Emptying it
                    // fires its watcher, so the parent receives an empty species condition.
                    if (results.isEmpty()) {
                        mSpecies.setText("");
                        mSpecies.setEnabled(false);
                    } else {
                        mSpecies.setEnabled(true);
                        for (String[] result : results) {
                            // Only one column is selected, so result[0] is the code; null entries
                            // are skipped.
                            if (result[0] != null) {
                                mSpeciesAdapter.add(result[0]);
                            }
                        }
                    }
                    // If the field gained focus while the query ran, focus moves to the parent and
                    // the dropdown opens, so the freshly loaded suggestions are listed at once.
                    if (mSpecies.hasFocus()) {
                        mSpecies.clearFocus();
                        // Transfer focus to the parent
                        ((View) mSpecies.getParent()).requestFocus();
                        mSpecies.showDropDown();
                    }
                }
            }
        };
        // From Honeycomb on, plain execute() runs tasks one at a time on a serial executor. The
        // thread pool lets the species and class queries run together, and the NewApi lint warning
        // is suppressed because this version check guards the newer call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            taskSpecies.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            taskSpecies.execute();
        }
    }

    /**
     * Request data for class autocomplete text view.
     */
    @SuppressLint("NewApi")
    private void requestClassData() {
        // Follows the same flow as requestSpeciesData, over distinct non-null, non-empty
        // site_class_cd values, and feeds mClassAdapter and mClass.
        AsyncTask<Void, Void, List<String[]>> taskClassSpecies = new AsyncTask<Void, Void, List<String[]>>() {
            @Override
            protected void onPreExecute() {
                mForestInfoSearch.requestProgressCircle();
                super.onPreExecute();
            }

            @Override
            protected List<String[]> doInBackground(final Void... args) {
                try {
                    return mForestInfoSearch.
                            getDataDb().getDao(FStoreySpecies.class).
                            queryBuilder().
                            selectColumns("site_class_cd").
                            orderBy("site_class_cd", true).
                            groupBy("site_class_cd").
                            where().
                            isNotNull("site_class_cd").
                            and().
                            ne("site_class_cd", "").
                            queryRaw().
                            getResults();
                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }

            @Override
            protected void onPostExecute(final List<String[]> results) {
                mForestInfoSearch.releaseProgressCircle(false);
                if (results != null) {
                    // An empty result clears and disables the class field. Clearing fires its
                    // watcher, so setCls receives the empty condition.
                    if (results.isEmpty()) {
                        mClass.setText("");
                        mClass.setEnabled(false);
                    } else {
                        mClass.setEnabled(true);
                        for (String[] result : results) {
                            if (result[0] != null) {
                                mClassAdapter.add(result[0]);
                            }
                        }
                    }
                    // Same focus hand-off as for species, so a class field focused during loading
                    // shows the new suggestions.
                    if (mClass.hasFocus()) {
                        mClass.clearFocus();
                        // Transfer focus to the parent
                        ((View) mClass.getParent()).requestFocus();
                        mClass.showDropDown();
                    }
                }
            }
        };
        // Uses the thread pool on Honeycomb and later so this query does not wait for the species
        // task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            taskClassSpecies.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            taskClassSpecies.execute();
        }
    }
}
