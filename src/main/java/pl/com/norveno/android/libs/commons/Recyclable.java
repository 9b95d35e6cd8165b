package pl.com.norveno.android.libs.commons;

/**
 * An object that holds bitmaps, receivers or other resources and lets them go when its owner is
 * destroyed.
 */
public interface Recyclable {
	void recycle();

	boolean isRecycled();
}
