/*
 * Builds a search form for orders or, in compilation mode, for compilations, fills its
 * autocomplete fields with values read from the local forest database, and starts
 * ForestInfoSearchService with the chosen criteria. The mode flag mIsZest is read while the view
 * is built, so it must be set through setZest or the saved state before onCreateView runs. After
 * the view is restored, the fragment checks that f_arodes has at most one distinct five-character
 * address prefix and then runs a chain of background tasks: forest ranges first, then orders,
 * contractors and groups, then activities and, in compilation mode, compilations. Edits to the
 * range or group field restart the parts of this chain that depend on them. Each task queries on a
 * worker thread and refills its field's adapter on the UI thread.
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
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FForestRange;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZestOdb;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZlcOdb;
import pl.com.norveno.android.libs.forestinfo.data.models.RnZlcPozOdb;
import pl.com.norveno.android.libs.forestinfo.utils.ActivityHelper;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Acts as the order/compilation page of ForestInfoSearchActivity; requestSearchResult is the entry
 * point the activity uses to start a search, and the filter callbacks are empty because
 * filtersAvailable reports false.
 */
public class ZlecFragment extends Fragment implements SearchFragment, FilterFragment.DefaultFilters {

	/**
	 * Input fields; each of these except mLesn is refilled by the AsyncTask whose name matches it,
	 * through the adapter of the same name in the next line.
	 */
	private ClearableInstantAutoComplete mLesn, mWyk, mGroup, mActivity, mZlec, mZest; 
	/**
	 * Each adapter starts empty and is filled in the matching task's onPostExecute; mZestAdapter
	 * is created only in compilation mode.
	 */
	private ArrayAdapter<String> mWykAdapter, mGroupAdapter, mActivityAdapter, mZlecAdapter, mZestAdapter, mLesnAdapter;
	private ForestInfoSearchActivity mForestInfoSearch;
	private DatePicker mDateFrom;
	private DatePicker mDateTo;
	private RadioButton mStatusControlAll;
	private RadioButton mStatusControlControled;
	private RadioButton mStatusControlNotControled;
	/**
	 * Operator pickers for the order and compilation numbers; both share one operator adapter, and
	 * SearchHelper.prepareCondition combines each with its number field.
	 */
	private InstantAutoComplete mZlecOperator;
	private InstantAutoComplete mZestOperator;
	
	/**
	 * Bundle key under which onSaveInstanceState stores mIsZest and onCreateView reads it back.
	 */
	public static final String IS_ZEST_KEY = "isZestKey";
	public static final String ZEST_NUMBER = "zestNumber";
	public static final String ZLEC_NUMBER = "zlecNumber";
	/**
	 * False selects order mode and the rn_zlc_* tables; true selects compilation mode and the
	 * rn_zest_* tables, shows the compilation fields and changes the action bar icon and title.
	 */
	private boolean mIsZest = false;
	/**
	 * Set in onViewStateRestored when f_arodes holds a single distinct address prefix.
	 */
	private boolean mSingleAddressPrefix = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container the fragment has no view to show, so none is inflated and every
		// later view-based step depends on this not happening.
		if (container == null) {
			return null;
		}
		
		// The mode is restored before any view is set up, because the compilation fields are shown
		// or hidden from it below.
		if (savedInstanceState != null) {
			mIsZest = savedInstanceState.getBoolean(IS_ZEST_KEY, false);
        }
		
		// The host must be ForestInfoSearchActivity; the cast fails otherwise, and every query
		// uses its database through this field.
		mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
		
		View view = inflater.inflate(R.layout.forestinfo_search_ord, 
				container, false);

		// One operator list backs both operator pickers, so both offer the same choices.
		ArrayAdapter<CharSequence> adapterArray = ArrayAdapter.
				createFromResource(mForestInfoSearch, R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);

		mDateFrom = (DatePicker) view.findViewById(R.id.forestinfo_search_ord_date_from);
		mDateTo = (DatePicker) view.findViewById(R.id.forestinfo_search_ord_date_to);
        mLesn = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_ord_lesn);
        mLesnAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mLesn.setAdapter(mLesnAdapter);
        mZlecOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_ord_zlec_operator);
        mZlecOperator.setAdapter(adapterArray);
        // The picker starts on the first operator of the resource array, so a condition can be
        // built even if the user never opens it.
        mZlecOperator.setText(adapterArray.getItem(0));
        mZlec = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_ord_zlec);
        mZlecAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mZlec.setAdapter(mZlecAdapter);
        mWyk = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_ord_wyk);
        // Contractor entries join two name columns, so this adapter uses the multiline row layout
        // and names the text view inside it.
        mWykAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_multiline, R.id.text_view, new ArrayList<String>());
        mWyk.setAdapter(mWykAdapter);
        mGroup = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_ord_group);
        mGroupAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mGroup.setAdapter(mGroupAdapter);
        // Once the database has passed the check in onViewStateRestored, every edit of the group
        // field reloads activities, and compilations too in compilation mode.
        mGroup.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Until onViewStateRestored has run the prefix check this flag is false, so edits
				// made while views are still being restored load nothing; it also stays false when
				// the database holds several prefixes.
				if (!mSingleAddressPrefix) {
					return;
				}
				requestActivityData();
				if (mIsZest) {
					requestZestData();
				}
			}
		});
        mActivity = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_ord_activity);
        mActivityAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        mActivity.setAdapter(mActivityAdapter);
        
        TextView zestLabel = (TextView) view.findViewById(R.id.forestinfo_search_ord_zest_label);
        mZestOperator = (InstantAutoComplete) view.findViewById(R.id.forestinfo_search_ord_zest_operator);
        mZestOperator.setAdapter(adapterArray);
        mZestOperator.setText(adapterArray.getItem(0));
        mZest = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_ord_zest);
        // The compilation adapter exists only in compilation mode; ZestData, the only code that
        // fills it, is started only when mIsZest is true.
        if (mIsZest) {
        	mZestAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
        	mZest.setAdapter(mZestAdapter);
        } else {
        	zestLabel.setVisibility(View.GONE);
        	mZestOperator.setVisibility(View.GONE);
        	mZest.setVisibility(View.GONE);
        }
        
        // The three status buttons are kept mutually exclusive by hand: each click checks its own
        // button and unchecks the other two, and the listeners reach buttons assigned later
        // because they run only on clicks.
        mStatusControlAll = (RadioButton) view.findViewById(R.id.forestinfo_search_ord_control_status_all);
        mStatusControlAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mStatusControlAll.setChecked(true);
				mStatusControlControled.setChecked(false);
				mStatusControlNotControled.setChecked(false);
			}
		});
        
        mStatusControlControled = (RadioButton) view.findViewById(R.id.forestinfo_search_ord_control_status_controlled);
        mStatusControlControled.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mStatusControlAll.setChecked(false);
				mStatusControlControled.setChecked(true);
				mStatusControlNotControled.setChecked(false);
			}
		});
        
        mStatusControlNotControled = (RadioButton) view.findViewById(R.id.forestinfo_search_ord_control_status_not_controlled);
        mStatusControlNotControled.setOnClickListener(new View.OnClickListener() {
			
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
	 * Runs after the view is built and any saved field text is restored, so the restored range and
	 * group text can be used to start the initial loads.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {

		try {
			
			//validate database, if there are information about only one oddzial
			List<String[]> results = mForestInfoSearch.getDataDb().getDao(FArodes.class).
				queryRaw("SELECT DISTINCT SUBSTR(adress_forest,1,5) FROM f_arodes;").getResults();
			// An empty f_arodes table gives zero rows and also counts as a single prefix here.
			mSingleAddressPrefix = results.size() <= 1;
				
			// With more than one prefix no watchers are added and no data is loaded, so the fields
			// stay empty and only an alert for the current mode is shown.
			if (results.size() > 1) {
				if (mIsZest) {
					ActivityHelper.showAlert(getActivity(), 
						getText(R.string.forestinfo_search_info_title).toString(), getText(R.string.forestinfo_search_no_available_for_compilation).toString());					
				} else {
					ActivityHelper.showAlert(getActivity(), 
							getText(R.string.forestinfo_search_info_title).toString(), getText(R.string.forestinfo_search_no_available_for_order).toString());
				}
			} else {
				// Orders, contractors and groups all depend on the chosen forest range, so each
				// edit of the range field reloads all three.
				mLesn.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					
					@Override
					public void afterTextChanged(Editable s) {
						requestZlecData();
						requestWykData();
						requestGroupData();
					}
				});
				
				// Activities and compilations depend on both the range and the group text, which
				// the request methods read fresh from the fields when this fires.
				mGroup.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					
					@Override
					public void afterTextChanged(Editable s) {
						requestActivityData();
						if (mIsZest) {
							requestZestData();
						}
					}
				});
				
				// Starts the chain; LesnData's onPostExecute in turn requests orders, contractors
				// and groups.
				requestLesnData();
				// Restored range or group text is used right away so the dependent lists match it
				// without waiting for an edit.
				if (mLesn.getText().length() >0) {
					requestZlecData();
					requestWykData();
					requestGroupData();
				}
				if (mGroup.getText().length() >0) {
					requestActivityData();
					if (mIsZest) {
						requestZestData();
					}
				}
			}
		} catch (SQLException e) {
			// A failed check is only printed; the fragment then stays with unfilled lists and no
			// watchers.
			e.printStackTrace();
		}
        
		super.onViewStateRestored(savedInstanceState);
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		 // Only the mode is saved here; field text is restored by the views themselves.
		 outState.putBoolean(IS_ZEST_KEY, mIsZest);
	     super.onSaveInstanceState(outState);	
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The icon and title follow the mode; a fragment reused with another mode shows the right
		// header on each resume.
		ActionBar ab = mForestInfoSearch.getActionBar();
        ab.setIcon(mIsZest ? R.drawable.forestinfo_icon_zest :  R.drawable.forestinfo_icon_zlec);
        ab.setTitle(getString(mIsZest ? R.string.forestinfo_ord_zest_title : R.string.forestinfo_ord_zlec_title));
	}

	/**
	 * Each field holds the most recently started task of its kind; a new request replaces the
	 * reference, so onDestroy can cancel only the latest one of each kind.
	 */
	LesnData lesnAsyncTask;
	ZlecData zlecAsyncTask;
	WykData wykAsyncTask;
	GroupData groupAsyncTask;
	ActivityData activityAsyncTask;
	ZestData zestAsyncTask;

	@SuppressLint("NewApi")
	private void requestLesnData(){
		lesnAsyncTask = new LesnData();
		
		// From Honeycomb on, execute() runs tasks one after another, so the thread pool executor
		// lets these lookups run in parallel; older versions fall back to execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			lesnAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			lesnAsyncTask.execute();
		}
	}
	
	@Override
	public void onDestroy() {
		// A cancelled task does not call onPostExecute, so it neither touches views nor starts
		// further loads once the fragment is destroyed.
		if (lesnAsyncTask != null) {
			lesnAsyncTask.cancel(true);
		}
		if (zlecAsyncTask != null) {
			zlecAsyncTask.cancel(true);
		}
		if (wykAsyncTask != null) {
			wykAsyncTask.cancel(true);
		}
		if (groupAsyncTask != null) {
			groupAsyncTask.cancel(true);
		}
		if (activityAsyncTask != null) {
			activityAsyncTask.cancel(true);
		}
		if (zestAsyncTask != null) {
			zestAsyncTask.cancel(true);
		}
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	private void requestZlecData(){
		// Double quotes are stripped because the range code is later placed between double quotes
		// inside raw SQL; the task keeps this snapshot even if the field changes while it runs.
		zlecAsyncTask = new ZlecData(mLesn.getText().toString().replace("\"", ""));
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			zlecAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			zlecAsyncTask.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void requestWykData(){
		wykAsyncTask = new WykData(mLesn.getText().toString().replace("\"", ""));
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			wykAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			wykAsyncTask.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void requestGroupData(){
		groupAsyncTask = new GroupData(mLesn.getText().toString().replace("\"", ""));
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			groupAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			groupAsyncTask.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void requestActivityData(){
		// Both values are read on the UI thread when the request is made, because the background
		// task must not read the views.
		final String lesn = mLesn.getText().toString().replace("\"", "");
		final String measureCd = mGroup.getText().toString().replace("\"", "");
		activityAsyncTask = new ActivityData(lesn, measureCd);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			activityAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			activityAsyncTask.execute();
		}
	}

	/**
	 * Returns the offset that turns rn_*_poz_odb.plan_pos into f_object_measures.plan_pos:
	 * characters 1–2 and 4–5 of adress_forest are read as numbers, combined as first*100+second
	 * and multiplied by 10000000000. For a prefix with 12 in characters 1–2 and 34 in 4–5 this
	 * gives 1234 and then 12340000000000. One group gives that value, no rows give 1, and more
	 * than one group throws IllegalStateException, which is not caught by the tasks' SQLException
	 * handlers.
	 */
	private Long prepareIntNumBaseValue() throws SQLException {
		String query = "SELECT 10000000000 * ((SUBSTR(adress_forest, 1, 2)*100) + SUBSTR(adress_forest, 4, 2)) AS int_num_base "+
				"FROM f_arodes "+
				"GROUP BY SUBSTR(adress_forest, 1, 2), SUBSTR(adress_forest, 4, 2) "+
			    "ORDER BY COUNT(1) DESC;";
		List<String[]> results = mForestInfoSearch.getDataDb().getDao(FArodes.class).
				 queryRaw(query).getResults();
		
		// Stays 1 when f_arodes is empty, so the joins still receive a number.
		long result = 1L;
		
		if (results.size() > 1) {
			throw new IllegalStateException("More than one result of INT_NUM base selection.");
		} else if (results.size() == 1) {
			// The raw result is a string and is parsed here; a non-numeric value would raise
			// NumberFormatException.
			result = Long.valueOf(results.get(0)[0]);
		}
		
		return result;
	}
	
	@SuppressLint("NewApi")
	private void requestZestData(){
		final String lesn = mLesn.getText().toString().replace("\"", "");
		final String measureCd = mGroup.getText().toString().replace("\"", "");
		zestAsyncTask = new ZestData(lesn, measureCd);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			zestAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			zestAsyncTask.execute();
		}
	}
	
	/**
	 * Repeats the single-prefix check at search time; only when it passes are the form values
	 * packed into an intent for ForestInfoSearchService, after which the activity is told the
	 * service started, the service is launched and a progress dialog is shown.
	 */
	@Override
	@SuppressLint("NewApi")
	public void requestSearchResult() {
		// validate database, if there are information about only one oddzial
		try {
			List<String[]> results = mForestInfoSearch.getDataDb().getDao(FArodes.class).queryRaw(
					"SELECT DISTINCT SUBSTR(adress_forest,1,5) FROM f_arodes;").getResults();

			if (results.size() > 1) {
				if (mIsZest) {
					ActivityHelper.showAlert(getActivity(), getText(R.string.forestinfo_search_info_title).toString(),
							getText(R.string.forestinfo_search_no_available_for_compilation).toString());
				} else {
					ActivityHelper.showAlert(getActivity(), getText(R.string.forestinfo_search_info_title).toString(),
							getText(R.string.forestinfo_search_no_available_for_order).toString());
				}
			} else {
				Intent intent = new Intent(getActivity(), ForestInfoSearchService.class);
				// The search type travels in the intent's flags rather than in an extra.
				intent.setFlags(ForestInfoSearchService.SEARCH_ZLEC);
				intent.putExtra("dbPath", ((ForestInfoSearchActivity) getActivity()).getDbPath());
				intent.putExtra("dateFrom", mDateFrom.getText().toString());
				intent.putExtra("dateTo", mDateTo.getText().toString());
				intent.putExtra("lesn", mLesn.getText().toString().replace("\"", ""));
				// Order and compilation numbers carry their chosen operator; group and activity
				// use the single-argument form, while dates and contractor go as raw field text.
				intent.putExtra("zlec", SearchHelper.prepareCondition(mZlec,mZlecOperator));
				intent.putExtra("wyk", mWyk.getText().toString());
				intent.putExtra("group", SearchHelper.prepareCondition(mGroup));
				intent.putExtra("activity", SearchHelper.prepareCondition(mActivity));
				intent.putExtra("zest", SearchHelper.prepareCondition(mZest, mZestOperator));
				// The number of loaded forest ranges is sent along, the same count the lookup
				// tasks use to decide on range filtering.
				intent.putExtra("mLesnAdapterCount", mLesnAdapter.getCount());
				intent.putExtra("mIsZest", mIsZest);
				// "All" adds no extra; otherwise controlStatus is "C" for the controlled button
				// and "N" for the not-controlled one.
				if (mStatusControlControled.isChecked()  || mStatusControlNotControled.isChecked() ) {
					intent.putExtra("controlStatus", mStatusControlControled.isChecked() ? "C" : "N");
				}
				// Result option and last selection id come from the host activity, so the service
				// gets them with the form values.
				intent.putExtra("forest_info_search_result", ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
				intent.putExtra("key_last_selection_id", ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
				((ForestInfoSearchActivity) getActivity()).serviceStarted();

				((ForestInfoSearchActivity) getActivity()).startService(intent);
				((ForestInfoSearchActivity) getActivity()).showProgressDialog();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads distinct forest range codes, grouped by name and code and sorted by code; like every
	 * task here it holds the host's progress circle from onPreExecute until onPostExecute.
	 */
	private class LesnData extends AsyncTask<Void, Void, List<String[]>> {
		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}
		
		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				return mForestInfoSearch.getDataDb().getDao(FForestRange.class).queryBuilder()
						.selectColumns("forest_range_cd")
						.orderBy("forest_range_cd", true)
						.groupBy("forest_range_name")
						.groupBy("forest_range_cd").
						queryRaw().getResults();
			} catch(SQLException e) {
				// The SQLException is rethrown unchecked on the worker thread, so onPostExecute
				// does not run for a failed query.
				throw new RuntimeException("Database query error", e);
			}
		}
		
		@Override
		protected void onPostExecute(List<String[]> results) {
			mForestInfoSearch.releaseProgressCircle(false);
			if (results != null) {
				// No ranges: the field is cleared and locked, and the dependent queries then run
				// without a range filter.
				if (results.isEmpty()) {
					mLesn.setEnabled(false);
					mLesn.setText("");
				} else if (results.size() == 1) {
					mLesn.setEnabled(false);
					mLesn.setText(results.get(0)[0]);
				} else {
					mLesn.setEnabled(true);
					for (String[] result : results) {
						if (result[0] != null) {
							mLesnAdapter.add(result[0]);
						}
					}
				}
				// A focused field is made to lose focus to its parent and then shows its dropdown,
				// so the user sees the newly loaded entries.
				if (mLesn.hasFocus()) {
					mLesn.clearFocus();
					((View)mLesn.getParent()).requestFocus();
					mLesn.showDropDown();
				}
			}
			// Dependent lists are requested even when results are null, so they are still loaded
			// for the current range text.
			requestZlecData();
			requestWykData();
			requestGroupData();
		}
	}
	
	/**
	 * Loads distinct activity codes for the current range and group, reading compilation or order
	 * tables by mode.
	 */
	private class ActivityData extends AsyncTask<Void, Void, List<String[]>> {
		String lesn;
		String measureCd;
		
		public ActivityData(String lesn, String measureCd) {
			this.lesn = lesn;
			this.measureCd = measureCd;
		}
		
		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}
		
		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				String rawQuery;
				// Compilation positions reach f_object_measures through plan_pos plus the
				// per-database offset, then f_arodes through object_ref.
				if (mIsZest) {
					rawQuery = "SELECT activity_cd "+
							"FROM rn_zest_odb INNER JOIN rn_zest_poz_odb ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst "+
							"INNER JOIN f_object_measures ON ("+prepareIntNumBaseValue()+"+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos "+
							"INNER JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref "+
							"WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
					
					// The range filter is added only when more than one range was loaded and one
					// is chosen; with a single range the field holds that range and the filter is
					// skipped.
					if (mLesnAdapter.getCount() > 1 && !StringUtils.isNullOrEmpty(lesn)) {
						rawQuery += " AND rn_zest_odb.forest_range_cd=\"" + lesn + "\"";
					}
					if (measureCd.length() > 0) {
						rawQuery += " AND f_object_measures.measure_cd=\""+measureCd+"\"";
					}
					rawQuery += " GROUP BY activity_cd";
					
					return mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).
							queryRaw(rawQuery).getResults();
				} else {				
					// Order positions join f_arodes directly through arodes_int_num, without the
					// plan_pos offset.
					rawQuery = "SELECT activity_cd "+
							"FROM rn_zlc_odb INNER JOIN rn_zlc_poz_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc "+
							"INNER JOIN f_arodes ON f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num "+
							"WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
					
					// Here the whole base query is rebuilt with the range condition at its end
					// instead of appending to it; the result is the same text plus the filter.
					if (mLesnAdapter.getCount() > 1 && !StringUtils.isNullOrEmpty(lesn)) {
						rawQuery = "SELECT activity_cd "+
								"FROM rn_zlc_odb INNER JOIN rn_zlc_poz_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc "+
								"INNER JOIN f_arodes ON f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num "+
								"WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' "+
								" AND rn_zlc_odb.forest_range_cd=\""+lesn+"\"";
					}
					if (measureCd.length() > 0) {
						rawQuery += " AND measure_cd=\""+measureCd+"\"";
					}
					// Grouping by the code returns each activity code once.
					rawQuery += " GROUP BY activity_cd";		
					return mForestInfoSearch.getDataDb().getDao(RnZlcOdb.class).queryRaw(rawQuery).getResults();
				}				
			} catch(SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}
		
		@Override
		protected void onPostExecute(List<String[]> results) {
			mForestInfoSearch.releaseProgressCircle(false);
			// The adapter is emptied before refilling so codes from the previous range or group do
			// not remain; no codes clears and locks the field.
			mActivityAdapter.clear();
			if (results != null) {
				if (results.isEmpty()) {
					mActivity.setText("");
					mActivity.setEnabled(false);
				} else {
					mActivity.setEnabled(true);
					for(String[] activity : results) {
						if (activity[0] != null) {
							mActivityAdapter.add(activity[0]);
						}
					}
				}
				if (mActivity.hasFocus()) {
					mActivity.clearFocus();
					((View)mActivity.getParent()).requestFocus();
					mActivity.showDropDown();
				}
			}
		}
	}
	
	/**
	 * Loads the order numbers that can be picked for the current range; in compilation mode these
	 * are the order numbers linked to compilations.
	 */
	private class ZlecData extends AsyncTask<Void, Void, List<String[]>> {
		String lesn;
		
		public ZlecData(String lesn) {
			this.lesn = lesn;
		}
		
		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}
		
		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				// The offset is computed once per run and shared by both branches.
				String intNumBaseForThisDatabase = prepareIntNumBaseValue().toString();
				if (mIsZest) {
					String rawQuery = "SELECT rn_zest_odb.nr_zlc "+
							"FROM rn_zest_odb INNER JOIN rn_zest_poz_odb ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst "+
							"INNER JOIN f_object_measures ON ("+intNumBaseForThisDatabase+"+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos "+
							"INNER JOIN rn_zlc_poz_odb ON rn_zest_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc "+
							"INNER JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref "+
							"AND f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num "+
							"WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
					// Unlike ActivityData and ZestData, this filter is applied whenever a range is
					// typed, regardless of how many ranges were loaded.
					if (!StringUtils.isNullOrEmpty(lesn)) {
						rawQuery += " AND rn_zest_odb.forest_range_cd=\""+lesn+"\"";
					}
					// Grouping by compilation number yields one row per compilation, so an order
					// number can appear once for each compilation that refers to it, sorted by
					// order number.
					rawQuery += " GROUP BY rn_zest_odb.nr_zst ORDER BY rn_zest_odb.nr_zlc";
					
					return mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).
							queryRaw(rawQuery).getResults();
				} else {				
					String rawQuery = "SELECT rn_zlc_odb.nr_zlc "+
							"FROM rn_zlc_odb INNER JOIN rn_zlc_poz_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc "
							+ "INNER JOIN f_object_measures ON ("+intNumBaseForThisDatabase+"+rn_zlc_poz_odb.plan_pos)=f_object_measures.plan_pos "+
							"INNER JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref "+
							"AND f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num "+
							"WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
					if (!StringUtils.isNullOrEmpty(lesn)) {
						rawQuery += " AND rn_zlc_odb.forest_range_cd=\""+lesn+"\"";
					}
					// In order mode each order number appears once.
					rawQuery += " GROUP BY rn_zlc_odb.nr_zlc";		
					return mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).queryRaw(rawQuery).getResults();
				}				
			} catch(SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}
		
		@Override
		protected void onPostExecute(List<String[]> results) {
			mForestInfoSearch.releaseProgressCircle(false);
			// Old entries are dropped first; an empty result clears and locks the order field.
			mZlecAdapter.clear();
			if (results != null) {
				if (results.isEmpty()) {
					mZlec.setText("");
					mZlec.setEnabled(false);
				} else {
					mZlec.setEnabled(true);
					for(String[] zlec : results) {
						if (zlec[0] != null) {
							mZlecAdapter.add(zlec[0]);
						}
					}
				}
				if (mZlec.hasFocus()) {
					mZlec.clearFocus();
					((View)mZlec.getParent()).requestFocus();
					mZlec.showDropDown();
				}
			}
		}
	}
	
	/**
	 * Loads distinct contractor name pairs for the current range from the compilation or order
	 * tables.
	 */
	private class WykData extends AsyncTask<Void, Void, List<String[]>> {
		String lesn;
		
		public WykData(String lesn) {
			this.lesn = lesn;
		}
		
		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}
		
		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				String intNumBaseForThisDatabase = prepareIntNumBaseValue().toString();
				if (mIsZest) {
					String rawQuery = "SELECT rn_zest_odb.nazwa_1,rn_zest_odb.nazwa_2 "+
							"FROM rn_zest_odb INNER JOIN rn_zest_poz_odb ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst "+
							"INNER JOIN f_object_measures ON ("+intNumBaseForThisDatabase+"+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos "+
							"INNER JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref "+
							"WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
					if (!StringUtils.isNullOrEmpty(lesn)) {
						rawQuery += " AND rn_zest_odb.forest_range_cd=\""+lesn+"\"";
					}
					// Grouping by both name columns returns each distinct pair once.
					rawQuery += " GROUP BY rn_zest_odb.nazwa_1,rn_zest_odb.nazwa_2";
					
					return mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).
							queryRaw(rawQuery).getResults();
				} else {
					String rawQuery = "SELECT rn_zlc_odb.nazwa_1, rn_zlc_odb.nazwa_2 "+
							"FROM rn_zlc_odb INNER JOIN rn_zlc_poz_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc "
							+ "INNER JOIN f_object_measures ON ("+intNumBaseForThisDatabase+"+rn_zlc_poz_odb.plan_pos)=f_object_measures.plan_pos "+
							"INNER JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref "+
							"WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
					if (!StringUtils.isNullOrEmpty(lesn)) {
						rawQuery += " AND rn_zlc_odb.forest_range_cd=\""+lesn+"\"";
					}
					rawQuery += " GROUP BY rn_zlc_odb.nazwa_1, rn_zlc_odb.nazwa_2";					
					
					return mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).
							queryRaw(rawQuery).getResults();
				}
			} catch(SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}
		
		@Override
		protected void onPostExecute(List<String[]> results) {
			mForestInfoSearch.releaseProgressCircle(false);
			mWykAdapter.clear();
			if (results != null) {
				if (results.isEmpty()) {
					mWyk.setText("");
					mWyk.setEnabled(false);
				} else {
					mWyk.setEnabled(true);
					for(String[] wyk : results) {
						if (wyk[0] != null) {
							// Each entry joins the two names with a space, or is the first name
							// alone when the second is null; for "A" and "B" it is "A B", for "A"
							// and null it is "A". Rows with a null first name are skipped.
							mWykAdapter.add(wyk[0] + (wyk[1]!= null ? " "+wyk[1] : ""));
						}
					}
				}
				if (mWyk.hasFocus()) {
					mWyk.clearFocus();
					((View)mWyk.getParent()).requestFocus();
					mWyk.showDropDown();
				}
			}
		}
	}
	
	/**
	 * Loads distinct group codes (measure_cd); with more than one range the header table is joined
	 * so the range filter can be applied.
	 */
	private class GroupData extends AsyncTask<Void, Void, List<String[]>> {
		String lesn;
		
		public GroupData(String lesn) {
			this.lesn = lesn;
		}
		
		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}
		
		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				String intNumBaseForThisDatabase = prepareIntNumBaseValue().toString();
				if (mIsZest) {
					// Several ranges: compilation headers are joined and the optional range filter
					// added.
					if (mLesnAdapter.getCount() > 1) {
						String rawQuery = "SELECT measure_cd "+
							"FROM rn_zest_odb INNER JOIN rn_zest_poz_odb ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst "+
							"INNER JOIN f_object_measures ON ("+intNumBaseForThisDatabase+"+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos "+
							"INNER JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref "+
							"WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
					
						if (!StringUtils.isNullOrEmpty(lesn)) {
							rawQuery += " AND rn_zest_odb.forest_range_cd=\""+lesn+"\"";
						}
						rawQuery += " GROUP BY measure_cd";
					
						return mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).queryRaw(rawQuery).getResults();
					} else {
						// One range or none: only compilation positions are read, with no header
						// join and no range filter.
						return mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).queryRaw("SELECT measure_cd "+
							"FROM rn_zest_poz_odb INNER JOIN f_object_measures ON ("+intNumBaseForThisDatabase+"+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos "+
							"INNER JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref "+
							"WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' "+
							" GROUP BY measure_cd").getResults();
					}					
				} else {					
					// Order mode follows the same split, joining order headers only when there are
					// several ranges.
					if (mLesnAdapter.getCount() > 1) {
						String rawQuery = "SELECT measure_cd "+
							"FROM rn_zlc_odb INNER JOIN rn_zlc_poz_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc "+
							"INNER JOIN f_arodes ON f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num "+
							"WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
					
						if (!StringUtils.isNullOrEmpty(lesn)) {
							rawQuery += " AND rn_zlc_odb.forest_range_cd=\""+lesn+"\"";
						}
						rawQuery += " GROUP BY measure_cd";
					
						return mForestInfoSearch.getDataDb().getDao(RnZlcOdb.class).queryRaw(rawQuery).getResults();
					} else {
						// With at most one range every distinct measure_cd in rn_zlc_poz_odb is
						// listed, without the f_arodes type filter.
						return mForestInfoSearch.getDataDb().getDao(RnZlcPozOdb.class).queryBuilder().selectColumns("measure_cd").
								groupBy("measure_cd").
								queryRaw().getResults();
					}					
				}
			} catch(SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}
		
		@Override
		protected void onPostExecute(List<String[]> results) {
			mForestInfoSearch.releaseProgressCircle(false);
			// Old group entries are dropped first; an empty result clears and locks the group
			// field.
			mGroupAdapter.clear();
			if (results != null) {
				if (results.isEmpty()) {
					mGroup.setText("");
					mGroup.setEnabled(false);
				} else {
					mGroup.setEnabled(true);
					for(String[] group : results) {
						if (group[0] != null) {
							mGroupAdapter.add(group[0]);
						}
					}
				}
				if (mGroup.hasFocus()) {
					mGroup.clearFocus();
					((View)mGroup.getParent()).requestFocus();
					mGroup.showDropDown();
				}
			}
			// Groups come last in the first stage of the chain, so activities and, in compilation
			// mode, compilations are loaded next for the current group text.
			requestActivityData();
			if (mIsZest) {
				requestZestData();
			}
		}
	}
	
	/**
	 * Loads distinct compilation numbers for the current range and group; it is started only in
	 * compilation mode, the only mode with mZestAdapter set.
	 */
	private class ZestData extends AsyncTask<Void, Void, List<String[]>> {
		String lesn;
		String measureCd;
		
		public ZestData(String lesn, String measureCd) {
			this.lesn = lesn;
			this.measureCd = measureCd;
		}
		
		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}
		
		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				String intNumBaseForThisDatabase = prepareIntNumBaseValue().toString();
				String rawQuery = "SELECT DISTINCT rn_zest_odb.nr_zst "+
						"FROM rn_zest_odb INNER JOIN rn_zest_poz_odb ON rn_zest_odb.nr_zst=rn_zest_poz_odb.nr_zst "+
						"INNER JOIN f_object_measures ON ("+intNumBaseForThisDatabase+"+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos "+ 
						"INNER JOIN rn_zlc_poz_odb ON rn_zest_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc "+
						"INNER JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref "+
						"AND f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num "+
						"WHERE f_arodes.arodes_typ_cd= 'WYDZIEL' ";
				
				// Same rule as ActivityData: the range filter applies only with more than one
				// loaded range and a chosen range.
				if (mLesnAdapter.getCount() > 1 && !StringUtils.isNullOrEmpty(lesn)) {
					rawQuery += " AND rn_zest_odb.forest_range_cd=\""+lesn+"\"";
				}
				if (measureCd.length() > 0) {
					rawQuery += " AND f_object_measures.measure_cd=\""+measureCd+"\"";
				}
				// Results are sorted by compilation number so the dropdown lists them in order.
				rawQuery += " ORDER BY rn_zest_odb.nr_zst";
				
				return mForestInfoSearch.getDataDb().getDao(RnZestOdb.class).
						queryRaw(rawQuery).getResults();
			} catch(SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}
		
		@Override
		protected void onPostExecute(List<String[]> results) {
			mForestInfoSearch.releaseProgressCircle(false);
			// Old compilation numbers are dropped first; an empty result clears and locks the
			// field.
			mZestAdapter.clear();
			if (results != null) {
				if (results.isEmpty()) {
					mZest.setText("");
					mZest.setEnabled(false);
				} else {
					mZest.setEnabled(true);
					for(String[] zest : results) {
						if (zest[0] != null) {
							mZestAdapter.add(zest[0]);
						}
					}
				}
				if (mZest.hasFocus()) {
					mZest.clearFocus();
					((View)mZest.getParent()).requestFocus();
					mZest.showDropDown();
				}
			}
		}
	}

	@Override
	public void filterPicked(Integer foundResults) {		
	}

	@Override
	public boolean filtersAvailable() {
		// Reporting false tells the host that this page has no filters to show.
		return false;
	}

	@Override
	public void showFilters() {
		//Nothing to do
	}

	/**
	 * Sets the mode read by onCreateView; call it before the view is created so the compilation
	 * fields and adapter match the mode.
	 */
	public void setZest(boolean isZestChlidren) {
		this.mIsZest = isZestChlidren;
	}
}
