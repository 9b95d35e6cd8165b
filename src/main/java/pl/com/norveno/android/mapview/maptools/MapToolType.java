package pl.com.norveno.android.mapview.maptools;

/**
 * Kinds of navigation tools; each has its own bit so sets of kinds can be passed as masks.
 */
public enum MapToolType {
	PAN(1), ZOOM_TOUCH(2), ZOOM_BUTTON(4), SCROLL_TOUCH(8), SCROLL_MAP(16);

	public final int flag;

	MapToolType(int flag) {
		this.flag = flag;
	}

	public boolean isFlagInMask(int mask) {
		return (mask & flag) != 0;
	}
}
