/*
 * Manages goto objects, which are stored points or references to database rows kept by a singleton
 * service, and tells the map to redraw after each change. Points requested from the map or from a
 * database row are not stored here: a broadcast opens an edit dialog, or a list dialog once three
 * objects exist, and addGotoPoint and addGotoObjectFromDb perform the actual insert. The selected
 * object is held both in the service and in the selection field. setSelection, setObjectVisibility
 * and setAllObjectsVisibility update both together, while refreshSelectedObjectId reloads the
 * field from the service.
 */
package pl.com.norveno.android.mapview.components;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectsService;
import pl.com.norveno.android.geo.MapUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

public class GotoObjectMapComponent 
	extends BroadcastingComponentBase 
	implements MapViewComponent
{
	/**
	 * Cap returned by getMaxGotoObjectsLimit. checkIfNewObjectCanBeAdded refuses once the count
	 * reaches 3, and the getAllObjects variants pass it as the list limit.
	 */
	private static final int MAX_GOTO_OBJECTS_LIMIT = 3;
	private static final String TAG = GotoObjectMapComponent.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	private final MapComponent mapComponent;
	private final MLasGotoObjectsService gotoObjectService;
	/**
	 * Cached selection, where null means nothing is selected.
	 */
	private MLasGotoObjectSelection selection = null;
	/**
	 * Set by startComponentInstance, cleared by stopComponentInstance, and reported by
	 * isComponentActive.
	 */
	private boolean isActive = false;
		
	public GotoObjectMapComponent(MapComponent mapComponent) {
		super(mapComponent.getLocalBroadcastManager());
		this.mapComponent = mapComponent;
		this.gotoObjectService = MLasGotoObjectsService.getInstance();
	}
	
	@Override
	public boolean isComponentActive() {
		return isActive;
	}

	/**
	 * Looks the id up as a POINT selection and returns an empty string when no object is found or
	 * when UTF-8 encoding fails. Throws GoToOutsideExtendException when the geometry lies outside
	 * the WGS84 full extent.
	 */
	public String prepareShareUrl(int objectId) throws GoToOutsideExtendException {
		try {
			MLasGotoObject object = gotoObjectService.findObjectById(
					new MLasGotoObjectSelection(objectId, MLasGotoObjectType.POINT));
			if (object == null) {
				Log.e(TAG, "Returning empty url because object not found: " + objectId);
				return "";
			}
			if (object != null 
					&& MapUtils.isPointInsideExtent(object.geometry, SpatialReferenceSystem.WGS84.getFullExtent()) == false) {
				throw new GoToOutsideExtendException();
			}
			final String encodedName = URLEncoder.encode(object.description, "UTF-8");
			Coordinate c = object.geometry.getCoordinate();
			return String.format(Locale.getDefault(),
			        mapComponent.getAppContext().getString(R.string.goto_share_url),
			        encodedName + "@" + c.y + "," + c.x);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Returning empty url because cannot encode: " + e.getMessage());
			return "";
		}
	}

	private void invalidateMapView() {
		mapComponent.invalidateMapView();
	}
	
	@Override
	protected void startComponentInstance(Context context) {
		this.isActive = true;
		super.startComponentInstance(context);
	}
	
	@Override
	public void stopComponentInstance() {
		this.isActive = false;
		super.stopComponentInstance();
	}
	
	public MLasGotoObjectSelection getSelection() {
		return selection;
	}

	public int getMaxObjectNumber() {
		return gotoObjectService.getMaxObjectNumber();
	}
	
	/**
	 * Sends the broadcast at once rather than through the delayed, coalescing broadcastIntent.
	 * Receivers get the zoomToActive flag as an extra.
	 */
	public void refreshObjectsOnMap(boolean zoomToActive) {
		final Intent intent = new Intent("mapView:refreshGoto");
		intent.putExtra("mapView:zoomToActive", zoomToActive);
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
	}
	
	/**
	 * Every getAllObjects variant first reloads the cached selection from the service.
	 * getAllVisibleObjects passes true where the other two pass false.
	 */
	public List<MLasGotoObject> getAllObjects(String srid) {
		refreshSelectedObjectId();
		return MLasGotoObjectsService.getAllObjects(getMaxGotoObjectsLimit(), false, srid);
	}

	public List<MLasGotoObject> getAllObjects() {
		refreshSelectedObjectId();
		return MLasGotoObjectsService.getAllObjects(getMaxGotoObjectsLimit(), false);
	}

	public List<MLasGotoObject> getAllVisibleObjects() {
		refreshSelectedObjectId();
		return MLasGotoObjectsService.getAllObjects(getMaxGotoObjectsLimit(), true);
	}
	
	public void refreshSelectedObjectId() {
		selection = gotoObjectService.getSelectedObjectId();
	}
	
	/**
	 * Screen coordinates become map coordinates in the currently selected map CRS, and the new
	 * point is requested with selection on. The refresh runs only when the edit dialog was
	 * requested, not when the limit was hit.
	 */
	public boolean addScreenPointAndSelect(float x, float y) {
		if (!addGotoPointOnScreen(x, y)) {
			return false;
		}
		refreshObjectsOnMap(false);
		return true;
	}
	
	/**
	 * Refuses once the count is at least 3. The toast is posted through a main-looper Handler so
	 * that it can be shown whichever thread calls this method.
	 */
	public boolean checkIfNewObjectCanBeAdded() {
		if (gotoObjectService.getAllObjectsCount() >= getMaxGotoObjectsLimit()) {
			new Handler(mapComponent.getAppContext().getMainLooper())
				.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mapComponent.getAppContext(), 
							R.string.goto_point_tool_warning_cannot_add_more_points, 
							Toast.LENGTH_LONG).show();
					}});
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only broadcasts an edit-dialog request carrying the point, its SRID and the select flag. At
	 * the limit it requests the list dialog and returns false instead. A null point throws before
	 * the limit is checked.
	 */
	private boolean addGotoPointFromMap(final MapPoint mapPoint, final int selectedMapCrs, final boolean selectNewObject) {	
		if (mapPoint == null) {
			throw new IllegalArgumentException("Map location cannot be a null reference.");
		}
		if (!checkIfNewObjectCanBeAdded()) {
			MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("goto:showGotoListDialog"));
			return false;
		}
		else {
			final Intent intent = new Intent("goto:showEditDialog");
			intent.putExtra("NEW_POINT_KEY", mapPoint);
			intent.putExtra("NEW_POINT_SRID_KEY", selectedMapCrs);
			intent.putExtra("SELECT_NEW_OBJECT_KEY", selectNewObject);
			MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
			return true;
		}
	}

	private boolean addGotoPointOnScreen(float x, float y) {
		return addGotoPointFromMap(mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(x, y), 
				AppProperties.getInstance().getSelectedMapCrs(), true);
	}

	/**
	 * Follows the same dialog flow, but names an existing row by table and key and reports nothing
	 * back.
	 */
	public void addGotoObject(String objectTableName, long objectPkUid, MLasGotoObjectType type, boolean selectNewObject) {
		if (!checkIfNewObjectCanBeAdded()) {
			MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("goto:showGotoListDialog"));
		}
		else {
			final Intent intent = new Intent("goto:showEditDialog");
			intent.putExtra("objectTable", objectTableName);
			intent.putExtra("objectPkuid", objectPkUid);
			intent.putExtra("SELECT_NEW_OBJECT_KEY", selectNewObject);
			intent.putExtra("objectType", type);
			MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
		}
	}

	/**
	 * Stores the point at once with the current time and the point's own SRID. It can select the
	 * new object as a POINT and then refreshes with zoomToActive set to true.
	 */
	public void addGotoPoint(Point p, String description, Integer color, boolean changeSelection) {
		final Date currentDate = new Date();
		MLasGotoObject gotoObject = gotoObjectService.insertPoint(
				p, p.getSRID(), description, currentDate, true, color);
		if (changeSelection) {
			setSelection(new MLasGotoObjectSelection(gotoObject.gotoObjectId, MLasGotoObjectType.POINT));
		}
		refreshObjectsOnMap(true);
	}

	/**
	 * Works like addGotoPoint, but the selection takes its type from the stored object.
	 */
	public void addGotoObjectFromDb(MLasGotoObjectType type, String table, long pkuid, String description, Integer color, boolean changeSelection) {
		final Date currentDate = new Date();
		MLasGotoObject gotoObject = gotoObjectService.insertNewGotoObject(
				type, table, pkuid, description, currentDate, true, color);	
		if (changeSelection) {
			setSelection(new MLasGotoObjectSelection(gotoObject.gotoObjectId, gotoObject.type));
		}
		refreshObjectsOnMap(true);
	}

	public int getVisibleObjectCount() {
		return (gotoObjectService != null) ? gotoObjectService.getVisibleObjectsCount() : 0;
	}

	public void setObjectDescription(MLasGotoObjectType objectType, int objectId,
			String description) {
		gotoObjectService.updateObjectDescription(objectType, objectId, description);
		refreshObjectsOnMap(false);
		invalidateMapView();
	}

	public void removeAllObjects() {
		gotoObjectService.deleteAllObjects();
		selection = null;
		refreshObjectsOnMap(false);
	}
	
	/**
	 * Clearing the selection first sends its own refresh, so removing the selected object
	 * broadcasts twice. The method always returns true.
	 */
	public boolean removeObject(MLasGotoObjectSelection gotoObjectSelection) {
		if (selection != null && selection.equals(gotoObjectSelection)) {
			setSelection(null);
		}
		gotoObjectService.deleteObject(gotoObjectSelection);
		refreshObjectsOnMap(false);
		return true;
	}
	
	public MLasGotoObject findGotoObject(MLasGotoObjectSelection gotoObjectSelection) {
		return gotoObjectService.findObjectById(gotoObjectSelection);
	}

	/**
	 * A null argument clears both copies of the selection. A non-null argument acts only when it
	 * differs from the current one, so reselecting the same object does nothing, not even a
	 * refresh.
	 */
	public void setSelection(MLasGotoObjectSelection gotoObjectSelection) {		
		// No point object is selected
		if (gotoObjectSelection == null) {
			gotoObjectService.setSelectedObjectId(null);
			selection = null;
			refreshObjectsOnMap(false);
		}
		// New point and current point are not equal 
		// Update currently selected point
		else if (selection == null || gotoObjectSelection.equals(selection) == false) {			
			gotoObjectService.setSelectedObjectId(gotoObjectSelection);
			selection = gotoObjectSelection;
			
			final MLasGotoObject selectedObj = findGotoObject(selection);
			// A hidden object is made visible when it is selected. That call also refreshes and
			// invalidates, so a second refresh follows.
			if (selectedObj != null && selectedObj.visible == false) {
				setObjectVisibility(gotoObjectSelection, true);
			}
			
			refreshObjectsOnMap(false);
		}
	}

	public void setObjectVisibility(MLasGotoObjectSelection gotoObjectSelection, boolean visible) {
		// Hiding the selected object drops the selection in both places, while showing an object
		// never changes the selection.
		if (visible == false && selection != null && selection.equals(gotoObjectSelection)) {
			gotoObjectService.setSelectedObjectId(null);
			selection = null;
		}
		gotoObjectService.updateObjectVisible(gotoObjectSelection, visible);
		refreshObjectsOnMap(false);
		invalidateMapView();
	}

	/**
	 * Requests an edit dialog for a point given in the srid CRS, without selecting the new object.
	 * Returns false at the limit.
	 */
	public boolean addRealCoords(int srid, double x, double y) {
		return addGotoPointFromMap(new MapPoint(x, y), srid, false);
	}

	public int getGotoObjectsCount() {
		return gotoObjectService.getAllObjectsCount();
	}

	public void setAllObjectsVisibility(boolean visible) {
		gotoObjectService.updateAllObjectsVisible(visible);
	    // Hiding all objects also clears the selection, while showing all of them keeps it.
	    if (visible == false) {
	        gotoObjectService.setSelectedObjectId(null);
	        this.selection = null;
	    }
		refreshObjectsOnMap(false);
		invalidateMapView();
	}

    public int getMaxGotoObjectsLimit() {
        return MAX_GOTO_OBJECTS_LIMIT;
    }
    public static class GoToOutsideExtendException extends Exception {
    }
}
