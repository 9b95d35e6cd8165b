/*
 * Hosts one search form fragment, chosen by the search type in the launching intent, and hands the
 * selection id that the search produces back to the caller as the activity result. The intent also
 * supplies the database path, result-combination option, app type, optional screen orientation and
 * optional last selection id, all read in onCreate. A search starts from the options menu, which
 * locks the orientation and asks the fragment for a result. The outcome arrives either as a local
 * broadcast to SearchServiceReceiver, registered only between onStart and onStop, or through
 * shared preferences in onResume when a search flagged by serviceStarted has finished. A counter
 * shared by requestProgressCircle and releaseProgressCircle keeps the title bar spinner visible
 * while any request is outstanding.
 */
package pl.com.norveno.android.libs.forestinfo.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.util.List;

import pl.com.jalrovia.NotesDatabase;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.FilterFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ForestInfoFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ParcelFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.PlanProjectFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.SearchFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.WorkFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ZlecFragment;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.utils.ActivityHelper;

/**
 * This activity allows user to search areas by various criteria
 * 
 */
public class ForestInfoSearchActivity extends FragmentActivity {
	/**
	 * Parsed by name from KEY_APP_TYPE and FULL by default; only FULL can show the filter menu
	 * item.
	 */
	public static enum AppType{FULL,LITE};
	/**
	 * Written as true to the search preferences whenever any options menu item is selected.
	 */
	public static final String SHOW_SELECTION_TABLE_KEY="key_selection_show_table";
	public static final String KEY_DB_PATH="key_db_path";
	public static final String KEY_APP_TYPE="key_app_type";
	public static final String KEY_REQUESTED_ORIENTATION="KEY_REQUESTED_ORIENTATION";
	public static final String KEY_SEARCH_RESULT="forest_info_search_result";
	public static final String KEY_SEARCH_TYPE="forest_info_search_type";

	public static final String LAST_SELECTION_ID_KEY="key_last_selection_id";
	public static final String SELECTION_ID_KEY="key_selection_result_search_id";

	public static final String PREFERENCES_KEY = "key_forestinfo_search_preferences";
	public static final String TAG="ForestInfoSearchActivity";
	/**
	 * Preference key that onResume reads the finished search's selection id from.
	 */
	static final String FORESTINFO_SEARCH_SERVICE_RESULT= "forestinfo_search_service_result";
	private static final String SEARCH_PROGRESS_MSG_KEY = "searchProgressMsgKey";
	private static final String WAS_STARTED_KEY = "wasStarted";

	/**
	 * Created in every onCreate from dbPath and closed in onDestroy.
	 */
	private DatabaseOpenHelper mDataDb;
	private Long mLastSelectionId=null;
	private SearchResult mResultOption=null;
	/**
	 * Chooses both the fragment created in onCreate and the tab name placed in the result intent.
	 */
	private SearchType mSearchFragmentTag;
	private ProgressInfoDialogFragment mSearchProgress=null;
	private SearchFragment mSearchFragment=null;
	private String dbPath=null;
	/**
	 * Set by serviceStarted, kept across recreation through the saved state, and cleared once a
	 * result is handled by the receiver or onResume.
	 */
	private boolean wasStarted = false;
	private SearchServiceReceiver searchReceiver;
	public static enum SearchResult{NEW,APPEND,INTERSECT,SUBSTRACT};
	/**
	 * SEARCH_ZEST reuses ZlecFragment in zest mode and shares the order tab with SEARCH_ZLEC.
	 */
	public static enum SearchType{SEARCH_SUBAREA,SEARCH_PARCEL,SEARCH_PLANSYSTEM,SEARCH_WOODSTOCK,SEARCH_PLANPROJECT,SEARCH_WORK, SEARCH_ZLEC, SEARCH_ZEST, SEARCH_SZAC};
	private AppType mAppType=AppType.FULL;

	/**
	 * Number of requestProgressCircle calls not yet matched by releaseProgressCircle.
	 */
	private int progressCounter = 0;

	public void serviceStarted() {
		wasStarted = true;
	}

	public DatabaseOpenHelper getDataDb() {
		return mDataDb;
	}

	public String getDbPath(){
		return dbPath;
	}
	
	public SearchResult getSearchResultOption() {
		return mResultOption;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The presence of this key tells onCreate, after recreation, to look up the progress
		// dialog that the fragment manager restored under its tag.
		if(mSearchProgress!=null){
			outState.putString(SEARCH_PROGRESS_MSG_KEY, null);
		}
		// Kept so that after a rotation onResume can still collect a result stored while the
		// receiver was unregistered.
		outState.putBoolean(WAS_STARTED_KEY, wasStarted);
		super.onSaveInstanceState(outState);
	}

	public AppType getAppType() {
		return mAppType ;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws; it enables the spinner driven by
		// requestProgressCircle.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The launching intent must carry extras; later lines also read the bundle without a null
		// check, and a missing KEY_SEARCH_RESULT or KEY_SEARCH_TYPE makes valueOf throw.
		if(getIntent().getExtras().containsKey(KEY_APP_TYPE)){
			mAppType = AppType.valueOf(getIntent().getExtras().getString(KEY_APP_TYPE));
		}
		final NotesDatabase notesDatabase = new NotesDatabase(this);
		notesDatabase.open();
		notesDatabase.close();


		if (savedInstanceState != null) {
			if(savedInstanceState.containsKey(SEARCH_PROGRESS_MSG_KEY)){
				mSearchProgress = (ProgressInfoDialogFragment) getSupportFragmentManager().findFragmentByTag(ProgressInfoDialogFragment.TAG);
				if(mSearchProgress!=null){
					mSearchProgress.setProgressInfo(savedInstanceState.getString(SEARCH_PROGRESS_MSG_KEY));
				}
			}
		}
		if (savedInstanceState != null) {
			if(savedInstanceState.containsKey(WAS_STARTED_KEY)){
				wasStarted = savedInstanceState.getBoolean(WAS_STARTED_KEY, false);
			}
		}
		Bundle bundle=getIntent().getExtras();
		// Applied only on first creation, so a recreated activity keeps its current orientation,
		// for example the one locked while a search runs; -1 is SCREEN_ORIENTATION_UNSPECIFIED.
		if(bundle != null && savedInstanceState == null && bundle.containsKey(KEY_REQUESTED_ORIENTATION))
			setRequestedOrientation(bundle.getInt(KEY_REQUESTED_ORIENTATION, -1));

		setContentView(R.layout.forestinfo_search);

		if (mDataDb == null) {
			if(bundle!=null){
				dbPath=bundle.getString(KEY_DB_PATH);
			}
		}

		mDataDb = new DatabaseOpenHelper(dbPath,17);

		if(bundle.containsKey(LAST_SELECTION_ID_KEY)){
			mLastSelectionId=bundle.getLong(LAST_SELECTION_ID_KEY);
		}
		// Names must match the enum constants exactly, for example "APPEND"; any other string
		// throws IllegalArgumentException.
		mResultOption=SearchResult.valueOf(bundle.getString(KEY_SEARCH_RESULT));
		mSearchFragmentTag=SearchType.valueOf(bundle.getString(KEY_SEARCH_TYPE));
		Fragment fragment=null;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction= fragmentManager.beginTransaction();
		List<Fragment> fragments = fragmentManager.getFragments();
		// After recreation the manager has already restored the fragment, so the first restored
		// one is reused instead of adding a second copy to the container.
		if(fragments!=null&&fragments.size()!=0){
			//TODO: Fragment powinien zostac znaleziony po TAG/Id a nie tylko index w liscie
			mSearchFragment=(SearchFragment) fragments.get(0);
		}
		else{
			switch(mSearchFragmentTag){
			case SEARCH_SUBAREA:
				fragment = new ForestInfoFragment();
				break;
			case SEARCH_PARCEL:
				fragment = new ParcelFragment();
				break;
			case SEARCH_WOODSTOCK:
				fragment = new WoodStockFragment();
				break;
			case SEARCH_PLANSYSTEM:
				fragment = new PlanSystemFragment();
				break;
			case SEARCH_PLANPROJECT:
				fragment = new PlanProjectFragment();
				break;
			case SEARCH_ZLEC:
				fragment = new ZlecFragment();
				break;
			case SEARCH_ZEST:
				fragment = new ZlecFragment();
				((ZlecFragment)fragment).setZest(true);
				break;
			case SEARCH_WORK:
				fragment = new WorkFragment();
				break;
			case SEARCH_SZAC:
				fragment = new SzacFragment();
				break;
			default:
				throw new IllegalStateException("Wrong search type!");
			}
			// Every fragment created above must implement SearchFragment, or this cast throws.
			mSearchFragment=(SearchFragment) fragment;
			transaction.add(R.id.forestinfo_search_fragment_container,fragment);
			transaction.commit();
		}
	}

	/**
	 * Example: two requests raise the counter to 2; the first releaseProgressCircle(false) leaves
	 * 1 and the spinner stays, and the second hides it.
	 */
	public void requestProgressCircle(){
		++progressCounter;
		if(progressCounter>0){
			setProgressBarIndeterminateVisibility(true);  
		}
	}

	/**
	 * dropAll hides the spinner at once; resetting to 0 also undoes a negative count left by a
	 * release with no matching request.
	 */
	public void releaseProgressCircle(boolean dropAll){
		--progressCounter;
		if(progressCounter<=0 || dropAll){
			setProgressBarIndeterminateVisibility(false); 
			progressCounter = 0;
		}
	}

	public Long getLastSelectionId(){
		return mLastSelectionId;
	}

	@Override
	protected void onDestroy() {
		if(mDataDb!=null)
		mDataDb.close();
		super.onDestroy();

	}

	public Integer[] getFilterDescResources(){
		return new Integer[]{R.string.subarea_filter_przelegiwania_result_desc};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.forestinfo_search_bar, menu);
		MenuItem item=menu.findItem(R.id.forestinfo_filter_btn);
		
		// In FULL mode the search fragment must implement FilterFragment.DefaultFilters, otherwise
		// the cast throws ClassCastException.
		if(getAppType()!=AppType.FULL){
			item.setVisible(false);
		}else{
			if(((FilterFragment.DefaultFilters)mSearchFragment).filtersAvailable()){
				item.setVisible(true);
			}else{
				item.setVisible(false);
			}
		}
		
		return true;
	}
	
	/**
	 * commitAllowingStateLoss lets the dialog be added even after the state has been saved, where
	 * commit would throw; it cannot be cancelled by the user and is dismissed only in
	 * createSearchResult or the receiver.
	 */
	public void showProgressDialog(){
		mSearchProgress = new ProgressInfoDialogFragment();
		mSearchProgress.setCancelable(false);
		mSearchProgress.setProgressInfo(getText(R.string.forestinfo_search_progressdialog_message).toString());
		FragmentTransaction transaction= getSupportFragmentManager().beginTransaction();
		transaction.add(mSearchProgress, ProgressInfoDialogFragment.TAG);
		transaction.commitAllowingStateLoss();
		Log.i("showProgressDialog", "showProgressDialog");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This preference is written before the item id is checked, so it is set for every item,
		// including unhandled ones.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(SHOW_SELECTION_TABLE_KEY, true);
		prefsEditor.commit();

		if(item.getItemId() == R.id.forestinfo_search_btn){
			// The lock is released by the receiver or by onResume once the search outcome is
			// handled.
			ScreenOrientationHelper.lockScreenOrientation(this);
			mSearchFragment.requestSearchResult();
			return true;
		}else if(item.getItemId() == R.id.forestinfo_filter_btn){
			((FilterFragment.DefaultFilters)mSearchFragment).showFilters();
		}
		return false;
	}


	@SuppressLint("NewApi")
	public void createSearchResult(Long sel_id) {
		if (mSearchProgress != null)
			mSearchProgress.dismiss();
		if (sel_id != null) {
			Intent 		data = new Intent();

			data.putExtra(SELECTION_ID_KEY, sel_id);

			// Example: SEARCH_WOODSTOCK puts "tab_forest_info_wood_stock" under "key_forest_info";
			// the subarea and parcel searches share the inventory tab.
			switch(mSearchFragmentTag){
			case SEARCH_SUBAREA:
				data.putExtra("key_forest_info", "tab_forest_info_inventory");
				break;
			case SEARCH_PARCEL:
				data.putExtra("key_forest_info", "tab_forest_info_inventory");
				break;
			case SEARCH_WOODSTOCK:
				data.putExtra("key_forest_info", "tab_forest_info_wood_stock");
				break;
			case SEARCH_PLANSYSTEM:
				data.putExtra("key_forest_info", "tab_forest_info_plan_system");
				break;
			case SEARCH_PLANPROJECT:
				data.putExtra("key_forest_info", "tab_forest_info_plan_project");
				break;
			case SEARCH_ZLEC:
			case SEARCH_ZEST:
				data.putExtra("key_forest_info", "tab_forest_info_ord");
				break;
			case SEARCH_WORK:
				data.putExtra("key_forest_info", "tab_forest_info_work");
				break;
			case SEARCH_SZAC:
				data.putExtra("key_forest_info", "tab_forest_info_szac");
				break;
			}

			setResult(RESULT_OK, data);
			finish();
		} else {
			ActivityHelper.showAlert(this, getText(
					R.string.forestinfo_search_info_title).toString(),
					getText(R.string.forestinfo_search_no_results).toString());
		}

	}

	/**
	 * As an inner class it reaches the activity's progress dialog and wasStarted, and it must be
	 * registered on the activity's LocalBroadcastManager to receive PROCESS_RESPONSE.
	 */
	public class SearchServiceReceiver extends BroadcastReceiver{
		public static final String PROCESS_RESPONSE = "pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity.PROCESS_RESPONSE";
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!(intent.getExtras() != null && intent.getExtras().containsKey("searchId"))) {
				if (mSearchProgress != null)
					mSearchProgress.dismiss();
				ActivityHelper.showAlert(ForestInfoSearchActivity.this,
						getText(R.string.forestinfo_search_info_title).toString(),
						getText(R.string.forestinfo_search_no_results).toString());
			}
			else{
				// getLong returns a primitive that is then boxed, so the id passed on here is
				// never null.
				Long sel_id=intent.getExtras().getLong("searchId");
				createSearchResult(sel_id);
			}
			// Runs for both outcomes so that a failed search also releases the orientation lock
			// and the pending flag.
			ScreenOrientationHelper.unlockScreenOrientation(ForestInfoSearchActivity.this);
			wasStarted = false;
			Log.i("SearchServiceReceiver", "SearchServiceReceiver");
		}
	}


	@Override
	protected void onResume() {
		// A search that finished while stopped sent its broadcast to no receiver, so the selection
		// id is read back from preferences instead. The receiver is registered only between
		// onStart and onStop.
		if(!ForestInfoSearchService.isCurrentlyRunning() && wasStarted){
			SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
			// With no stored value the default 0 is boxed and passed on as a non-null id.
			Long sel_id=prefs.getLong(FORESTINFO_SEARCH_SERVICE_RESULT, 0);
			createSearchResult(sel_id);
			ScreenOrientationHelper.unlockScreenOrientation(ForestInfoSearchActivity.this);
			wasStarted = false;
		}
		super.onResume();

	}

	/**
	 * A new receiver is registered on each start and kept in searchReceiver so that onStop can
	 * unregister that same instance.
	 */
	@Override
	public void onStart(){
		super.onStart();
		IntentFilter filter = new IntentFilter(SearchServiceReceiver.PROCESS_RESPONSE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		searchReceiver = new SearchServiceReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(searchReceiver, filter);
		Log.i("registerReceiver", "registerReceiver");
	}

	@Override
	public void onStop(){

		// Unregistering here leaves results that arrive while the activity is stopped to the
		// preference path in onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(searchReceiver);
		Log.i("unregisterReceiver", "unregisterReceiver");
		super.onStop();
	}

}
