/*
 * Keeps the end-side drawer locked shut against swipe gestures except while it is open, so once it
 * closes it can only be reopened from code, and while it is open the user can swipe it closed.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import pl.com.norveno.android.libs.mlasextension.R;

public class MLasDrawerToggle extends ActionBarDrawerToggle {

	private final DrawerLayout drawerLayout;

	public MLasDrawerToggle(Activity activity, DrawerLayout drawerLayout) {
		super(activity, drawerLayout, R.drawable.ic_transparent_navigation_drawer, R.string.open_measurement_drawer, R.string.close_measurement_drawer);
		// With the drawer indicator turned off, the home button does not show the drawer indicator
		// icon.
		this.setDrawerIndicatorEnabled(false);
		this.drawerLayout = drawerLayout;
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		super.onDrawerClosed(drawerView);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		super.onDrawerOpened(drawerView);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
	}
}
