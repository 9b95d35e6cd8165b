package pl.com.norveno.android.libs.mlas.fragments;

/**
 * Told when the map must be drawn again, e.g. after the layers were reordered.
 */
public interface OnRefreshMapListener {
	void refreshMap(boolean shouldRefresh);
}
