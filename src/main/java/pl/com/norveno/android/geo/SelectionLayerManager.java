package pl.com.norveno.android.geo;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Keeps the record selection shown on the map (search results) and its style.
 */
public class SelectionLayerManager {

	private static final String SELECTION_COLOR = "#00E5FF";
	private static final int SELECTION_FILL_OPACITY = 80;
	private static final int SELECTION_STROKE_WIDTH = 3;

	private RecordSelectionInfo selectionInfo = null;

	public SelectionLayerManager() {
	}

	public PolygonSymbolizer createPolygonSymbolizer() {
		PolygonSymbolizer symbolizer = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
		Fill fill = new Fill();
		fill.setFillColor(SELECTION_COLOR);
		fill.setFillOpacity(SELECTION_FILL_OPACITY);
		symbolizer.setFill(fill);
		Stroke stroke = new Stroke();
		stroke.setStrokeColor(SELECTION_COLOR);
		stroke.setStrokeWidth(SELECTION_STROKE_WIDTH);
		symbolizer.setStroke(stroke);
		return symbolizer;
	}

	/**
	 * Shows the stored selection with the given id (the latest stored selection).
	 */
	public void setRecordSelection(Long selectionId) {
		RecordSelectionInfo info = RecordSelectionServiceFactory.getInstance().getService().getSelection();
		synchronized (this) {
			selectionInfo = info;
		}
		selectionChanged();
	}

	public synchronized RecordSelectionInfo getSelectionInfo() {
		return selectionInfo;
	}

	public synchronized boolean isSelectionEmpty() {
		return selectionInfo == null || (selectionInfo.itemsCount != null && selectionInfo.itemsCount == 0);
	}

	/**
	 * Takes the selection off the map; the stored selections are the searches' to replace (a search
	 * running meanwhile may already have stored its own).
	 */
	public void clearSelection() {
		synchronized (this) {
			selectionInfo = null;
		}
		selectionChanged();
	}

	/**
	 * The map's top vector tiles are drawn again with the new selection.
	 */
	private static void selectionChanged() {
		MapComponent map = MapComponent.getInstance();
		if (map != null)
			map.clearMeasurementCache(true);
	}

	/**
	 * @return extent of the selected records in the selected map CRS, or null
	 */
	public synchronized MapExtent getSelectionExtent() {
		AMLDatabase db = AMLDatabase.getInstance();
		if (selectionInfo == null || db == null)
			return null;
		return db.getSelectionExtent(selectionInfo.referencedTable, selectionInfo.referencedColumn,
				selectionInfo.referencedCrs, selectionInfo.selectionId,
				AppProperties.getInstance().getSelectedMapCrs());
	}
}
