/*
 * Drives the main activity the way a user would: it opens the survey tool dialog, clicks the first
 * row of the dialog's list so a survey runs, switches to single points taken from the screen and
 * taps the map once. Setup clears the database singleton, waits for the map's reference system and
 * database, creates a multipolygon layer, stores manual as the tool's last mode and removes the
 * XML backup file before any of this. The test then checks the vibration pattern, the latest toast
 * and the number of bytes that a listener saw written to audio tracks.
 */
package pl.com.norveno.android.mapview.maptools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TabHost;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.libs.mlasextension.maptools.SurveyToolFixture;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolXmlFileBackup;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceType;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * A point added to a survey started on the main screen is told as the notification settings ask:
 * a vibration, a tone and a toast.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SurveyPointAlertFromStartTest {

	private ActivityController<MLasProMainActivity> controller;

	@Before
	public void startApp() throws Exception {
		// a new process has no data store open yet: the map loader opens it
		Field store = AMLDatabase.class.getDeclaredField("mInstance");
		// setAccessible lets the private static field be written, and set(null, null) clears it on
		// the class itself, so no instance left from before this test is reused.
		store.setAccessible(true);
		store.set(null, null);
		Application app = AppStart.freshStart();
		controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		// Polls until both a map reference system and a database instance exist, before the layer
		// and property steps below run.
		SurveyToolFixture.idleUntil(() -> MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem() != null
				&& AMLDatabase.getInstance() != null);
		SurveyToolFixture.createLayer(app, "obszary", LayerVectorAttributeType.MULTIPOLYGON, "MULTIPOLYGON", true);
		// The mode is kept as the enum's text, so the dialog's starting mode is set by this test
		// rather than by an earlier run.
		AppProperties.getInstance().setMeasurementToolLastMode(SurveySourceType.MANUAL.toString());
		SurveyToolXmlFileBackup.deleteBackupFile();
	}

	@After
	public void closeApp() {
		// Pause, stop and destroy take the activity back down its lifecycle in the reverse order
		// of what setup() brought it up through.
		controller.pause().stop().destroy();
	}

	@Test
	public void pointTappedInAManualSurveyVibratesBeepsAndShowsTheAlert() throws Exception {
		MLasProMainActivity main = controller.get();
		// what the notification settings store: vibrate, beep and toast on
		main.getSharedPreferences("pl.com.norveno.android.gps_validator", Context.MODE_PRIVATE).edit()
				.putInt("noticeMode", 1 | 2 | 4).commit();
		final AtomicInteger toneBytes = new AtomicInteger();
		// Each buffer written to an AudioTrack adds its length in bytes, so the counter ends as
		// the size of all tone data played.
		ShadowAudioTrack.OnAudioDataWrittenListener tones = (track, audio, format) -> toneBytes.addAndGet(audio.length);
		ShadowAudioTrack.addAudioDataListener(tones);
		MapViewExtended mapView = (MapViewExtended) main.findViewById(R.id.geo_main_mapView);
		main.findViewById(R.id.map_view_addMeasurement).performClick();
		idle();
		DialogFragment layers = (DialogFragment) main.getFragmentManager().findFragmentByTag("SurveyToolDialog");
		TabHost tabs = SurveyToolFixture.find(layers.getDialog().getWindow().getDecorView(), TabHost.class);
		final ExpandableListView list = SurveyToolFixture.find(tabs.getCurrentView(), ExpandableListView.class);
		SurveyToolFixture.idleUntil(() -> list.getVisibility() == View.VISIBLE);
		// Clicks flat position 0, the list's first row, with no view and id 0; the assertion after
		// the idle confirms that a survey tool is now running.
		list.performItemClick(null, 0, 0);
		idle();
		assertNotNull(mapView.getExecutingSurveyTool());

		View pointFromScreen = SurveyToolFixture.withTag(mapView, R.drawable.layer_measurement_from_screen_single_point);
		assertNotNull(pointFromScreen);
		pointFromScreen.performClick();
		// The down and up events share one point (60, 100) and one down time and are 50 ms apart,
		// so the pair is a short tap with no movement.
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 100, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 60, 100, 0));
		idle();

		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		// A vibration pattern of {0, 150} means no delay, then 150 ms on.
		assertArrayEquals(new long[] { 0, 150 }, shadowOf(vibrator).getPattern());
		assertEquals(main.getString(R.string.gps_alert_toast_mapengine), ShadowToast.getTextOfLatestToast());
		// half a second of a 16-bit tone at 8 kHz
		SurveyToolFixture.idleUntil(() -> toneBytes.get() > 0);
		// Listeners are registered through a static method, so this one is removed here before it
		// can count audio from later tests.
		ShadowAudioTrack.removeAudioDataListener(tones);
		assertEquals(8000, toneBytes.get());
	}

	/**
	 * Idles the main looper a fixed twenty times, so work that posts further work gets more
	 * passes, and the call still returns if posting never stops.
	 */
	private static void idle() {
		for (int i = 0; i < 20; i++)
			shadowOf(Looper.getMainLooper()).idle();
	}
}
