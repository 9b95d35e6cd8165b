/*
 * Holds the down positions of two fingers and the last touch place behind one lock, so listeners
 * running on different callbacks read and write them only through these synchronized accessors.
 */
package pl.com.norveno.android.mapview.controls;

import android.graphics.Point;

/**
 * Touch positions shared by the map's touch listener and gesture listener.
 */
public class TouchDelegator {

	private final Point finger1Down = new Point();
	private final Point finger2Down = new Point();
	private Point lastPlaceOfTouch = null;

	public TouchDelegator() {
	}

	public synchronized void setFinger1Down(int x, int y) {
		finger1Down.set(x, y);
	}

	public synchronized void setFinger2Down(int x, int y) {
		finger2Down.set(x, y);
	}

	public synchronized Point getFinger1Down() {
		return finger1Down;
	}

	public synchronized Point getFinger2Down() {
		return finger2Down;
	}

	public synchronized Point getLastPlaceOfTouch() {
		return lastPlaceOfTouch;
	}

	public synchronized void setLastPlaceOfTouch(Point point) {
		// Stores a copy, so later changes to the caller's Point do not move the stored place; null
		// clears it.
		lastPlaceOfTouch = point == null ? null : new Point(point);
	}
}
