/*
 * Routes each touch on the map view in a fixed order: registered listeners, then map view
 * components, which may consume the event, then the gesture detector and the current tool, and
 * finally raw pointer handling that starts pan, pinch-zoom or zoom-out tools. The TouchDelegator
 * holds the shared state between events, namely the last place of touch used as the pan anchor and
 * the finger-down positions used for pinch spacing. Pan and zoom begin only when the tool executor
 * reports those tool types as enabled.
 */
package pl.com.norveno.android.mapview.controls;

import android.graphics.Point;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.MapToolExecutor;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.mapview.maptools.PanScreenTool;
import pl.com.norveno.android.mapview.maptools.PinchingZoomTool;
import pl.com.norveno.android.mapview.maptools.ZoomTouchScreenTool;

public class MapTouchListener implements View.OnTouchListener {

	private static final boolean DEBUG = false;
	private static final String TAG = MapTouchListener.class.getSimpleName();
	/**
	 * A single-finger move closer than this to the anchor is ignored, so small jitter does not
	 * pan.
	 */
	public static final double MIN_DISTANCE_TO_PAN_TOOL = 6.0; //min distance in pixels to switch tool to PAN

	private final MapComponent mapComponent;
	private final TouchDelegator touchDelegator;
	private final GestureDetector gestureDetector;
	private final MapViewBase mapView;
	
	/**
	 * Every listener sees every event first, but its return value is ignored, so a listener can
	 * observe an event and never consume it.
	 */
	private final ArrayList<View.OnTouchListener> listeners = new ArrayList<View.OnTouchListener>();
	
	private boolean gestureDetectionEnabled = true;
	
	
	
	public MapTouchListener(MapViewBase mapView, MapComponent mapComponent,	TouchDelegator touchDelegator, GestureDetector gestureDetector) {
		this.mapView = mapView;
		this.mapComponent = mapComponent;
		this.touchDelegator = touchDelegator;
		this.gestureDetector = gestureDetector;		
	}
	
	public void addListener(View.OnTouchListener l) {
		listeners.add(l);
	}
	
	public boolean removeListener(View.OnTouchListener l) {
		return listeners.remove(l);
	}
	
	public void gestureDetectorSwitch(boolean on) {
		gestureDetectionEnabled = on;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Read before the listeners and components run, so any change they make takes effect from
		// the next event.
		final boolean isPanToolEnabled = isPanToolEnabled();
		final boolean isZoomToolEnabled = isZoomToolEnabled();
		
		for (View.OnTouchListener listener : listeners) {
			listener.onTouch(view, event);
		}
		// navigate by user-defined methods
		if (mapComponent.getMapViewComponents().touchHandle(view, event)) {
			return true;
		}

		// gesture detector must be notified about every event
		// otherwise works incorrectly
		// especially important at startup if first event is MOVE
		if (gestureDetectionEnabled)
			gestureDetector.onTouchEvent(event);

		final MapToolExecutor toolExecutor = mapView.getMapToolExecutor();
		//notify current tool about event
		final boolean toolHandled = toolExecutor.onTouch(view, event);
		
		// event by zooming or pan tool
		final int action = event.getAction();
		final Point currentPosition = new Point((int) event.getX(), (int) event.getY());
		// Masking strips the pointer index bits, so the POINTER_DOWN and POINTER_UP cases match
		// whichever finger is involved.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchDelegator.setFinger1Down(currentPosition.x, currentPosition.y);
			// Touches starting on a zoom button set no anchor, so they cannot turn into a pan.
			if (!mapView.getPositionOfZoomInButton().contains(currentPosition.x, currentPosition.y) 
					&& !mapView.getPositionOfZoomOutButton().contains(currentPosition.x, currentPosition.y)) {
				if (event.getPointerCount() == 1) {
					touchDelegator.setLastPlaceOfTouch(currentPosition);
				}
			}
			if (DEBUG) Log.d(TAG, "Action_down: " + currentPosition.x + ", " + currentPosition.y);
			// Returning true on DOWN keeps the rest of the gesture coming to this listener.
			return true;
		case MotionEvent.ACTION_UP:
			// Clearing the anchor stops any later move from panning until a new down sets it
			// again.
			touchDelegator.setLastPlaceOfTouch(null);
			if (DEBUG) Log.d(TAG, "Action_Up");
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mapView.getPositionOfZoomInButton().contains(currentPosition.x, currentPosition.y) && 
				!mapView.getPositionOfZoomOutButton().contains(currentPosition.x, currentPosition.y)) {
				// Pans only with one finger, with the pan tool enabled, with an anchor set and
				// with the distance at or above 6.
				if (event.getPointerCount() == 1 && isPanToolEnabled
					&& touchDelegator.getLastPlaceOfTouch() != null
					&& GeometryUtility.distance(touchDelegator.getLastPlaceOfTouch(), currentPosition) >= MIN_DISTANCE_TO_PAN_TOOL) {
					
				    // jesli aktywne jest jakies narzedzie to zapytaj czy potrzebuje PAN
				    if (!toolHandled) {
				        toolExecutor.executeNavigationTool(
				                new PanScreenTool(touchDelegator.getLastPlaceOfTouch(), currentPosition, 1));
				    }
					// Moving the anchor to the current point makes each PanScreenTool cover only
					// the step since the previous one.
					touchDelegator.setLastPlaceOfTouch(currentPosition);
					return true;
				}
			}
			if (DEBUG) Log.d(TAG, "Action_move");
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// On the second finger, both down positions are recorded and a pinch zoom starts from
			// their spacing and the current scale index. Finger 1 is pointer 0, taken from getX
			// and getY.
			if (event.getPointerCount() == 2 && isZoomToolEnabled) {
				touchDelegator.setFinger1Down(currentPosition.x, currentPosition.y);
				touchDelegator.setFinger2Down((int) event.getX(1), (int) event.getY(1));
				
				toolExecutor.executeNavigationTool(
					new PinchingZoomTool(
						GeometryUtility.distance(touchDelegator.getFinger1Down(), touchDelegator.getFinger2Down()), 
								mapComponent.getScaleIndex()));
				if (DEBUG) Log.d(TAG, "Action_Pointer_down-2-fingers");
				return true;				
			}
			else if (event.getPointerCount() == 1) {
				touchDelegator.setFinger1Down(currentPosition.x, currentPosition.y);
				if (DEBUG) Log.d(TAG, "Action_Pointer_down(1)");
				return true;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Clearing the anchor means the finger left on the screen does not pan until a fresh
			// down.
			touchDelegator.setLastPlaceOfTouch(null);
			if (DEBUG) Log.d(TAG, "Action_Pointer_UP");
			if (event.getPointerCount() == 2) {
				double oldDist = GeometryUtility.distance(touchDelegator.getFinger1Down(), touchDelegator.getFinger2Down());
				double currentDistance = GeometryUtility.distance(currentPosition.x, currentPosition.y, event.getX(1), event.getY(1));
				if (DEBUG) Log.d(TAG, ", difference= " + Math.abs(oldDist - currentDistance));
				// A spacing change of 30 px or less between the second finger's down and this up
				// counts as a two-finger tap and zooms out. For example, 200 to 215 is a change of
				// 15 and zooms out, while 200 to 260 is 60 and does not.
				if (Math.abs(oldDist - currentDistance) <= 30) { 
					if (isZoomToolEnabled) {
						if (DEBUG) Log.d(TAG, "Zoom out");
						zoomOutByTouch();
					}
				}
			}
			return true;
		}
		return false;
	}

	private void zoomOutByTouch() {
		// Does nothing at scale index 0; otherwise it runs one zoom-out step of -1.
		if (mapComponent.getScaleIndex() > 0) {
			ZoomTouchScreenTool zoomScreentool = new ZoomTouchScreenTool(-1);
			this.mapView.executeNavigationTool(zoomScreentool);
		}
	}
	
	private boolean isPanToolEnabled() {
		return mapView.getMapToolExecutor().isToolTypeEnabled(MapToolType.PAN);
	}
	private boolean isZoomToolEnabled() {
		return mapView.getMapToolExecutor().isToolTypeEnabled(MapToolType.ZOOM_TOUCH);
	}


}
