/*
 * Builds the cue part of the search form: a group field, cutting number, cutting area and large
 * timber percentage, each of those three with its own operator field, and an urgency checkbox.
 * Every edit pushes the field's current condition, built by SearchHelper.prepareCondition, to the
 * parent ForestInfoFragment, so the parent always holds the latest criteria. Suggestions for the
 * group and cutting number fields come from two background queries started while the view is
 * built. Each query takes a progress circle from ForestInfoSearchActivity in onPreExecute and
 * releases it in onPostExecute.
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
import pl.com.norveno.android.libs.forestinfo.data.models.FArodCue;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

public class CueFragment extends Fragment {
	
	/**
	 * Forest Info Search Activity property.
	 */
	private ForestInfoSearchActivity mForestInfoSearch;
	
	/**
	 * Parent fragment that receives every condition and the checkbox state.
	 */
	private ForestInfoFragment mForestInfoFragment;

	private ClearableInstantAutoComplete mGroup;
	private ArrayAdapter<String> mGroupAdapter;
	private InstantAutoComplete mCuttingNrOperator;
	private ClearableInstantAutoComplete mCuttingNr;
	private ArrayAdapter<String> mCuttingNrAdapter;
	private InstantAutoComplete mCuttingAreaOperator;
	private EditText mCuttingArea;
	private InstantAutoComplete mLargeTimberPercOperator;
	private EditText mLargeTimberPerc;
	private CheckBox mUrgencyChk;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// If container is null then return null view
		if (container == null) {
	        return null;
		}
		
		mForestInfoSearch = (ForestInfoSearchActivity)getActivity();
		mForestInfoFragment = (ForestInfoFragment)getParentFragment();
		
		View view = inflater.inflate(R.layout.forestinfo_search_cue, container, false);
		
		// Wrap any EditText with autocompleted data
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mForestInfoSearch, R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);
		mGroup = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_cue_group);
		mGroupAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mGroup.setAdapter(mGroupAdapter);
		mGroup.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// The group has no operator field, so the one-argument prepareCondition is used.
				mForestInfoFragment.setGroup(SearchHelper.prepareCondition(mGroup));
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		// Started only after mGroup and its adapter are set, because the task's onPostExecute
		// writes to both.
		requestGroupData();
		
		mCuttingNrOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_cue_cutting_nr_operator);
		mCuttingNrOperator.setAdapter(adapter);
		// The initial text is set before the watcher is added, so it fires no callback while
		// mCuttingNr is still unassigned.
		mCuttingNrOperator.setText(adapter.getItem(0));
		// The operator watcher and the value watcher both send the same pair to setCuttingNr, so a
		// change to either field resends the full condition.
		mCuttingNrOperator.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.setCuttingNr(SearchHelper.prepareCondition(mCuttingNr, mCuttingNrOperator));
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		mCuttingNr = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_cue_cutting_nr);
		mCuttingNrAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mCuttingNr.setAdapter(mCuttingNrAdapter);
		mCuttingNr.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.setCuttingNr(SearchHelper.prepareCondition(mCuttingNr, mCuttingNrOperator));
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		// Started after both cutting number fields are assigned, because an empty result disables
		// both of them.
		requestCuttingNrData();
		
		mCuttingAreaOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_cue_cutting_area_operator);
		mCuttingAreaOperator.setAdapter(adapter);
		mCuttingAreaOperator.setText(adapter.getItem(0));
		mCuttingAreaOperator.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.setCuttingArea(SearchHelper.prepareCondition(mCuttingArea, mCuttingAreaOperator));
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		mCuttingArea = (EditText) view.findViewById(R.id.forestinfo_search_cue_cutting_area);
		mCuttingArea.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.setCuttingArea(SearchHelper.prepareCondition(mCuttingArea, mCuttingAreaOperator));
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		mLargeTimberPercOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_cue_large_timber_perc_operator);
		mLargeTimberPercOperator.setAdapter(adapter);
		mLargeTimberPercOperator.setText(adapter.getItem(0));
		mLargeTimberPercOperator.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.setLargeTimberPerc(SearchHelper.prepareCondition(mLargeTimberPerc, mLargeTimberPercOperator));
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		mLargeTimberPerc = (EditText) view.findViewById(R.id.forestinfo_search_cue_large_timber_perc);
		mLargeTimberPerc.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.setLargeTimberPerc(SearchHelper.prepareCondition(mLargeTimberPerc, mLargeTimberPercOperator));
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		// Wrap any CheckBox
		mUrgencyChk = (CheckBox) view.findViewById(R.id.forestinfo_search_cue_urgency);
		// The checked state goes straight to the parent, with no condition built.
		mUrgencyChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mForestInfoFragment.setUrgencyChk(isChecked);
			}
		});
		
		return view;
	}
	
	/**
	 * Call background task loading group (measure) data.
	 */
	@SuppressLint("NewApi")
	private void requestGroupData() {
		
		AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
			
			@Override
			protected void onPreExecute() {
				mForestInfoSearch.requestProgressCircle();
				super.onPreExecute();
			}
	
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					// Returns each distinct non-null, non-empty measure_cd value in ascending
					// order, through GROUP BY. queryRaw gives each row as a one-column String
					// array, which is why item[0] is read.
					return mForestInfoSearch.getDataDb().getDao(FArodCue.class).queryBuilder()
							.selectColumns("measure_cd").orderBy("measure_cd", true)
							.groupBy("measure_cd").where()
							.isNotNull("measure_cd")
							.and().ne("measure_cd", "")
							.queryRaw().getResults();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(List<String[]> result) {
				// The circle is released even when the result is null or empty.
				mForestInfoSearch.releaseProgressCircle(false);
				if (result != null) {
					if (result.isEmpty()) {
						// Clearing the text fires the group watcher, which sends the now-empty
						// condition to the parent before the field is disabled.
						mGroup.setText("");
						mGroup.setEnabled(false);
					} else {
						mGroup.setEnabled(true);
						for (String[] item : result) {
							if (item[0] != null) {
								mGroupAdapter.add(item[0]);
							}
						}
						// If the field already has focus when the values arrive, focus moves to
						// its parent view and the dropdown opens with the new entries.
						if (mGroup.hasFocus()) {
							mGroup.clearFocus();
							((View)mGroup.getParent()).requestFocus();
							mGroup.showDropDown();
						}
					}
				}
			}
	
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	/**
	 * Call background task loading cutting number data.
	 */
	@SuppressLint("NewApi")
	private void requestCuttingNrData() {
		
		AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {
			
			@Override
			protected void onPreExecute() {
				mForestInfoSearch.requestProgressCircle();
				super.onPreExecute();
			}
	
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					// Same pattern as the group query, but over distinct non-empty cutting_nr
					// values.
					return mForestInfoSearch.getDataDb().getDao(FArodCue.class).queryBuilder()
							.selectColumns("cutting_nr").orderBy("cutting_nr", true)
							.groupBy("cutting_nr").where()
							.isNotNull("cutting_nr")
							.and().ne("cutting_nr", "")
							.queryRaw().getResults();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(List<String[]> result) {
				mForestInfoSearch.releaseProgressCircle(false);
				if (result != null) {
					if (result.isEmpty()) {
						// Clearing fires the cutting number watcher, which sends the cleared
						// condition to the parent. The operator field is then disabled together
						// with the value field.
						mCuttingNr.setText("");
						mCuttingNr.setEnabled(false);
						mCuttingNrOperator.setEnabled(false);
					} else {
						mCuttingNr.setEnabled(true);
						for (String[] item : result) {
							if (item[0] != null) {
								mCuttingNrAdapter.add(item[0]);
							}
						}
						if (mCuttingNr.hasFocus()) {
							mCuttingNr.clearFocus();
							((View)mCuttingNr.getParent()).requestFocus();
							mCuttingNr.showDropDown();
						}
					}
				}
			}
	
		};
		// From Honeycomb on, the thread pool lets this query run alongside the group query instead
		// of waiting behind it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
}
