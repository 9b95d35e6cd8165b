/*
 * Builds the storey-criteria search form and turns each edit into a filter on the parent
 * ForestInfoFragment. Text fields and the rank checkbox push their current value to the parent
 * through SearchHelper.prepareCondition, or directly for the checkbox, whenever they change. Four
 * background tasks read the distinct non-empty values of one FArodStorey column each and fill the
 * matching suggestion adapter. The fields assigned in onCreateView are shared with those tasks.
 * Each task shows the host activity's progress indicator when it starts and releases it when its
 * results arrive.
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

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodStorey;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * Child fragment of ForestInfoFragment: getParentFragment is cast to that type, so it must be
 * nested inside one.
 */
public class StoreysFragment extends Fragment {
	
	/**
	 * Host activity, used as the adapter context, as the source of the data database and for the
	 * progress indicator.
	 */
	private ForestInfoSearchActivity mForestInfoSearch;
	/**
	 * Receives every condition built from this form.
	 */
	private ForestInfoFragment mForestInfoFragment;
	
	/**
	 * Text inputs with suggestions; the two operator fields choose the comparison applied to
	 * silvicultural quality and stand density.
	 */
	private ClearableInstantAutoComplete mStorey;
	private ClearableInstantAutoComplete mMixture;
	private ClearableInstantAutoComplete mDensity;
	private InstantAutoComplete mSilvQualityOperator;
	private ClearableInstantAutoComplete mSilvQuality;
	private InstantAutoComplete mStanddensityOperator;
	private EditText mStanddensity;
	private CheckBox mRankChk;
	
	/**
	 * Suggestion lists that start empty and are filled only by the matching request task.
	 */
	private ArrayAdapter<String> mStoreyAdapter;
	private ArrayAdapter<String> mMixtureAdapter;
	private ArrayAdapter<String> mDensityAdapter;
	private ArrayAdapter<String> mSilvQualityAdapter;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a container there is nothing to attach to, so no layout is built and no data is
		// requested.
		if (container == null) {
			return null;
		}
		
		mForestInfoSearch = (ForestInfoSearchActivity) getActivity();
		mForestInfoFragment = (ForestInfoFragment) getParentFragment();
				
		View layout = inflater.inflate(R.layout.forestinfo_search_storeys, container, false);
		
		// One operator adapter, built from a resource array, is shared by both operator fields.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mForestInfoSearch, R.array.forestinfo_search_operators, R.layout.forestinfo_dropdown_item_operators);
		
		mStorey = (ClearableInstantAutoComplete) layout.findViewById(R.id.forestinfo_search_storeys_storey);
		mStoreyAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mStorey.setAdapter(mStoreyAdapter);
		mStorey.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit rebuilds the storey condition from the field's whole current text,
				// not from the changed range.
				mForestInfoFragment.setStorey(SearchHelper.prepareCondition(mStorey));
			}
		});
		// The query starts before the remaining views are looked up. onPostExecute runs on the
		// main thread, so it cannot run until onCreateView has returned and every field is
		// assigned.
		requestStoreyData();

		mMixture = (ClearableInstantAutoComplete) layout.findViewById(R.id.forestinfo_search_storeys_mixture);
		mMixtureAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mMixture.setAdapter(mMixtureAdapter);
		mMixture.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.setMixture(SearchHelper.prepareCondition(mMixture));
			}
		});
		requestMixtureData();

		mDensity = (ClearableInstantAutoComplete) layout.findViewById(R.id.forestinfo_search_storeys_density);
		mDensityAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mDensity.setAdapter(mDensityAdapter);
		mDensity.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.setDensity(SearchHelper.prepareCondition(mDensity));
			}
		});
		requestDensityData();
		
		mSilvQualityOperator = (InstantAutoComplete) layout.findViewById(R.id.forestinfo_search_storeys_silv_quality_operator);
		mSilvQualityOperator.setAdapter(adapter);
		// The first operator is set as the default before the listener is attached, so filling it
		// in does not send a condition to the parent.
		mSilvQualityOperator.setText(adapter.getItem(0));
		mSilvQualityOperator.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The operator and the value field both call the same setter, so changing either
				// one recomputes the condition from both.
				mForestInfoFragment.setSilvQuality(SearchHelper.prepareCondition(mSilvQuality, mSilvQualityOperator));
			}
		});
		
		mSilvQuality = (ClearableInstantAutoComplete) layout.findViewById(R.id.forestinfo_search_storeys_silv_quality);
		mSilvQualityAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mSilvQuality.setAdapter(mSilvQualityAdapter);
		mSilvQuality.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.setSilvQuality(SearchHelper.prepareCondition(mSilvQuality, mSilvQualityOperator));
			}
		});
		requestSilvQualityData();
		
		mStanddensityOperator = (InstantAutoComplete) layout.findViewById(R.id.forestinfo_search_storeys_standdensity_operator);
		mStanddensityOperator.setAdapter(adapter);
		mStanddensityOperator.setText(adapter.getItem(0));
		mStanddensityOperator.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Same pairing as silvicultural quality: the operator and the number typed in
				// mStanddensity give a single stand-density condition.
				mForestInfoFragment.setStanddensity(SearchHelper.prepareCondition(mStanddensity, mStanddensityOperator));
			}
		});
		
		mStanddensity = (EditText) layout.findViewById(R.id.forestinfo_search_storeys_standdensity);
		mStanddensity.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				mForestInfoFragment.setStanddensity(SearchHelper.prepareCondition(mStanddensity, mStanddensityOperator));
			}
		});
		
		mRankChk = (CheckBox) layout.findViewById(R.id.forestinfo_search_storeys_rank);
		mRankChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The checked state goes to the parent unchanged, with no SearchHelper conversion.
				mForestInfoFragment.setRankChk(isChecked);
			}
		});
		
		return layout;
	}

	/**
	 * The lint suppression covers executeOnExecutor, which the SDK check at the end of this method
	 * guards.
	 */
	@SuppressLint("NewApi")
	private void requestStoreyData() {
		// Loads the distinct storey codes into mStoreyAdapter and enables or disables the field
		// depending on whether any codes exist.
		AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {

			@Override
			protected void onPreExecute() {
				// Paired with releaseProgressCircle in onPostExecute, so the indicator stays up
				// while the query runs.
				mForestInfoSearch.requestProgressCircle();
				super.onPreExecute();
			}
			
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					Dao<FArodStorey, ?> daoMixture = mForestInfoSearch.getDataDb().getDao(FArodStorey.class);
					// Grouping by the selected column returns each value once, in ascending order,
					// with NULL and empty values excluded. For example, stored values "2", "1",
					// "2", "" and NULL give the rows ["1"] and ["2"]. Each raw row is a String
					// array holding that one column.
					return daoMixture
							.queryBuilder()
							.selectColumns("storey_cd")
							.orderBy("storey_cd", true)
							.groupBy("storey_cd")
							.where()
							.isNotNull("storey_cd")
							.and()
							.ne("storey_cd", "")
							.queryRaw()
							.getResults();
				} catch (SQLException e) {
					// Wraps the SQLException in an unchecked exception, which doInBackground is
					// allowed to throw on the worker thread.
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(List<String[]> result) {
				mForestInfoSearch.releaseProgressCircle(false);
				// An empty result means no storey code exists, so the field is cleared and
				// disabled rather than left offering an empty list.
				if (result != null) {
					if (result.isEmpty()) {
						mStorey.setText("");
						mStorey.setEnabled(false);
					} else {
						mStorey.setEnabled(true);
						for (String[] item : result) {
							// Only the first column is read, because the query selects a single
							// column.
							if (item[0] != null) {
								mStoreyAdapter.add(item[0]);
							} 
						}
					}
					// If the user is already in the field, focus is moved to the parent view and
					// the dropdown is opened, so the codes that just loaded are listed without a
					// new keystroke.
					if (mStorey.hasFocus()) {
						mStorey.clearFocus();
						((View)mStorey.getParent()).requestFocus();
						mStorey.showDropDown();
					}
				}
			}
		};
		// From API 11 the default execute runs tasks one after another. The thread pool lets the
		// four lookups started in onCreateView run side by side.
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[0]);
		}
	}

	@SuppressLint("NewApi")
	private void requestMixtureData() {
		AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {

			@Override
			protected void onPreExecute() {
				mForestInfoSearch.requestProgressCircle();
				super.onPreExecute();
			}
			
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					Dao<FArodStorey, ?> daoMixture = mForestInfoSearch.getDataDb().getDao(FArodStorey.class);
					return daoMixture
							.queryBuilder()
							.selectColumns("mixture_cd")
							.orderBy("mixture_cd", true)
							.groupBy("mixture_cd")
							.where()
							.isNotNull("mixture_cd")
							.and()
							.ne("mixture_cd", "")
							.queryRaw()
							.getResults();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(List<String[]> result) {
				mForestInfoSearch.releaseProgressCircle(false);
				if (result != null) {
					// With no mixture codes in the data, the field is emptied and disabled.
					if (result.isEmpty()) {
						mMixture.setText("");
						mMixture.setEnabled(false);
					} else {
						mMixture.setEnabled(true);
						for (String[] item : result) {
							if (item[0] != null) {
								mMixtureAdapter.add(item[0]);
							} 
						}
					}
					if (mMixture.hasFocus()) {
						mMixture.clearFocus();
						((View)mMixture.getParent()).requestFocus();
						mMixture.showDropDown();
					}
				}
			}
		};
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[0]);
		}
	}

	@SuppressLint("NewApi")
	private void requestDensityData() {
		AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {

			@Override
			protected void onPreExecute() {
				mForestInfoSearch.requestProgressCircle();
				super.onPreExecute();
			}
			
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					Dao<FArodStorey, ?> daoMixture = mForestInfoSearch.getDataDb().getDao(FArodStorey.class);
					return daoMixture
							.queryBuilder()
							.selectColumns("density_cd")
							.orderBy("density_cd", true)
							.groupBy("density_cd")
							.where()
							.isNotNull("density_cd")
							.and()
							.ne("density_cd", "")
							.queryRaw()
							.getResults();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(List<String[]> result) {
				mForestInfoSearch.releaseProgressCircle(false);
				if (result != null) {
					// With no density codes in the data, the field is emptied and disabled.
					if (result.isEmpty()) {
						mDensity.setText("");
						mDensity.setEnabled(false);
					} else {
						mDensity.setEnabled(true);
						for (String[] item : result) {
							if (item[0] != null) {
								mDensityAdapter.add(item[0]);
							} 
						}
					}
					if (mDensity.hasFocus()) {
						mDensity.clearFocus();
						((View)mDensity.getParent()).requestFocus();
						mDensity.showDropDown();
					}
				}
			}
		};
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[0]);
		}
	}

	@SuppressLint("NewApi")
	private void requestSilvQualityData() {
		AsyncTask<Void, Void, List<String[]>> task = new AsyncTask<Void, Void, List<String[]>>() {

			@Override
			protected void onPreExecute() {
				mForestInfoSearch.requestProgressCircle();
				super.onPreExecute();
			}
			
			@Override
			protected List<String[]> doInBackground(Void... params) {
				try {
					Dao<FArodStorey, ?> daoMixture = mForestInfoSearch.getDataDb().getDao(FArodStorey.class);
					return daoMixture
							.queryBuilder()
							.selectColumns("silv_quality_cd")
							.orderBy("silv_quality_cd", true)
							.groupBy("silv_quality_cd")
							.where()
							.isNotNull("silv_quality_cd")
							.and()
							.ne("silv_quality_cd", "")
							.queryRaw()
							.getResults();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}
			
			@Override
			protected void onPostExecute(List<String[]> result) {
				mForestInfoSearch.releaseProgressCircle(false);
				if (result != null) {
					// Clearing the text also fires mSilvQuality's watcher, so the parent receives
					// the quality condition rebuilt from the empty field.
					if (result.isEmpty()) {
						mSilvQuality.setText("");
						mSilvQuality.setEnabled(false);
					} else {
						mSilvQuality.setEnabled(true);
						for (String[] item : result) {
							if (item[0] != null) {
								mSilvQualityAdapter.add(item[0]);
							} 
						}
					}
					if (mSilvQuality.hasFocus()) {
						mSilvQuality.clearFocus();
						((View)mSilvQuality.getParent()).requestFocus();
						mSilvQuality.showDropDown();
					}
				}
			}
		};
		// Same executor choice as the other three requests, so all four queries can run at once on
		// newer systems.
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[0]);
		}
	}
}
