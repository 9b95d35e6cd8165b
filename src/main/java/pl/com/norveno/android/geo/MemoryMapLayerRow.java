package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Geometry;

/**
 * One geometry of a memory layer with the value attached to it (for text layers: the label).
 */
public class MemoryMapLayerRow<G extends Geometry, R> {
	public G geometry;
	public R data;
	/**
	 * A selected row is drawn with the layer's selection styles as well.
	 */
	public boolean selected = false;

	public MemoryMapLayerRow(G geometry) {
		this(geometry, null);
	}

	public MemoryMapLayerRow(G geometry, R data) {
		this.geometry = geometry;
		this.data = data;
	}
}
