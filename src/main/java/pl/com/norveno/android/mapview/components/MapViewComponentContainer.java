package pl.com.norveno.android.mapview.components;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The map view components, in the order they were added.
 */
public class MapViewComponentContainer {

	private final List<MapViewComponent> components = new ArrayList<MapViewComponent>();

	public MapViewComponentContainer() {
	}

	public synchronized void addComponent(MapViewComponent component) {
		components.add(component);
	}

	/**
	 * @return the first component of the given class (or a subclass of it), or null
	 */
	public synchronized <T> T getComponent(Class<T> clazz) {
		for (MapViewComponent component : components) {
			if (clazz.isInstance(component))
				return clazz.cast(component);
		}
		return null;
	}

	/**
	 * Passes the touch to the active components that handle touches, until one consumes it.
	 */
	public boolean touchHandle(View view, MotionEvent event) {
		List<MapViewComponent> current;
		synchronized (this) {
			current = new ArrayList<MapViewComponent>(components);
		}
		for (MapViewComponent component : current) {
			if (component.isComponentActive() && component instanceof View.OnTouchListener
					&& ((View.OnTouchListener) component).onTouch(view, event))
				return true;
		}
		return false;
	}
}
