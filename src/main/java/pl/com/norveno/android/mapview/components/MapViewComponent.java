package pl.com.norveno.android.mapview.components;

/**
 * A part of the map component that works with the map view. A component that also implements
 * View.OnTouchListener gets the map view's touches while it is active.
 */
public interface MapViewComponent {

	boolean isComponentActive();
}
