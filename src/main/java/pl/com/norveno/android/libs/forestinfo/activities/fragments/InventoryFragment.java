/*
 * Shows the current arod's inventory as nine tabs over a ViewPager of nine page fragments, and
 * keeps the two in step both ways: picking a tab moves the pager to the same index, and a swipe
 * picks the matching tab and scrolls the tab strip to centre it. Tabs and pages are matched only
 * by position, so the addTab calls and the fragment list must keep the same order. The first tab
 * shown comes from saved state when the fragment is recreated, and otherwise from the activity's
 * search filters.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.SubareaFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.ArodStoreyFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.SetFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.HistFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.PnswFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.ParcelFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.CueFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.LmpFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.PhenomenaFragment;

/**
 * Tab view contains inventory views fragments of the current arod.
 */
public class InventoryFragment extends Fragment {

	private TabHost mTabHost;
	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	private HorizontalScrollView mHorizontalScroll;
	/**
	 * Host activity, cast once in onCreateView; every later use assumes the fragment sits in a
	 * ForestInfoActivity.
	 */
	private ForestInfoActivity mForestInfo = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mForestInfo = (ForestInfoActivity) getActivity();
		View rootView = inflater.inflate(R.layout.forestinfo_inventory, container, false);
		mTabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
		mViewPager = (ViewPager) rootView.findViewById(R.id.tabviewpager);
		mHorizontalScroll = (HorizontalScrollView) rootView.findViewById(R.id.tabsScrollView);
		
		initialiseTabHost();
		intialiseViewPager();
		
		return rootView;
	}
	
	/**
	 * load filters and set selected tab: the "tab" filter names the tab a search result opens.
	 */
	private void loadFilters(){
		if (mForestInfo.getSearchFilters() != null && mForestInfo.getSearchFilters().containsKey("tab")) {
			// Only the first value of the "tab" filter is used, and it has to be one of the tags
			// given to addTab.
			mTabHost.setCurrentTabByTag(mForestInfo.getSearchFilters().get("tab").get(0));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		ActionBar actionBar = mForestInfo.getActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_inventory);
		// The title is the inventory title followed by the arod's short forest address in
		// brackets, as in "Title (address)".
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.forestinfo_inventory_title));
		sb.append(" (");
		sb.append(mForestInfo.getArod().getShortAddressForest());
		sb.append(')');
		actionBar.setTitle(sb.toString());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the host asks this fragment for menu items;
		// onCreateOptionsMenu below adds none of its own.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A saved tab tag wins over the search filters, so recreating the screen keeps the tab the
		// user chose instead of the one the search asked for.
		if (savedInstanceState != null)
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_inventory"));
		else
			loadFilters();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// mTabHost is still null if the view was never created, and then no tab is saved.
		if (mTabHost != null)
			outState.putString("key_inventory", mTabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	private void initialiseTabHost() {
		// setup() must come before addTab because this TabHost comes from a layout rather than
		// from a TabActivity.
		mTabHost.setup();
		addTab("tab_inventory_subarea", R.string.forestinfo_inventory_tab_subarea);
		addTab("tab_inventory_arod_storey", R.string.forestinfo_inventory_tab_arod_storey);
		addTab("tab_inventory_set", R.string.forestinfo_inventory_tab_set);
		addTab("tab_inventory_hist", R.string.forestinfo_inventory_tab_hist);
		addTab("tab_inventory_pnsw", R.string.forestinfo_inventory_tab_pnsw);
		addTab("tab_inventory_parcel", R.string.forestinfo_inventory_tab_parcel);
		addTab("tab_inventory_cues", R.string.forestinfo_inventory_tab_cues);
		addTab("tab_inventory_lmp", R.string.forestinfo_inventory_tab_lmp);
		addTab("tab_inventory_phenomena", R.string.forestinfo_inventory_tab_phenomena);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				int selectedTab = mTabHost.getCurrentTab();
				mViewPager.setCurrentItem(selectedTab);
			}
		});
	}

	private void intialiseViewPager() {
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(new SubareaFragment());
		fragments.add(new ArodStoreyFragment());
		fragments.add(new SetFragment());
		fragments.add(new HistFragment());
		fragments.add(new PnswFragment());
		fragments.add(new ParcelFragment());
		fragments.add(new CueFragment());
		fragments.add(new LmpFragment());
		fragments.add(new PhenomenaFragment());
		
		// The child fragment manager makes the pages nested fragments of this one.
		mPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragments);
		mViewPager.setAdapter(this.mPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				InventoryFragment.this.mTabHost.setCurrentTab(position);
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				View child = InventoryFragment.this.mTabHost.getTabWidget().getChildAt(position);
				if (child != null) {
					int scrollOffset = child.getWidth();
					int containerWidth = InventoryFragment.this.mHorizontalScroll.getWidth();
					// This centres the tab in the strip. A tab at left 300 and width 100 in a
					// 400-wide strip gives 300 - (400 - 100) / 2 = 150, so the visible range
					// 150..550 has the tab in its middle.
					int scrollPos = child.getLeft() - (containerWidth - scrollOffset) / 2;
					InventoryFragment.this.mHorizontalScroll.scrollTo(scrollPos, 0);
				} else 
					InventoryFragment.this.mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
			}
		});
	}

	private void addTab(String tag, int labelId) {
		TabHost.TabSpec spec = mTabHost.newTabSpec(tag);
		String tabLabel = getString(labelId);

		// The view is inflated against the tab widget for its layout params but is not attached,
		// because addTab attaches it as the indicator.
		View tabView = LayoutInflater.from(getActivity()).inflate(R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);
		TextView tabName = (TextView) tabView.findViewById(R.id.forestinfo_tab_title);
		tabName.setText(tabLabel);
		
		spec.setIndicator(tabView);
		// The tab's own content is an empty view, because the page itself is shown by the
		// ViewPager.
		spec.setContent(new TabFactory(getActivity()));
		mTabHost.addTab(spec);
	}

}
