/*
 * Lets the user tap the map, finds a visible vector-layer object near the tap and sends the
 * object's address to the mTaks app. A touch starts MTaksShearchAsyncTask, which queries the
 * database off the UI thread and then filters the results. On the UI thread, lunchMTaks either
 * reports that nothing was found or highlights the first hit. The highlight blinks on a temporary
 * memory layer, and showResult then starts the mTaks activity. The showStarted flag blocks new
 * taps from the touch until the result has been handled. The mapNavigationMode flag switches
 * between identify mode and normal panning.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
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
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.GeometryWithDataRow;
import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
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

public class MtaksAddressIdentificationTool extends CustomMapToolBase implements View.OnTouchListener {
	static final boolean DEBUG = false;
	static final String TAG = ObjectIdentificationTool.class.getSimpleName();

	/**
	 * The mTaks launch intent is looked up by this package name and given this action, with the
	 * address string under MTAKS_ADDRESS_EXTRA.
	 */
	private static final String MTAKS_PACKAGE = "pl.com.jaldetra.mtaks";
	private static final String MTAKS_ACTION = "OPEN_ADDRESS";
	private static final String MTAKS_ADDRESS_EXTRA = "mtaks_address_extra";

	public static final String CENTER_POINT_PARAM = "centerPoint";
	public static final String SINGLE_SHOW_MODE_PARAM = "singleShowMode";
	/**
	 * Name of the attribute whose value is sent to mTaks as the address.
	 */
	private static final String ADR_LES = "adr_les";


	//touch tolerance in dp
	private static final int fingerOffset = 15;

	private ImageButton identifyObjectButton = null;

	/**
	 * Set in executeTool; calcFingerOffset and the style rule lookup read it, so they need the
	 * tool to have been started.
	 */
	private DisplayMetrics metrics = null;

	/**
	 * Geometry type that the current selectionMemoryLayer was created for; showSelectedRecord
	 * reuses the layer only while the type matches.
	 */
	private GeometryType selectionLayerGeometryType = null;
	private MemoryMapLayer<Geometry, Object> selectionMemoryLayer = null;

	private MTaksShearchAsyncTask searchTask;
	private boolean singleShowMode = false;
	/**
	 * True from an accepted touch until the result is handled, so onTouch ignores further taps in
	 * the meantime.
	 */
	private boolean showStarted = false;

	private boolean mapNavigationMode = false;

	/**
	 * The only layer name that getVisibleVectorLayers looks for.
	 */
	private static final String WYDZ_POL = "wydz_pol";

	public MtaksAddressIdentificationTool(boolean singleShowMode) {
		this.singleShowMode = singleShowMode;
	}

	/**
	 * Restores singleShowMode from the bundle written by onSaveInstanceState; it defaults to false
	 * if the key is absent.
	 */
	public MtaksAddressIdentificationTool(Bundle savedInstanceState) {
		super(savedInstanceState);
        this.singleShowMode = savedInstanceState.getBoolean(SINGLE_SHOW_MODE_PARAM, false);
	}

	/*
	 * Saves single show mode in instance state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SINGLE_SHOW_MODE_PARAM, this.singleShowMode);
	}

	/**
	 * Returns null unless the map view's context is a TaxusOrmLiteActivity, and the database
	 * queries below dereference it without a check.
	 */
	protected MetaDatabaseHelper getHelper() {
		Context context = getMapView().getContext();
		if(context instanceof TaxusOrmLiteActivity) {
			TaxusOrmLiteActivity activity = (TaxusOrmLiteActivity)context;
			return (MetaDatabaseHelper) activity.getHelper();
		} else {
			return null;
		}
	}

	protected DisplayMetrics getMetrics(){
		return this.metrics;
	}

	/**
	 * Converts the 15 dp touch tolerance to pixels and then to map units through the current scale
	 * resolution. For example, at density 2 it gives 30 px, and at a resolution of 0.5 map units
	 * per pixel that becomes 15 map units.
	 */
	protected double calcFingerOffset(MapViewSettings mapViewSettings) {
		double scale = mapViewSettings.getMapReferenceSystem().getScaleResolution(mapViewSettings.getScaleIndex());
		double fingerOffsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fingerOffset, this.metrics);
		return scale * fingerOffsetPx;
	}

	/**
	 * Computes the map scale from an extent one tile wide, measured in map units at the current
	 * scale index; the style rules are checked against this value.
	 */
	protected double calcMapScale(MapViewSettings mapViewSettings ) {
		return AMLTileRenderer.countScale(mapViewSettings.tileSize, mapViewSettings.xdpi,
				new MapExtent(0,0,mapViewSettings.tileSize
						*mapViewSettings.getMapReferenceSystem().getScaleResolution(mapViewSettings.getScaleIndex()),0),mapViewSettings.getMapReferenceSystem());
	}

	protected boolean isInSingleShowMode(){
		return this.singleShowMode;
	}

	protected void setShowStarted(boolean state){
		this.showStarted = state;
	}

	/**
	 * Joins map layers to VECTOR layers and keeps rows in the selected map or with a null map_id.
	 * The OR covers those two conditions, and the visible flag and the name WYDZ_POL are ANDed
	 * with it. The result is ordered by order_key, and the first row is returned, or null if no
	 * row matches.
	 */
	protected MapLayer getVisibleVectorLayers() throws SQLException{

		Dao<MapLayer, Integer> mapLayerDao = this.getHelper().getDaoFor(MapLayer.class);
		QueryBuilder<MapLayer, Integer> mapLayerQb = mapLayerDao.queryBuilder();

		Dao<Layer, Integer> layerDao = this.getHelper().getDaoFor(Layer.class);
		QueryBuilder<Layer, Integer> layerQb = layerDao.queryBuilder();
		layerQb.where().eq("type", Layer.LayerType.VECTOR.toString());
		int selectedMapId = AppProperties.getInstance().getSelectedMapId();

		return mapLayerQb
				.join(layerQb)
				.orderBy("order_key", true)
				.where()
				.eq("map_id", selectedMapId)
				.isNull("map_id")
				.or(2)
				.and()
				.eq("visible", true)
				.and()
				.eq("name", WYDZ_POL)
				.queryForFirst();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void searchForObject(float screenX, float screenY){

		Log.d(TAG, "Searching mTaks area");


		// If an earlier search is still pending or running, this tap only cancels it and no new
		// search is started.
		if(this.searchTask != null && this.searchTask.getStatus() != AsyncTask.Status.FINISHED){
			this.searchTask.cancel(true);
		} else {
			this.searchTask = new MTaksShearchAsyncTask(new PointF(screenX, screenY));

			// From Honeycomb on, the thread pool executor lets the search run alongside other
			// AsyncTasks instead of waiting in the serial queue.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				this.searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				this.searchTask.execute();
		}
	}

	/**
	 * Runs the spatial query for one layer within searchExtent, using the style filter conditions.
	 * Each returned row becomes an IdentifiedGeometryObject carrying its attributes. The result is
	 * null when the query gives null or no rows.
	 */
	protected List<IdentifiedGeometryObject> searchForGeometry(
			int mapCrs,
			MapLayer mapLayer,
			List<WhereCondition> whereConditionList,
			MapExtent searchExtent) {


		LayerVector layerData = (LayerVector)mapLayer.getLayer().getData();

		/*
		 * Current geometry type in this layer
		 */
		LayerVectorAttributeType spatialColumnType = null;

		/*
		 * Get list of visible columns for this layer
		 */
		List<String> querryColumnsList = new ArrayList<>();
		// Visible attributes are queried, and the Geometry column is picked up whatever its
		// visibility. DATE columns are wrapped so a null date comes back as an empty string under
		// the same column name. The Geometry column is not added to the list; only its type is
		// recorded.
		for(LayerVectorAttribute a : layerData.getAttributes()) {
			if(a.isVisible() || "Geometry".equalsIgnoreCase(a.getColumnName())) {
				if(LayerVectorAttributeType.DATE.equals(a.getTypeEnum())){
					querryColumnsList.add("IFNULL(date(" + a.getColumnName() + "), '') as " + a.getColumnName());
				} else if (!"Geometry".equalsIgnoreCase(a.getColumnName())) {
					querryColumnsList.add(a.getColumnName());
				} else {
					spatialColumnType = a.getTypeEnum();
				}
			}
		}

		if(spatialColumnType == null)
			throw new IllegalArgumentException("Layer with no geometry attribute cannot be identified (" + mapLayer.getName() + ")");

		List<GeometryWithDataRow> geometryRecords =
			AMLDatabase.getInstance().getObjectForIdentification(mapCrs,
				layerData.getCrs(),
				searchExtent,
				querryColumnsList,
				layerData.getDataTableName(),
				whereConditionList);

		if(geometryRecords == null)
			return null;

        int layerCrs;
        try {
            // The layer SRID comes from the metadata database, and the first record's geometry
            // SRID is used if that lookup throws. The SRID and proj4 string are computed once and
            // shared by every result object.
            layerCrs = QueryHelper.getVectorLayerSrid(this.getHelper(),  geometryRecords.get(0).layerName);
        } catch (SQLException e) {
            e.printStackTrace();
            layerCrs = geometryRecords.get(0).geometry.getSRID();
        }
        String proj4 = AMLDatabase.getInstance().getProj4StringFor(layerCrs);

		List<IdentifiedGeometryObject> result = new ArrayList<>();

		for(GeometryWithDataRow g : geometryRecords){
			IdentifiedGeometryObject ig = new IdentifiedGeometryObject(
					g.geometry,
					g.objectId,
					g.layerName,
					mapLayer.getName(),
					layerCrs,
					proj4,
					spatialColumnType,
					layerData.isEditable(),
					false
					);

			//Get attribute information
			for(LayerVectorAttribute attr : layerData.getAttributes()){

				String attrValue = g.getColumnValue(attr.getColumnName());
				if(attrValue != null) {

					ig.addAttribute(
							attr.getColumnName(),
							attrValue,
							attr.getName(),
							attr.getTypeEnum()
							);
				}
			}
			result.add(ig);
		}
		if(result.size() > 0)
			return result;

		return null;
	}

	/**
	 * A non-empty list is highlighted and passed on through showSelectedRecord. On an empty or
	 * null list, a toast is shown and, in single-show mode, the tool finishes. showStarted is
	 * reset so that taps are accepted again.
	 */
	protected void lunchMTaks(List<IdentifiedGeometryObject> resultList) {

		//At least one object was found

		if(resultList != null && resultList.size() >= 1){
			invalidateMapView();
			showSelectedRecord(resultList);
		} else {
			Toast.makeText(MapComponent.getInstance().getAppContext(),
					R.string.object_identification_no_gemetry, Toast.LENGTH_SHORT).show();
			if (singleShowMode) {
				finish();
			}
			showStarted = false;
		}
	}

	/**
	 * Drops polygons whose envelope exceeds the doubled map extent in both dimensions.
	 *
	 * @param resultList
	 * @param currentMapExtent
	 */
	protected void filterResultWithSize(List<IdentifiedGeometryObject> resultList,
			MapExtent currentMapExtent) {
		// The comparisons below use the extent as returned by expand(2), not the visible extent.
		currentMapExtent = currentMapExtent.expand(2);

		List<IdentifiedGeometryObject> newResultList = new ArrayList<>();

		for (int i = 0; i < resultList.size(); i++) {
			String geomType = resultList.get(i).getGeometry().getGeometryType();
			if (geomType.equalsIgnoreCase(GeometryType.MULTIPOLYGON.toString())
					|| geomType.equalsIgnoreCase(GeometryType.POLYGON.toString())) {
				Geometry geometry = resultList.get(i).getGeometry().getEnvelope();

				// A JTS envelope polygon lists its corners as (minx,miny), (minx,maxy),
				// (maxx,maxy), (maxx,miny). So corner 2 minus corner 0 gives the width, and corner
				// 1 minus corner 0 gives the height.
				Coordinate[] coordinatesEnvelope = ((Polygon) geometry).getCoordinates();
				double envelopeWidth = coordinatesEnvelope[2].x - coordinatesEnvelope[0].x;
				double envelopeHeight = coordinatesEnvelope[1].y - coordinatesEnvelope[0].y;
				// A polygon is kept if either its width or its height fits. For example, an
				// envelope of 500 by 50 inside an extent of 400 by 400 is kept, because its height
				// fits.
				if ((currentMapExtent.getWidth() >= envelopeWidth) || (currentMapExtent.getHeight() >= envelopeHeight)) {
					newResultList.add(resultList.get(i));
				}

			} else {
				newResultList.add(resultList.get(i));
			}
		}
		resultList.clear();
		resultList.addAll(newResultList);
	}

	protected void filterResultsWithDistance(List<IdentifiedGeometryObject> resultList, MapPoint mapPoint,
			double distanceThreshold) {

		List<IdentifiedGeometryObject> newResultList = new ArrayList<>();
		Point point = JtsGeometryHelper.createPoint(mapPoint);
		for (int i = 0; i < resultList.size(); i++) {
			if (resultList.get(i).getGeometry().getGeometryType().equalsIgnoreCase("POINT")) {
				newResultList.add(resultList.get(i));
			} else {
				if (resultList.get(i).getGeometry().distance(point) <= distanceThreshold) {
					newResultList.add(resultList.get(i));
				}
			}
		}
		resultList.clear();
		resultList.addAll(newResultList);

	}

	/**
	 * Launches mTaks with the address of the first identified object.
	 */
	protected void showResult(List<IdentifiedGeometryObject> resultList) {

		if (resultList.size() > 0) {
			if(!isRecycled()) {
				try {
					// Stays empty if the first object has no adr_les attribute, and mTaks is then
					// still started with an empty address.
					String itemName = "";
					for(IdentifiedGeometryObject.IdentifiedGeometryObjectAttribute attName : resultList.get(0).getAttributes()) {
						if ( attName.attributeName.equalsIgnoreCase( ADR_LES ) ) {
							itemName = attName.attributeValue;
							break;
						}
					}

					PackageManager manager = getMapComponent().getAppContext().getPackageManager();
					Intent mTaskIntent = manager.getLaunchIntentForPackage( MTAKS_PACKAGE );
					// A missing launch intent means the package is not installed. It is turned
					// into ActivityNotFoundException so that the same catch shows the "not
					// installed" toast.
					if (mTaskIntent == null) {
						throw new ActivityNotFoundException();
					}

					mTaskIntent.setAction( MTAKS_ACTION );
					mTaskIntent.putExtra( MTAKS_ADDRESS_EXTRA, itemName );
					// CLEAR_TOP and SINGLE_TOP bring an existing mTaks activity to the front
					// instead of stacking another. NEW_TASK is needed because the activity is
					// started from the application context.
					mTaskIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
					mTaskIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

					getMapComponent().getAppContext().startActivity( mTaskIntent );
				} catch (ActivityNotFoundException e) {
					Toast.makeText( getMapComponent().getAppContext(), getMapComponent().getAppContext().getString( R.string.mtaks_is_not_instaled ), Toast.LENGTH_SHORT ).show();
				}
			} else {
				// A recycled tool returns here without finishing and without resetting
				// showStarted.
				return;
			}
		}


		if (singleShowMode) {
			finish();
		}

		showStarted = false;
	}

	/**
	 * Replaces the toolbar content with one toggle button that switches between identify and
	 * navigation mode. In single-show mode no button is added and false is returned. Views without
	 * a toolbar are rejected with an exception.
	 */
	@Override
	public boolean addMapToolbarItems(MapViewBase mapView) {
		clearToolbar();

		if(mapView instanceof MapViewBaseWithToolbar) {
			if (singleShowMode) {
				return false;
			}

			//------------------identify objects button
			identifyObjectButton = addImageButtonToMapToolbar(
					(MapViewBaseWithToolbar) mapView,
					null,
					R.drawable.object_identification,
					false,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							MtaksAddressIdentificationTool.this.setOperationMode(!mapNavigationMode);
						}
					}, null);

			updateMapToolbarItems();

		} else
			throw new IllegalStateException("Cannot add map toolbar items to non MapViewToolbar instances");

		return super.addMapToolbarItems(mapView);
	}

	/**
	 * Called when tool is started.
	 */
	@Override
	protected void executeTool() {
		super.executeTool();
		// The display metrics must be loaded before any search, because calcFingerOffset and the
		// style rules use them.
		metrics = MapComponent.getInstance().getAppContext().getResources().getDisplayMetrics();

		// Switches back to identify mode if navigation mode had been set; setOperationMode changes
		// nothing when the mode is already false.
		if (!singleShowMode)
			setOperationMode(false); // start in identify mode

	}

	@Override
	public boolean isNavigationToolAllowed(MapToolType toolType) {
		// In identify mode only panning is blocked, so taps go to onTouch; the other navigation
		// tools stay allowed.
		return this.mapNavigationMode || toolType != MapToolType.PAN;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if(mapNavigationMode)
			return false;

		if(isRecycled())
			return false;

		if(showStarted)
			return false;

		// Only a single-finger press starts a search. Returning true consumes it, and showStarted
		// holds off further taps until the result is handled.
		if(event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {

			showStarted = true;
			showScreenPositionInfo(event.getX(), event.getY());

			return true;
		} else {
			return false;
		}
	}

    /**
     * Called when current tool should be removed.
     *
     * Overridden to release selection memory layer if any.
     *
     */
	@Override
	protected void recycleTool() {
		super.recycleTool();
		removeSelectionMemoryLayer();
	}

	/**
	 * Removes the layer from the map's temporal layers and recycles it. The field still refers to
	 * it afterwards.
	 */
	private void removeSelectionMemoryLayer() {
		if(selectionMemoryLayer == null)
			return;
		getMapView().getTemporalLayers().removeLayer(selectionMemoryLayer);
		selectionMemoryLayer.recycle();
	}

	/**
	 * Set identify toolbar operation mode.
	 *
	 * <p>
	 * If operation mode is in identify features mode, normal map navigation
	 * tools are not allowed.
	 * </p>
	 *
	 * @param operationModeNavigation
	 *            if true, identify mode is turn off and map navigation tools
	 *            can be used. If false, map navigation tools are not allowed.
	 */
	private void setOperationMode(boolean operationModeNavigation) {

		// The toolbar button is refreshed only when the mode actually changes.
		if(this.mapNavigationMode != operationModeNavigation) {
			this.mapNavigationMode = operationModeNavigation;
			updateMapToolbarItems();
		}
	}

	/*
	 * Starts searching for an object at the given screen position.
	 */
	public void showScreenPositionInfo(float screenX, float screenY) {
		searchForObject(screenX, screenY);
	}

	/**
	 * Shows the first found object on a selection memory layer and blinks it before showing the result.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showSelectedRecord(List<IdentifiedGeometryObject> resultList) {

		// The selection layer is styled per geometry type. It is cleared and reused when the type
		// matches, and otherwise replaced with a new layer for the new type.
		GeometryType selectedObjectGeometryType = JtsGeometryHelper.getGeometryType(resultList.get(0).getGeometry());

		if(selectionMemoryLayer != null && selectedObjectGeometryType==selectionLayerGeometryType) {
			selectionMemoryLayer.clear();
		} else {
			//remove old layer and add new
			removeSelectionMemoryLayer();
			selectionLayerGeometryType = selectedObjectGeometryType;
			addSelectionMemoryLayer();
		}

		//Add selected geometry to selection layer
		addGeometryToSelectionLayer(resultList.get(0).getGeometry());


		if(isRecycled()) return;

		//Show blinking in async task
		new AsyncTask<List<IdentifiedGeometryObject>, Void, List<IdentifiedGeometryObject>>()
		{
			@Override
			protected void onPreExecute() {
				ScreenOrientationHelper.lockScreenOrientation((Activity)getMapView().getContext());
			}

			@Override
			protected List<IdentifiedGeometryObject> doInBackground(List<IdentifiedGeometryObject>... socketId) {

				blinkSelectionLayer();
				return socketId[0];
			}

			@Override
			protected void onPostExecute(List<IdentifiedGeometryObject> socketId) {
				try {
					showResult(socketId);
				} finally {
					ScreenOrientationHelper.unlockScreenOrientation((Activity)getMapView().getContext());
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resultList);
	}

	/**
	 * Sleeps about 900 ms in total: it hides the highlight, shows it again and then clears it,
	 * redrawing after each step. An interrupt logs a warning and skips the remaining steps.
	 */
	private void blinkSelectionLayer() {
		if(isRecycled()) return;

		try {
			Thread.sleep(300);
			selectionMemoryLayer.setVisible(false);
			invalidateMapView();
			Thread.sleep(300);
			selectionMemoryLayer.setVisible(true);
			invalidateMapView();
			Thread.sleep(300);
			selectionMemoryLayer.clear();
			invalidateMapView();
		} catch (InterruptedException e) {
			Log.w(tag,"InterruptedException: " +  e.getMessage());
		}
	}

	private void addGeometryToSelectionLayer(Geometry geometry) {
		selectionMemoryLayer.addGeometry(geometry);
		invalidateMapView();
	}

	/**
	 * Reads selectionLayerGeometryType for both the layer and its symbolizer, so that field must
	 * be set before this call.
	 */
	private <T extends Geometry> void addSelectionMemoryLayer() {
		selectionMemoryLayer = getMapView().getTemporalLayers().addMemoryLayer(
			selectionLayerGeometryType,
			SelectionStyleHolder.getSelectionSymbolizerFor(getMapView().getContext(),selectionLayerGeometryType));
	}


	private void updateMapToolbarItems() {
		if(isRecycled()) return;
		// The button is shown selected while identify mode is on.
		identifyObjectButton.setSelected(!mapNavigationMode);
	}

	/**
	 * Groups a map layer with its filter conditions and a style flag.
	 */
	public class MapLayerToIdentify {
		public final MapLayer mapLayer;
		public final List<WhereCondition> whereCondition;
		public final boolean styleWithoutFill;

		public MapLayerToIdentify(MapLayer mapLayer, List<WhereCondition> whereCondition, boolean styleWithoutFill) {
			this.mapLayer = mapLayer;
			this.whereCondition = whereCondition;
			this.styleWithoutFill = styleWithoutFill;
		}
	}

	/**
	 * Runs one identification from a screen point. onPreExecute shows a progress dialog through a
	 * local broadcast, doInBackground queries and filters the data, and onPostExecute hides the
	 * dialog and passes the result to lunchMTaks.
	 */
	private class MTaksShearchAsyncTask extends AsyncTask<Void, Void, List<IdentifiedGeometryObject>> {

		private final PointF pointF;

		public MTaksShearchAsyncTask(PointF pointF) {
			this.pointF = pointF;
		}

		@Override
		protected List<IdentifiedGeometryObject> doInBackground(Void... params) {

			MapViewSettings mapViewSettings = MapComponent.getInstance().getMapViewSettings();
			MapPoint mapPoint = mapViewSettings.mapCoordsFromScreenCoords(pointF.x, pointF.y);
			double fingerOffsetMap = calcFingerOffset(mapViewSettings);
			double currentMapScale = calcMapScale(mapViewSettings);

			// A square of twice the finger offset centred on the tap. For example, a tap at (1000,
			// 2000) with an offset of 15 searches from (985, 1985) to (1015, 2015).
			MapExtent pointAreaExtent =
					new MapExtent(mapPoint.x - fingerOffsetMap,
							mapPoint.y - fingerOffsetMap,
							mapPoint.x + fingerOffsetMap,
							mapPoint.y + fingerOffsetMap);

			try {

				int mapCrs = AppProperties.getInstance().getSelectedMapCrs();

				MapLayer mapLayerFromDatabase = getVisibleVectorLayers();
				if (mapLayerFromDatabase == null)
					return null;

				// Called with the layer before searchForGeometry casts that layer's data to
				// LayerVector.
				QueryHelper.getLayerData(getHelper(), mapLayerFromDatabase.getLayer());

				List<WhereCondition> whereConditionArrayList = new ArrayList<>();

				List<Rule> rules = SldHelper.getRulesForStyle(MapComponent.getInstance().getAppContext(),
						mapLayerFromDatabase.getStyle(),
						metrics);

				boolean setStyleWithoutFill = false;
				// Each style rule that fits the current scale and has a filter expression becomes
				// a WhereCondition tagged with the rule's index.
				for (int i = 0; i < rules.size(); i++) {
					Rule rule = rules.get(i);
					if (!setStyleWithoutFill) {
						if (rule.checkIfScaleFits((float) currentMapScale)) {
							setStyleWithoutFill = true;
						}
					}

					if (rule.checkIfScaleFits((float) currentMapScale) && rule.getRuleFilterExpression() != null) {
						whereConditionArrayList.add(new WhereCondition(rule.getRuleFilterExpression(), i, true));
					}
				}

                List<IdentifiedGeometryObject> result;

                result = searchForGeometry(mapCrs, mapLayerFromDatabase, whereConditionArrayList, pointAreaExtent);
                // The size filter runs first against the visible map extent, then the distance
                // filter against the tap point using the same offset as the search square.
                if (result != null) {
                    filterResultWithSize(result, mapViewSettings.getMapExtent());
                    filterResultsWithDistance(result, mapPoint, fingerOffsetMap);
                }

                return result;
			} catch (SQLException e) {
				Log.e(TAG,e.getMessage());
			} catch (IOException e){
				Log.e(TAG,e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {

			ScreenOrientationHelper.lockScreenOrientation((Activity) getMapView().getContext());

			Intent showIntent = new Intent("mapView:showProgressDialog");
			showIntent.putExtra("message", getMapComponent().getAppContext().getString(R.string.object_identification_in_progress));
			// The progress dialog is driven only through local broadcasts; onPostExecute sends the
			// matching hide message.
			getMapComponent().getLocalBroadcastManager().sendBroadcast(showIntent);
			ScreenOrientationHelper.lockScreenOrientation((Activity) getMapView().getContext());

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<IdentifiedGeometryObject> result) {
			ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView().getContext());

			// The tool may be recycled by now and hold no map component, so the shared one is used.
			MapComponent mapComponent = MapComponent.getInstance();
			if(mapComponent != null) mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:hideProgressDialog"));

			lunchMTaks(result);

			ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView().getContext());
		}
	}

	@Override
	public void onBackPressed() {
		// The back button stops the whole tool rather than only leaving identify mode.
		stopCustomTool();
	}
}
