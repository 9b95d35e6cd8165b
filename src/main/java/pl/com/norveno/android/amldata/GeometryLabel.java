package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Coordinate;

/**
 * A label drawn for a geometry: its text, the point it hangs on and its rotation in degrees.
 */
public class GeometryLabel {
	private final String text;
	private final Coordinate anchor;
	private final int rotation;

	public GeometryLabel(String text, Coordinate anchor, int rotation) {
		this.text = text;
		this.anchor = anchor;
		this.rotation = rotation;
	}

	public String getText() {
		return text;
	}

	public Coordinate getAnchor() {
		return anchor;
	}

	public int getRotation() {
		return rotation;
	}
}
