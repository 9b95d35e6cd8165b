/*
 * Shows a preview map on which the user marks an area for offline map data, then hands that area
 * on to OfflineMapDownloadActivity. A fresh start runs a FreeshapeExtentPickerTool, while a
 * recreated activity restores the map's own saved state instead. The map calls back into
 * ExtentPickerDelegate to switch to an ExtentPickerTool or to report the picked geometry. While
 * resumed, the activity listens on MapComponent's local broadcast manager for a request to close.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.PreviewMapView;
import pl.com.norveno.android.mapview.maptools.ExtentPickerTool;
import pl.com.norveno.android.mapview.maptools.FreeshapeExtentPickerTool;

public class OfflineMapPreviewActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {
	
	private PreviewMapView mapView;
	/**
	 * One instance lasts the activity's lifetime, because unregisterReceiver in onPause must
	 * receive the same object that onResume registered.
	 */
	private ExtentPickerReceiver receiver = new ExtentPickerReceiver();
	
	@Override
	protected void attachBaseContext(Context newBase) {
	    super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
        // Window features must be requested before content is set; the overlay mode lets the map
        // draw beneath the action bar.
        requestWindowFeature( Window.FEATURE_ACTION_BAR_OVERLAY );
        super.onCreate( savedInstanceState );	
		setContentView( R.layout.activity_osm_preview );
		setTitle(R.string.create_offline_cache_title);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mapView = (PreviewMapView) findViewById(R.id.preview_map_view);
		mapView.setExtentPickerDelegate(new ExtentPickerDelegate());
		((TextView)mapView.findViewById(R.id.map_preview_text)).setText(R.string.tcloud_preview_text);

		if (savedInstanceState != null)
			mapView.onRestoreInstanceState(savedInstanceState);
		else
			mapView.executeCustomTool(new FreeshapeExtentPickerTool(false));
	}
	

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The map writes its state into the same bundle that onCreate later passes to
		// onRestoreInstanceState.
		mapView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		mapView.pause();
		MapComponent.getInstance().getLocalBroadcastManager().unregisterReceiver(receiver);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.resume();
		// The receiver is registered only between onResume and onPause, so a finish broadcast sent
		// while the screen is paused is not seen.
		MapComponent.getInstance().getLocalBroadcastManager().registerReceiver(receiver,  new IntentFilter("extentPicker:finishPreview"));
	}	

	@Override
	protected void onDestroy() {
		mapView.recycle();
		super.onDestroy();
	}

	private class ExtentPickerDelegate extends PreviewMapView.ExtentPickerDelegate {
		
		public void startExtentPickerTool() {
			mapView.executeCustomTool(new ExtentPickerTool(true));
		}

		public void startExtentPickerToolFor(MapPoint initialPoint) {
			mapView.executeCustomTool(new ExtentPickerTool(initialPoint, true));
		}

		/**
		 * The picked area travels as WKT text plus its SRID under the extras "geometryWkt" and
		 * "srid". This activity is not finished here and stays beneath the download screen.
		 */
		public void handleExtentPicked(String wkt, int srid) {
			Intent intent = new Intent(OfflineMapPreviewActivity.this, OfflineMapDownloadActivity.class);
			intent.putExtra("geometryWkt", wkt);
			intent.putExtra("srid", srid);
			startActivity(intent);
		}	
	}
	
	private class ExtentPickerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("extentPicker:finishPreview".equals(intent.getAction())) {
				finish();
			}
		}
		
	}


}
