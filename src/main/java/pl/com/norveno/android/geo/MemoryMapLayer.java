package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;

/**
 * Layer of geometries kept in memory and drawn over the map with one symbolizer.
 */
public class MemoryMapLayer<G extends Geometry, R> {

	private final GeometryType geometryType;
	private final BaseSymbolizer symbolizer;
	private final ArrayList<MemoryMapLayerRow<G, R>> rows = new ArrayList<MemoryMapLayerRow<G, R>>();
	private final Runnable onChange;
	private final ArrayList<BaseSymbolizer> extraStyles = new ArrayList<BaseSymbolizer>();
	private final ArrayList<BaseSymbolizer> selectionStyles = new ArrayList<BaseSymbolizer>();
	private boolean visible = true;
	private boolean recycled = false;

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

	/**
	 * Another style drawn over the first one, for every row.
	 */
	public synchronized void addStyle(PointSymbolizer symbolizer) {
		extraStyles.add(symbolizer);
		changed();
	}

	/**
	 * A style drawn over the others for the rows marked as selected.
	 */
	public synchronized void addSelectionStyle(PointSymbolizer symbolizer) {
		selectionStyles.add(symbolizer);
		changed();
	}

	synchronized List<BaseSymbolizer> getExtraStyles() {
		return new ArrayList<BaseSymbolizer>(extraStyles);
	}

	synchronized List<BaseSymbolizer> getSelectionStyles() {
		return new ArrayList<BaseSymbolizer>(selectionStyles);
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * A hidden layer keeps its rows but is not drawn.
	 */
	public void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			changed();
		}
	}

	public synchronized int addGeometry(G geometry) {
		return addGeometry(geometry, null);
	}

	public synchronized int addGeometry(G geometry, R data) {
		rows.add(new MemoryMapLayerRow<G, R>(geometry, data));
		changed();
		return rows.size() - 1;
	}

	public synchronized void addAllGeometries(List<? extends G> geometries) {
		for (G geometry : geometries) {
			rows.add(new MemoryMapLayerRow<G, R>(geometry, null));
		}
		changed();
	}

	public synchronized void remove(int index) {
		rows.remove(index);
		changed();
	}

	/**
	 * @param range distance in map units
	 * @return index of the geometry nearest to the map point and not farther than range, or null
	 */
	public synchronized Integer findNearestGeometryIndexInRange(double x, double y, float range) {
		Point point = new GeometryFactory().createPoint(new Coordinate(x, y));
		Integer found = null;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < rows.size(); i++) {
			G geometry = rows.get(i).geometry;
			if (geometry == null)
				continue;
			double distance = geometry.distance(point);
			if (distance <= range && distance < best) {
				best = distance;
				found = i;
			}
		}
		return found;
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

	public boolean isRecycled() {
		return recycled;
	}

	/**
	 * Drops the rows and styles; the layer draws nothing afterwards.
	 */
	public synchronized void recycle() {
		recycled = true;
		rows.clear();
		extraStyles.clear();
		selectionStyles.clear();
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
