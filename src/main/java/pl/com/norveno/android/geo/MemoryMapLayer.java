package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.sld.BaseSymbolizer;

/**
 * Layer of geometries kept in memory and drawn over the map with one symbolizer.
 */
public class MemoryMapLayer<G extends Geometry, R> {

	private final GeometryType geometryType;
	private final BaseSymbolizer symbolizer;
	private final ArrayList<MemoryMapLayerRow<G, R>> rows = new ArrayList<MemoryMapLayerRow<G, R>>();
	private final Runnable onChange;

	MemoryMapLayer(GeometryType geometryType, BaseSymbolizer symbolizer, Runnable onChange) {
		this.geometryType = geometryType;
		this.symbolizer = symbolizer;
		this.onChange = onChange;
	}

	public GeometryType getGeometryType() {
		return geometryType;
	}

	public BaseSymbolizer getSymbolizer() {
		return symbolizer;
	}

	public synchronized int addGeometry(G geometry) {
		return addGeometry(geometry, null);
	}

	public synchronized int addGeometry(G geometry, R data) {
		rows.add(new MemoryMapLayerRow<G, R>(geometry, data));
		changed();
		return rows.size() - 1;
	}

	public synchronized G getGeometry(int index) {
		return rows.get(index).geometry;
	}

	public synchronized void setGeometry(int index, G geometry) {
		rows.get(index).geometry = geometry;
		changed();
	}

	public synchronized int getRowsCount() {
		return rows.size();
	}

	/**
	 * @return the rows themselves (an ArrayList)
	 */
	public List<MemoryMapLayerRow<G, R>> getRows() {
		return rows;
	}

	/**
	 * @return bounding extent of the layer's geometries, or null when the layer is empty
	 */
	public synchronized MapExtent getExtent() {
		Envelope env = new Envelope();
		for (MemoryMapLayerRow<G, R> row : rows) {
			if (row.geometry != null)
				env.expandToInclude(row.geometry.getEnvelopeInternal());
		}
		if (env.isNull())
			return null;
		return new MapExtent(env.getMinX(), env.getMinY(), env.getMaxX(), env.getMaxY());
	}

	public synchronized void clear() {
		rows.clear();
		changed();
	}

	synchronized List<MemoryMapLayerRow<G, R>> snapshot() {
		return new ArrayList<MemoryMapLayerRow<G, R>>(rows);
	}

	private void changed() {
		if (onChange != null)
			onChange.run();
	}
}
