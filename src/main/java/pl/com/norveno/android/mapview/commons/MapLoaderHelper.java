/*
 * Static helpers that prepare the map databases and properties before a map view loads, work out
 * where the viewport reopens, save the last map location, show or hide a loading dialog and build
 * attribution text. initDb settles on a valid map id and falls back to the first non-private map
 * when needed. getMapLocationParams reads the center, scale and SRID that saveLastMapLocation
 * stores in AppProperties, and reprojects them when the expected SRID differs. showReloadingMap
 * and hideReloadingMap find their dialog through one shared fragment tag and are meant to run on
 * the UI thread.
 */
package pl.com.norveno.android.mapview.commons;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.sql.SQLException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.InitConfigType;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.VectorDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.utils.PrivateMapHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.libs.properties.TCloudProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapLoaderTask;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.views.InitMapDialog;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

public class MapLoaderHelper {
    private static final String TAG = MapLoaderHelper.class.getSimpleName();
    /**
     * Shared tag that lets hideReloadingMap find and remove the dialog that showReloadingMap
     * added.
     */
    private static final String DIALOG_TAG = "loadingDialog";

	/**
	 * Returns the map id to open. When init is false, only the bitmap cache is set up and mapId
	 * comes back unchanged. When init is true, the id can be replaced if the map properties were
	 * never initialized, the id has no Map row, or it is flagged invalid. The listener, if given,
	 * is called last.
	 */
	public static int initDb(MapViewBase mapView, int mapId, boolean init, MapLoaderTask.MapLoaderListener mapLoaderListener, MetaDatabaseHelper metaDbHelper) {
		final Context appContext = mapView.getContext().getApplicationContext();
		BitmapLruCache.initInstance(appContext);
		if (init) {
			// remove existing vector db if it was moved to another location
			// (i.e. apk update)
			VectorDatabaseHelper.onVectorDbWasMoved(appContext);
			// (re)create vector db from assets
			if(InitConfigType.TYPE_TMAP.equals(InitConfigType.getCurrentConfig(appContext))) {
				// Only the TMAP config rebuilds the vector database from assets.
				VectorDatabaseHelper.createFromAssets(appContext);
			}
			// fill AML variables
			AMLDatabase.initInstance(appContext);
			// (re)create mapview config db from assets
			if (InitConfigType.TYPE_MLAS.equals(InitConfigType.getCurrentConfig(appContext)) 
					|| InitConfigType.TYPE_TMAP.equals(InitConfigType.getCurrentConfig(appContext))
                    || InitConfigType.TYPE_WAMBAF.equals(InitConfigType.getCurrentConfig(appContext))) {
                // The MLAS, TMAP and WAMBAF configs rebuild the meta database. Any other config
                // keeps the existing one.
                MetaDatabaseHelper.createFromAssets(appContext);
            }
			// initialize map properties
			final AppProperties mapProperties = AppProperties.getInstance();
			// requestedMapExist is queried only when the properties are already initialized, and
			// it throws IllegalStateException on an SQL error.
			if (!mapProperties.mapPropertiesInitialized() || !requestedMapExist(mapId, metaDbHelper) || mapProperties.getInvalidMapId()) {
				try {
					// If no non-private map exists, queryForFirst yields null, getId then fails,
					// and the catch rethrows that failure as IllegalStateException.
					final Map initialMap = metaDbHelper.getDaoFor(Map.class).queryBuilder().where().eq("private", false).queryForFirst();
					mapProperties.setSelectedMapId(initialMap.getId());
					mapProperties.setSelectedMapCrs(initialMap.getCrs());
					// Reassigned so the caller receives the fallback id rather than the rejected
					// one.
					mapId = initialMap.getId();
					mapProperties.setInvalidMapId(false);
				} catch (Exception e) {
					throw new IllegalStateException(e); // NOPMD
				}
			}
			// Runs on every init, whichever branch above was taken, so the Proj4 definition
			// follows the current project EPSG.
			mapProperties.setProjectProj4Def(AMLDatabase.getInstance().getProj4StringFor(mapProperties.getProjectEpsg()));
			
			// -1 means no OSM preview map id is stored yet. If no private map has the localized
			// name, it stays -1 and the lookup repeats on the next init.
			if (TCloudProperties.getOSMMapId(mapView.getContext().getApplicationContext()) == -1){
				try {
					Map osmPreviewMap = PrivateMapHelper.getPrivateMapWithName(metaDbHelper, mapView.getContext().getString(R.string.tcloud_osm_preview_map_name));
					if (osmPreviewMap != null){
						TCloudProperties.setOSMMapId(mapView.getContext().getApplicationContext(), osmPreviewMap.getId());
					}
				} catch (SQLException e) {
					// The SQL failure is only logged, and initialization carries on.
					Log.e(TAG, "Not private maps, tCloud previews won't work");
				}
			}

			if (mapLoaderListener != null)
				mapLoaderListener.initializeMapComponents();
		}
		return mapId;
	}

    /**
     * SQL errors are turned into an unchecked IllegalStateException, so callers need no throws
     * clause.
     */
    public static boolean requestedMapExist(int mapId, MetaDatabaseHelper metaDbHelper) {
		try {
			return metaDbHelper.getDaoFor(Map.class).queryForId(mapId) != null;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * The coordinates are in whatever SRID getLastMapSrid reports, not necessarily the current
	 * map's.
	 */
	public static Point getLastMapCenterPoint() {
		return new GeometryFactory().createPoint(new Coordinate(AppProperties.getInstance().getLastMapCenterX(), AppProperties.getInstance().getLastMapCenterY()));
	}


    /**
     * A saved scale of -1 means nothing was stored, giving (-1, null). With the same SRID, it
     * keeps the saved scale and returns a small box around the center. With a different SRID, it
     * reprojects the center and estimates the scale. If the transformed point is invalid, lies
     * outside the target extent, or the transform throws, it returns scale -1 and the target
     * system's full extent.
     */
    public static MapViewportParams getMapLocationParams(int expectedSrid) {
		final Point centerPoint = getLastMapCenterPoint();
		MapPoint centerMapPoint = new MapPoint(centerPoint.getX(), centerPoint.getY());
		double scale = AppProperties.getInstance().getLastMapScale();
		MapExtent mapExtent = null;
        if (scale == -1) {
            // scale not set initially
            return new MapViewportParams(-1, null);
        }
        // last location was saved in a different reference system
		int lastSrid = AppProperties.getInstance().getLastMapSrid();
		if (lastSrid != expectedSrid) {
			SRSTransformation transformation = new SRSTransformation(pickSRS(lastSrid), pickSRS(expectedSrid));
			try {
				centerMapPoint = transformation.transform(centerMapPoint);
                if (ReferenceSystemCompatibility.isMapPointCorrect(JtsGeometryHelper.createPoint(centerMapPoint))
                        && ReferenceSystemCompatibility.isGeometryInMapExtent(JtsGeometryHelper.createPoint(centerMapPoint), expectedSrid)) {
					// Passes the untransformed centerPoint because the transformation maps from
					// the last SRID, the system that point is in.
					scale = getEstimatedScale(transformation, centerPoint, scale);
				} else {
					// A scale of -1 with the whole system's extent lets the viewport fit
					// everything instead of a point.
					mapExtent = SpatialReferenceSystem.findBySRID(expectedSrid).getFullExtent();
                    // entire reference system boundaries
                    scale = -1;
				}
			} catch (IllegalStateException e) {
                scale = -1;
				mapExtent = SpatialReferenceSystem.findBySRID(expectedSrid).getFullExtent();
			}
		}
		if (mapExtent == null) {
			// A box two units wide around the center, so a center of (500, 300) gives (499, 299,
			// 501, 301).
			mapExtent = new MapExtent(centerMapPoint.x - 1, centerMapPoint.y - 1, centerMapPoint.x + 1, centerMapPoint.y + 1);
		}
		return new MapViewportParams(scale, mapExtent);
	}

	// returns estimated scale (dependent of specified srid)
	// based on last known scale
	public static double getEstimatedScale(SRSTransformation transformation, Point center, double scale) {
		final GeometryFactory factory = new GeometryFactory();
		final Coordinate[] cartesianLine = { JtsGeometryHelper.createCoordinate(center), new Coordinate(center.getX() + scale * 256, center.getY()) };
		final LineString mercatorLine = factory.createLineString(cartesianLine);
		final Geometry estimatedMercatorLine = transformation.getTransformation().transform(mercatorLine);
		return estimatedMercatorLine.getLength() / 256;
	}

	public static SpatialReferenceSystem pickSRS(int srid) {
		return SpatialReferenceSystem.findBySRID(srid);
	}

	// function to run on ui thread
	public static void showReloadingMap(Activity activity, boolean init) {
		// obtain the dialog manager
		final FragmentManager dialogManager = activity.getFragmentManager();
		// create dialog
		DialogFragment dialog;
		// init false shows a progress dialog with the start-screen message, and init true shows
		// the map-initialization dialog.
		if (!init) {
			// create progress info dialog
			dialog = new ProgressInfoDialogFragment();
			((ProgressInfoDialogFragment) dialog).setProgressInfo(activity.getString(R.string.start_screen_progress_message));
		} else {
			// create map initialization progress dialog
			dialog = new InitMapDialog();
		}
		// dialog can't be cancelled
		dialog.setCancelable(false);
		// obtain dialog transaction
		final FragmentTransaction dialogTransaction = dialogManager.beginTransaction();
		// remove loading dialog if already exists (could be error
		// dialog)
		final Fragment prevDialog = dialogManager.findFragmentByTag(DIALOG_TAG);
		// Removing the old tagged fragment in the same transaction as the add keeps a single
		// fragment under DIALOG_TAG, even if the old one was an error dialog.
		if (null != prevDialog)
			dialogTransaction.remove(prevDialog);
		// add loading dialog to the fragment's transaction stack using a
		// tag
		dialogTransaction.add(dialog, DIALOG_TAG);
		// show loading dialog
		if (!activity.isFinishing())
			dialogTransaction.commitAllowingStateLoss();
	}

	// function to run on ui thread
	public static void hideReloadingMap(Activity activity) {
		// obtain the dialog manager
		final FragmentManager dialogManager = activity.getFragmentManager();
		// obtain loading progress dialog fragment
		final Fragment loadingDialog = dialogManager.findFragmentByTag(DIALOG_TAG);
		// if loading dialog was created
		if (loadingDialog != null)
			// remove it
			activity.getFragmentManager().beginTransaction().remove(loadingDialog).commitAllowingStateLoss();
	}

	/**
	 * Pairs a scale with an extent. estimatedScale is -1 when there is no usable scale, and
	 * mapExtent is null only when no location was saved.
	 */
	public static class MapViewportParams {
		public final MapExtent mapExtent;
        public final double estimatedScale;

        public MapViewportParams(double estimatedScale, MapExtent mapExtent) {
			this.mapExtent = mapExtent;
            this.estimatedScale = estimatedScale;
		}
	}
	
	/**
	 * Being static synchronized, calls run one at a time. Saving is skipped when the view is null
	 * or uninitialized, has no component, or its center is invalid.
	 */
	public static synchronized void saveLastMapLocation(MapViewBase mapView) {
		if (mapView != null && mapView.isInitialized()) {
			MapComponent mapComponent = mapView.getMapComponent();
			if (mapComponent != null) {
				MapPoint mapCenter = mapComponent.getMapCenter();
				if (!mapCenter.isInvalid()){
					// The stored scale is the reference system's resolution at the current scale
					// index, the value getMapLocationParams and getEstimatedScale later read back
					// along with this SRID.
					AppProperties.getInstance().setLastMapPlacement(
						mapCenter.x, mapCenter.y, 
						mapComponent.getMapViewSettings().getMapReferenceSystem().getScaleResolution(mapComponent.getScaleIndex()),
						mapComponent.getMapViewSettings().getMapReferenceSystem().getSRID());
				}
			}
		}
	}
	
	/**
	 * Uses the map's own attribution, or the first WMS layer's when that is empty, then appends
	 * any vector layer attribution. An SQLException propagates, while an IllegalStateException is
	 * logged and yields null.
	 */
	public static String getAttributionFor(MetaDatabaseHelper metaDbHelper, Map map) throws SQLException{
		try {
			String attribution = map.getAttribution();	
			if(StringUtils.isNullOrEmpty(map.getAttribution())){
				attribution = QueryHelper.getAttributionOfFirstLayerByType(metaDbHelper, map.getId(), Layer.LayerType.WMS);
			}
			String vectorLayersAttribution = QueryHelper.getAnyVectorLayerAttribution(metaDbHelper, map.getId());
			if (vectorLayersAttribution != null){
				// A null base is treated as empty, so null and "B" give "\nB", while "A" and "B"
				// give "A\nB".
				attribution = (attribution != null ? attribution: "") + "\n" + vectorLayersAttribution;
			}
				
			return attribution;
		} catch (IllegalStateException e) {
			Log.w(TAG, "Error while initializing map: " + e.getMessage());
		}
		return null;
	}
}
