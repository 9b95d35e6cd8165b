/*
 * Reloads the top vector layers of the shared MapComponent on a background thread while the
 * activity shows a reloading indicator, keeps the screen on and locks orientation. Afterwards it
 * undoes those UI changes and makes the map view refresh its buffer and redraw.
 */
package pl.com.norveno.android.amldata;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.WindowManager;

import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.commons.MapLoaderHelper;

public class TopVectorLoader extends AsyncTask<Void, Void, MapComponent> {

	private final MetaDatabaseHelper dbHelper;
	private final MapView mapView;
	private final Activity activity;

	public TopVectorLoader(Activity activity, MetaDatabaseHelper dbHelper, MapView mapView) {
		this.activity = activity;
		this.mapView = mapView;
		this.dbHelper = dbHelper;
	}

	@Override
	protected MapComponent doInBackground(Void... params) {
		// Works on the singleton instance. onPostExecute reads the component through mapView
		// rather than from this return value.
		MapComponent mapComponent = MapComponent.getInstance();
		mapComponent.reloadTopVectorLayers(dbHelper);

		return mapComponent;
	}

	@Override
	protected void onPreExecute() {
		// Keeping the screen on and the orientation lock both last until onPostExecute reverses
		// them.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ScreenOrientationHelper.lockScreenOrientation(activity);
		MapLoaderHelper.showReloadingMap(activity, false);
	};

	@Override
	protected void onPostExecute(MapComponent result) {
		ScreenOrientationHelper.unlockScreenOrientation(activity);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		MapLoaderHelper.hideReloadingMap(activity);
		// Marking the buffer stale makes the following resume and invalidate redraw with the
		// reloaded layers instead of the cached image.
		mapView.getMapComponent().setMapBufferNeedsRefresh(true);
		mapView.resume();
		mapView.invalidate();
	}

}
