/*
 * Builds a plan-project search form: a year with a comparison operator, a plan type
 * (plan_type_cd), a group (measure_cd) and three control-status radios. Dropdown options come from
 * chained AsyncTasks: the year query triggers the type query, filtered by the year text, which
 * triggers the group query, filtered by year and type. Text watchers on year and type restart the
 * chain from that point. The task fields hold the running tasks so a new request or onDestroy can
 * cancel them. onCreateView must assign the views before onViewStateRestored uses them, and
 * requestSearchResult packs the form into an Intent for ForestInfoSearchService.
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

import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.FcObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

public class PlanProjectFragment extends Fragment implements SearchFragment, FilterFragment.DefaultFilters {

	private ForestInfoSearchActivity mForestInfoSearch;
	private ArrayAdapter<String> mYearAdapter;
	private ArrayAdapter<String> mTypeAdapter;
	private ArrayAdapter<String> mGroupAdapter;
	private InstantAutoComplete mYearOperator;
	private ClearableInstantAutoComplete mYear;
	private ClearableInstantAutoComplete mType;
	private ClearableInstantAutoComplete mGroup;
	private RadioButton mStatusControlAll;
	private RadioButton mStatusControlControled;
	private RadioButton mStatusControlNotControled;
	
	YearData yearAsyncTask;
	TypeData typeAsyncTask;
	GroupData groupAsyncTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container no UI is built, and null is returned as the view.
		if(container==null) return null;
		mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
			
		View rootView = inflater.inflate(R.layout.forestinfo_search_planproject,container,false);
		
		// Year Operator 
		ArrayAdapter<CharSequence> operatorAdapter = ArrayAdapter.createFromResource(
		        mForestInfoSearch, R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);
	
		mYearOperator = (InstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_planproject_year_operator);
		mYearOperator.setAdapter(operatorAdapter);
		// The operator field starts on the first entry of the operator array.
		mYearOperator.setText(operatorAdapter.getItem(0));
		
		// Year
		mYear = (ClearableInstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_planproject_year);
		// All three dropdown adapters start empty and are filled by the AsyncTasks below.
		mYearAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mYear.setAdapter(mYearAdapter);

		// Type
		mType = (ClearableInstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_planproject_type);
		mTypeAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mType.setAdapter(mTypeAdapter);

		// Group
		mGroup = (ClearableInstantAutoComplete) rootView.findViewById(R.id.forestinfo_search_planproject_group);
		mGroupAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mGroup.setAdapter(mGroupAdapter);

		mStatusControlAll = (RadioButton) rootView.findViewById(R.id.forestinfo_search_planproject_control_status_all);

		// The radios are kept exclusive by hand: each click checks its own button and unchecks the
		// other two. This listener reads the two buttons assigned below, which works because
		// clicks arrive only after onCreateView has returned.
		mStatusControlAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mStatusControlAll.setChecked(true);
				mStatusControlControled.setChecked(false);
				mStatusControlNotControled.setChecked(false);
			}
		});

		mStatusControlControled = (RadioButton) rootView.findViewById(R.id.forestinfo_search_planproject_control_status_controlled);
		mStatusControlControled.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mStatusControlAll.setChecked(false);
				mStatusControlControled.setChecked(true);
				mStatusControlNotControled.setChecked(false);
			}
		});

		mStatusControlNotControled = (RadioButton) rootView.findViewById(R.id.forestinfo_search_planproject_control_status_not_controlled);
		mStatusControlNotControled.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mStatusControlAll.setChecked(false);
				mStatusControlControled.setChecked(false);
				mStatusControlNotControled.setChecked(true);
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		
		// The watchers are added here, after the views have restored any saved text. Any later
		// edit of year reloads types, and through TypeData also groups.
		mYear.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				requestTypeData();
			}
		});
		
		mType.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				requestGroupData();
			}
		});
		
		// Starts the chain. The calls below cover year or type text that already exists; each
		// request cancels the type or group task it replaces.
		requestYearData();
		if(mYear.getText().length()>0){
			requestTypeData();
		}
		if(mType.getText().length()>0){
			requestGroupData();
		}
		super.onViewStateRestored(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		ActionBar actionBar = mForestInfoSearch.getActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_plan_project);
		actionBar.setTitle(getString(R.string.forestinfo_planproject_title));
	}
	
	@SuppressLint("NewApi")
	private void requestYearData(){
		yearAsyncTask = new YearData();
		// From API 11 tasks go to the thread pool, so the three queries need not wait on the
		// serial default executor; older versions use execute().
		if(Build.VERSION.SDK_INT >= 11){
			yearAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			yearAsyncTask.execute();
		}
	}
	
	@Override
	public void onDestroy() {
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so late results do not
		// reach the views of a destroyed fragment.
		if(yearAsyncTask!=null){
			yearAsyncTask.cancel(true);
		}
		if(typeAsyncTask!=null){
			typeAsyncTask.cancel(true);
		}
		if(groupAsyncTask!=null){
			groupAsyncTask.cancel(true);
		}
		super.onDestroy();
	}
	
	private class YearData extends AsyncTask<Void, Void, List<String[]>>{
		
		@Override
		protected void onPreExecute() {
			// Each task's onPreExecute requests the progress circle, but it is released only in
			// GroupData.onPostExecute, at the end of the chain.
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}
		
		@Override
		protected List<String[]> doInBackground(Void... params) {
			return queryYearData();
		}
		
		@Override
		protected void onPostExecute(List<String[]> result) {
			if(result!=null){
				// With no years the field is cleared and disabled. Otherwise the first row, the
				// highest year given the DESC order, goes into the field. That fires the year
				// watcher and requestTypeData; the call at the end of this method then cancels and
				// replaces that request.
				if(result.isEmpty()){
					mYear.setText("");
					mYear.setEnabled(false);
				} else {
					mYear.setEnabled(true);
					mYear.setText(result.get(0)[0]);
					for (String[] strings : result) {
						if(strings[0]!=null){
							mYearAdapter.add(strings[0]);
						}
					}
				}
				// If the field has focus, focus moves to its parent and the dropdown opens so the
				// new options are shown.
				if(mYear.hasFocus()){
					mYear.clearFocus();
					((View)mYear.getParent()).requestFocus();
					mYear.showDropDown();
				}
			}
			// Runs even when result is null, so the type list is reloaded after every year query.
			requestTypeData();
		}
	}
	
	@SuppressLint("NewApi")
	private void requestTypeData(){
		if(typeAsyncTask!=null){
			typeAsyncTask.cancel(true);
		}
		// The year is spliced into the SQL between double quotes, so any double quotes are
		// stripped first; empty text means no year filter.
		typeAsyncTask = new TypeData(mYear.getText().toString().replace("\"", ""));
		if(Build.VERSION.SDK_INT >= 11){
			typeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			typeAsyncTask.execute();
		}
	}
	
	private class TypeData extends AsyncTask<Void, Void, List<String[]>>{

		String year;
		
		public TypeData(String year) {
			this.year = year;
		}
		
		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}
		
		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				String query = "SELECT plan_type_cd FROM f_arodes,fc_object_measures" +
						" WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL' ";
				// With a year, the whole query is replaced by one with an extra plan_year
				// condition. For year text Y it ends in AND fc_object_measures.plan_year="Y", then
				// GROUP BY and ORDER BY are appended.
				if(year.length()>0){
					query = "SELECT plan_type_cd FROM f_arodes,fc_object_measures" +
							" WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL' " +
							" AND fc_object_measures.plan_year=\""+year+"\"";
				}
				query += " GROUP BY plan_type_cd";
				query += " ORDER BY plan_type_cd ASC";
				GenericRawResults<String[]> result = mForestInfoSearch.getDataDb().getDao(FcObjectMeasures.class).queryRaw(query);
				return result.getResults();
			} catch (SQLException e) {
				// SQL errors are rethrown unchecked, so they end the background work instead of
				// reaching onPostExecute.
				throw new RuntimeException("Database query error",e);
			}
		}
		
		@Override
		protected void onPostExecute(List<String[]> result) {
			// Clearing first drops the options of the previous year before the new ones are added.
			mTypeAdapter.clear();
			if(result!=null){
				if(result.isEmpty()){
					mType.setText("");
					mType.setEnabled(false);
				} else {
					mType.setEnabled(true);
					for (String[] strings : result) {
						if(strings[0]!=null){
							mTypeAdapter.add(strings[0]);
						}
					}
				}
				if(mType.hasFocus()){
					mType.clearFocus();
					((View)mType.getParent()).requestFocus();
					mType.showDropDown();
				}
			}
			// Unlike the year task, this one writes no value into mType, so the type watcher does
			// not fire and groups are reloaded only through this call.
			requestGroupData();
		}
	}
	
	@SuppressLint("NewApi")
	private void requestGroupData(){
		if(groupAsyncTask!=null){
			groupAsyncTask.cancel(true);
		}
		// Both values are stripped of double quotes because both are spliced into the SQL between
		// them.
		groupAsyncTask = new GroupData(mYear.getText().toString().replace("\"", ""),mType.getText().toString().replace("\"", ""));
		if(Build.VERSION.SDK_INT >= 11){
			groupAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			groupAsyncTask.execute();
		}
	}

	private class GroupData extends AsyncTask<Void, Void, List<String[]>>{

		String year;
		String planType;
		
		public GroupData(String year,String planType) {
			this.year = year;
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
				String query = "SELECT measure_cd FROM f_arodes,fc_object_measures" +
						" WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL' ";
				// Year replaces the base query and a type is appended. Example: empty year and
				// type T give the base query plus AND fc_object_measures.plan_type_cd="T" GROUP BY
				// measure_cd ORDER BY measure_cd ASC.
				if(year.length()>0){
					query = "SELECT measure_cd FROM f_arodes,fc_object_measures" +
						" WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref AND f_arodes.arodes_typ_cd= 'WYDZIEL' " +
						" AND fc_object_measures.plan_year=\""+year+"\"";
				}
				if(planType.length()>0){
					query += " AND fc_object_measures.plan_type_cd=\""+planType+"\"";
				}
				query += " GROUP BY measure_cd";
				query += " ORDER BY measure_cd ASC";
				GenericRawResults<String[]> result = mForestInfoSearch.getDataDb().getDao(FcObjectMeasures.class).queryRaw(query);
				return result.getResults();
			} catch (SQLException e) {
				throw new RuntimeException("Database query error",e);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			// The progress circle requested by all three tasks is released here, as the last step
			// of the chain.
			mForestInfoSearch.releaseProgressCircle(true);
			mGroupAdapter.clear();
			if(result!=null){
				if(result.isEmpty()){
					mGroup.setText("");
					mGroup.setEnabled(false);
				} else {
					mGroup.setEnabled(true);
					for (String[] strings : result) {
						if(strings[0]!=null){
							mGroupAdapter.add(strings[0]);
						}
					}
				}
				if(mGroup.hasFocus()){
					mGroup.clearFocus();
					((View)mGroup.getParent()).requestFocus();
					mGroup.showDropDown();
				}
			}
		}
		
	}
	
	/**
	 * Lists every plan_year of the joined rows, highest first. Unlike the type and group queries
	 * it has no arodes_typ_cd filter.
	 */
	private List<String[]> queryYearData() {
		try {
			String query = "SELECT plan_year FROM f_arodes,fc_object_measures WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref" +
					" GROUP BY plan_year ORDER BY plan_year DESC";
			GenericRawResults<String[]> result = mForestInfoSearch.getDataDb().getDao(FcObjectMeasures.class).queryRaw(query);
			return result.getResults();
		} catch (SQLException e) {
			throw new RuntimeException("Database query error",e);
		}
	}
	
	@Override
	@SuppressLint("NewApi")
	public void requestSearchResult() {
		Intent serviceIntent = new Intent(getActivity(), ForestInfoSearchService.class);
		// The search kind travels in the intent flags as SEARCH_PROJECT, and the conditions travel
		// as extras built by SearchHelper.
		serviceIntent.setFlags(ForestInfoSearchService.SEARCH_PROJECT);
		serviceIntent.putExtra("dbPath", ((ForestInfoSearchActivity)getActivity()).getDbPath());
		serviceIntent.putExtra("year", SearchHelper.prepareCondition(mYear,mYearOperator));
		serviceIntent.putExtra("type", SearchHelper.prepareCondition(mType));
		serviceIntent.putExtra("group", SearchHelper.prepareCondition(mGroup));
		// controlStatus is sent only for the two specific radios: "C" for controlled and "N" for
		// not controlled. Its absence stands for the "all" choice.
		if (mStatusControlControled.isChecked() || mStatusControlNotControled.isChecked()) {
			String radioValue = (mStatusControlControled.isChecked()) ? "C" : "N";
			serviceIntent.putExtra("controlStatus", radioValue);
		}
		// After the result option and last selection id are attached, the activity is told the
		// service has started, the service is launched and a progress dialog is shown.
		serviceIntent.putExtra("forest_info_search_result", ((ForestInfoSearchActivity)getActivity()).getSearchResultOption());
		serviceIntent.putExtra("key_last_selection_id", ((ForestInfoSearchActivity)getActivity()).getLastSelectionId());
		((ForestInfoSearchActivity)getActivity()).serviceStarted();
		((ForestInfoSearchActivity)getActivity()).startService(serviceIntent);
		((ForestInfoSearchActivity)getActivity()).showProgressDialog();
	}

	@Override
	public boolean filtersAvailable() {
		return false;
	}

	@Override
	public void showFilters() {		
	}

	@Override
	public void filterPicked(Integer drawer_id) {		
	}

}
