/*
 * Keeps a cache of the visible go-to objects (points, multilines, multipolygons) projected into
 * the current map CRS, lets a short single-finger tap pick the nearest one and open its options
 * dialog, and shows distance and bearing to the selected object in an info panel. refreshView
 * rebuilds visibleObjectsCache together with objectsIdMapping (type, then gotoObjectId, then cache
 * index), and getSelectedPoint reads both, so selection lookups reflect the last refresh. A map
 * change first rebuilds the CRS transformations and then refreshes. Local broadcasts with "goto:"
 * actions open the list, edit, new-object and remove dialogs. recycle undoes the listener and
 * receiver registrations made in the constructor.
 */
package pl.com.norveno.android.mapview.delegates;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.geo.DistanceBearing;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.gotoobjects.GotoObjectListDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;
import pl.com.norveno.android.mapview.drawings.GotoPointInfoPanel;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

/**
 * <p>
 * Manages GUI for setting and displaying go-to objects (points, lines and polygons).
 * </p>
 */
public class GotoPointGUIManager implements View.OnTouchListener, Recyclable {
	
	private static final String TAG = "GotoPointGUIManager";
	private static final boolean DEBUG = false;

	/**
	 * <p>
	 * in 0..255 range.<br>
	 * <code>GOTO_POINT_OPACITY = 128</code> means, that each goto point will be drawn with 50% opacity (ie., 128/255)
	 * </p>
	 */
	private final static int    GOTO_POINT_OPACITY   = 128;

	private final MapComponent                 mapComponent;
	private final GotoObjectMapComponent gotoPointComponent;
	private final MapView                      mapView;

	/**
	 * Holds objects already in map coordinates and is rebuilt by every refreshView; while it is
	 * empty, onTouch ignores every event.
	 */
	private List<MLasGotoObject> visibleObjectsCache		= null;
	/**
	 * Ids are looked up per type, so a point and a polygon may share the same gotoObjectId without
	 * clashing.
	 */
	private final HashMap<MLasGotoObjectType, SparseIntArray> objectsIdMapping;
	/**
	 * Map CRS to WGS-84, used before measuring distance and bearing; null while the map itself is
	 * WGS-84 and before the first map change.
	 */
	private SRSTransformation 			 srsTransformation		= null;
	/**
	 * WGS-84 to map CRS, used to place the GPS position on the map; null under the same conditions
	 * as srsTransformation.
	 */
	private SRSTransformation 			 wgsToMapTransformation	= null;

	private final Object          pointsLayerLock      = new Object();

	/**
	 * True when the last refresh left at least one object in the cache.
	 */
	private boolean               enableGotoDrawing    = false;

	private final GotoPointInfoPanel    gotoPointInfoPanel;

	/**
	 * Tap tolerance in pixels from a dimension resource; it is converted to map units on every
	 * touch-down, so it follows the current zoom.
	 */
	private final Float           searchDistancePix;

	/**
	 * (-1,-1) marks that no tap is in progress.
	 */
	private final PointF 		   touchDownScreenPoint = new PointF(-1,-1);
	/**
	 * Object hit at touch-down; null when nothing was hit or the hit id is at or beyond the
	 * component limit.
	 */
	private MLasGotoObjectSelection touchDownObjectId    = null;
	private boolean               touchDownSuccess     = false;
	private boolean 			   touchMoveMode         = false;

    /**
     * Compared with the time of ACTION_UP to decide whether the touch counts as a tap.
     */
    long touchDownTime;

	/**
	 * Magnifier settings saved by showMapMagnifier; both are non-null only while the magnifier has
	 * been switched on here.
	 */
	private MapViewMagnifier.PreviewSource    originalPreviewSource = null;
	private MapViewMagnifier.VisibilityMode   originalVisibilityMode = null;

	private boolean recycled = false;

	private final MapComponent.OnMapChangeListener onMapChangeListener = new MapComponent.OnMapChangeListener(){
		@Override
		public void onMapChange(int mapChange) {
			// Transformations are updated before refreshing because refreshView calls
			// updateGotoPointInfoPanel, which would otherwise measure with the previous CRS.
			updateSRSTransformation();
			refreshView(false);
		}	
	};

	/**
	 * Registers itself as a touch listener, a map change listener and one receiver under four
	 * action filters. The cache stays empty until the first refreshView, so touches are ignored
	 * until then.
	 */
	public GotoPointGUIManager(MapView mapView, MapComponent mapComponent) {

		this.mapComponent = mapComponent;
		this.mapView = mapView;

		gotoPointComponent = mapComponent.getGotoPointComponent();
		visibleObjectsCache = new ArrayList<>();
		objectsIdMapping = new HashMap<>();
		gotoPointInfoPanel = new GotoPointInfoPanel(mapView.getContext(), mapView);
		mapView.addOnTouchListener(this);

		searchDistancePix = mapView.getResources().getDimension(R.dimen.goto_object_search_radius);
		
		mapComponent.registerOnMapChangeListener(onMapChangeListener);
		
		// The same receiver object is registered once per action; a single unregisterReceiver in
		// recycle removes all of these registrations.
		mapComponent.getLocalBroadcastManager().registerReceiver(gotoPointReceiver, new IntentFilter("goto:showGotoListDialog"));
		
		mapComponent.getLocalBroadcastManager().registerReceiver(gotoPointReceiver, new IntentFilter("goto:showEditDialog"));
		
		mapComponent.getLocalBroadcastManager().registerReceiver(gotoPointReceiver, new IntentFilter("goto:showRemoveDialog"));
		
		mapComponent.getLocalBroadcastManager().registerReceiver(gotoPointReceiver, new IntentFilter("goto:centerToPoint"));
	}

	public boolean enableDrawing() {
		return enableGotoDrawing;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets other touch listeners handle the event when there is nothing to
		// hit.
		if (visibleObjectsCache == null || visibleObjectsCache.size() == 0){
			return false;
		}

		// Multi-touch events are never handled here and fall through to return false.
		if (event.getPointerCount() == 1) {
			// search existing points
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				updateTouchDownTime();
				// The result tells whether an object lies within the tap tolerance.
				touchDownSuccess = onTouchDown(event.getX(), event.getY());
				return touchDownSuccess;
			case MotionEvent.ACTION_UP:
				// A release that comes after more than 200 ms falls through and returns false; its
				// touch-down state is left untouched until the next ACTION_DOWN overwrites it.
				if(wasTouchShort()){ // identify as the dedicated point selection tap
					try {
						return onTouchUp(event.getX(), event.getY());
					} finally {
						touchDownSuccess = false;
						touchDownObjectId = null;
						touchDownScreenPoint.set(-1, -1);	
					}
				}else{
					break;
				}
			case MotionEvent.ACTION_MOVE:
				// Because isTouchMoveAllowed returns false, this currently returns false for every
				// move.
				return onTouchMove(event.getX(), event.getY());
			case MotionEvent.ACTION_CANCEL:
				// as we don't know when it happens, leave all currently selected objects as they are
			}
		}
		return false;
	}

	private void updateTouchDownTime() {
		touchDownTime = System.currentTimeMillis();
	}

	private boolean wasTouchShort() {
		 // For example, a release 150 ms after touch-down is short and counts as a tap, while one
		 // after 250 ms is not.
		 return (System.currentTimeMillis()-touchDownTime)<=200;
	}

	public int getGotoPointsCount() {
		// Counts the objects kept by the last refresh, not all stored objects.
		return visibleObjectsCache.size();
	}

	/**
	 * Switches to move mode once the finger has left the touch-down point by more than
	 * searchDistancePix. With a 30 px tolerance, a move from (100,100) to (130,141) covers about
	 * 50.8 px, so move mode starts and the magnifier is shown.
	 */
	private boolean onTouchMove(float x, float y) {
		if (!isTouchMoveAllowed()) {
			return false;
		}

		if(!touchDownSuccess){
			return false;
		}
		if (touchDownObjectId == null) {
			return false;
		}

		// activate touch move if distance between touch start (and OBJECT) and actual touch location
		// is larger than "searchDistancePix"
		if (!touchMoveMode &&
				(float) GeometryUtility.distance(touchDownScreenPoint.x, touchDownScreenPoint.y, x, y) > searchDistancePix) {
			touchMoveMode = true; // no number selection now

			// activate map magnifier for accurate point placing
			showMapMagnifier(mapView);
		}

		return true;
	}

	private boolean onTouchUp(float x, float y) {

		// The magnifier is restored before any early return, so it never stays in touch-point mode
		// after the finger lifts.
		restoreMapMagnifier(mapView);

		if (touchDownObjectId == null) {
			return false;
		}

		// A drag ends without opening the options dialog.
		if (touchMoveMode) {
			return true;
		}

		GotoPointDialogs.showPointOptionsDialog(gotoPointComponent, mapView, touchDownObjectId.id, touchDownObjectId.type);

		return true;
	}

	/**
	 * Converts the tap tolerance and the tap position to map units and searches the cache. It
	 * throws when the screen position cannot be mapped to map coordinates.
	 */
	private boolean onTouchDown(float x, float y) {

		touchMoveMode = false; // default until touch-move will report different
		MapViewSettings mapViewSettings = mapComponent.getMapViewSettings();


		double searchDistanceMapUnits = mapViewSettings.mapOffsetFromScreenOffset(searchDistancePix);

		MapPoint searchPoint = mapViewSettings.mapCoordsFromScreenCoords(x, y);
		if (searchPoint == null) {
			throw new IllegalStateException("Search point cannot be a null reference.");
		}

		final MLasGotoObjectSelection result = findNearestObject(searchPoint.x, searchPoint.y, searchDistanceMapUnits);

		if (result != null) {
			touchDownObjectId = result;
		}

		// The down position is recorded even on a miss, since onTouchMove measures drag distance
		// from it.
		touchDownScreenPoint.set(x, y);

		// An id at or beyond the component limit counts as a miss; with a limit of 50, id 50 is
		// rejected while id 49 is accepted.
		if(result == null || result.id >= gotoPointComponent.getMaxGotoObjectsLimit()){
			touchDownObjectId = null;
			return false;
		}
		return true;

	}

	/**
	 * Scans the cache linearly using JTS Geometry.distance, which is zero when the point lies on a
	 * line or inside a polygon. Ties keep the earlier object because of the strict comparison;
	 * with a radius of 5 and distances 7, 3, 3, the second object wins. The result carries the
	 * object id and type, not the cache index.
	 */
	private MLasGotoObjectSelection findNearestObject(double x, double y, double searchRadiusMapUnits){

		com.vividsolutions.jts.geom.Point searchPoint = JtsGeometryHelper.createPoint(x, y);

		Double nearestDistance = null;
		MLasGotoObject nearestObject = null;

		for(int idx = 0; idx < visibleObjectsCache.size(); idx++){

			MLasGotoObject obj = visibleObjectsCache.get(idx);

			double currentDistance = obj.geometry.distance(searchPoint);

			if((currentDistance <= searchRadiusMapUnits) && (nearestDistance == null || currentDistance < nearestDistance)) {
				nearestObject = obj;
				nearestDistance = currentDistance;
			}		

			// if already found a zero-distance object (i.e., lying exactly under) - stop processing with this one
			if (nearestObject != null && nearestDistance == 0.0) {
				break;
			}
		}

		if (nearestObject != null){
			return new MLasGotoObjectSelection(nearestObject.gotoObjectId, nearestObject.type);
		}else{
			return null;
		}

	}

	/**
	 * Activate the map magnifier for accurate goto point manipulation.
	 */
	private void showMapMagnifier(MapView mapView) {
		MapViewMagnifier mapMagnifier = mapView.getMagnifier();
		// The current modes are saved so that restoreMapMagnifier can bring them back after the
		// drag.
		originalPreviewSource = mapMagnifier.getPreviewSource();
		originalVisibilityMode = mapMagnifier.getVisibilityMode();

		mapMagnifier.setPreviewSource(MapViewMagnifier.PreviewSource.TOUCH_POINT);
		mapMagnifier.setVisibilityMode(MapViewMagnifier.VisibilityMode.VISIBLE);
	}

	/**
	 * Restore the previous map magnifier modes (visibility and preview mode).
	 */
	private void restoreMapMagnifier(MapView mapView) {
		// Clearing the saved values afterwards makes a second call do nothing.
		if (originalVisibilityMode != null || originalPreviewSource != null) {
			MapViewMagnifier mapMagnifier = mapView.getMagnifier();
			mapMagnifier.setVisibilityMode(originalVisibilityMode);
			mapMagnifier.setPreviewSource(originalPreviewSource);
			originalVisibilityMode = null;
			originalPreviewSource = null;
		}
	}

	public boolean isTouchMoveAllowed() {
		// no gesture recognition for touch move for gotoPoints feature
		return false;
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public void recycle() {
		// Removes both registrations made in the constructor before marking the instance as
		// recycled.
		mapComponent.unregisterOnMapChangeListener(onMapChangeListener);
		
		mapComponent.getLocalBroadcastManager().unregisterReceiver(gotoPointReceiver);
		
        gotoPointInfoPanel.recycle();
        this.recycled = true;
	}

	/**
	 * @return Returns the currently selected GOTO object from the visible objects cache,
	 *         or null if there is no selection.
	 */
	public MLasGotoObject getSelectedPoint() {
		// The component holds the selection as an id and type; these are translated through
		// objectsIdMapping into a cache index. The result is null when the selected object was
		// hidden or skipped for its CRS in the last refresh.
		MLasGotoObjectSelection sel = gotoPointComponent.getSelection();
		if (sel != null) {
			SparseIntArray typeMapping = objectsIdMapping.get(sel.type);
			int internalId = -1;
			if(typeMapping != null && typeMapping.size() > 0) {
				internalId = typeMapping.get(sel.id, -1);
			}
			
			if (internalId >= 0 && internalId < visibleObjectsCache.size()) {
				return visibleObjectsCache.get(internalId);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Retrieves visible GOTO objects from MLAS file and reprojects them to current map reference system.
	 * 
	 * If current map projection is not WGS-84, then objects are cached into temp map reference system.
	 * 
	 * @param centerToSelected If <code>true</code> then map view will be centered to selected
	 *        object.
	 */
	public void refreshView(boolean centerToSelected) {
		// A projection id of 0 or less means the map CRS is not loaded yet; the list then stays
		// empty, the cache is cleared and drawing is disabled.
		int currentMapProjectionId = AppProperties.getInstance().getSelectedMapCrs();

		// skip refreshing when map projection wasn't loaded yet
		List<MLasGotoObject> objectsFromMlas = new ArrayList<>();
		if (currentMapProjectionId > 0) {
			objectsFromMlas = gotoPointComponent.getAllVisibleObjects();
		}

		objectsIdMapping.clear();
		visibleObjectsCache.clear();

		SRSTransformation transform = null;
		// A WGS-84 to map CRS transformation is built on each refresh, but only when the map is
		// not WGS-84.
		if (currentMapProjectionId != SpatialReferenceSystem.WGS84.srid) {
			transform = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, currentMapProjectionId);
		}

		for (MLasGotoObject objFromMlas : objectsFromMlas) {
			// check if object is wgs-84 or crs is same as map crs
			if (!ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(objFromMlas.geometry, currentMapProjectionId)) {
				continue;
			}

			// When reprojection is needed, a new MLasGotoObject with the transformed geometry is
			// cached, leaving the stored object unchanged; each type needs its own cast for the
			// transform call.
			switch(objFromMlas.type){
			case POINT:
				if (transform != null) { // transformation from wgs-84 is needed
					MLasGotoObject tempGotoPoint = new MLasGotoObject(
							objFromMlas.gotoObjectId,
							objFromMlas.description,
							objFromMlas.createTimestamp,
							transform.getTransformation().transform((Point) objFromMlas.geometry),
							objFromMlas.visible,
							objFromMlas.objectNumber,
							MLasGotoObjectType.POINT);
					visibleObjectsCache.add(tempGotoPoint);
				
				} else { 
					visibleObjectsCache.add(objFromMlas);
				
				}
				break;
			case MULTILINESTRING:
				if (transform != null) { // transformation from wgs-84 is needed
					MLasGotoObject tempGotoPoint = new MLasGotoObject(
							objFromMlas.gotoObjectId,
							objFromMlas.description,
							objFromMlas.createTimestamp,
							transform.getTransformation().transform((MultiLineString) objFromMlas.geometry),
							objFromMlas.visible,
							objFromMlas.objectNumber,
							MLasGotoObjectType.MULTILINESTRING);
					visibleObjectsCache.add(tempGotoPoint);
				} else { 
					visibleObjectsCache.add(objFromMlas);
				}
				break;
			case MULTIPOLYGON:
				if (transform != null) { // transformation from wgs-84 is needed
					MLasGotoObject tempGotoPoint = new MLasGotoObject(
							objFromMlas.gotoObjectId,
							objFromMlas.description,
							objFromMlas.createTimestamp,
							transform.getTransformation().transform((MultiPolygon) objFromMlas.geometry),
							objFromMlas.visible,
							objFromMlas.objectNumber,
							MLasGotoObjectType.MULTIPOLYGON);
					visibleObjectsCache.add(tempGotoPoint);
				} else { 
					visibleObjectsCache.add(objFromMlas);
				}
				break;
			default:
				break;
			}
			//Build indexing of objects
			int indexNumber = visibleObjectsCache.size()-1;
			// Per-type mappings are created on first use, and a repeated id within one type
			// overwrites the earlier index. For example, P4, L4, P9 give the cache [P4, L4, P9],
			// with POINT {4→0, 9→2} and MULTILINESTRING {4→1}.
			SparseIntArray typeMapping = objectsIdMapping.get(objFromMlas.type);
			if (typeMapping != null) {
				objectsIdMapping.get(objFromMlas.type).put(objFromMlas.gotoObjectId, indexNumber);
			}else {
				typeMapping = new SparseIntArray();
				typeMapping.put(objFromMlas.gotoObjectId, indexNumber);
				objectsIdMapping.put(objFromMlas.type, typeMapping);
			}
		}

		enableGotoDrawing = getGotoPointsCount() > 0;

		// The selected object may have moved or disappeared, so its distance and bearing are
		// recomputed.
		updateGotoPointInfoPanel();

		mapView.getMapComponent().clearMemoryCache(true);

        if(centerToSelected) {
            // Centering runs after the rebuild so that it looks up the selected object in the
            // fresh cache.
            zoomToSelectedObject();
        }
        mapView.invalidateView();

	}

	/**
	 * Move map view to selected object
	 */
	private void zoomToSelectedObject() {
		MLasGotoObject selectedObject = getSelectedPoint();

		if (selectedObject == null) {
			return;
		}

        // The centroid is in the cache's map coordinates; for a point object it is the point
        // itself.
        Point centerPixels = selectedObject.geometry.getCentroid();
        
        mapComponent.centerMapTo(centerPixels.getX(), centerPixels.getY());
	}

	public void updateGotoPointInfoPanel() {
		final MLasGotoObject gotoPoint = getSelectedPoint();
		if (gotoPoint == null) {
			gotoPointInfoPanel.clearInfo();
		} else {
			
			// The start and the destination are both in map coordinates; the destination is chosen
			// by the object relative to that start.
			Coordinate starting = getStartingCoordinate(mapComponent.getGpsComponent(), mapComponent.getMapViewSettings());

			Coordinate dst = gotoPoint.getDestinationPoint(JtsGeometryHelper.createPoint(starting.x, starting.y));
			
			
			// Both coordinates are converted to WGS-84 before measuring, so the measurement always
			// receives WGS-84 values whenever the transformation exists.
			if(srsTransformation != null){
				starting = srsTransformation.getTransformation().transform(starting);
				dst = srsTransformation.getTransformation().transform(dst);
			}
			
			DistanceBearing distBearing = MeasureHelper.calcAzimuthAndDistance(dst, starting);

			gotoPointInfoPanel.showInfo(distBearing);
		}
	}

	/**
	 * Returns the coordinate from which measurements to the selected object are calculated:
	 * the last valid GPS position if tracking is active, otherwise the map center.
	 */
	private Coordinate getStartingCoordinate(GpsMapComponent gpsMapComponent, MapViewSettings mapViewSettings) {
	
		// The GPS fix is used only when the GPS component exists, localization and tracking are
		// on, and the last packet is present and eligible for drawing. A fix outside the map CRS
		// falls through to the map centre.
		if(gpsMapComponent != null){
			if(gpsMapComponent.isLocalizationEnabled()){
				if(gpsMapComponent.isTrackingEnabled()){
					if(gpsMapComponent.getLastGpsPacket() != null) {
						if(GpsPacketValidator.isEligibleForDrawing(gpsMapComponent.getLastGpsPacket())){
							// Longitude becomes x and latitude becomes y.
							Point lastPointWgs = JtsGeometryHelper.createPoint(gpsMapComponent.getLastGpsPacket().longitude, gpsMapComponent.getLastGpsPacket().latitude);
							lastPointWgs.setSRID(SpatialReferenceSystem.WGS84.srid);
							if(wgsToMapTransformation == null){
								// Without a transformation the map is treated as WGS-84, so the
								// GPS coordinates are returned as they are.
								return JtsGeometryHelper.createCoordinate(lastPointWgs);
							}else{
								if(ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(lastPointWgs, wgsToMapTransformation.getDstSRID())){
									Point lastPointMap = wgsToMapTransformation.getTransformation().transform(lastPointWgs);
									return JtsGeometryHelper.createCoordinate(lastPointMap);
								}
							}
						}
					}
				}
			}
		}

		MapPoint center = mapViewSettings.getMapCenter();
		return new Coordinate(center.x, center.y);
	}

	private void updateSRSTransformation() {
		int currentMapProjectionId = AppProperties.getInstance().getSelectedMapCrs();
		// On a WGS-84 map both transformations are cleared, and the code that uses them then
		// passes coordinates through unchanged.
		if (currentMapProjectionId != SpatialReferenceSystem.WGS84.srid) {
			srsTransformation = new SRSTransformation(currentMapProjectionId, SpatialReferenceSystem.WGS84.srid);
			//trasformation WGS84 -> map CRS for temporary usage only
			if (wgsToMapTransformation == null || wgsToMapTransformation.getSrcSRID() != currentMapProjectionId) {
				wgsToMapTransformation = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, currentMapProjectionId);
			}
		} else {
			srsTransformation = null;
			wgsToMapTransformation = null;
		}
	}

	/**
	 * Broadcast receiver for goto object related actions.
	 */
	private BroadcastReceiver gotoPointReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Any action not starting with "goto:" is ignored.
			if (!intent.getAction().startsWith("goto:")) {
				return;
			}

			if("goto:showGotoListDialog".equals(intent.getAction())){
				showGotoListDialog();
			}else if("goto:showEditDialog".equals(intent.getAction())){
				// A pointId marks an edit of an existing object. Otherwise a new object is created
				// either from a map point or from a feature given by table and pkuid.
				if(intent.hasExtra("pointId")){
					int pointId = intent.getIntExtra("pointId", 0);
					GotoPointDialogs.showEditObjectDescriptionDialog(gotoPointComponent, mapView.getFragmentManager(), 
							(MLasGotoObjectType)intent.getSerializableExtra("objectType"), pointId);
				}else{
					if(intent.hasExtra("NEW_POINT_KEY")){
						MapPoint newGotoPoint = intent.getParcelableExtra("NEW_POINT_KEY");
						boolean selectNewObject = intent.getBooleanExtra("SELECT_NEW_OBJECT_KEY", false);
						// The SRID defaults to WGS-84 and the pkuid to -1 when the sender omits
						// them.
						int newGotoPointSrid = intent.getIntExtra("NEW_POINT_SRID_KEY", SpatialReferenceSystem.WGS84.srid);

						GotoPointDialogs.showNewPointDialog(mapView.getFragmentManager(), newGotoPoint, newGotoPointSrid, selectNewObject);
					}else if(intent.hasExtra("objectTable")){
						boolean selectNewObject = intent.getBooleanExtra("SELECT_NEW_OBJECT_KEY", false);
						MLasGotoObjectType type = (MLasGotoObjectType) intent.getSerializableExtra("objectType");
						String table = intent.getStringExtra("objectTable");
						long pkuid = intent.getLongExtra("objectPkuid", -1);

						GotoPointDialogs.showNewObjectDialog(mapView.getFragmentManager(), type, table, pkuid, selectNewObject);
					}
				}
			}else if("goto:showRemoveDialog".equals(intent.getAction())){
				// A missing pointId is read as 0.
				int pointId = intent.getIntExtra("pointId", 0);
				GotoPointDialogs.showRemovePointDialog(gotoPointComponent, mapView, pointId,
						(MLasGotoObjectType)intent.getSerializableExtra("objectType"));
			}else if("goto:centerToPoint".equals(intent.getAction())){
				intent.getIntExtra("pointId", 0);

			}
		}
	};


	/**
	 * Any existing list dialog is removed in the same transaction, so at most one instance is
	 * shown. commitAllowingStateLoss lets the commit go through even after the activity state is
	 * saved, at the cost that the change may be lost on restore.
	 */
	private void showGotoListDialog() {
		GotoObjectListDialog gotoListDialog = new GotoObjectListDialog();

		FragmentManager fm = mapView.getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		Fragment prevDialog = fm.findFragmentByTag(GotoObjectListDialog.TAG);
		if (prevDialog != null) {
			transaction.remove(prevDialog);
		}

		transaction.add(gotoListDialog, GotoObjectListDialog.TAG);
		transaction.commitAllowingStateLoss();
	}

}
