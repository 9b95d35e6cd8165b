package pl.com.norveno.android.mapview.components;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * Creates the go-to object component of the map component. An edition may register a factory of
 * its own before the map component is created.
 */
public class GotoObjectMapComponentFactory {

	private static GotoObjectMapComponentFactory instance = new GotoObjectMapComponentFactory();

	public static synchronized void registerInstance(GotoObjectMapComponentFactory factory) {
		instance = factory;
	}

	public static synchronized GotoObjectMapComponentFactory getInstancel() {
		return instance;
	}

	public GotoObjectMapComponent create(MapComponent mapComponent) {
		return new GotoObjectMapComponent(mapComponent);
	}
}
