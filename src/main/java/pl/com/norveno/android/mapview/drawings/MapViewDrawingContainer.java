/*
 * Holds drawings layered over the map and draws them in list order, skipping any that are not
 * enabled for the given component. addOnTopDrawing inserts at the front, so the most recently
 * added drawing is drawn first. Every method locks on the container, so changes cannot interleave
 * with a draw pass.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.util.Log;

import java.util.ArrayList;

import pl.com.norveno.android.mapview.MapComponent;

public class MapViewDrawingContainer {

	private ArrayList<MapViewDrawing> onTopDrawings = new ArrayList<MapViewDrawing>();

	public synchronized void addOnTopDrawing(MapViewDrawing drawing) {
		this.onTopDrawings.add(0, drawing);
	}

	public synchronized void clearAllDrawings() {
		this.onTopDrawings.clear();
	}

	public void drawOnTop(Canvas canvas, MapComponent component) {
		synchronized (this) {
			for (MapViewDrawing onTopDrawing : onTopDrawings) {
				if (onTopDrawing.isEnabled(component))
					onTopDrawing.drawOnCanvas(canvas, component);
			}
		}
	}

	public synchronized MapViewDrawing getDrawing(Class<?> clazz, MapComponent component) {
		for (MapViewDrawing onTopDrawing : onTopDrawings) {
			Log.i("MapDrawing",
					"Drawing " + onTopDrawing.getTag() + ", enabled: "
							+ onTopDrawing.isEnabled(component));
			// Matches the exact runtime class, so subclasses of clazz are not returned. The first
			// match in list order wins, and null means no match.
			if (onTopDrawing.getClass() == clazz) {
				return onTopDrawing;
			}
		}
		return null;
	}

	public synchronized boolean removeOnTopDrawing(MapViewDrawing drawing) {
		return this.onTopDrawings.remove(drawing);
	}

}
