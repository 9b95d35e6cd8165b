/*
 * Works in three AsyncTask phases. onPreExecute keeps the screen on, locks the orientation and
 * shows the loading indicator. doInBackground resolves the map id, stores the map in AppProperties
 * and starts the map component. finishLoading, reached from both onPostExecute and onCancelled,
 * undoes those UI changes; only on success does it show the attribution and redraw. The listener
 * hears onMapLoaded in every case.
 */
package pl.com.norveno.android.mapview;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.sql.SQLException;

import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.commons.MapLoaderHelper;

/**
 * Loads (or, first, initialises) the map with the given id off the UI thread: databases, the
 * selected map's reference system, its last place and scale; then starts the map component.
 */
public class MapLoaderTask extends AsyncTask<Integer, Void, Boolean> {

	private static final String TAG = MapLoaderTask.class.getSimpleName();

	private final Activity activity;
	private final MapViewBase mapView;
	private final MapLoaderListener listener;
	private final MetaDatabaseHelper metaDbHelper;
	private final boolean reload;
	/**
	 * Written in doInBackground and read in finishLoading; null shows an empty licence text.
	 */
	private String attribution = null;

	/**
	 * @param reload true on the first load: databases and map properties are initialised too
	 */
	public MapLoaderTask(Activity activity, MapViewBase mapView, MapLoaderListener listener,
			MetaDatabaseHelper metaDbHelper, boolean reload) {
		this.activity = activity;
		this.mapView = mapView;
		this.listener = listener;
		this.metaDbHelper = metaDbHelper;
		this.reload = reload;
	}

	@Override
	protected void onPreExecute() {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ScreenOrientationHelper.lockScreenOrientation(activity);
		MapLoaderHelper.showReloadingMap(activity, reload);
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		// No argument, or a null one, passes -1 to initDb.
		int mapId = params.length > 0 && params[0] != null ? params[0] : -1;
		try {
			// The id initDb returns, not the argument, is the one queried and stored.
			mapId = MapLoaderHelper.initDb(mapView, mapId, reload, listener, metaDbHelper);
			Map map = metaDbHelper.getDaoFor(Map.class).queryForId(mapId);
			if (map == null) {
				Log.e(TAG, "No map with id " + mapId);
				return false;
			}
			final AppProperties properties = AppProperties.getInstance();
			properties.setSelectedMapId(map.getId());
			properties.setSelectedMapCrs(map.getCrs());
			// Cleared before the component starts, so the loaded map counts as current.
			properties.setMapNeedsReload(false);

			MapLoaderHelper.MapViewportParams viewport = MapLoaderHelper.getMapLocationParams(map.getCrs());
			MapComponent mapComponent = mapView.getMapComponent();
			// A view not bound to its component fails the load instead of starting it.
			if (!mapComponent.isInitialized()) {
				Log.e(TAG, "Map view is not bound to the map component");
				return false;
			}
			mapComponent.startMap(activity.getApplicationContext(), metaDbHelper, viewport.mapExtent,
					viewport.estimatedScale, map.getCrs());
			attribution = MapLoaderHelper.getAttributionFor(metaDbHelper, map);
			return true;
		} catch (SQLException e) {
			Log.e(TAG, "Cannot load map " + mapId + ": " + e.getMessage());
			return false;
		} catch (RuntimeException e) {
			Log.e(TAG, "Cannot load map " + mapId, e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// A null result counts as failure.
		finishLoading(success != null && success);
	}

	@Override
	protected void onCancelled() {
		// A cancelled load also unlocks the orientation and clears keep-screen-on.
		finishLoading(false);
	}

	private void finishLoading(boolean success) {
		ScreenOrientationHelper.unlockScreenOrientation(activity);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		MapLoaderHelper.hideReloadingMap(activity);
		MapComponent mapComponent = mapView.getMapComponent();
		if (success) {
			View licence = mapView.findViewById(R.id.map_view_licenceText);
			if (licence instanceof TextView) {
				((TextView) licence).setText(attribution == null ? "" : attribution.trim());
			}
			// Refreshes the views for the SRID of the view settings' reference system, then runs
			// the tasks queued until the map was ready.
			mapComponent.refreshViews(mapComponent.getMapViewSettings().getMapReferenceSystem().getSRID());
			mapComponent.runPendingTasks();
			mapComponent.setMapBufferNeedsRefresh(true);
			mapView.invalidateView();
		}
		// Optional; called after the UI is restored, on success and on failure alike.
		if (listener != null)
			listener.onMapLoaded(success);
	}

	public interface MapLoaderListener {
		/**
		 * Called on the loader's thread after databases and map properties were initialised.
		 */
		void initializeMapComponents();

		void onMapLoaded(boolean success);
	}
}
