package pl.com.norveno.android.mapview.controls;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.mapview.maptools.ScrollScreenTool;

/**
 * Gestures of the map view: a fling scrolls the map on, a double tap zooms in at the tapped
 * point, a long press is handed to the map view's long-press listener.
 */
public class GestureAndDoubleTapListener implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {

	/** part of the fling velocity (px/s) the map keeps scrolling by */
	private static final float FLING_DISTANCE_FACTOR = 0.15f;
	private static final float MIN_FLING_VELOCITY = 600f;

	private final MapViewBase mapView;
	private final MapComponent mapComponent;
	private final TouchDelegator touchDelegator;

	public GestureAndDoubleTapListener(Context context, MapViewBase mapView, MapComponent mapComponent,
			TouchDelegator touchDelegator) {
		this.mapView = mapView;
		this.mapComponent = mapComponent;
		this.touchDelegator = touchDelegator;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// a long press that already moved the map is not a press on a point
		if (touchDelegator.getLastPlaceOfTouch() == null)
			return;
		mapView.raiseOnLongPressPointEvent(e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (!mapComponent.isInitialized() || e2 == null || e2.getPointerCount() > 1)
			return false;
		if (Math.abs(velocityX) < MIN_FLING_VELOCITY && Math.abs(velocityY) < MIN_FLING_VELOCITY)
			return false;
		if (!mapView.getMapToolExecutor().isToolTypeEnabled(MapToolType.SCROLL_TOUCH))
			return false;
		// the finger drags the map, so the centre moves the other way
		mapView.executeNavigationTool(new ScrollScreenTool(-velocityX * FLING_DISTANCE_FACTOR,
				-velocityY * FLING_DISTANCE_FACTOR));
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (!mapComponent.isInitialized()
				|| !mapView.getMapToolExecutor().isToolTypeEnabled(MapToolType.ZOOM_TOUCH))
			return false;
		mapView.zoomToAnimation((int) e.getX(), (int) e.getY(), 1);
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
}
