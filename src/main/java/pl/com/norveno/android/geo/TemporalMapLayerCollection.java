/*
 * Holds memory map layers in the order they were added and paints their geometries over the map
 * canvas. Each layer made by addMemoryLayer gets the shared change callback, so any edit to a
 * layer, or its removal from the collection, flags the map buffer for refresh. draw copies the
 * layer list under the lock, then reads per-layer snapshots of rows and styles, so edits from
 * other threads do not break its iteration. After recycle the collection holds no layers and draws
 * nothing.
 */
package pl.com.norveno.android.geo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.TextSymbolizer;

/**
 * Memory layers drawn over the map (tool markers, temporary lines), in the order they were added.
 * Geometries are in map coordinates.
 */
public class TemporalMapLayerCollection implements Recyclable {

	private final MapComponent mapComponent;
	private final List<MemoryMapLayer<?, ?>> layers = new ArrayList<MemoryMapLayer<?, ?>>();
	private boolean recycled = false;

	/**
	 * Every layer created here shares this callback; with a null map component, changes request no
	 * refresh.
	 */
	private final Runnable onLayerChange = new Runnable() {
		@Override
		public void run() {
			if (mapComponent != null) {
				mapComponent.setMapBufferNeedsRefresh(true);
			}
		}
	};

	public TemporalMapLayerCollection(MapComponent mapComponent) {
		this.mapComponent = mapComponent;
	}

	public synchronized <G extends Geometry> MemoryMapLayer<G, Object> addMemoryLayer(GeometryType type,
			BaseSymbolizer symbolizer) {
		// The layer's data type is fixed to Object, so a text style labels each row with
		// String.valueOf of its data.
		MemoryMapLayer<G, Object> layer = new MemoryMapLayer<G, Object>(type, symbolizer, onLayerChange);
		layers.add(layer);
		return layer;
	}

	public synchronized boolean removeLayer(MemoryMapLayer<?, ?> layer) {
		boolean removed = layers.remove(layer);
		// A refresh is requested only when the layer was actually in the list.
		if (removed)
			onLayerChange.run();
		return removed;
	}

	public void draw(Canvas canvas, MapViewSettings settings) {
		List<MemoryMapLayer<?, ?>> current;
		synchronized (this) {
			if (recycled)
				return;
			// Copying under the lock lets painting run without holding it, so another thread
			// adding or removing layers waits only for the copy.
			current = new ArrayList<MemoryMapLayer<?, ?>>(layers);
		}
		for (MemoryMapLayer<?, ?> layer : current) {
			if (!layer.isVisible() || layer.isRecycled())
				continue;
			// Styles paint in order: the main symbolizer first, then the added styles, so later
			// ones land on top; selection styles follow, and only for selected rows.
			List<BaseSymbolizer> styles = new ArrayList<BaseSymbolizer>();
			styles.add(layer.getSymbolizer());
			styles.addAll(layer.getExtraStyles());
			List<BaseSymbolizer> selectionStyles = layer.getSelectionStyles();
			for (MemoryMapLayerRow<? extends Geometry, ?> row : layer.snapshot()) {
				if (row.geometry == null)
					continue;
				for (BaseSymbolizer style : styles)
					drawGeometry(canvas, settings, style, row.geometry, row.data);
				if (row.selected) {
					for (BaseSymbolizer style : selectionStyles)
						drawGeometry(canvas, settings, style, row.geometry, row.data);
				}
			}
		}
	}

	private void drawGeometry(Canvas canvas, MapViewSettings settings, BaseSymbolizer symbolizer,
			Geometry geometry, Object data) {
		// Each part of a multi-geometry is drawn separately; a line style on a polygon part, or a
		// polygon style on a line part, draws nothing.
		for (int i = 0; i < geometry.getNumGeometries(); i++) {
			Geometry part = geometry.getGeometryN(i);
			if (symbolizer instanceof TextSymbolizer) {
				if (data != null) {
					// Labels sit at each part's centroid and are skipped when the row has no data.
					PointF p = toScreen(settings, part.getCentroid().getCoordinate());
					((TextSymbolizer) symbolizer).drawLabel(canvas, String.valueOf(data), p.x, p.y);
				}
			} else if (symbolizer instanceof PointSymbolizer) {
				// A point style marks every vertex, so a line with five vertices gets five
				// markers.
				for (Coordinate c : part.getCoordinates()) {
					DrawGeometry.drawPointOnCanvas(canvas, toScreen(settings, c), (PointSymbolizer) symbolizer);
				}
			} else if (symbolizer instanceof LineSymbolizer && part instanceof LineString) {
				canvas.drawPath(toPath(settings, part.getCoordinates(), false),
						((LineSymbolizer) symbolizer).getLineStrokePaint());
			} else if (symbolizer instanceof PolygonSymbolizer && part instanceof Polygon) {
				PolygonSymbolizer ps = (PolygonSymbolizer) symbolizer;
				Polygon poly = (Polygon) part;
				Path path = toPath(settings, poly.getExteriorRing().getCoordinates(), true);
				for (int r = 0; r < poly.getNumInteriorRing(); r++)
					path.addPath(toPath(settings, poly.getInteriorRingN(r).getCoordinates(), true));
				// The even-odd rule leaves the interior rings, appended to the exterior path,
				// unfilled as holes.
				path.setFillType(Path.FillType.EVEN_ODD);
				Paint fill = ps.getPolygonFillPaint();
				if (fill != null && !ps.hasNoFill())
					canvas.drawPath(path, fill);
				if (!ps.hasNoStroke())
					canvas.drawPath(path, ps.getPolygonStrokePaint());
			}
		}
	}

	private static PointF toScreen(MapViewSettings settings, Coordinate c) {
		return settings.screenCoordsFromMapCoords(c.x, c.y);
	}

	private static Path toPath(MapViewSettings settings, Coordinate[] coords, boolean close) {
		Path path = new Path();
		for (int i = 0; i < coords.length; i++) {
			PointF p = toScreen(settings, coords[i]);
			if (i == 0)
				path.moveTo(p.x, p.y);
			else
				path.lineTo(p.x, p.y);
		}
		// Closing joins the last vertex back to the first for polygon rings.
		if (close)
			path.close();
		return path;
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public synchronized void recycle() {
		recycled = true;
		layers.clear();
	}
}
