/*
 * Hosts a two-page configuration screen in a swipeable pager that is kept in step with action bar
 * tabs. The receiver page's fragment class comes from the launching intent or from saved state,
 * and the second page configures the base station. Selecting a tab moves the pager, and changing
 * the page selects the matching tab. The save button asks every page to save its configuration and
 * then closes the screen. The activity also acts as the service list delegate for a dialog,
 * forwarding each request to whichever page is current.
 */
package pl.com.norveno.android.libs.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.rtk.R;
import pl.com.norveno.android.libs.ui.ServiceListDialog.ServiceListDelegate;

@SuppressWarnings("deprecation")
public class RtkConfigActivity extends Activity implements TabListener,
		OnPageChangeListener, OnClickListener, ServiceListDelegate,
		RefreshEnabledActivity {

	/**
	 * Implemented by pages that can reload the values they show; refreshComponents calls refresh
	 * on every page that implements it.
	 */
	public interface RefreshableConfigFragment {
		void refresh();
	}

	/**
	 * Holds both page fragments, created once per adapter: index 0 is the receiver page and index
	 * 1 is the base station page.
	 */
	public static class ViewAdapter extends FragmentPagerAdapter {

		private static final int PAGES = 2;
		private final List<ConfigFragment> fragments = new ArrayList<ConfigFragment>(
				PAGES);

		public ViewAdapter(FragmentManager fm, Context context, String gpsConfigFragmentClassName) {
			super(fm);

			// Fragment.instantiate creates the named class by reflection, so the name must denote
			// a ConfigFragment subclass with a public no-argument constructor, or the creation or
			// this cast throws.
			ConfigFragment gpsConfig = (ConfigFragment) Fragment.instantiate(
					context, gpsConfigFragmentClassName);
			ConfigFragment rtkConfig = new BaseStationConfigFragment();

			fragments.add(gpsConfig);
			fragments.add(rtkConfig);
		}

		@Override
		public Fragment getItem(int position) {
			// Only positions 0 and 1 exist, and getCount always reports 2, so the pager never asks
			// for the null branch.
			if (position <= 1) {
				return fragments.get(position);
			} else {
				return null;
			}
		}

		@Override
		public int getCount() {
			return PAGES;
		}

	}

	public static final String GPS_CONFIG_FRAGMENT_TAG = "gpsConfigFragment";
	public static final String BT_SELECTOR_DIALOG_TAG = "btSelectorDialog";

	private SwitchableViewPager viewPager;
	private ViewAdapter pagerAdapter;
	private Tab receiverTab, baseStationTab;

	/**
	 * Kept so the same receiver page class is rebuilt after the activity is recreated; see
	 * onSaveInstanceState.
	 */
	private String gpsConfigClassName;

	@SuppressLint("Override")
	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context with the locale-adjusted resources before anything reads strings.
		super.attachBaseContext(LocaleManager.updateResources(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.rtk_component_name);
		setContentView(R.layout.activity_rtk_config);

		// A saved state takes priority over the intent extras; if neither exists, an empty bundle
		// makes the lookup fall back to GpsConfigFragment.
		Bundle inBundle = savedInstanceState == null ? getIntent().getExtras()
				: savedInstanceState;
		if (inBundle == null) {
			inBundle = new Bundle();
		}
		gpsConfigClassName = inBundle.getString(GPS_CONFIG_FRAGMENT_TAG,
				GpsConfigFragment.class.getName());

		// Set up the ViewPager with the sections adapter.
		pagerAdapter = new ViewAdapter(getFragmentManager(), this,
				gpsConfigClassName);
		viewPager = (SwitchableViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(pagerAdapter);

		findViewById(R.id.save).setOnClickListener(this);

		final ActionBar actionBar = getActionBar();
		// Tabs are added in the same order as the adapter pages, so tab position equals page
		// index.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		receiverTab = actionBar.newTab().setText(R.string.rtk_tab_gps_config)
				.setTabListener(this);
		baseStationTab = actionBar.newTab()
				.setText(R.string.rtk_tab_base_station_config)
				.setTabListener(this);

		actionBar.addTab(receiverTab);
		actionBar.addTab(baseStationTab);

		viewPager.addOnPageChangeListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(GPS_CONFIG_FRAGMENT_TAG, gpsConfigClassName);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		// Removes an open selector dialog when leaving the screen; commitAllowingStateLoss keeps
		// the commit from throwing if the state has already been saved.
		Fragment f = getFragmentManager().findFragmentByTag(
				BT_SELECTOR_DIALOG_TAG);
		if (f != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.remove(f);
			ft.commitAllowingStateLoss();
		}
		super.onPause();
	}

	/**
	 * With only one tab left, the base station tab is missing, so re-adding it also restores
	 * swiping. Disabling removes the tab and blocks swipes, but the adapter keeps both pages.
	 * Example: calling with false while two tabs exist removes the tab; a second call with false
	 * does nothing.
	 */
	public void setBaseStationConfigEnabled(boolean enabled) {
		if (enabled) {
			if (getActionBar().getTabCount() == 1) {
				getActionBar().addTab(baseStationTab);
				viewPager.setEnabled(true);
			}
		} else if (getActionBar().getTabCount() > 1) {
			getActionBar().removeTab(baseStationTab);
			viewPager.setEnabled(false);
		}
	}

	@Override
	public void refreshComponents() {
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			// instantiateItem returns the fragment the pager already holds for this index, or
			// creates it through getItem, so pages not yet shown are reached too.
			Fragment f = (Fragment) pagerAdapter.instantiateItem(viewPager, i);
			if (f instanceof RefreshableConfigFragment) {
				((RefreshableConfigFragment) f).refresh();
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int pos) {
		// After the base station tab is removed there is one tab, so page index 1 has no tab to
		// select and is skipped.
		if (pos < getActionBar().getTabCount()) {
			getActionBar().selectTab(getActionBar().getTabAt(pos));
		}
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// Tab position maps directly to page index.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(Tab tab, android.app.FragmentTransaction ft) {

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save) {
			// Every page saves, in page order, before the activity finishes.
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				ConfigFragment fragment = (ConfigFragment) pagerAdapter
						.instantiateItem(viewPager, i);
				fragment.saveConfig();
			}
			finish();
		}
	}

	@Override
	public List<NTripService> getServicesList() {
		// The current page supplies the service list; a page that does not implement the delegate
		// yields an empty list.
		int currItem = viewPager.getCurrentItem();
		Fragment f = (Fragment) pagerAdapter.instantiateItem(viewPager, currItem);
		if (f instanceof ServiceListDelegate) {
			return ((ServiceListDelegate) f).getServicesList();
		}
		return new ArrayList<NTripService>();
	}

	@Override
	public NTripService getSelectedService() {
		int currItem = viewPager.getCurrentItem();
		Fragment f = (Fragment) pagerAdapter.instantiateItem(viewPager, currItem);
		if (f instanceof ServiceListDelegate) {
			return ((ServiceListDelegate) f).getSelectedService();
		}
		// Null when the current page keeps no selected service.
		return null;
	}

	@Override
	public void serviceSelected(NTripService service) {
		int currItem = viewPager.getCurrentItem();
		Fragment f = (Fragment) pagerAdapter.instantiateItem(viewPager, currItem);
		// Ignored when the current page does not handle service selection.
		if (f instanceof ServiceListDelegate) {
			((ServiceListDelegate) f).serviceSelected(service);
		}
	}

}
