/*
 * Serves a fixed list of fragments as ViewPager pages: getItem returns the fragment at a position
 * and getCount the list size, so page order is list order.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of a tab host: the fragments given, in their order.
 */
public class PagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragments;

	public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// An out-of-range position throws from List.get; FragmentPagerAdapter calls this only when
		// it first creates a page.
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
