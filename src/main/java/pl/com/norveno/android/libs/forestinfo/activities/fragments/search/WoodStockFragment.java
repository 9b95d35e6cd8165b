/*
 * Builds the wood-stock search form and fills its species, assortment and article suggestion lists
 * from the local database. Three AsyncTasks form a chain: species loads first, and each task's
 * onPostExecute starts the next list's request, while edits in a field reload the lists below it.
 * Each task shows the activity's progress circle before it runs, and requestPosYearData at the end
 * of the chain releases it. requestSearchResult and the months filter dialog pack form values into
 * an Intent for ForestInfoSearchService. The code expects the hosting activity to be a
 * ForestInfoSearchActivity and casts getActivity() to it throughout.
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
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;

/**
 * Serves as the search form, through SearchFragment, and as the callback target for
 * FilterFragment, which calls filterPicked after the user picks one of the filters this class
 * describes.
 */
public class WoodStockFragment extends Fragment implements SearchFragment, FilterFragment.DefaultFilters {

	private static final String TAG = WoodStockFragment.class.getSimpleName();

	/**
	 * The last task started for each list is kept so that a new request can cancel a pending one
	 * and onDestroy can cancel all of them.
	 */
	SpeciesData speciesAsyncTask;
	AssortData assortAsyncTask;
	ArticleData articleAsyncTask;
	private RadioGroup mStatusGroup;
	private DatePicker mDateFrom;
	private DatePicker mDateTo;
	private ClearableInstantAutoComplete mSpecies;
	private ArrayAdapter<String> mSpeciesAdapter;
	private ClearableInstantAutoComplete mAssort;
	private ArrayAdapter<String> mAssortAdapter;
	private ClearableInstantAutoComplete mArticle;
	private ArrayAdapter<String> mArticleAdapter;
	/**
	 * The three storage-number fields are sent unchanged as nrFirst, nrSecond and nrThird;
	 * requestArticleData changes the hints of the first and third fields.
	 */
	private EditText storageFilterFirst;
	private EditText storageFilterThird;
	private EditText mPosSub;
	/**
	 * These three radios are bound only for the FULL app type and stay null otherwise, so any code
	 * that reads them must check the app type first.
	 */
	private RadioButton mStatusControlAll;
	private RadioButton mStatusControlControled;
	private RadioButton mStatusControlNotControled;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if (container == null) {
	        // We have different layouts, and in one of them this
	        // fragment's containing frame doesn't exist.  The fragment
	        // may still be created from its saved state, but there is
	        // no reason to try to create its view hierarchy because it
	        // won't be displayed.  Note this is not needed -- we could
	        // just run the code below, where we would create and return
	        // the view hierarchy; it would just never be used.
	        return null;
	    }
	    
		final ForestInfoSearchActivity activity = (ForestInfoSearchActivity) getActivity();
		final View view = inflater.inflate(R.layout.forestinfo_search_woodstock, container, false);
		// Only the stock radio id is read later: requestSearchResult sends statusInStockChk as
		// true when it is checked and false for any other choice.
		mStatusGroup = (RadioGroup) view.findViewById(R.id.forestinfo_search_woodstock_status_group);
		mDateFrom = (DatePicker) view.findViewById(R.id.forestinfo_search_woodstock_date_from);
		mDateTo = (DatePicker) view.findViewById(R.id.forestinfo_search_woodstock_date_to);
		mSpecies = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_woodstock_species);
		// Each adapter starts with an empty list and is filled by the matching AsyncTask once its
		// query returns.
		mSpeciesAdapter = new ArrayAdapter<String>(activity, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mSpecies.setAdapter(mSpeciesAdapter);
		
		mAssort = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_woodstock_assort);
		mAssortAdapter = new ArrayAdapter<String>(activity, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mAssort.setAdapter(mAssortAdapter);

		mArticle = (ClearableInstantAutoComplete) view.findViewById(R.id.forestinfo_search_woodstock_article);
		mArticleAdapter = new ArrayAdapter<String>(activity, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mArticle.setAdapter(mArticleAdapter);
		
		storageFilterFirst = (EditText) view.findViewById(R.id.storage_filter_first);
		mPosSub  = (EditText) view.findViewById(R.id.storage_filter_second);
		storageFilterThird = (EditText) view.findViewById(R.id.storage_filter_third);
		
		final ForestInfoSearchActivity searchActivity = ((ForestInfoSearchActivity) getActivity());
		
		// For the other app types the control-status section stays in the layout but is hidden,
		// and its radio fields are never assigned.
		if (searchActivity.getAppType() != ForestInfoSearchActivity.AppType.FULL) {
			view.findViewById(R.id.forestinfo_search_woodstock_control_status_section).setVisibility(View.INVISIBLE);
		} else {
			mStatusControlAll = (RadioButton) view.findViewById(R.id.forestinfo_search_woodstock_control_status_all);
			// Each click handler sets all three checked states itself, so exactly one of the three
			// control-status options stays selected.
			mStatusControlAll.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					mStatusControlAll.setChecked(true);
					mStatusControlControled.setChecked(false);
					mStatusControlNotControled.setChecked(false);
				}
			});

			mStatusControlControled = (RadioButton) view.findViewById(R.id.forestinfo_search_woodstock_control_status_controlled);
			mStatusControlControled.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					mStatusControlAll.setChecked(false);
					mStatusControlControled.setChecked(true);
					mStatusControlNotControled.setChecked(false);
				}
			});

			mStatusControlNotControled = (RadioButton) view.findViewById(R.id.forestinfo_search_woodstock_control_status_not_controlled);
			mStatusControlNotControled.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					mStatusControlAll.setChecked(false);
					mStatusControlControled.setChecked(false);
					mStatusControlNotControled.setChecked(true);
				}
			});
		}
		
		return view;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// The watchers are added after the views have restored their text, and they make each
		// change reload only the list below it: species feeds assortments, assortments feed
		// articles, and articles end the chain.
		mSpecies.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				requestAssortData();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		mAssort.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				requestArticleData();

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		mArticle.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				requestPosYearData();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		// Species is always reloaded. The dependent lists are also requested at once when restored
		// text is already present, so they match that restored filter.
		requestSpeciesData();
		if (mSpecies.getText().length() > 0) {
			requestAssortData();
		}
		
		if (mAssort.getText().length() > 0) {
			requestArticleData();
		}
		
		if (mArticle.getText().length() > 0) {
			requestPosYearData();
		}
		
		// super is called last, after the watchers and the first requests are in place.
		super.onViewStateRestored(savedInstanceState);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each time the fragment resumes, it puts this form's icon and title in the action bar.
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_wood_stock);
		actionBar.setTitle(getString(R.string.forestinfo_woodstock_title));
	}
	
	@SuppressLint("NewApi")
	private void requestSpeciesData() {
		Log.d(TAG, "Searching species");
		// When a species task is still pending or running, this call only cancels it with
		// interruption and starts nothing. A new task is created only when none exists or the last
		// one has finished.
		if (speciesAsyncTask != null && speciesAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			speciesAsyncTask.cancel(true);
		} else {
			speciesAsyncTask = new SpeciesData();
			// Before Honeycomb, execute() already runs tasks in parallel. From Honeycomb on, the
			// executor is given explicitly so these tasks do not queue behind other AsyncTasks.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				speciesAsyncTask.execute();
			} else {
				speciesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void requestAssortData() {
		// The species text is read now, on the UI thread, and passed to the task, so the query
		// uses the value as it was when the request was made.
		final String speciesCd = mSpecies.getText().toString();
		Log.d(TAG, "Searching assorts");
		// cancel(false) lets a running query finish but stops its onPostExecute, so only the
		// newest assortment result reaches the adapter.
		if (assortAsyncTask != null && assortAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			assortAsyncTask.cancel(false);
		}
		assortAsyncTask = new AssortData(speciesCd);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			assortAsyncTask.execute();
		} else {
			assortAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@SuppressLint("NewApi")
	private void requestArticleData() {
		// If the assortment text contains any of the three codes, the first and third storage
		// fields get the klg/klj hints. For other text, and for empty text, they get the year/sek
		// hints.
		if(!StringUtils.isNullOrEmpty(mAssort.getText().toString())){
			if(mAssort.getText().toString().contains("WBKG")
					|| mAssort.getText().toString().contains("WCKG")
					|| mAssort.getText().toString().contains("WDKG")){
				storageFilterFirst.setHint(this.getString(pl.com.jalrovia.R.string.tvStorageFilter_nr_klg));
				storageFilterThird.setHint(this.getString(pl.com.jalrovia.R.string.tvStorageFilter_nr_klj));
			}else{
				storageFilterFirst.setHint(this.getString(pl.com.jalrovia.R.string.tvStorageFilter_nr_year));
				storageFilterThird.setHint(this.getString(pl.com.jalrovia.R.string.tvStorageFilter_nr_sek));
			}
		}else{
			storageFilterFirst.setHint(this.getString(pl.com.jalrovia.R.string.tvStorageFilter_nr_year));
			storageFilterThird.setHint(this.getString(pl.com.jalrovia.R.string.tvStorageFilter_nr_sek));
		}		
		final String speciesCd = mSpecies.getText().toString();
		final String assortCd =	mAssort.getText().toString();
		Log.d(TAG, "Searching articles");
		if (articleAsyncTask != null && articleAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			// an article task is already running, its result is no longer wanted
			articleAsyncTask.cancel(false);
		}
		// A task that finds no articles clears mArticle, and setText fires that field's watcher.
		// Requests made this way go through the same cancel-then-restart path, so only the latest
		// task updates the list.
		articleAsyncTask = new ArticleData(speciesCd, assortCd);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			articleAsyncTask.execute();
		} else {
			articleAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	@SuppressLint("NewApi")
	private void requestPosYearData() {
		
		((ForestInfoSearchActivity) getActivity()).releaseProgressCircle(true);
	}

	@Override
	public void onDestroy() {
		// Cancelling with interruption means that a task finishing after destruction runs
		// onCancelled instead of onPostExecute, so it never touches this fragment's views.
		if (speciesAsyncTask != null) {
			speciesAsyncTask.cancel(true);
		}
		if (assortAsyncTask != null) {
			assortAsyncTask.cancel(true);
		}
		if (articleAsyncTask != null) {
			articleAsyncTask.cancel(true);
		}
		super.onDestroy();
	}
	
	
	private class SpeciesData extends AsyncTask<Void, Void, List<String[]>> {

		@Override
		protected void onPreExecute() {

			((ForestInfoSearchActivity) getActivity()).requestProgressCircle();

			super.onPreExecute();
		}
		
		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				final Dao<CWoodPos, Integer> dao = ((ForestInfoSearchActivity) getActivity()).getDataDb().getDao(CWoodPos.class);
				final QueryBuilder<CWoodPos, Integer> queryBuilder = dao.queryBuilder();
				// Grouping by species_cd gives one row for each distinct code, sorted ascending.
				// queryRaw returns each row as a String array whose only column is at index 0.
				queryBuilder.selectColumns("species_cd").orderBy("species_cd", true).groupBy("species_cd");
				return queryBuilder.queryRaw().getResults();
			} catch (SQLException e) {
				// The checked SQLException is rethrown unchecked on the worker thread, so
				// onPostExecute is not reached for this run.
				throw new RuntimeException("Database query error", e);
			}	
		}
		
		@Override
		protected void onPostExecute(List<String[]> result) {
			if (result != null) {
				Log.d(TAG, "Found " + result.size() + " species");
				// An empty table empties and disables the species field, and its watcher then asks
				// for assortments with no species filter.
				if (result.isEmpty()) {
					mSpecies.setText("");
					mSpecies.setEnabled(false);
				} else {
					mSpecies.setEnabled(true);
					for (String[] row : result) {
						// A NULL column value arrives as a null string and is not added to the
						// suggestions.
						if (row[0] != null) {
						mSpeciesAdapter.add(row[0]);
						}
					}
					// The focused field hands focus to its parent and then opens its drop-down, so
					// the new suggestions are shown at once.
					if (mSpecies.hasFocus()) {
						mSpecies.clearFocus();
						((View) mSpecies.getParent()).requestFocus();
						mSpecies.showDropDown();
					}
				}
			}
			// The chain goes on even when result is null, so assortments are always reloaded after
			// species.
			requestAssortData();
		}
	}
	
	
	private class AssortData extends AsyncTask<Void, Void, List<String[]>> {

		String speciesCd;
		
		public AssortData(String speciesCd) {
			this.speciesCd = speciesCd;
		}
		
		@Override
		protected void onPreExecute() {

			((ForestInfoSearchActivity) getActivity()).requestProgressCircle();
			
			super.onPreExecute();
		}
		
		
		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				final Dao<CWoodPos, Integer> dao = ((ForestInfoSearchActivity) getActivity()).getDataDb().getDao(CWoodPos.class);
				final QueryBuilder<CWoodPos, Integer> queryBuilder = dao.queryBuilder();
				queryBuilder.selectColumns("assort_cd").orderBy("assort_cd", true).groupBy("assort_cd");
				
				// With empty species text no WHERE clause is added, and every distinct assortment
				// code in the table is returned.
				if (speciesCd.length() > 0) {
					queryBuilder.where().eq("species_cd", speciesCd);
				}

				return queryBuilder.queryRaw().getResults();
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}
		
		@Override
		protected void onPostExecute(List<String[]> result) {
			// The adapter is cleared before it is refilled, so codes from an earlier species
			// choice do not stay in the list.
			mAssortAdapter.clear();
			
			if (result != null) {
				Log.d(TAG, "Found " + result.size() + " assorts");
				// No assortments for the chosen species clears and disables the field. Its watcher
				// and the call below both ask for articles, and the second request cancels the
				// first.
				if (result.isEmpty()) {
					mAssort.setText("");
					mAssort.setEnabled(false);
				
				} else {
					mAssort.setEnabled(true);
					for (String[] row : result) {
						if (row[0] != null) {
						mAssortAdapter.add(row[0]);
						}
					}
					if (mAssort.hasFocus()) {
						mAssort.clearFocus();
						((View) mAssort.getParent()).requestFocus();
						mAssort.showDropDown();
					}
				}
				
			}
			requestArticleData();
		}
	}
	
	private class ArticleData extends AsyncTask<Void, Void, List<String[]>> {

		String speciesCd;
		String assortCd;
		
		public ArticleData(String speciesCd, String assortCd) {
			this.speciesCd = speciesCd;
			this.assortCd = assortCd;
		}
		
		@Override
		protected void onPreExecute() {

			((ForestInfoSearchActivity) getActivity()).requestProgressCircle();
			
			super.onPreExecute();
		}
		
		
		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				final Dao<CWoodPos, Integer> dao = ((ForestInfoSearchActivity) getActivity()).getDataDb().getDao(CWoodPos.class);
				final QueryBuilder<CWoodPos, Integer> queryBuilder = dao.queryBuilder();
				queryBuilder.selectColumns("art_nr").orderBy("art_nr", true).groupBy("art_nr");
				// The raw "1" clause is always true. It gives the where object a first clause, so
				// it is valid even when both codes are empty and every row matches.
				final Where<CWoodPos, Integer> where = queryBuilder.where().raw("1");
				// whereCount counts the clauses added so far, and and(whereCount) joins that many
				// of them. For example, species "X" with an empty assortment gives 2 clauses,
				// producing 1 AND species_cd = 'X'.
				int whereCount = 1;
				
				if (speciesCd.length() > 0) {
					where.eq("species_cd", speciesCd);
					whereCount++;
				}
				if (assortCd.length() > 0) {
					where.eq("assort_cd", assortCd);
					whereCount++;
				}
				// With only the raw clause there is nothing to join, so and() is skipped.
				if (whereCount > 1) {
					where.and(whereCount);
				}
					
				return queryBuilder.queryRaw().getResults();
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}
		
		@Override
		protected void onPostExecute(List<String[]> result) {
			mArticleAdapter.clear();
			
			if (result != null) {
				Log.d(TAG, "Found " + result.size() + " articles");
				// An empty article result clears the text, disables the field and fires its
				// watcher, and the chain end is then reached once more below.
				if (result.isEmpty()) {
					mArticle.setText("");
					mArticle.setEnabled(false);
				
				} else {
					mArticle.setEnabled(true);
					for (String[] row : result) {
						if (row[0] != null) {
							mArticleAdapter.add(row[0]);
						}
					}
					if (mArticle.hasFocus()) {
						mArticle.clearFocus();
						((View) mArticle.getParent()).requestFocus();
						mArticle.showDropDown();
					}
				}
			}
			
			requestPosYearData();
		}
	}
			
	@Override
	@SuppressLint("NewApi")
	public void requestSearchResult() {
		final Intent searchServiceIntent = new Intent(getActivity(), ForestInfoSearchService.class);
		searchServiceIntent.putExtra("dbPath", ((ForestInfoSearchActivity) getActivity()).getDbPath());
		// The extras go to ForestInfoSearchService. The key names and value formats must match
		// what that service reads.
		searchServiceIntent.putExtra("statusInStockChk", mStatusGroup.getCheckedRadioButtonId() == R.id.forestinfo_search_woodstock_status_stock);
		// Double quotes are stripped from both date texts before they are sent; an empty picker
		// sends an empty string.
		searchServiceIntent.putExtra("DateFrom", mDateFrom.getText().toString().replace("\"", ""));
		searchServiceIntent.putExtra("DateTo", mDateTo.getText().toString().replace("\"", ""));
		// SearchHelper.prepareCondition turns each suggestion field into the value sent for the
		// species, assortment and article filters.
		searchServiceIntent.putExtra("specieCd", SearchHelper.prepareCondition(mSpecies));
		searchServiceIntent.putExtra("assortCd", SearchHelper.prepareCondition(mAssort));
		searchServiceIntent.putExtra("article", SearchHelper.prepareCondition(mArticle));
		searchServiceIntent.putExtra("nrFirst", storageFilterFirst.getText().toString());
		searchServiceIntent.putExtra("nrSecond", mPosSub.getText().toString());
		searchServiceIntent.putExtra("nrThird", storageFilterThird.getText().toString());
		// Checking the app type first keeps the unbound radios from being read in non-FULL builds.
		// "C" means controlled and "N" not controlled, and the extra is left out entirely when All
		// is selected.
		if (((ForestInfoSearchActivity) getActivity()).getAppType() == ForestInfoSearchActivity.AppType.FULL && (mStatusControlControled.isChecked() || mStatusControlNotControled.isChecked())) {
			searchServiceIntent.putExtra("controlStatus", mStatusControlControled.isChecked() ? "C" : "N");
		}
		searchServiceIntent.putExtra("forest_info_search_result", ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
		searchServiceIntent.putExtra("key_last_selection_id", ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
				
		// addFlags merges SEARCH_WOOD with any flags already set, while initFilter uses setFlags
		// and replaces them. In both cases the flag tells the service which search to run.
		searchServiceIntent.addFlags(ForestInfoSearchService.SEARCH_WOOD);
		
		((ForestInfoSearchActivity) getActivity()).serviceStarted();
		((ForestInfoSearchActivity) getActivity()).startService(searchServiceIntent);
		((ForestInfoSearchActivity) getActivity()).showProgressDialog();
		
		Log.i("startService", "startService");
		Log.d(TAG, "Searching wood stock results");
	}
	
	/**
	 * The three getters return parallel one-element arrays: the filter's raw definition, its name
	 * and its result description. Index 0 in each refers to the same filter.
	 */
	public Integer[] getFilterResources() {
		return new Integer[]{R.raw.subarea_filter_przelegujace};
	}

	public Integer[] getFilterNamesResources() {
		return new Integer[]{R.string.subarea_filter_przelegiwanie_tite};
	}
	
	public Integer[] getFilterDescResources() {
		return new Integer[]{R.string.subarea_filter_przelegiwania_result_desc};
	}

	@Override
	public void showFilters() {
		// The new FilterFragment is given this fragment as its feedback target, so the user's
		// choice comes back through filterPicked.
		FilterFragment filterFragment = new FilterFragment();
		filterFragment.setFeedback(this);
		filterFragment.buildFiltersList(this.getActivity(), getFilterResources(), getFilterNamesResources());
	}

	@Override
	public void filterPicked(Integer filterId) {
		filterByRes(filterId);
	}
	
	/**
	 * item is used as an index into the one-element names array, so only 0 is in range here; the
	 * same value is sent as filterResource.
	 */
	public void filterByRes(final Integer item) {
		final LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		layout.setLayoutParams(lp);
		final TextView text1 = new TextView(getActivity());
		text1.setText(getString(R.string.subarea_filter_przelegiwanie_tite));
		final TextView text2 = new TextView(getActivity());
		text2.setText(getString(R.string.subarea_filter_przelegiwania_mies));
		final EditText input = new EditText(getActivity());
		// The months input is 80 dp wide and converted to pixels for the current screen density.
		input.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Unsigned number input limited to 4 digits keeps the value between 0 and 9999, so
		// Integer.valueOf cannot overflow or see a minus sign.
		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
		layout.addView(text1);
		layout.addView(input);
		layout.addView(text2);
		
	    new AlertDialog.Builder(getActivity())
	    	.setTitle(getFilterNamesResources()[item])
	        .setView(layout)
	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                final String value = input.getText().toString();
	                // Empty input or a value of zero, such as "0000", shows the invalid-months
	                // toast and starts no search. For example, "12" leads to initFilter(item, 12).
	                if (StringUtils.isNullOrEmpty(value) || Integer.valueOf(value) <= 0) {
	                	Toast.makeText(getActivity(), R.string.subarea_filter_przelegiwania_mies_invalid, Toast.LENGTH_LONG).show();
	                } else {
	                	initFilter(item, Integer.valueOf(value));
	                }
	            }
	        })
	        .setNegativeButton(R.string.cancel, null)
	        .show();
	}
	
	private void initFilter(Integer resId, int months) {
		Intent searchServiceIntent = new Intent(getActivity(), ForestInfoSearchService.class);
		// setFlags replaces all intent flags with SEARCH_WOOD_FILTER, so the service runs the
		// months filter instead of the form search and no form fields are sent.
		searchServiceIntent.setFlags(ForestInfoSearchService.SEARCH_WOOD_FILTER);
		searchServiceIntent.putExtra("dbPath", ((ForestInfoSearchActivity) getActivity()).getDbPath());
		searchServiceIntent.putExtra("months", months);
		searchServiceIntent.putExtra("filterResource", resId);
		searchServiceIntent.putExtra("forest_info_search_result", ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
		searchServiceIntent.putExtra("key_last_selection_id", ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());
		
		((ForestInfoSearchActivity) getActivity()).serviceStarted();
		((ForestInfoSearchActivity) getActivity()).startService(searchServiceIntent);
		((ForestInfoSearchActivity) getActivity()).showProgressDialog();
	}

	@Override
	public boolean filtersAvailable() {
		// The wood-stock form always offers its filter.
		return true;
	}

}
