/*
 * Builds a tabbed pager with one page per distinct pair of address prefix and name read from the
 * default AML database. onCreate runs the query, hands the rows to a TabsAdapter, and adds one
 * action-bar tab per row in the same order, so tab index and page index match. Selecting a tab
 * moves the pager, and swiping a page selects its tab. Each page is a ProjectPropertiesFragment
 * that receives its row's address under FRAGMENT_ADDRESS.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.fragments.ProjectPropertiesFragment;

public class ProjectPropertiesActivity extends Activity implements ActionBar.TabListener {
	/**
	 * Argument key under which TabsAdapter passes a page's address to ProjectPropertiesFragment.
	 */
	public static final String FRAGMENT_ADDRESS = "fragment_address_nadlesnictwo";
	
	private ViewPager viewPager;
	private TabsAdapter mAdapter;
	private ActionBar actionBar;
	private static final String TAG = "ProjectPropertiesActivity";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.project_properties);
		setContentView(R.layout.project_properties_pager);
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// Keeps the tab bar in step when the user swipes; onTabSelected handles the other
		// direction.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});			  
		  
		// The helper is opened only for this query; the finally block closes it whether or not the
		// query throws.
		DatabaseOpenHelper  db = new DatabaseOpenHelper(AMLDatabase.getDbPathDefault(), 17 );
	    Dao<Layer, Integer> layerDao;		
		try {
			layerDao = db.getDao(Layer.class);

			// The LEFT JOIN keeps every address prefix even without a matching nadl_pol row,
			// leaving the name column null. DISTINCT drops repeated prefix-and-name pairs, but a
			// prefix that joins to two names still yields two rows and so two tabs.
			GenericRawResults<NadItem> rawResults =
			layerDao.queryRaw("SELECT DISTINCT SUBSTR(f_range_adress,0,6),nzw_nadl FROM f_forest_range " +
							  "LEFT JOIN nadl_pol on SUBSTR(f_forest_range.f_range_adress,0,6)=SUBSTR(nadl_pol.adr_les,0,6)",
			    new RawRowMapper<NadItem>() {
  
			        @Override        
					public NadItem mapRow(String[] columnNames, String[] resultColumns) {
			            NadItem nad = new NadItem();
			            nad.setAddress(resultColumns[0]);
			            nad.setName(resultColumns[1]);
			            return nad;
			        }
			      });
			
			List<NadItem> list = rawResults.getResults();
			
			mAdapter = getAdapter(list);
			viewPager.setAdapter(mAdapter);
			
			// A null name, from an unmatched LEFT JOIN row, falls back to the address as the tab
			// label.
			for (NadItem nad: list) {
				actionBar.addTab(actionBar.newTab()
									.setText(nad.getName() != null ? nad.getName() : nad.getAddress())
									.setTabListener(this));
			}
		} catch (SQLException e) {
			// On a query error neither the adapter nor any tab is set, so the pager stays empty.
			e.printStackTrace();
		} finally {
			db.close();
		}
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        viewPager.setCurrentItem(tab.getPosition());
    }
	
	
	/**
	 * One query row: an address prefix and a name that may be null.
	 */
	public class NadItem {
	    String name;
	    String address;
	    
	    protected NadItem() {
	    }

		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getAddress() {
			return address;
		}
		public void setAddress(String address) {
			this.address = address;
		}
	  }	
	
	public TabsAdapter getAdapter(List<NadItem> list) {
		return new TabsAdapter(getFragmentManager(), list);
	}
	
	public class TabsAdapter extends FragmentPagerAdapter {
		
		protected List<NadItem> items;
		
		public TabsAdapter(FragmentManager fm, List<NadItem> items) {
            super(fm);
            this.items = items;
        }
 
        /**
         * FragmentPagerAdapter calls this only when it holds no fragment for the position yet. The
         * address is passed in an arguments bundle, which the framework keeps when it recreates
         * the fragment.
         */
        @Override
        public Fragment getItem(int index) {
        	Bundle bundle = new Bundle();
        	bundle.putString(FRAGMENT_ADDRESS, items.get(index).getAddress());
        	ProjectPropertiesFragment fragment = new ProjectPropertiesFragment();
        	fragment.setArguments(bundle);
        	
			return fragment;
        }
        
        @Override
        public int getCount() {
        	return items.size();
        }
    }
	
}
