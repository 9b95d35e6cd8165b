/*
 * Hosts a TabHost whose tabs are kept in step with a ViewPager of inventory fragments; one tab and
 * one parcel page are built here. A tab change moves the pager to the same index, a page selection
 * moves the tab, and page scrolling keeps the matching tab centred in the horizontal scroll view.
 * The open tab is restored from saved state when there is one; otherwise the activity's search
 * filters decide it. On resume the action bar shows the parcel icon and a title built from the
 * activity's current record.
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
import pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory.ParcelFragment;

/**
 * Tab view contains inventory views fragments.
 */
public class EvidenceFragment extends Fragment {

	private TabHost mTabHost;
	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	private HorizontalScrollView mHorizontalScroll;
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
	 * load filters and set selected tab.
	 */
	private void loadFilters(){
		// Acts only when the filters have a "tab" entry whose first value equals the parcel tab
		// tag, ignoring case; otherwise the pager keeps its default page.
		if ((mForestInfo.getSearchFilters().containsKey("tab"))
				&& (mForestInfo.getSearchFilters().get("tab").get(0).equalsIgnoreCase("tab_inventory_parcel"))) {
			mViewPager.setCurrentItem(5, true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		ActionBar actionBar = mForestInfo.getActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_parcel);
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.forestinfo_inventory_tab_parcel));
		sb.append(" (");
		// Prefers the short forest address of the arod when the activity has one, and falls back
		// to the parcel number.
		sb.append(mForestInfo.getArod() != null ? mForestInfo.getArod().getShortAddressForest() : mForestInfo.getParcel().getParcelNr());
		sb.append(')');
		actionBar.setTitle(sb.toString());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Enables this fragment's options menu callbacks.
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
		// Filters are applied only on first creation, so they do not override the tab the user had
		// open before a restore.
		if (savedInstanceState != null)
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_inventory"));
		else
			loadFilters();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The view may not have been created yet when state is saved, so the tag is stored only if
		// the TabHost exists.
		if (mTabHost != null)
			outState.putString("key_inventory", mTabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	private void initialiseTabHost() {
		// setup() is required before adding tabs when the TabHost is found by id rather than
		// hosted in a TabActivity.
		mTabHost.setup();
		addTab("tab_inventory_parcel", R.string.forestinfo_inventory_tab_parcel);
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Tab index is used directly as the page index, which relies on tabs and fragments
				// being added in the same order.
				int selectedTab = mTabHost.getCurrentTab();
				mViewPager.setCurrentItem(selectedTab);
			}
		});
	}

	private void intialiseViewPager() {
		// Fragment order here must match the order of the addTab calls in initialiseTabHost.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(new ParcelFragment());
		
		// The child fragment manager is used because these pages are nested inside this fragment.
		mPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragments);
		mViewPager.setAdapter(this.mPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				EvidenceFragment.this.mTabHost.setCurrentTab(position);
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				View child = EvidenceFragment.this.mTabHost.getTabWidget().getChildAt(position);
				if (child != null) {
					int scrollOffset = child.getWidth();
					int containerWidth = EvidenceFragment.this.mHorizontalScroll.getWidth();
					// Centres the tab under the scroll view: a tab at left 300 and width 100 in a
					// 400-wide container gives 300 - (400 - 100) / 2 = 150.
					int scrollPos = child.getLeft() - (containerWidth - scrollOffset) / 2;
					EvidenceFragment.this.mHorizontalScroll.scrollTo(scrollPos, 0);
				} else 
					EvidenceFragment.this.mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
			}
		});
	}

	private void addTab(String tag, int labelId) {
		TabHost.TabSpec spec = mTabHost.newTabSpec(tag);
		String tabLabel = getString(labelId);

		// The tab widget is passed only for layout parameters; the view is not attached here, and
		// TabHost.addTab attaches it.
		View tabView = LayoutInflater.from(getActivity()).inflate(R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);
		TextView tabName = (TextView) tabView.findViewById(R.id.forestinfo_tab_title);
		tabName.setText(tabLabel);
		
		spec.setIndicator(tabView);
		spec.setContent(new TabFactory(getActivity()));
		mTabHost.addTab(spec);
	}

}
