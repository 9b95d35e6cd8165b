/*
 * Starts the application afresh, sets GPS quality and notification values through the settings
 * screens, and feeds NMEA GGA sentences through Robolectric's location manager shadow. startApp
 * clears the data store singleton, opens the main screen, waits for the map's reference system and
 * the data store, grants fine location, binds GPSService to a service Robolectric builds, enables
 * the GPS provider and registers a receiver that collects each alert event into alerts. The
 * helpers open a settings row, pick values, switch GPS on and feed a fix until a condition or a
 * packet count holds, within 30 s of wall-clock time. One test checks that a GPS survey takes a
 * point only at RTK Fix; the other counts quality-drop and go-to alerts.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.vividsolutions.jts.geom.Point;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.TimeValue;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.gps.GpsTestSupport;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.libs.mlasextension.maptools.SurveyToolFixture;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolXmlFileBackup;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceType;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.settings.SettingsAdapterItem;

/**
 * GPS quality thresholds and GPS notifications set in the settings take effect: a fix below the
 * thresholds is not taken by a GPS survey, and its drop and the approach to the go-to point are
 * told to the map.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GpsQualityFromStartTest {

	/** an RTK Float fix and an RTK Fix at 52 N 21 E */
	private static final String FLOAT_FIX = "GNGGA,101500.00,5200.00000,N,02100.00000,E,5,12,0.6,110.2,M,33.9,M,1.0,0001";
	/**
	 * It differs from FLOAT_FIX only in the GGA fix-quality field: 4 here, 5 there.
	 */
	private static final String RTK_FIX = "GNGGA,101500.00,5200.00000,N,02100.00000,E,4,12,0.6,110.2,M,33.9,M,1.0,0001";

	private ActivityController<MLasProMainActivity> controller;
	private MLasProMainActivity main;
	private ShadowLocationManager location;
	/**
	 * Alert events in the order they were broadcast; the tests count them by kind.
	 */
	private final List<HapticFeedback.NotificationEvents> alerts = new ArrayList<>();
	private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast carries a GpsPacketAlert under "gpsAlert", and only its event is
			// kept.
			alerts.add(((GpsPacketValidator.GpsPacketAlert) intent.getSerializableExtra("gpsAlert")).getEvent());
		}
	};

	@Before
	public void startApp() throws Exception {
		// a new process has no data store open yet: the map loader opens it
		Field store = AMLDatabase.class.getDeclaredField("mInstance");
		// mInstance is reached through reflection, so renaming that static field breaks the setup.
		store.setAccessible(true);
		store.set(null, null);
		Application app = AppStart.freshStart();
		controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		main = controller.get();
		// The main screen is ready once the map has a reference system and the data store exists.
		SurveyToolFixture.idleUntil(() -> MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem() != null
				&& AMLDatabase.getInstance() != null);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// A bind to GPSService gets the binder of a service Robolectric set up.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GPSService.class),
				new ComponentName(app, GPSService.class), Robolectric.setupService(GPSService.class).onBind(null));
		location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Alerts arrive on the map component's local broadcast manager under the action
		// "mapView:showGpsAlert"; closeApp unregisters the receiver before destroying the screen.
		MapComponent.getInstance().getLocalBroadcastManager().registerReceiver(alertReceiver,
				new IntentFilter("mapView:showGpsAlert"));
	}

	@After
	public void closeApp() {
		MapComponent.getInstance().getLocalBroadcastManager().unregisterReceiver(alertReceiver);
		controller.pause().stop().destroy();
	}

	/**
	 * Twenty passes let chains of posted work, each step posting the next, run through.
	 */
	private static void idle() {
		for (int i = 0; i < 20; i++)
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** Main screen → menu "settings" → the row with the id → the screen it opens. */
	private Activity openSettingsRow(int id) {
		// The settings screen is destroyed once the row's screen is open, so only the main screen
		// and the row's screen stay alive.
		shadowOf(main).clickMenuItem(R.id.map_menu_settings);
		ActivityController<Activity> settings = startedBy(main);
		ListView list = (ListView) settings.get().findViewById(R.id.settings_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((SettingsAdapterItem) list.getAdapter().getItem(i)).getId() == id) {
				shadowOf(list).performItemClick(i);
				idle();
				Activity row = startedBy(settings.get()).get();
				settings.pause().stop().destroy();
				return row;
			}
		}
		throw new AssertionError("no settings row " + id);
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<Activity> startedBy(Activity from) {
		// A start for a result is taken first, then a plain start; each call consumes the entry it
		// returns.
		ShadowActivity.IntentForResult forResult = shadowOf(from).getNextStartedActivityForResult();
		Intent intent = forResult != null ? forResult.intent : shadowOf(from).getNextStartedActivity();
		try {
			ActivityController<Activity> c = Robolectric.buildActivity(
					(Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
			// The new screen is idled before being returned; its controller is not destroyed by
			// closeApp.
			idle();
			return c;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static void pick(Activity screen, int field, String label) {
		AutoCompleteTextView view = (AutoCompleteTextView) screen.findViewById(field);
		ListAdapter adapter = view.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((TimeValue<?>) adapter.getItem(i)).getDisplayValue().equals(label)) {
				view.requestFocus();
				view.showDropDown();
				idle();
				view.setListSelection(i);
				view.performCompletion();
				idle();
				return;
			}
		}
		throw new AssertionError("no " + label);
	}

	/** The person asks for RTK Fix at least in the GPS quality settings. */
	private void requireRtkFix() {
		Activity quality = openSettingsRow(SettingsActivity.SettingsAdapterItemId.GPS_QUALITY);
		pick(quality, R.id.input_gps_status, "RTK Fix");
		// pick already stored the value, so the screen is only finished here.
		quality.finish();
	}

	private void gpsOn() {
		main.findViewById(R.id.map_view_gpsButton).performClick();
		idle();
	}

	/** Feeds the fix from the device's receiver, with the clock moved on, until the condition holds. */
	private void feedUntil(String gga, SurveyToolFixture.Condition condition) throws Exception {
		// The deadline is 30000 ms. Each round sends the sentence stamped with the current time,
		// moves the looper clock on 50 ms and sleeps 10 ms; if the deadline passes, the final
		// assertTrue fails.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds() && System.currentTimeMillis() < end) {
			location.simulateNmeaMessage(GpsTestSupport.nmea(gga), System.currentTimeMillis());
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue(condition.holds());
	}

	/** Feeds the fix until the map's GPS has taken it a few times. */
	private void feedPackets(String gga, String state, int packets) throws Exception {
		GpsMapComponent gps = MapComponent.getInstance().getGpsComponent();
		// A one-element array holds the count because the lambda below needs an effectively final
		// variable. Only packets whose exactState equals state, such as "FLOAT_RTK", are counted.
		final int[] seen = { 0 };
		GpsMapComponent.GpsDataChangedListener counter = new GpsMapComponent.GpsDataChangedListener() {
			@Override
			public void onDataChanged(GpsMapComponent component) {
				GpsPacketData packet = component.getLastGpsPacket();
				if (packet != null && packet.state != null && state.equals(packet.state.exactState))
					seen[0]++;
			}

			@Override
			public void onStartUpdatingGps() {
			}

			@Override
			public void onStopUpdatingGps() {
			}
		};
		gps.registerGpsDataChangedListener(counter);
		feedUntil(gga, () -> seen[0] >= packets);
		// The listener is removed so its count does not carry into later feeds.
		gps.unregisterGpsDataChangedListener(counter);
	}

	@Test
	public void gpsSurveyTakesOnlyAFixMeetingTheQualityThresholds() throws Exception {
		requireRtkFix();
		// The layer, the GPS mode and the deleted backup come before the survey opens; one float
		// packet first gets the GPS delivering before the survey tool starts.
		SurveyToolFixture.createLayer(main, "punkty", LayerVectorAttributeType.POINT, "POINT", false);
		AppProperties.getInstance().setMeasurementToolLastMode(SurveySourceType.GPS.toString());
		SurveyToolXmlFileBackup.deleteBackupFile();
		gpsOn();
		feedPackets(FLOAT_FIX, "FLOAT_RTK", 1);

		MapViewExtended mapView = (MapViewExtended) main.findViewById(R.id.geo_main_mapView);
		main.findViewById(R.id.map_view_addMeasurement).performClick();
		idle();
		// The survey dialog is a fragment tagged "SurveyToolDialog". The layer list of its current
		// tab is filled asynchronously, so the test waits until it is visible and then clicks the
		// group tagged "punkty".
		DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("SurveyToolDialog");
		TabHost tabs = SurveyToolFixture.find(dialog.getDialog().getWindow().getDecorView(), TabHost.class);
		final ExpandableListView layers = SurveyToolFixture.find(tabs.getCurrentView(), ExpandableListView.class);
		SurveyToolFixture.idleUntil(() -> layers.getVisibility() == View.VISIBLE);
		for (int i = 0; i < layers.getExpandableListAdapter().getGroupCount(); i++) {
			if ("punkty".equals(((ActionItem) layers.getExpandableListAdapter().getGroup(i)).getTag()))
				layers.performItemClick(null, i, 0);
		}
		idle();
		assertNotNull(mapView.getExecutingSurveyTool());
		// The single-point GPS button is found by its drawable tag.
		SurveyToolFixture.withTag(mapView, R.drawable.layer_measurement_gps_single_point_ext).performClick();

		// RTK Float is below the threshold: no point
		feedPackets(FLOAT_FIX, "FLOAT_RTK", 3);
		// While no point is taken the tool still allows a layer change, and the test uses that as
		// its sign that no point was taken.
		assertTrue(mapView.getExecutingSurveyTool().canChangeLayer());
		// RTK Fix meets it: the point is taken
		feedUntil(RTK_FIX, () -> !mapView.getExecutingSurveyTool().canChangeLayer());
	}

	@Test
	public void qualityDropAndGotoPointNearAreAlertedOnceEach() throws Exception {
		requireRtkFix();
		Activity notifications = openSettingsRow(SettingsActivity.SettingsAdapterItemId.NOTIFICATIONS);
		// The quality alert is switched on and the go-to threshold is set to 5 m, so a target
		// about 2 m away counts as near.
		pick(notifications, R.id.input_gps_quality, notifications.getString(R.string.gps_notice_on_value));
		pick(notifications, R.id.input_max_goto, "5 m");
		notifications.finish();
		// a go-to point about 2 m east of the fixes, selected as the target
		Point target = JtsGeometryHelper.createPoint(21.00003, 52.0);
		target.setSRID(SpatialReferenceSystem.WGS84.srid);
		MapComponent.getInstance().getGotoPointComponent().addGotoPoint(target, "cel", null, true);
		idle();
		gpsOn();

		// Four float packets give one quality-drop alert and one go-to alert, not one per packet.
		feedPackets(FLOAT_FIX, "FLOAT_RTK", 4);
		assertEquals(1, Collections.frequency(alerts, HapticFeedback.NotificationEvents.GPS_ALERT_SOUND));
		assertEquals(1, Collections.frequency(alerts, HapticFeedback.NotificationEvents.GOTO_ALERT));

		// back to RTK Fix and down again: a second drop
		feedPackets(RTK_FIX, "RTK", 2);
		feedPackets(FLOAT_FIX, "FLOAT_RTK", 2);
		assertEquals(2, Collections.frequency(alerts, HapticFeedback.NotificationEvents.GPS_ALERT_SOUND));
		assertEquals(1, Collections.frequency(alerts, HapticFeedback.NotificationEvents.GOTO_ALERT));
	}
}
