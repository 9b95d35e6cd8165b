package pl.com.norveno.android.libs.mlas.activities;

/**
 * An activity that shows a busy indicator in its action bar. Several requesters (the map loader,
 * the tile loading, ...) may each ask for it; it stays visible while any of them wants it.
 */
public interface ActionBarProgressDisplay {
	void setProgressBarVisibility(int requester, boolean visible);
}
