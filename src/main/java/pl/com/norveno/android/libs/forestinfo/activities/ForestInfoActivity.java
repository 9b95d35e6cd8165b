/*
 * Shows a forest record, either one arod or one parcel, as a set of fragment pages picked from a
 * navigation drawer. onCreate reads the launching intent in a fixed order: orientation, database
 * path, app type, search filters, and the record to show. It opens the database and loads the
 * record, finishing at once if the record is missing. It then builds the page list from the app
 * type, or a single evidence page for a parcel, and selects the first page. Fragments reach the
 * shared database helper, the loaded record and the parsed filters through the public getters.
 * Selecting a drawer entry swaps a fresh fragment instance into the content area, and onDestroy
 * closes the database.
 */
package pl.com.norveno.android.libs.forestinfo.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.forestinfo.Constants;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.EvidenceFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.InventoryFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.NotesFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.OrdFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanProjectFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PlanSystemFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.SzacFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WorkFragment;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FParcel;

public class ForestInfoActivity extends FragmentActivity {

    /**
     * Intent extra keys read by onCreate. The database path must be present for mDataDb to be
     * created; the arod id is an int and the evidence id is a string.
     */
    public final static String KEY_DB_PATH = "key_db_path";
    public final static String KEY_AROD_ID = "key_arod_id";
    public static final int SELECTION_DELAY = 500;
    public static final String KEY_EVIDENCE_ID = "key_evidence_id";
    public static final String KEY_APP_TYPE = "key_app_type"; 
    
	/**
	 * Int extra holding a screen orientation. It is applied only on a fresh start, so a recreation
	 * keeps whatever orientation is current.
	 */
	public static final String REQUESTED_ORIENTATION_KEY = "REQUESTED_ORIENTATION_KEY";
    
    public static final String KEY_SEARCH_TYPE = "key_search_type";
    public static final String KEY_SEARCH_FILTERS = "key_search_filters";
    /**
     * Values of the search-type extra that open the inventory page instead of being looked up as
     * page tags.
     */
    private static final String ADDRESS_FOREST_SEARCH_TYPE = "address_forest_search";
    private static final String ADDRESS_FOREST_DIALOG_SEARCH_TYPE = "address_forest_search_form_dialog";
    
    /**
     * Decides which pages the drawer lists. FULL shows every page, LITE drops work, plan project,
     * ord and szac, and SLPD keeps only inventory and evidence with no notes page.
     */
    public enum AppType {
    	FULL,
    	LITE,
    	SLPD
    }
    
    /**
     * Built in onCreate from the path extra and closed in onDestroy; fragments share this one
     * helper through getDb.
     */
    private DatabaseOpenHelper mDataDb;
    
    public DatabaseOpenHelper getDb() {
        return mDataDb;
    }
    
    /**
     * Holds the value of the first key=value pair in the first filter string, and stays null when
     * no filters are passed.
     */
    private String lastOption;
    
    public HashMap<String, ArrayList<String>> getSearchFilters() {
        return mSearchFilters;
    }
    
    public void setSearchFilters(HashMap<String, ArrayList<String>> mSearchFilters) {
        this.mSearchFilters = mSearchFilters;
    }
    
    public String getFirstOption(){
        return lastOption;
    }

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    
    /**
     * Stays FULL unless the intent carries an app-type extra.
     */
    private AppType mAppType = AppType.FULL;
    public AppType getAppType() {
    	return mAppType;
    }
    
    /**
     * Describes one drawer entry. cls is instantiated by reflection in selectItem, so each class
     * needs an accessible no-argument constructor; title and icon are resource ids that
     * DrawerAdapter draws.
     */
    private class FragmentInfo {
        
        public FragmentInfo(String tag, Class<? extends Fragment> cls, int title, int icon) {
            super();
            this.tag = tag;
            this.cls = cls;
            this.title = title;
            this.icon = icon;
        }
        
        public String tag;
        public Class<? extends Fragment> cls;
        public int title;
        public int icon;
        
    }
    
    /**
     * List order is drawer order: a clicked list position indexes straight into this list, and
     * mFragments.get(0) is the default page.
     */
    private List<FragmentInfo> mFragments = new ArrayList<FragmentInfo>();
    private FArodes mArod = null;
    private FParcel mParcel = null;
    /**
     * Maps each filter key to its values, in the order they appeared across all filter strings.
     */
    private HashMap<String, ArrayList<String>> mSearchFilters = new HashMap<String, ArrayList<String>>();

    public FArodes getArod() {
        return mArod;
    }

    public FParcel getParcel() {
        return mParcel;
    }
    
    @Override
    public void onBackPressed() {
        /* If notes are selected to delete on the note fragment, toggle the selection and do nothing else */
        Fragment currentFragment = getSupportFragmentManager().getFragments().get(0);
        if (currentFragment instanceof NotesFragment) {
            NotesFragment noteFragment = (NotesFragment) currentFragment;
            if (noteFragment.isSelectedToDelete()) {
                noteFragment.clearDeleteSelection();
                return;
            }
        }
        super.onBackPressed();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();     
        
        /* set requested orientation (activity start) */
        if(extras!=null && savedInstanceState == null){
        	if(extras.containsKey(REQUESTED_ORIENTATION_KEY)) {
				setRequestedOrientation(extras.getInt(REQUESTED_ORIENTATION_KEY, android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
			}
        }
        
        // Window features must be requested before setContentView, or Android throws, so this call
        // stays above the layout call.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.forestinfo);
        
        if (mDataDb == null && extras != null) {
            mDataDb = new DatabaseOpenHelper(extras.getString(KEY_DB_PATH), 17);
        }
        
        // valueOf needs the exact enum name (FULL, LITE or SLPD) and throws
        // IllegalArgumentException for any other string.
        if (extras.containsKey(KEY_APP_TYPE)) {
        	mAppType = ForestInfoActivity.AppType.valueOf(extras.getString(KEY_APP_TYPE));
        }
        
        // Each string entry holds pairs split on ';' and then on '='. For example, entries
        // "k=x;m=y" and "k=z" give lastOption "x" and the map k→[x, z], m→[y].
        if (extras.containsKey(KEY_SEARCH_FILTERS)) {
            ArrayList<String> srcOptions = new ArrayList<String>(extras.getParcelableArrayList(KEY_SEARCH_FILTERS));
            
            // An empty list or a null first entry skips parsing, leaving the map empty and
            // lastOption null.
            if(srcOptions.size() > 0 && srcOptions.get(0) != null) {            	
            	lastOption = StringUtils.splitStringByChar(StringUtils.splitStringByChar(srcOptions.get(0), ';').get(0), '=').get(1);
            	for (String option : srcOptions) {
            		for (String optionElement : StringUtils.splitStringByChar(option, ';')) {
            			List<String> filter = StringUtils.splitStringByChar(optionElement, '=');
                        
            			if(mSearchFilters.get(filter.get(0)) != null){
            				// For these two keys a repeated key replaces the list with the newest
            				// value instead of appending, so each ends with exactly one value.
            				if (filter.get(0).equalsIgnoreCase("forestinfo_woodstock_checked_option")) {
            					ArrayList<String> newFilter = new ArrayList<String>();
                                newFilter.add(filter.get(1));
                                mSearchFilters.put(filter.get(0), newFilter);
            				} else if(filter.get(0).equalsIgnoreCase("isZestKey")){
            					ArrayList<String> newFilter = new ArrayList<String>();
                                newFilter.add(filter.get(1));
                                mSearchFilters.put(filter.get(0), newFilter);
            				} else {
            					// Other keys keep every value, appended in order onto the same
            					// list object.
            					ArrayList<String> currentFilter = mSearchFilters.get(filter.get(0));
            					currentFilter.add(filter.get(1));
                                mSearchFilters.put(filter.get(0), currentFilter);
            				}
            			}
            			else {
            				ArrayList<String> currentFilter = new ArrayList<String>();
            				currentFilter.add(filter.get(1));
                            mSearchFilters.put(filter.get(0), currentFilter);
            			}
            		}
            	}
                mSearchFilters.toString();
            }
        }
        
        // An arod id wins over an evidence id when both are given. A SQLException is only printed
        // and leaves the field null, so a failed query and a missing row both end in the toast,
        // finish() and an early return, before any drawer setup.
        if (extras.containsKey(KEY_AROD_ID)) {
            try {
                mArod = mDataDb.<com.j256.ormlite.dao.Dao<FArodes, Integer>, FArodes>getDao(FArodes.class).queryForId(extras.getInt(KEY_AROD_ID));
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (mArod == null) {
                Toast.makeText(this, R.string.forestinfo_no_data, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else if(extras.containsKey(KEY_EVIDENCE_ID)) {
            try {
                // Matches the parcel_int_num column against the string extra and takes the first
                // matching row.
                mParcel = mDataDb.getDao(FParcel.class).queryBuilder().where().eq("parcel_int_num", extras.getString(KEY_EVIDENCE_ID)).queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (mParcel == null) {
                Toast.makeText(this, R.string.forestinfo_no_data, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Rebuilds the options menu whenever the drawer finishes opening or closing, so menu items
        // can change with drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.forestinfo_navigation_drawer,
                      R.string.forestinfo_drawer_open,
                      R.string.forestinfo_drawer_close) {

                  @Override
                  public void onDrawerClosed(View drawerView) {
                      supportInvalidateOptionsMenu();
                  }

                  @Override
                  public void onDrawerOpened(View drawerView) {
                      supportInvalidateOptionsMenu();
                  }
          };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        // Turns the action-bar home icon into the drawer button; the click itself is handled in
        // onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        
        // A loaded parcel gives a single evidence page. Otherwise the arod page set is built,
        // which also happens when neither id extra was given.
        if (mParcel == null) {
            mFragments.add( new FragmentInfo( Constants.tabForestInfoInventoryTag, InventoryFragment.class, R.string.forestinfo_inventory_title, R.drawable.forestinfo_icon_inventory ) );
            mFragments.add( new FragmentInfo( Constants.tabForestInfoEvidenceTag, EvidenceFragment.class, R.string.forestinfo_inventory_parcel, R.drawable.forestinfo_icon_parcel ) );
            if (mAppType != ForestInfoActivity.AppType.SLPD){
				mFragments.add( new FragmentInfo( Constants.tabForestInfoPlanSystemTag, PlanSystemFragment.class, R.string.forestinfo_plansystem_title, R.drawable.forestinfo_icon_plan_system ) );
				mFragments.add( new FragmentInfo( Constants.tabForestInfoWoodStockTag, WoodStockFragment.class, R.string.forestinfo_woodstock_title, R.drawable.forestinfo_icon_wood_stock ) );
				if (mAppType == ForestInfoActivity.AppType.FULL) {
					mFragments.add( new FragmentInfo( Constants.tabForestInfoWorkTag, WorkFragment.class, R.string.forestinfo_work_title, R.drawable.forestinfo_icon_work ) );
					mFragments.add( new FragmentInfo( Constants.tabForestInfoPlanProjectTag, PlanProjectFragment.class, R.string.forestinfo_planproject_title, R.drawable.forestinfo_icon_plan_project ) );
					mFragments.add( new FragmentInfo( Constants.tabForestInfoOrdTag, OrdFragment.class, R.string.forestinfo_ord_title, R.drawable.forestinfo_icon_ord ) );
					mFragments.add( new FragmentInfo( Constants.tabForestInfoSzacTag, SzacFragment.class, R.string.forestinfo_szac_title, R.drawable.forestinfo_icon_szac ) );
				}
				// The notes page joins the list only for non-SLPD types, and only while the notes
				// exchange feature is enabled.
				if (isNotesExchangeAviable())
					mFragments.add( new FragmentInfo( Constants.tabForestInfoNotesTag, NotesFragment.class, R.string.forestinfo_note_title, R.drawable.notes_icon ) );
			}
        } 
        else {
            // The same evidence fragment class as in the arod list, but with its own parcel title
            // resource.
            mFragments.add( new FragmentInfo( Constants.tabForestInfoEvidenceTag , EvidenceFragment.class, R.string.forestinfo_inventory_parcel_title, R.drawable.forestinfo_icon_parcel ) );            
        }
        
        mDrawerList.setAdapter(new DrawerAdapter());
        mDrawerList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(mFragments.get(position));
            }

        });

        // Only on a fresh start; after recreation the fragment manager restores the displayed
        // fragment itself.
        if (savedInstanceState == null) {

            if (extras.containsKey(KEY_SEARCH_TYPE)) {
                /*
                 * If address search, show the inventory fragment
                 */
                if(extras.getString(KEY_SEARCH_TYPE).equalsIgnoreCase(ADDRESS_FOREST_SEARCH_TYPE) || extras.getString(KEY_SEARCH_TYPE).equalsIgnoreCase(ADDRESS_FOREST_DIALOG_SEARCH_TYPE)) {
                    selectItem(findFragmentByTag(Constants.tabForestInfoInventoryTag));
                }
                else {
                    // Any other search type is treated as a page tag. An unknown tag gives null,
                    // and because mCurrentFragment is also still null, selectItem then does
                    // nothing and the content area stays empty.
                    selectItem(findFragmentByTag(extras.getString(KEY_SEARCH_TYPE)));
                }
            }
            else {
                selectItem(mFragments.get(0));
            }
                        
        }
    }
    
    private static boolean isNotesExchangeAviable() {
		// Only the ENABLED state counts; every other feature state hides the notes page.
		return AppFeatures.getInstance().stateOfNotesExchange().equals(AppFeatureState.ENABLED);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles the drawer by hand and still passes the item to super, so the default handling
        // also runs.
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                mDrawerLayout.openDrawer(mDrawerList);
            }
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after any saved state is restored, so the drawer indicator matches whether the
        // drawer came back open or closed.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }    
        
    /**
     * Feeds mFragments to the drawer list, using each position as its item id.
     */
    private class DrawerAdapter extends BaseAdapter {
        
        private LayoutInflater mInflater;

        public DrawerAdapter() {
            mInflater = (LayoutInflater) ForestInfoActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Object getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one and inflates a new one only when none
            // is given.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.forestinfo_drawer_list_item, null);
            }
            FragmentInfo fi = (FragmentInfo) getItem(position);
            // The row layout's root must be a Button, since the recycled or inflated view is cast
            // to one directly.
            Button tv = (Button) convertView;
            tv.setText(fi.title);
            tv.setCompoundDrawablesWithIntrinsicBounds(fi.icon, 0, 0, 0);
            return convertView;
        }
        
    }
    
    /**
     * Compared by identity in selectItem, so choosing the page already shown does not rebuild it.
     */
    private FragmentInfo mCurrentFragment;
        
    @Override
    protected void onDestroy() {
        if (mDataDb != null) {
            mDataDb.close();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on only when the page shown is the notes fragment; other pages ignore
        // them.
        Fragment currentFragment = getSupportFragmentManager().getFragments().get(0);
        if (currentFragment instanceof NotesFragment) {
            NotesFragment noteFragment = (NotesFragment) currentFragment;
            noteFragment.onRefreshResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Linear scan using exact, case-sensitive equals. It returns null when nothing matches,
     * including for a null tag, since equals(null) is false.
     */
    public FragmentInfo findFragmentByTag(String tag) {
        for (FragmentInfo fi: mFragments) {
            if (fi.tag.equals(tag)) {
                return fi;
            }
        }
        return null;
    }
    
    /**
     * Builds a new fragment instance on every real switch and replaces whatever fills the content
     * area. mCurrentFragment is updated before instantiation, so it already points at the new
     * entry if reflection fails. Both reflection failures are rethrown unchecked as
     * IllegalStateException.
     */
    private void selectItem(FragmentInfo fi) {
        if (mCurrentFragment != fi) {
            mCurrentFragment = fi;
            Fragment fragment = null;
            try {
                fragment = fi.cls.newInstance();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.forest_info_content, fragment);
                fragmentTransaction.commit();
                // Highlights the entry's drawer row by its index in mFragments, which matches its
                // list position.
                mDrawerList.setItemChecked(mFragments.indexOf(fi), true);
                mDrawerLayout.closeDrawer(mDrawerList);
            } catch (InstantiationException e) {
                throw new IllegalStateException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
