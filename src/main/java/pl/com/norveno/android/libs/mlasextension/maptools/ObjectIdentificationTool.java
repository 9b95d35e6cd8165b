/*
 * Finds the vector objects under a tap and shows them. A single-finger tap, while the tool is not
 * in navigation mode, starts a SearchTask. The task turns the tap into a square search extent in
 * map units, queries each visible vector layer through searchLayer, keeps objects near the tap
 * with filterByDistance and splits them with sortFound. onPostExecute hands the SearchResult to
 * showResult on the main thread, which highlights a geometry in a temporary memory layer and then
 * opens the list dialog, opens the forest information or shows a toast. executeTool must run
 * before the first tap because it sets the metrics the search reads, and recycleTool cancels the
 * search and removes the highlight.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.GeometryWithDataRow;
import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog;
import pl.com.norveno.android.libs.mlasextension.mapview.commons.SelectionStyleHolder;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldHelper;
import pl.com.norveno.android.sld.WhereCondition;
import pl.com.norveno.android.tileproviders.AMLTileRenderer;

/**
 * Identifies the objects of the visible vector layers under a tap. The objects found are marked on
 * the map and listed in {@link IdentifiedObjectsInfoDialog}. A tap that finds no survey object but a forest
 * subarea (wydz_pol) opens the forest information of that subarea instead.
 */
public class ObjectIdentificationTool extends CustomMapToolBase implements View.OnTouchListener {
	static final String TAG = ObjectIdentificationTool.class.getSimpleName();

	/**
	 * Fragment tag under which showResult adds the list dialog.
	 */
	public static final String INFO_DIALOG_TAG = "identifiedObjectsInfoDialog";

	//touch tolerance in dp
	private static final int fingerOffset = 15;

	private ImageButton identifyObjectButton = null;
	/**
	 * Display metrics set in executeTool; the search reads them to turn fingerOffset into pixels
	 * and to build the style rules, so a tap must not come before executeTool.
	 */
	private DisplayMetrics metrics = null;
	/**
	 * Temporary layer holding the one highlighted geometry; it is built for a single geometry type
	 * and is replaced when a geometry of another type must be shown.
	 */
	private MemoryMapLayer<Geometry, Object> selectionMemoryLayer = null;
	/**
	 * Geometry type the current selection layer was created for; markSelection compares it to
	 * decide between clearing and replacing that layer.
	 */
	private GeometryType selectionLayerGeometryType = null;
	/**
	 * Last search started; kept so that a tap during a running search is ignored and so that
	 * recycleTool can cancel it.
	 */
	private SearchTask searchTask;
	/**
	 * False means taps identify objects and panning is blocked; true lets touches pass through to
	 * the map. The toolbar button toggles it, and the button is selected when this is false.
	 */
	private boolean mapNavigationMode = false;

	public ObjectIdentificationTool() {
	}

	public ObjectIdentificationTool(Bundle savedInstanceState) {
		super(savedInstanceState);
	}

	/**
	 * Database helper of the hosting activity, or null when the map view's context is not a
	 * TaxusOrmLiteActivity.
	 */
	protected MetaDatabaseHelper getHelper() {
		Context context = getMapView().getContext();
		if (context instanceof TaxusOrmLiteActivity) {
			return (MetaDatabaseHelper) ((TaxusOrmLiteActivity) context).getHelper();
		}
		return null;
	}

	@Override
	protected void executeTool() {
		super.executeTool();
		// Read here so that dp values can later be turned into pixels at the device's density.
		metrics = getMapView().getContext().getResources().getDisplayMetrics();
	}

	@Override
	public boolean addMapToolbarItems(MapViewBase mapView) {
		clearToolbar();
		if (!(mapView instanceof MapViewBaseWithToolbar))
			throw new IllegalStateException("Cannot add map toolbar items to non MapViewToolbar instances");

		// The click handler flips between identify mode and navigation mode and keeps the button's
		// selected state equal to the identify mode.
		identifyObjectButton = addImageButtonToMapToolbar((MapViewBaseWithToolbar) mapView, null,
				R.drawable.object_identification, false, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mapNavigationMode = !mapNavigationMode;
						identifyObjectButton.setSelected(!mapNavigationMode);
					}
				}, null);
		// Rebuilding the toolbar creates a new button, so it is given the current mode here.
		identifyObjectButton.setSelected(!mapNavigationMode);
		return super.addMapToolbarItems(mapView);
	}

	@Override
	public boolean isNavigationToolAllowed(MapToolType toolType) {
		// Panning would take the tap, so it waits until the identify button is switched off.
		return mapNavigationMode || toolType != MapToolType.PAN;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The touch is returned unhandled in navigation mode, and once the tool is recycled, so
		// the map's own gestures receive it.
		if (mapNavigationMode || isRecycled())
			return false;
		// Only a one-finger ACTION_DOWN starts a search and is consumed; multi-touch events and
		// the rest of a gesture are left to the map.
		if (event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
			identifyAt(event.getX(), event.getY());
			return true;
		}
		return false;
	}

	/**
	 * Starts a search at the screen point; a tap while a search runs is ignored.
	 */
	public void identifyAt(float screenX, float screenY) {
		if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED)
			return;
		// A fresh task is built for each tap because an AsyncTask can be executed only once.
		searchTask = new SearchTask(new PointF(screenX, screenY));
		searchTask.execute();
	}

	/**
	 * Visible vector layers of the current map and the survey layers (no map), in layer order.
	 */
	protected List<MapLayer> getVisibleVectorLayers() throws SQLException {
		Dao<MapLayer, Integer> mapLayerDao = getHelper().getDaoFor(MapLayer.class);
		QueryBuilder<MapLayer, Integer> mapLayerQb = mapLayerDao.queryBuilder();
		Dao<Layer, Integer> layerDao = getHelper().getDaoFor(Layer.class);
		QueryBuilder<Layer, Integer> layerQb = layerDao.queryBuilder();
		// Restricts the joined Layer rows to vector layers, so that searchLayer can cast the data
		// to LayerVector.
		layerQb.where().eq("type", Layer.LayerType.VECTOR.toString());
		int selectedMapId = AppProperties.getInstance().getSelectedMapId();
		// ORMLite's or(2) merges the two preceding clauses and and() joins the result with the
		// next one, giving (map_id = selected OR map_id IS NULL) AND visible, sorted by ascending
		// order_key. For example, with map 5 selected, the visible layers of map 5 and the visible
		// layers without a map are returned.
		return mapLayerQb.join(layerQb)
				.orderBy("order_key", true)
				.where()
				.eq("map_id", selectedMapId)
				.isNull("map_id")
				.or(2)
				.and()
				.eq("visible", true)
				.query();
	}

	/**
	 * Objects of one layer within the search extent that its style draws at the current scale.
	 */
	protected List<IdentifiedGeometryObject> searchLayer(int mapCrs, MapLayer mapLayer, double mapScale,
			MapExtent searchExtent) throws SQLException, IOException {
		// Loads the layer's data into the Layer, which the next line reads back through getData.
		QueryHelper.getLayerData(getHelper(), mapLayer.getLayer());
		LayerVector layerData = (LayerVector) mapLayer.getLayer().getData();

		List<WhereCondition> conditions = new ArrayList<WhereCondition>();
		boolean drawnAtScale = false;
		List<Rule> rules = SldHelper.getRulesForStyle(getMapView().getContext(), mapLayer.getStyle(), metrics);
		// A rule counts only when its scale range fits the current scale. Each fitting rule with a
		// filter adds a WhereCondition tagged with its index i. A fitting rule without a filter
		// still marks the layer as drawn but adds no condition.
		for (int i = 0; i < rules.size(); i++) {
			Rule rule = rules.get(i);
			if (rule.checkIfScaleFits((float) mapScale)) {
				drawnAtScale = true;
				if (rule.getRuleFilterExpression() != null)
					conditions.add(new WhereCondition(rule.getRuleFilterExpression(), i, true));
			}
		}
		// A layer that no rule draws at this scale cannot be seen on the map, so nothing is
		// identified in it.
		if (!drawnAtScale)
			return new ArrayList<IdentifiedGeometryObject>();

		LayerVectorAttributeType spatialColumnType = null;
		List<String> columns = new ArrayList<String>();
		// The Geometry column supplies the geometry type and is not selected as data. Visible
		// attributes become selected columns, and date columns are wrapped so that a null date
		// comes back as an empty string, e.g. "IFNULL(date(D), '') as D" keeps the alias D for
		// reading the value back.
		for (LayerVectorAttribute a : layerData.getAttributes()) {
			if ("Geometry".equalsIgnoreCase(a.getColumnName())) {
				spatialColumnType = a.getTypeEnum();
			} else if (a.isVisible()) {
				if (LayerVectorAttributeType.DATE.equals(a.getTypeEnum()))
					columns.add("IFNULL(date(" + a.getColumnName() + "), '') as " + a.getColumnName());
				else
					columns.add(a.getColumnName());
			}
		}
		// the forest layers a package fills are registered without attributes: their geometry is the layer's type
		for (LayerVectorAttributeType type : LayerVectorAttributeType.values()) {
			// Only applies when no Geometry attribute was found. It takes the enum constant whose
			// name equals the layer's type string, provided that constant is a geometry type; once
			// one is set, the null check stops later matches.
			if (spatialColumnType == null && type.name().equals(layerData.getType())
					&& LayerVectorAttributeType.isGeometryAttribute(type))
				spatialColumnType = type;
		}
		// Without a geometry type no object can be built, so the layer is skipped.
		if (spatialColumnType == null)
			return new ArrayList<IdentifiedGeometryObject>();

		// The search extent is in the map CRS and the layer's data is in its own CRS, so both are
		// passed to the query. A null answer is treated as no rows.
		List<GeometryWithDataRow> rows = AMLDatabase.getInstance().getObjectForIdentification(mapCrs,
				layerData.getCrs(), searchExtent, columns, layerData.getDataTableName(), conditions);
		List<IdentifiedGeometryObject> result = new ArrayList<IdentifiedGeometryObject>();
		if (rows == null)
			return result;

		int layerCrs = layerData.getCrs();
		String proj4 = AMLDatabase.getInstance().getProj4StringFor(layerCrs);
		// Editable layers count as measurement layers. The monitoring check runs only for them,
		// because && skips the database lookup otherwise.
		boolean measurementLayer = layerData.canBeEdited();
		boolean monitoringLayer = measurementLayer
				&& QueryHelper.isMonitoringLayer(getHelper(), layerData.getDataTableName());
		for (GeometryWithDataRow row : rows) {
			IdentifiedGeometryObject object = new IdentifiedGeometryObject(row.geometry, row.objectId,
					row.layerName, mapLayer.getName(), layerCrs, proj4, spatialColumnType,
					measurementLayer, monitoringLayer);
			// Copies every layer attribute for which the row returns a non-null value, with the
			// attribute's display name and type.
			for (LayerVectorAttribute attr : layerData.getAttributes()) {
				String value = row.getColumnValue(attr.getColumnName());
				if (value != null)
					object.addAttribute(attr.getColumnName(), value, attr.getName(), attr.getTypeEnum());
			}
			result.add(object);
		}
		return result;
	}

	/**
	 * Keeps the objects within distance (map units) of the point; points are always kept, since
	 * their search box is already the finger's reach.
	 */
	static void filterByDistance(List<IdentifiedGeometryObject> objects, MapPoint mapPoint, double distance) {
		// Geometry.distance is 0 for a point inside a polygon, so a tap inside an area keeps it.
		// Other lines and polygons are kept only when they lie within distance of the tap, since
		// the extent query alone can return objects whose box meets the search square but whose
		// shape does not. The list is cleared and refilled in place, so the caller's own list
		// changes.
		Point point = JtsGeometryHelper.createPoint(mapPoint);
		List<IdentifiedGeometryObject> kept = new ArrayList<IdentifiedGeometryObject>();
		for (IdentifiedGeometryObject object : objects) {
			if ("POINT".equalsIgnoreCase(object.getGeometry().getGeometryType())
					|| object.getGeometry().distance(point) <= distance)
				kept.add(object);
		}
		objects.clear();
		objects.addAll(kept);
	}

	/**
	 * A forest subarea is recognised by its layer name matching FArodes.GEOM_TABLE, ignoring case.
	 */
	static boolean isForestSubarea(IdentifiedGeometryObject object) {
		return FArodes.GEOM_TABLE.equalsIgnoreCase(object.getLayerName());
	}

	/**
	 * @return the forest address id (id_adres) of the wydz_pol row, or null
	 */
	static Integer readForestAddressId(long pkUid) {
		// Looks up the row by its PK_UID with a prepared statement; the bind index starts at 1. It
		// returns null when there is no row, when the column is null, or when the database throws
		// (the error is logged). The statement is closed in finally in each of these cases.
		try {
			Stmt stmt = AMLDatabase.getInstance().prepare("SELECT " + FArodes.GEOM_KEY_COLUMN + " FROM "
					+ FArodes.GEOM_TABLE + " WHERE PK_UID = ?");
			try {
				stmt.bind(1, pkUid);
				if (stmt.step() && stmt.column(0) != null)
					return stmt.column_int(0);
			} finally {
				stmt.close();
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, e.toString());
		}
		return null;
	}

	/**
	 * What a tap found: the objects to list, and the first forest subarea with its address id.
	 */
	static class SearchResult {
		/**
		 * An ArrayList because showResult puts it into the dialog's Bundle with
		 * putParcelableArrayList.
		 */
		final ArrayList<IdentifiedGeometryObject> objects = new ArrayList<IdentifiedGeometryObject>();
		IdentifiedGeometryObject subarea;
		/**
		 * Stays null when no subarea was found or its id could not be read, and showResult then
		 * does not open the forest information.
		 */
		Integer subareaAddressId;
	}

	/**
	 * Sorts the objects found: forest subareas apart from the objects to list. The forest layers
	 * under a subarea (forest district, range, compartment) are not listed with it.
	 */
	static SearchResult sortFound(List<IdentifiedGeometryObject> found) {
		// Only the first subarea is kept and later ones are dropped. When there is a subarea,
		// every object that is not on a measurement layer is removed, walking backwards so that
		// removals do not shift indices still to be checked. For example, [district, subarea A,
		// survey S, subarea B] gives subarea A and objects [S]. The address id is read here, on
		// the background thread.
		SearchResult result = new SearchResult();
		for (IdentifiedGeometryObject object : found) {
			if (isForestSubarea(object)) {
				if (result.subarea == null)
					result.subarea = object;
			} else {
				result.objects.add(object);
			}
		}
		if (result.subarea != null) {
			for (int i = result.objects.size() - 1; i >= 0; i--) {
				if (!result.objects.get(i).isMeasurementLayer())
					result.objects.remove(i);
			}
		}
		if (result.subarea != null)
			result.subareaAddressId = readForestAddressId(result.subarea.getItemId());
		return result;
	}

	/**
	 * Lists the objects found; when there are none to list, a forest subarea found opens its forest information.
	 */
	protected void showResult(SearchResult found) {
		// The tool may have been recycled while the search ran, and its map view must then not be
		// used.
		if (isRecycled())
			return;
		ArrayList<IdentifiedGeometryObject> objects = found.objects;
		IdentifiedGeometryObject subarea = found.subarea;
		Activity activity = (Activity) getMapView().getContext();
		if (!objects.isEmpty()) {
			// Every object found is listed, but only the first one is highlighted.
			markSelection(objects.get(0).getGeometry());
			IdentifiedObjectsInfoDialog dialog = new IdentifiedObjectsInfoDialog();
			Bundle args = new Bundle();
			args.putParcelableArrayList(IdentifiedObjectsInfoDialog.SEARCH_RESULT_KEY, objects);
			dialog.setArguments(args);
			dialog.show(activity.getFragmentManager(), INFO_DIALOG_TAG);
		} else if (subarea != null && found.subareaAddressId != null) {
			markSelection(subarea.getGeometry());
			Intent intent = new Intent(activity, ForestInfoActivity.class);
			intent.putExtra(ForestInfoActivity.KEY_DB_PATH, AppProperties.getInstance().getVectorDbPath());
			intent.putExtra(ForestInfoActivity.KEY_AROD_ID, found.subareaAddressId.intValue());
			intent.putExtra(ForestInfoActivity.KEY_APP_TYPE, ForestInfoActivity.AppType.FULL.toString());
			activity.startActivity(intent);
		} else {
			// Reached when nothing was found, and also when a subarea was found but its address id
			// is missing.
			Toast.makeText(activity, R.string.object_identification_no_gemetry, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reuses the selection layer when the geometry type matches and only clears it. Otherwise it
	 * replaces the layer with one styled for the new type, because a memory layer holds one
	 * geometry type. The map view is then invalidated to redraw the highlight.
	 */
	private void markSelection(Geometry geometry) {
		GeometryType type = JtsGeometryHelper.getGeometryType(geometry);
		if (selectionMemoryLayer != null && type == selectionLayerGeometryType) {
			selectionMemoryLayer.clear();
		} else {
			removeSelectionMemoryLayer();
			selectionLayerGeometryType = type;
			selectionMemoryLayer = getMapView().getTemporalLayers().addMemoryLayer(type,
					SelectionStyleHolder.getSelectionSymbolizerFor(getMapView().getContext(), type));
		}
		selectionMemoryLayer.addGeometry(geometry);
		invalidateMapView();
	}

	private void removeSelectionMemoryLayer() {
		if (selectionMemoryLayer == null)
			return;
		getMapView().getTemporalLayers().removeLayer(selectionMemoryLayer);
		selectionMemoryLayer.recycle();
		// Set to null so that the next markSelection builds a new layer instead of using the
		// recycled one.
		selectionMemoryLayer = null;
	}

	@Override
	protected void recycleTool() {
		super.recycleTool();
		// cancel(true) may interrupt the background thread. doInBackground also checks isCancelled
		// between layers, and a cancelled task runs onCancelled instead of onPostExecute.
		if (searchTask != null)
			searchTask.cancel(true);
		removeSelectionMemoryLayer();
	}

	private class SearchTask extends AsyncTask<Void, Void, SearchResult> {
		private final PointF pointF;

		SearchTask(PointF pointF) {
			this.pointF = pointF;
		}

		@Override
		protected void onPreExecute() {
			// Asks the map view to show a progress dialog. onPostExecute or onCancelled sends the
			// matching hide broadcast.
			Intent showIntent = new Intent("mapView:showProgressDialog");
			showIntent.putExtra("message", getMapView().getContext().getString(R.string.object_identification_in_progress));
			getMapComponent().getLocalBroadcastManager().sendBroadcast(showIntent);
		}

		@Override
		protected SearchResult doInBackground(Void... params) {
			MapViewSettings settings = MapComponent.getInstance().getMapViewSettings();
			MapPoint mapPoint = settings.mapCoordsFromScreenCoords(pointF.x, pointF.y);
			// Map units per screen pixel at the current zoom level.
			double resolution = settings.getMapReferenceSystem().getScaleResolution(settings.getScaleIndex());
			// The finger tolerance in map units. For example, a resolution of 0.5 units per pixel
			// on a density-2 screen gives 15 dp = 30 px, so the offset is 15 units and the search
			// square is 30 × 30 units around the tap.
			double offset = resolution * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fingerOffset, metrics);
			// The scale is derived from one tile: tileSize pixels spanning tileSize × resolution
			// map units at xdpi. searchLayer compares it with the style rules' scale ranges.
			double mapScale = AMLTileRenderer.countScale(settings.tileSize, settings.xdpi,
					new MapExtent(0, 0, settings.tileSize * resolution, 0), settings.getMapReferenceSystem());
			MapExtent searchExtent = new MapExtent(mapPoint.x - offset, mapPoint.y - offset,
					mapPoint.x + offset, mapPoint.y + offset);
			List<IdentifiedGeometryObject> result = new ArrayList<IdentifiedGeometryObject>();
			try {
				int mapCrs = AppProperties.getInstance().getSelectedMapCrs();
				for (MapLayer mapLayer : getVisibleVectorLayers()) {
					// Cancellation is checked between layers. Returning null leads to onCancelled,
					// so the result is never shown.
					if (isCancelled())
						return null;
					result.addAll(searchLayer(mapCrs, mapLayer, mapScale, searchExtent));
				}
			} catch (SQLException e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			} catch (IOException e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
			}
			filterByDistance(result, mapPoint, offset);
			return sortFound(result);
		}

		@Override
		protected void onPostExecute(SearchResult result) {
			MapComponent mapComponent = getMapComponent();
			// The tool's map component can be null, so the hide broadcast is skipped then;
			// showResult still runs and checks whether the tool was recycled.
			if (mapComponent != null)
				mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:hideProgressDialog"));
			showResult(result);
		}

		@Override
		protected void onCancelled(SearchResult result) {
			// recycle() has already let go of the tool's map component, so the shared one is used.
			MapComponent mapComponent = MapComponent.getInstance();
			if (mapComponent != null)
				mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:hideProgressDialog"));
		}
	}
}
