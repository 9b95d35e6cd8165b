/*
 * Builds the parcel search form and turns its fields into a request for the search service. The
 * form has location dropdowns for county, district, municipality, community and parcel number, two
 * area conditions with operator and unit, register numbers, and land-use codes. Each dropdown is
 * filled by an AsyncTask that runs a distinct-value query on the activity's data database in the
 * background, then adds the values on the main thread. The five location fields form a cascade:
 * text watchers reset every field below the one that changed and start the next level's load, and
 * that query filters on the texts of all fields above it. Every loader holds the activity's shared
 * progress circle while it runs, onDestroy cancels any that are still pending, and
 * requestSearchResult reads every field and starts the search service.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.data.models.FParcel;
import pl.com.norveno.android.libs.forestinfo.data.models.FParcelLandUse;
import pl.com.norveno.android.libs.forestinfo.utils.SearchHelper;
import pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;

/**
 * The host activity must be a ForestInfoSearchActivity, because it is cast to that type when the
 * view is built. Parcel search offers no filters, so the FilterFragment.DefaultFilters methods at
 * the end report none and do nothing.
 */
public class ParcelFragment extends Fragment implements SearchFragment, FilterFragment.DefaultFilters{

	private final static String TAG = ParcelFragment.class.getSimpleName();

	// view variables
	private InstantAutoComplete mCountyCd;
	private InstantAutoComplete mDistrictCd;
	private InstantAutoComplete mMunicipalityCd;
	private InstantAutoComplete mCommunityCd;
	private InstantAutoComplete mParcelNr;
	private InstantAutoComplete mParcelAreaOperator;
	private EditText mParcelArea;
	private InstantAutoComplete mParcelAreaUnit;
	private EditText mDistCourtRegNr;
	private EditText mRegisterNr;
	private ClearableInstantAutoComplete mAreaUseCd;
	private ClearableInstantAutoComplete mQualityCd;
	private InstantAutoComplete mLandUseAreaOperator;
	private EditText mLandUseArea;
	private InstantAutoComplete mLandUseAreaUnit;

	private ForestInfoSearchActivity mForestInfoSearch;

	private ArrayAdapter<String> mCountyAdapter;
	private ArrayAdapter<String> mDistrictAdapter;
	private ArrayAdapter<String> mMunicipalityAdapter;
	private ArrayAdapter<String> mCommunityAdapter;
	private ArrayAdapter<String> mParcelAdapter;
	private ArrayAdapter<String> mAreaUseCdAdapter;
	private ArrayAdapter<String> mQualityCdAdapter;

	/**
	 * Each flag is lowered while the text watchers reset the matching field, and raised again
	 * right after the reset.
	 */
	private boolean mTriggerDistrictChanged = true;
	private boolean mTriggerMunicipalityChanged = true;
	private boolean mTriggerCommunityChanged = true;
	private boolean mTriggerParcelChanged = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container, no view is built and every view field stays null.
		if (container == null) {
			return null;
		}

		// The reference is kept for database access, the progress circle and the action bar. The
		// cast throws if the fragment is hosted by another activity type.
		mForestInfoSearch = (ForestInfoSearchActivity) getActivity();

		// inflate layout of this fragment
		View v = inflater.inflate(
				R.layout.forestinfo_search_parcel, container,
				false);

		// adapter that keeps the operator
		ArrayAdapter<CharSequence> operatorSpinnerAdapter = ArrayAdapter
				.createFromResource(mForestInfoSearch,
						R.array.forestinfo_search_operators,
						R.layout.forestinfo_dropdown_item_operators);

		// adapter that keeps the unit
		ArrayAdapter<CharSequence> unitSpinnerAdapter = ArrayAdapter
				.createFromResource(mForestInfoSearch,
						R.array.forestinfo_search_area_units,
						R.layout.forestinfo_dropdown_item_units);

		// define county - spinner
		mCountyCd = (InstantAutoComplete) v.findViewById(R.id.forestinfo_search_parcel_county_cd);
		// Each location adapter starts with an empty list. Its loader adds values after the query
		// returns, and the text watchers clear the lower adapters whenever a field above them
		// changes.
		mCountyAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
		mCountyCd.setAdapter(mCountyAdapter);

		// define districts - spinner
		mDistrictCd = (InstantAutoComplete) v.findViewById(R.id.forestinfo_search_parcel_district_cd);
		mDistrictAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
		mDistrictCd.setAdapter(mDistrictAdapter);

		// define municipality - spinner
		mMunicipalityCd = (InstantAutoComplete) v.findViewById(R.id.forestinfo_search_parcel_municipality_cd);
		mMunicipalityAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
		mMunicipalityCd.setAdapter(mMunicipalityAdapter);

		// define community - spinner
		mCommunityCd = (InstantAutoComplete) v.findViewById(R.id.forestinfo_search_parcel_community_cd);
		mCommunityAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
		mCommunityCd.setAdapter(mCommunityAdapter);

		mParcelNr = (InstantAutoComplete) v.findViewById(R.id.forestinfo_search_parcel_parcel_nr);
		mParcelAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item_small, new ArrayList<String>());
		mParcelNr.setAdapter(mParcelAdapter);

		// define operator - spinner
		mParcelAreaOperator = (InstantAutoComplete) v.findViewById(R.id.forestinfo_search_parcel_area_operator);
		// Both operator dropdowns share one adapter built from the operators array. Each starts on
		// entry 0, so an area condition always has an operator even if the list is never opened.
		mParcelAreaOperator.setAdapter(operatorSpinnerAdapter);
		mParcelAreaOperator.setText((CharSequence) operatorSpinnerAdapter.getItem(0));

		// define parcel area - edittext
		mParcelArea = (EditText) v.findViewById(R.id.forestinfo_search_parcel_area);

		// define unit - spinner
		mParcelAreaUnit = (InstantAutoComplete) v.findViewById(R.id.forestinfo_search_parcel_area_unit);
		// The two unit dropdowns likewise share one adapter and start on its first entry.
		mParcelAreaUnit.setAdapter(unitSpinnerAdapter);
		mParcelAreaUnit.setText((CharSequence) unitSpinnerAdapter.getItem(0));

		mDistCourtRegNr = (EditText) v.findViewById(R.id.forestinfo_search_parcel_dist_court_reg_nr);

		// register nr
		mRegisterNr = (EditText) v.findViewById(R.id.forestinfo_search_parcel_register_nr);

		// define area use - spinner
		mAreaUseCd = (ClearableInstantAutoComplete) v.findViewById(R.id.forestinfo_search_parcel_land_use_area_use_cd);
		mAreaUseCdAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mAreaUseCd.setAdapter(mAreaUseCdAdapter);
		// Area-use codes do not depend on the location cascade, so they load once, here, rather
		// than with the location fields in onViewStateRestored.
		requestAreaUseCdData();

		// define quality code - spinner
		mQualityCd = (ClearableInstantAutoComplete) v.findViewById(R.id.forestinfo_search_parcel_land_use_quality_cd);
		mQualityCdAdapter = new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mQualityCd.setAdapter(mQualityCdAdapter);
		requestQualityCdData();

		// define land use operator - spinner
		mLandUseAreaOperator = (InstantAutoComplete) v
				.findViewById(R.id.forestinfo_search_parcel_land_use_area_operator);
		mLandUseAreaOperator.setAdapter(operatorSpinnerAdapter);
		mLandUseAreaOperator.setText((CharSequence) operatorSpinnerAdapter
				.getItem(0));

		// define land use area - edittext
		mLandUseArea = (EditText) v.findViewById(R.id.forestinfo_search_parcel_land_use_area);

		// define unit - spinner
		mLandUseAreaUnit = (InstantAutoComplete) v.findViewById(R.id.forestinfo_search_parcel_land_use_area_unit);
		mLandUseAreaUnit.setAdapter(unitSpinnerAdapter);
		mLandUseAreaUnit.setText((CharSequence) unitSpinnerAdapter.getItem(0));

		return v;
	}

	/**
	 * Starts the county loader, the top of the cascade. Unlike the lower levels it does not cancel
	 * an earlier task first; its only caller is onViewStateRestored.
	 */
	@SuppressLint("NewApi")
	private void requestCountyData() {
		countyAsyncTask = new CountyData();
		// From API 11, plain execute() runs tasks one at a time on a serial executor. The thread
		// pool lets several loaders run side by side. SuppressLint covers executeOnExecutor, which
		// this version check guards.
		if (Build.VERSION.SDK_INT >= 11) {
			countyAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			countyAsyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Latest task of each kind, kept so that a new request or onDestroy can cancel it. Each stays
	 * null until its first request.
	 */
	CountyData countyAsyncTask;
	DistrictData districtAsyncTask;
	MunicipalityData municipalityAsyncTask;
	CommunityData communityAsyncTask;
	ParcelData parcelAsyncTask;
	AreaUseCdData areaAsyncTask;
	QualityCdData qualityAsyncTask;

	@Override
	public void onDestroy() {

		// cancel(true) also interrupts a query that is running. A cancelled task gets onCancelled
		// instead of onPostExecute, and onCancelled releases the progress circle its onPreExecute
		// requested. A task that has already finished is not affected.
		if (countyAsyncTask != null) {
			countyAsyncTask.cancel(true);
		}

		if (districtAsyncTask != null) {
			districtAsyncTask.cancel(true);
		}

		if (municipalityAsyncTask != null) {
			municipalityAsyncTask.cancel(true);
		}

		if (communityAsyncTask != null) {
			communityAsyncTask.cancel(true);
		}

		if (parcelAsyncTask != null) {
			parcelAsyncTask.cancel(true);
		}

		if (areaAsyncTask != null) {
			areaAsyncTask.cancel(true);
		}

		if (qualityAsyncTask != null) {
			qualityAsyncTask.cancel(true);
		}

		super.onDestroy();
	}

	/**
	 * Fills dropdown list mCountyAdapter with counties
	 */
	private class CountyData extends AsyncTask<Void, Void, List<String[]>> {

		/**
		 * Called on the main thread in place of onPostExecute once the task is cancelled, so the
		 * progress circle is still released.
		 */
		@Override
		protected void onCancelled() {
			mForestInfoSearch.releaseProgressCircle(false);
		}

		@Override
		protected void onPreExecute() {
			// Each loader requests the progress circle here and releases it in onPostExecute or
			// onCancelled, so the two calls stay paired.
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				// Distinct county_cd values over all parcels. Each row is a one-element array
				// because only one column is selected, and its value may be null.
				return mForestInfoSearch.getDataDb().getDao(FParcel.class)
						.queryBuilder().distinct()
						.selectColumns("county_cd").queryRaw().getResults();
			} catch (SQLException exc) {
				// A database failure is rethrown unchecked on the worker thread, so onPostExecute
				// never runs for that task.
				throw new RuntimeException("Database query error", exc);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			// The circle is released before any result handling, so requests and releases stay
			// balanced even when result is null.
			mForestInfoSearch.releaseProgressCircle(false);
			if (result != null) {
				// With exactly one county, the code is written into the field only when the field
				// is empty, so a restored or typed value is kept. Setting the text fires the
				// county watcher, which loads districts. In this branch a null code is not
				// listed.
				if (result.size() == 1) {
					if (mCountyCd.getText().length() == 0) {
						mCountyCd.setText(result.get(0)[0]);
					}
					if (result.get(0)[0] != null) {
						mCountyAdapter.add(result.get(0)[0]);
					}
				} else {
					// With zero or several counties, the field is enabled and every non-null code
					// is offered, but none is chosen for the user. An empty result leaves the list
					// empty.
					mCountyCd.setEnabled(true);
					for (String[] row : result) {
						if (row[0] != null) {
							mCountyAdapter.add(row[0]);
						}
					}
				}

				// If the user is already in the field, focus moves to its parent and the list
				// opens, so the new values appear without another tap.
				if (mCountyCd.hasFocus()) {
					mCountyCd.clearFocus();
					((View) mCountyCd.getParent()).requestFocus();
					mCountyCd.showDropDown();
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void requestDistrictData() {
		// The cascade watchers can ask for districts again before the last query returns.
		// Cancelling first means the newest query fills the list; that query reads the county text
		// as it is now.
		if (districtAsyncTask != null) {
			districtAsyncTask.cancel(true);
		}
		districtAsyncTask = new DistrictData();
		if (Build.VERSION.SDK_INT >= 11) {
			districtAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			districtAsyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Fills dropdown list mDistrictAdapter with districts according to selected county
	 */
	private class DistrictData extends AsyncTask<Void, Void, List<String[]>> {

		@Override
		protected void onCancelled() {
			mForestInfoSearch.releaseProgressCircle(false);
		}

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				// The county filter is the field's text when the query runs, not when it was
				// requested. An empty field filters on county_cd equal to the empty string rather
				// than dropping the condition.
				return mForestInfoSearch.getDataDb()
						.getDao(FParcel.class).queryBuilder()
						.distinct().selectColumns("district_cd").where()
						.eq("county_cd", mCountyCd.getText().toString())
						.queryRaw().getResults();
			} catch (SQLException exc) {
				throw new RuntimeException("Database query error", exc);
			}

		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			mForestInfoSearch.releaseProgressCircle(false);
			if (result != null) {
				if (result.size() == 1) {
					if (mDistrictCd.getText().length() == 0) {
						// Setting a single district fires the district watcher. That watcher
						// resets municipality, community and parcel, then requests municipalities.
						mDistrictCd.setText(result.get(0)[0]);
					}
					if (result.get(0)[0] != null) {
						mDistrictAdapter.add(result.get(0)[0]);
					}
				} else {
					mDistrictCd.setEnabled(true);
					for (String[] row : result) {
						if (row[0] != null) {
							mDistrictAdapter.add(row[0]);
						}
					}
				}

				if (mDistrictCd.hasFocus()) {
					mDistrictCd.clearFocus();
					((View) mDistrictCd.getParent()).requestFocus();
					mDistrictCd.showDropDown();
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void requestMunicipalityData() {
		// Same cancel-then-start pattern as the district loader, for municipalities.
		if (municipalityAsyncTask != null) {
			municipalityAsyncTask.cancel(true);
		}
		municipalityAsyncTask = new MunicipalityData();
		if (Build.VERSION.SDK_INT >= 11) {
			municipalityAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			municipalityAsyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Fills dropdown list with municipalities according to selected district and county
	 */
	private class MunicipalityData extends AsyncTask<Void, Void, List<String[]>> {

		@Override
		protected void onCancelled() {
			mForestInfoSearch.releaseProgressCircle(false);
		}

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				// Filters on both the county and district texts, so municipality codes are looked
				// up only within the chosen district.
				return mForestInfoSearch.getDataDb().getDao(FParcel.class).queryBuilder()
						.distinct().selectColumns("municipality_cd").where()
						.eq("county_cd", mCountyCd.getText().toString()).and()
						.eq("district_cd", mDistrictCd.getText().toString())
						.queryRaw().getResults();
			} catch (SQLException exc) {
				throw new RuntimeException("Database query error", exc);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			mForestInfoSearch.releaseProgressCircle(false);

			if (result != null) {
				if (result.size() == 1) {
					if (mMunicipalityCd.getText().length() == 0) {
						// Setting a single municipality fires its watcher, which resets community
						// and parcel and requests communities.
						mMunicipalityCd.setText(result.get(0)[0]);
					}
					if (result.get(0)[0] != null) {
						mMunicipalityAdapter.add(result.get(0)[0]);
					}
				} else {
					mMunicipalityCd.setEnabled(true);
					for (String[] row : result) {
						if (row[0] != null) {
							mMunicipalityAdapter.add(row[0]);
						}
					}
				}
				if (mMunicipalityCd.hasFocus()) {
					mMunicipalityCd.clearFocus();
					((View) mMunicipalityCd.getParent()).requestFocus();
					mMunicipalityCd.showDropDown();
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void requestCommunityData() {
		// Same cancel-then-start pattern, for communities.
		if (communityAsyncTask != null) {
			communityAsyncTask.cancel(true);
		}
		communityAsyncTask = new CommunityData();
		if (Build.VERSION.SDK_INT >= 11) {
			communityAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			communityAsyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Fills dropdown list with communities according to selected district, municipality and county
	 */
	private class CommunityData extends AsyncTask<Void, Void, List<String[]>> {

		@Override
		protected void onCancelled() {
			mForestInfoSearch.releaseProgressCircle(false);
		}

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				// Same filtering one level deeper, on all three field texts above.
				return mForestInfoSearch.getDataDb().getDao(FParcel.class).queryBuilder()
						.distinct().selectColumns("community_cd").where()
						.eq("county_cd", mCountyCd.getText().toString()).and()
						.eq("district_cd", mDistrictCd.getText().toString()).and()
						.eq("municipality_cd", mMunicipalityCd.getText().toString())
						.queryRaw().getResults();
			} catch (SQLException exc) {
				throw new RuntimeException("Database query error", exc);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			mForestInfoSearch.releaseProgressCircle(false);

			if (result != null) {
				if (result.size() == 1) {
					if (mCommunityCd.getText().length() == 0) {
						// Setting a single community fires its watcher, which resets the parcel
						// field and requests parcel numbers.
						mCommunityCd.setText(result.get(0)[0]);
					}
					if (result.get(0)[0] != null) {
						mCommunityAdapter.add(result.get(0)[0]);
					}
				} else {
					mCommunityCd.setEnabled(true);
					for (String[] row : result) {
						if (row[0] != null) {
							mCommunityAdapter.add(row[0]);
						}
					}
				}

				if (mCommunityCd.hasFocus()) {
					mCommunityCd.clearFocus();
					((View) mCommunityCd.getParent()).requestFocus();
					mCommunityCd.showDropDown();
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void requestParcelData() {
		// Same cancel-then-start pattern, for parcel numbers.
		if (parcelAsyncTask != null) {
			parcelAsyncTask.cancel(true);
		}
		parcelAsyncTask = new ParcelData();
		if (Build.VERSION.SDK_INT >= 11) {
			parcelAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			parcelAsyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Fills dropdown list with parcels according to selected community, district, municipality and county
	 */
	private class ParcelData extends AsyncTask<Void, Void, List<String[]>> {

		@Override
		protected void onCancelled() {
			mForestInfoSearch.releaseProgressCircle(false);
		}

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				// Parcel numbers are filtered by all four location fields. An empty field narrows
				// the query to empty codes; it is not skipped.
				return mForestInfoSearch.getDataDb().getDao(FParcel.class).queryBuilder()
						.distinct().selectColumns("parcel_nr").where()
						.eq("county_cd", mCountyCd.getText().toString()).and()
						.eq("district_cd", mDistrictCd.getText().toString()).and()
						.eq("municipality_cd", mMunicipalityCd.getText().toString()).and()
						.eq("community_cd", mCommunityCd.getText().toString())
						.queryRaw().getResults();
			} catch (SQLException exc) {
				throw new RuntimeException("Database query error", exc);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			mForestInfoSearch.releaseProgressCircle(false);

			if (result != null) {
				if (result.size() == 1) {
					if (mParcelNr.getText().length() == 0) {
						// No watcher is attached to the parcel number field, so the cascade ends
						// here and setting the value starts no further load.
						mParcelNr.setText(result.get(0)[0]);
					}
					if (result.get(0)[0] != null) {
						mParcelAdapter.add(result.get(0)[0]);
					}
				} else {
					mParcelNr.setEnabled(true);
					for (String[] row : result) {
						if (row[0] != null) {
							mParcelAdapter.add(row[0]);
						}
					}
				}

				if (mParcelNr.hasFocus()) {
					mParcelNr.clearFocus();
					((View) mParcelNr.getParent()).requestFocus();
					mParcelNr.showDropDown();
				}
			}
		}
	}

	/**
	 * Attaches cascading listeners to the location fields and loads their dropdown data
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		
		// Watchers are added here, after the framework has restored the field texts, so restored
		// values do not set off the reset cascade. The requests at the end of this method reload
		// the lists for those values instead.
		mCountyCd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// clear district
				mTriggerDistrictChanged = false;
				// Setting the text fires the district watcher, which resets the fields below and
				// starts its own loads. Each request method cancels the earlier task of its kind,
				// so repeated resets replace earlier loads rather than piling them up.
				mDistrictCd.setText("");
				// Loaders only ever add to an adapter, so the previous county's choices must be
				// dropped here.
				mDistrictAdapter.clear();
				mTriggerDistrictChanged = true;

				// clear municipality
				mTriggerMunicipalityChanged = false;
				mMunicipalityCd.setText("");
				mMunicipalityAdapter.clear();
				mTriggerMunicipalityChanged = true;

				// clear community
				mTriggerCommunityChanged = false;
				mCommunityCd.setText("");
				mCommunityAdapter.clear();
				mTriggerCommunityChanged = true;

				// clear parcel
				mTriggerParcelChanged = false;
				mParcelNr.setText("");
				mParcelAdapter.clear();
				mTriggerParcelChanged = true;

				// obtain districts according to selected county
				requestDistrictData();
			}
		});

		mDistrictCd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// clear municipality
				mTriggerMunicipalityChanged = false;
				// Setting the text fires the municipality watcher, which resets community and
				// parcel and starts its own load.
				mMunicipalityCd.setText("");
				mMunicipalityAdapter.clear();
				mTriggerMunicipalityChanged = true;

				// clear community
				mTriggerCommunityChanged = false;
				mCommunityCd.setText("");
				mCommunityAdapter.clear();
				mTriggerCommunityChanged = true;

				// clear parcel
				mTriggerParcelChanged = false;
				mParcelNr.setText("");
				mParcelAdapter.clear();
				mTriggerParcelChanged = true;

				// obtain municipality according to district
				if (mTriggerMunicipalityChanged) {
					requestMunicipalityData();
				}
			}
		});

		mMunicipalityCd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// clear community
				mTriggerCommunityChanged = false;
				// Setting the text fires the community watcher, which resets the parcel and
				// requests parcel numbers.
				mCommunityCd.setText("");
				mCommunityAdapter.clear();
				mTriggerCommunityChanged = true;

				// clear parcel
				mTriggerParcelChanged = false;
				mParcelNr.setText("");
				mParcelAdapter.clear();
				mTriggerParcelChanged = true;

				// obtain community according to municipality
				if (mTriggerCommunityChanged) {
					requestCommunityData();
				}
			}
		});

		mCommunityCd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// clear parcel
				mTriggerParcelChanged = false;
				// The parcel field has no watcher, so clearing it triggers nothing further.
				mParcelNr.setText("");
				mParcelAdapter.clear();
				mTriggerParcelChanged = true;

				// obtain parcel number according to community
				if (mTriggerParcelChanged) {
					requestParcelData();
				}
			}
		});

		// County codes always load. Each lower level reloads only when the field above it already
		// holds a restored value, so its query has a parent to filter on. On a first start every
		// field is empty and only counties load; a single county found then sets off the cascade
		// through the county watcher.
		requestCountyData();
		if (mCountyCd.getText().length() > 0) requestDistrictData();
		if (mDistrictCd.getText().length() > 0) requestMunicipalityData();
		if (mMunicipalityCd.getText().length() > 0) requestCommunityData();
		if (mCommunityCd.getText().length() > 0) requestParcelData();
		
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The cast assumes the activity has a framework action bar. Because this runs on every
		// resume, the bar shows this form's icon and title whenever the fragment returns to the
		// foreground.
		ActionBar actionBar = (ActionBar) mForestInfoSearch.getActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_inventory);
		actionBar.setTitle(getString(R.string.forestinfo_inventory_parcel_title));
	}

	@SuppressLint("NewApi")
	private void requestAreaUseCdData() {
		// Started once from onCreateView. Unlike the cascade loaders, it does not cancel an
		// earlier task.
		areaAsyncTask = new AreaUseCdData();
		if (Build.VERSION.SDK_INT >= 11) {
			areaAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			areaAsyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Fills dropdown list mAreaUseCdAdapter with area use codes
	 */
	private class AreaUseCdData extends AsyncTask<Void, Void, List<String[]>> {

		@Override
		protected void onCancelled() {
			mForestInfoSearch.releaseProgressCircle(false);
		}

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				// Grouping by area_use_cd and ordering ascending returns each code once, in sorted
				// order.
				List<String[]> res = mForestInfoSearch
						.getDataDb().getDao(FParcelLandUse.class).queryBuilder()
						.selectColumns("area_use_cd").selectColumns("area_use_cd")
						.orderBy("area_use_cd", true).groupBy("area_use_cd")
						.queryRaw().getResults();
				return res;
			} catch (SQLException exc) {
				throw new RuntimeException("Database query error", exc);
			}

		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			mForestInfoSearch.releaseProgressCircle(false);
			if (result != null) {
				// With no codes at all, the field is emptied and disabled, so no area-use value
				// can be typed.
				if (result.isEmpty()) {
					mAreaUseCd.setText("");
					mAreaUseCd.setEnabled(false);
				} else {
					mAreaUseCd.setEnabled(true);
					for (String[] row : result) {
						if (row[0] != null) {
							mAreaUseCdAdapter.add(row[0]);
						}
					}
				}

				if (mAreaUseCd.hasFocus()) {
					mAreaUseCd.clearFocus();
					((View) mAreaUseCd.getParent()).requestFocus();
					mAreaUseCd.showDropDown();
				}

			}
		}
	}

	@SuppressLint("NewApi")
	private void requestQualityCdData() {
		// Started once from onCreateView, with no earlier task to cancel.
		qualityAsyncTask = new QualityCdData();
		if (Build.VERSION.SDK_INT >= 11) {
			qualityAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			qualityAsyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Fills dropdown list mQualityCdAdapter with quality codes
	 */
	private class QualityCdData extends AsyncTask<Void, Void, List<String[]>> {

		@Override
		protected void onCancelled() {
			mForestInfoSearch.releaseProgressCircle(false);
		}

		@Override
		protected void onPreExecute() {
			mForestInfoSearch.requestProgressCircle();
			super.onPreExecute();
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {
			try {
				// Grouping and ascending order return each soil quality code once, sorted.
				List<String[]> res = mForestInfoSearch
						.getDataDb().getDao(FParcelLandUse.class).queryBuilder()
						.selectColumns("soil_quality_cd").orderBy("soil_quality_cd", true)
						.groupBy("soil_quality_cd").queryRaw().getResults();
				return res;
			} catch (SQLException exc) {
				throw new RuntimeException("Database query error", exc);
			}

		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			mForestInfoSearch.releaseProgressCircle(false);
			if (result != null) {
				// With no codes, the quality field is emptied and disabled, as is done for area
				// use.
				if (result.isEmpty()) {
					mQualityCd.setText("");
					mQualityCd.setEnabled(false);
				} else {
					mQualityCd.setEnabled(true);
					for (String[] row : result) {
						if (row[0] != null) {
							mQualityCdAdapter.add(row[0]);
						}
					}
				}
			}

			if (mQualityCd.hasFocus()) {
				mQualityCd.clearFocus();
				((View) mQualityCd.getParent()).requestFocus();
				mQualityCd.showDropDown();
			}
		}
	}

	/**
	 * Starts the search service with conditions taken from the views
	 */
	@SuppressLint("NewApi")
	@Override
	public void requestSearchResult() {
		// Every extra comes from SearchHelper.prepareCondition. Each call takes one view, except
		// the two area conditions, where it takes the value, operator and unit together.
		Intent intent = new Intent(getActivity(),
				ForestInfoSearchService.class);

		// set up intent with required parameters from views
				intent.putExtra("dbPath", ((ForestInfoSearchActivity)getActivity()).getDbPath());
		intent.putExtra(
				"countyCd",
				SearchHelper
						.prepareCondition(mCountyCd));
		intent.putExtra(
				"districtCd",
				SearchHelper
						.prepareCondition(mDistrictCd));
		intent.putExtra(
				"municipalityCd",
				SearchHelper
						.prepareCondition(mMunicipalityCd));
		intent.putExtra(
				"communityCd",
				SearchHelper
						.prepareCondition(mCommunityCd));
		intent.putExtra(
				"parcelNr",
				SearchHelper
						.prepareCondition(mParcelNr));
		intent.putExtra(
				"parcelArea",
				SearchHelper
						.prepareCondition(mParcelArea, mParcelAreaOperator, mParcelAreaUnit));

		intent.putExtra(
				"distCourtRegNr",
				SearchHelper
						.prepareCondition(mDistCourtRegNr));

		intent.putExtra(
				"registerNr",
				SearchHelper
						.prepareCondition(mRegisterNr));

		intent.putExtra(
				"areaUseCd",
				SearchHelper
						.prepareCondition(mAreaUseCd));
		intent.putExtra(
				"qualityCd",
				SearchHelper
						.prepareCondition(mQualityCd));
		intent.putExtra(
				"landUseArea",
				SearchHelper
						.prepareCondition(mLandUseArea, mLandUseAreaOperator, mLandUseAreaUnit));

		// The activity's result option and last selection id are passed through unchanged. After
		// the extras, the search kind is set as an intent flag. Then the activity is told a
		// service has started, the service is launched and the progress dialog is shown, in that
		// order.
		intent.putExtra("forest_info_search_result", ((ForestInfoSearchActivity) getActivity()).getSearchResultOption());
		intent.putExtra("key_last_selection_id", ((ForestInfoSearchActivity) getActivity()).getLastSelectionId());

		// add flag to tell what type of search to perform
		intent.addFlags(ForestInfoSearchService.SEARCH_PARCEL);

		// start search service
		((ForestInfoSearchActivity) getActivity()).serviceStarted();
		((ForestInfoSearchActivity) getActivity()).startService(intent);
		((ForestInfoSearchActivity) getActivity()).showProgressDialog();

		Log.i(TAG, "Searching service started");
	}

	/**
	 * Parcel search has no filters, so showFilters and filterPicked below are left empty.
	 */
	@Override
	public boolean filtersAvailable() {
		return false;
	}

	@Override
	public void showFilters() {
	}

	@Override
	public void filterPicked(Integer filter) {
	}




}
