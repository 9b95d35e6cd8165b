/*
 * Builds on the toolbar map view. The constructor finds the child views, wires the GPS button,
 * registers a GPS data listener and one broadcast receiver for six local actions, and hands the
 * screen's intent to the shared goto handler. Parts that read the view settings wait for
 * lateInitialization. GPS changes from any source go through updateGpsButton, which renders on the
 * UI thread. recycle undoes every registration before the base class recycles.
 */
package pl.com.norveno.android.mapview;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import pl.com.jaldetra.pdfprint.PdfPrintService;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.ContextToolbarView;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarView;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.delegates.GotoPointGUIManager;
import pl.com.norveno.android.mapview.drawings.GpsFixInfoPanel;
import pl.com.norveno.android.mapview.drawings.MapViewGpsDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewMagnifierDrawing;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.maptools.PrintExtentPickerTool;
import pl.com.norveno.android.mapview.maptools.SharedGotoPointHandler;
import pl.com.norveno.android.mapview.views.GpsButtonView;
import pl.com.norveno.android.mapview.views.MapActionButtons;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

/**
 * The main map view: the map with its toolbars, magnifier, GPS button and position, go-to
 * objects, and the map actions other parts ask for by local broadcasts (print, share, GPS
 * alerts).
 */
public class MapView extends MapViewBaseWithToolbar {

	/**
	 * Fits in the low 16 bits, as permission request codes must; the main screen hands the answer
	 * back through {@link #onRequestPermissionsResult}.
	 */
	private static final int PERMISSIONS_REQUEST_GPS_LOCATION = 51425;

	private final MapViewMagnifier magnifier;
	private final ToolbarView toolbarView;
	private final ContextToolbarView contextToolbarView;
	private final GpsButtonView gpsButton;
	private final MapActionButtons mapActionButtons;
	private final GotoPointGUIManager gotoPointGUIManager;
	private final GpsFixInfoPanel gpsFixInfoPanel;
	/**
	 * Created on the first GPS alert and reused after that.
	 */
	private HapticFeedback hapticFeedback = null;

	/**
	 * Every GPS event re-renders the GPS button; the listener is registered in the constructor and
	 * removed in recycle.
	 */
	private final GpsMapComponent.GpsDataChangedListener gpsListener = new GpsMapComponent.GpsDataChangedListener() {
		@Override
		public void onDataChanged(GpsMapComponent gpsMapComponent) {
			updateGpsButton();
		}

		@Override
		public void onStartUpdatingGps() {
			updateGpsButton();
		}

		@Override
		public void onStopUpdatingGps() {
			updateGpsButton();
		}
	};

	/**
	 * One receiver serves all six map actions; handleMapViewAction tells them apart by action
	 * name.
	 */
	private final BroadcastReceiver mapViewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleMapViewAction(intent);
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// These casts need the views of the layout that getLayoutResource returns.
		magnifier = (MapViewMagnifier) findViewById(R.id.map_view_magnifier);

		toolbarView = (ToolbarView) findViewById(R.id.map_view_toolbar);
		toolbarView.setMapView(this);
		contextToolbarView = (ContextToolbarView) findViewById(R.id.map_view_contextToolbar);

		gpsButton = (GpsButtonView) findViewById(R.id.map_view_gpsButton);
		gpsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onGpsButtonClick();
			}
		});
		gpsButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press toggles following the position only while localization is on, and
				// always consumes the press, so no click follows.
				GpsMapComponent gps = mapComponent.getGpsComponent();
				if (gps.isLocalizationEnabled()) {
					gps.setTrackingEnabled(!gps.isTrackingEnabled());
					vibrateCall();
				}
				return true;
			}
		});
		mapActionButtons = new MapActionButtons(activity, (ViewGroup) findViewById(R.id.map_view_buttonsContainer));

		gotoPointGUIManager = new GotoPointGUIManager(this, mapComponent);
		// Comes after the base constructor has set mapComponent; the first updateGpsButton then
		// shows the current state.
		mapComponent.getGpsComponent().registerGpsDataChangedListener(gpsListener);
		gpsFixInfoPanel = new GpsFixInfoPanel(this, mapComponent.getGpsComponent());
		updateGpsButton();

		// Each action gets its own filter on the same receiver.
		for (String action : new String[] { "mapView:printMap", "mapView:printMapextentPicked", "mapView:send",
				"mapView:refreshGoto", "mapView:updateMockGpsState", "mapView:showGpsAlert" }) {
			localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter(action));
		}
		// a shared maps link the screen was opened with becomes a goto point once the map is ready
		SharedGotoPointHandler.handleSharedData(activity, activity.getIntent());
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.map_view;
	}

	@Override
	protected boolean lateInitialization() {
		// These steps run only once the base has bound the component; on false none of them run.
		if (super.lateInitialization()) {
			// the magnifier reads the view settings, which exist once the component is bound
			magnifier.setMapView(this);
			// Drawn on top of the map, in the order they are added.
			mapViewDrawings.addOnTopDrawing(new MapViewMagnifierDrawing(this));
			mapViewDrawings.addOnTopDrawing(new MapViewGpsDrawing(this));
			contextToolbarView.setMapView(this);
			gotoPointGUIManager.refreshView(false);
			return true;
		}
		return false;
	}

	public MapViewMagnifier getMagnifier() {
		return magnifier;
	}

	public ToolbarView getToolbarView() {
		return toolbarView;
	}

	public GotoPointGUIManager getGotoPointGUIManager() {
		return gotoPointGUIManager;
	}

	/**
	 * Localization off: switches it on and follows the position, once fine location is allowed
	 * (the device's GPS reads nothing without it). On: switches it off.
	 */
	private void onGpsButtonClick() {
		// Three cases: on goes off; off without fine location asks for it and returns before the
		// button updates, with the answer arriving in onRequestPermissionsResult; off with the
		// permission starts localization.
		GpsMapComponent gps = mapComponent.getGpsComponent();
		if (gps.isLocalizationEnabled()) {
			gps.setLocalizationEnabled(false);
		} else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					PERMISSIONS_REQUEST_GPS_LOCATION);
			return;
		} else {
			startLocalization();
		}
		updateGpsButton();
		invalidateView();
	}

	/**
	 * The answer to the GPS button's request: localization starts whatever it is (a source other
	 * than the device's GPS needs no location permission); an interrupted request starts nothing.
	 */
	public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
		// An empty grantResults marks an interrupted request; a denial still starts localization,
		// and a localization that is already enabled is left alone.
		if (requestCode == PERMISSIONS_REQUEST_GPS_LOCATION && grantResults.length > 0
				&& !mapComponent.getGpsComponent().isLocalizationEnabled()) {
			startLocalization();
			updateGpsButton();
			invalidateView();
		}
	}

	private void startLocalization() {
		GpsMapComponent gps = mapComponent.getGpsComponent();
		// The component is started once and then reused.
		if (!gps.isStartedComponent())
			gps.startComponent(activity.getApplicationContext());
		gps.setLocalizationEnabled(true);
		// Tracking is turned on so the map follows the position.
		gps.setTrackingEnabled(true);
	}

	private void updateGpsButton() {
		// Posted to the UI thread so GPS callbacks can call it from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The runnable can run after recycle, when the views are no longer in use.
				if (recycled)
					return;
				GpsMapComponent gps = mapComponent.getGpsComponent();
				boolean open = gps.isLocalizationEnabled();
				GpsComponentStateType type = null;
				GpsPacketData packet = gps.getLastGpsPacket();
				// Off gives a null state. On starts from SEARCHING, takes the last packet's state
				// type if there is one, and turns any type other than NOT_SEARCHING, SEARCHING or
				// FIX into NOT_SEARCHING; for example, on with no packet shows SEARCHING.
				if (open) {
					type = GpsComponentStateType.SEARCHING;
					if (packet != null && packet.state != null)
						type = packet.state.type;
					if (type != GpsComponentStateType.NOT_SEARCHING && type != GpsComponentStateType.SEARCHING
							&& type != GpsComponentStateType.FIX)
						type = GpsComponentStateType.NOT_SEARCHING;
				}
				gpsButton.updateState(type, open);
				// The GPS info button shows only while localization is on.
				if (open)
					mapActionButtons.showGpsInfoButton();
				else
					mapActionButtons.hideGpsInfoButton();
			}
		});
	}

	private void handleMapViewAction(Intent intent) {
		final String action = intent.getAction();
		if ("mapView:printMap".equals(action)) {
			executeCustomTool(new PrintExtentPickerTool());
		} else if ("mapView:printMapextentPicked".equals(action)) {
			// Ends the picker only if it is the running tool, then prints the picked WKT with its
			// srid, using the selected map's CRS when the intent has none.
			CustomMapTool tool = getMapToolExecutor().getExecutingCustomTool();
			if (tool instanceof PrintExtentPickerTool)
				tool.finish();
			Intent print = new Intent(activity, PdfPrintService.class);
			print.putExtra("geometryWkt", intent.getStringExtra("geometryWkt"));
			print.putExtra("srid", intent.getIntExtra("geometrySrid",
					AppProperties.getInstance().getSelectedMapCrs()));
			activity.startService(print);
			Toast.makeText(activity, R.string.print_map_started_mapengine, Toast.LENGTH_SHORT).show();
		} else if ("mapView:send".equals(action)) {
			// Shares the broadcast's text through a chooser.
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
			activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_coordinates_mapengine)));
		} else if ("mapView:refreshGoto".equals(action)) {
			// zoomToActive defaults to false; the measurement cache is cleared and the map redrawn
			// to show the changed goto points.
			gotoPointGUIManager.refreshView(intent.getBooleanExtra("mapView:zoomToActive", false));
			mapComponent.clearMeasurementCache(true);
			invalidateView();
		} else if ("mapView:updateMockGpsState".equals(action)) {
			// Applies the mock GPS setting again, read from AppProperties.
			mapComponent.getGpsComponent().setMockGps(AppProperties.getInstance().getMockGps());
		} else if ("mapView:showGpsAlert".equals(action)) {
			Object alert = intent.getSerializableExtra("gpsAlert");
			// Extras of any other type are ignored.
			if (alert instanceof GpsPacketValidator.GpsPacketAlert) {
				GpsPacketValidator.GpsPacketAlert gpsAlert = (GpsPacketValidator.GpsPacketAlert) alert;
				if (hapticFeedback == null)
					hapticFeedback = new HapticFeedback(activity.getApplicationContext());
				hapticFeedback.notify(gpsAlert);
				// Every alert gets haptic feedback; only a notice type with the bit of value 4 set
				// also shows a toast, so 6 does and 3 does not.
				if ((gpsAlert.getNoticeType() & 4) != 0)
					Toast.makeText(activity, R.string.gps_alert_toast_mapengine, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The magnifier's state goes into the same bundle as the base view's.
		magnifier.onSaveInstanceState(outState);
	}

	@Override
	protected void actuallyRestoreInstanceState(Bundle savedInstanceState) {
		super.actuallyRestoreInstanceState(savedInstanceState);
		magnifier.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void recycle() {
		// The guard makes a second call do nothing; the receiver and the listener are removed
		// before the parts and the base are recycled.
		if (recycled)
			return;
		localBroadcastManager.unregisterReceiver(mapViewReceiver);
		mapComponent.getGpsComponent().unregisterGpsDataChangedListener(gpsListener);
		gotoPointGUIManager.recycle();
		gpsFixInfoPanel.recycle();
		contextToolbarView.recycle();
		toolbarView.recycle();
		magnifier.recycle();
		super.recycle();
	}
}
