/*
 * Shows GPS status as swipeable pages (a text page, a rover satellite page and, when advanced GPS
 * is on, a base satellite page) kept in step with action bar tabs. onCreate builds the pages and
 * tabs from the shared MapComponent's GPS component. onResume and onPause register and unregister
 * the activity as a GPS listener, and onDataChanged passes each update to the page the adapter
 * last marked as primary. Choosing a tab moves the pager, and swiping selects the matching tab, so
 * both lead to the same index.
 */
package pl.com.norveno.android.libs.mlas.activities;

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
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsMapComponent.GpsDataChangedListener;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.fragments.GpsStatusSatsFragment;
import pl.com.norveno.android.libs.mlas.fragments.GpsStatusTextFragment;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Satellites information activity.
 */
public class GpsSatelliteStatusActivity extends Activity implements
		GpsDataChangedListener, TabListener, OnPageChangeListener {

	@SuppressWarnings("unused")
	private final static String TAG = "GpsSatelliteStatusActivity";

	private MapComponent mapComponent;

	private FragmentPagerAdapter pagerAdapter;

	private ViewPager viewPager;

	@Override
	protected void attachBaseContext(Context newBase) {
		// The activity's base context is the one returned by LocaleManager.updateResources, so
		// resources and strings are looked up through it.
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.gps_info_title);
		setContentView(R.layout.activity_gps_satellite_status);

		this.mapComponent = MapComponent.getInstance();
		// Read once here and baked into the fragments' arguments; a later change takes effect only
		// when the activity is created again.
		boolean enableLocalization = mapComponent.getGpsComponent()
				.isLocalizationEnabled();

		// Set up the ViewPager and its adapter.
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		pagerAdapter = new ViewAdapter(getFragmentManager(), mapComponent
				.getGpsComponent().isAdvancedGps(), enableLocalization);
		// The adapter must be set before tabs are added, because adding the first tab in tab mode
		// selects it and calls onTabSelected, which moves the pager.
		viewPager.setAdapter(pagerAdapter);

		ActionBar bar = this.getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		bar.addTab(bar.newTab().setText(R.string.gps_status_position)
				.setTabListener(this));
		bar.addTab(bar.newTab().setText(R.string.gps_status_rover)
				.setTabListener(this));

		// Same condition the adapter uses for getCount, so tabs and pages stay one to one: 2 of
		// each, or 3 with advanced GPS.
		if (mapComponent.getGpsComponent().isAdvancedGps()) {
			bar.addTab(bar.newTab().setText(R.string.gps_status_base)
					.setTabListener(this));
		}

		viewPager.setOnPageChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Updates are received only between onResume and onPause, so hidden pages are not
		// refreshed.
		mapComponent.getGpsComponent().registerGpsDataChangedListener(this);
	}

	@Override
	protected void onPause() {
		mapComponent.getGpsComponent().unregisterGpsDataChangedListener(this);
		super.onPause();
	}

	/**
	 * Forwards updates only to the page on screen. Every fragment the adapter can return must
	 * implement GpsDataChangedListener or the cast throws; the null check covers the time before
	 * any page has been shown.
	 */
	@Override
	public void onDataChanged(GpsMapComponent mapComponent) {
		GpsDataChangedListener listener = (GpsDataChangedListener) ((ViewAdapter) pagerAdapter)
				.currentFragment;

		if (listener != null) {
			listener.onDataChanged(mapComponent);
		}
	}

	@Override
	public void onStartUpdatingGps() {
		// nothing to do
	}

	@Override
	public void onStopUpdatingGps() {
		// nothing to do
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// Tab index equals page index because tabs are added in adapter order. Moving the pager
		// calls onPageSelected, which selects this same tab again; that lands in the empty
		// onTabReselected, so the two listeners do not loop.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		// nothing to do
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
		// nothing to do
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// nothing to do
	}

	@Override
	public void onPageSelected(int index) {
		getActionBar().selectTab(getActionBar().getTabAt(index));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// nothing to do
	}

	public static class ViewAdapter extends FragmentPagerAdapter {

		/**
		 * Text, rover and base pages.
		 */
		private final static int MAX_PAGES = 3;

		private final boolean hasBaseSatellites;
		private final List<Fragment> fragments;
		/**
		 * Null until the pager first calls setPrimaryItem; read by onDataChanged.
		 */
		private Fragment currentFragment;

		/**
		 * Constructor which initializes Fragments.
		 * 
		 * @param fm
		 *            fragment manager
		 * @param hasBaseSatellites
		 *            if true, base satellites tab will be added.
		 * @param enableLocalization
		 *            false if we don't want to use actually localization, if
		 *            true - all info changes from gps
		 */
		public ViewAdapter(FragmentManager fm, boolean hasBaseSatellites,
				boolean enableLocalization) {
			super(fm);
			this.hasBaseSatellites = hasBaseSatellites;

			this.fragments = new ArrayList<Fragment>(MAX_PAGES);

			Bundle infoArguments = new Bundle(1);
			// The key is set only when localization is off, so with it on the fragments find no
			// "gpsActive" entry.
			if (!enableLocalization)
				infoArguments.putBoolean("gpsActive", false);

			GpsStatusTextFragment textFragment = new GpsStatusTextFragment();
			textFragment.setArguments(infoArguments);

			// showing mode 0: rover satellites
			Bundle roverSatArguments = new Bundle(2);
			roverSatArguments.putInt("satelliteShowingMode", 0);
			if (!enableLocalization)
				roverSatArguments.putBoolean("gpsActive", false);

			GpsStatusSatsFragment roverSatFragment = new GpsStatusSatsFragment();
			roverSatFragment.setArguments(roverSatArguments);

			// showing mode 1: base satellites
			Bundle baseSatArguments = new Bundle(2);
			baseSatArguments.putInt("satelliteShowingMode", 1);
			if (!enableLocalization)
				baseSatArguments.putBoolean("gpsActive", false);

			GpsStatusSatsFragment baseSatFragment = new GpsStatusSatsFragment();
			baseSatFragment.setArguments(baseSatArguments);

			// List order is page order: 0 text, 1 rover, 2 base. The base fragment is always
			// built, but with a count of 2 index 2 is never requested.
			fragments.add(textFragment);
			fragments.add(roverSatFragment);
			fragments.add(baseSatFragment);
		}

		@Override
		public Fragment getItem(int position) {
			// For example, position 3 returns null rather than throwing from the list.
			if (position > MAX_PAGES - 1)
				return null;
			return fragments.get(position);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// For FragmentPagerAdapter the page object is the Fragment itself, so the cast holds.
			currentFragment = (Fragment) object;
		}

		@Override
		public int getCount() {
			// For example, hasBaseSatellites false gives 3 - 1 = 2 pages.
			return (hasBaseSatellites ? MAX_PAGES : MAX_PAGES - 1);
		}
	}

}
