/*
 * Reaches RtkConfigActivity the way a person does: from the main screen's settings menu, through
 * the localisation row and the "GPS" source dialog. Each step reads the intent the previous screen
 * started and builds the next activity from it. The tests then fill the screen's fields, press
 * save and check what GpsProperties holds. The mount-point test also runs an NtripCasterStandIn on
 * a local port, so the screen's list is filled over a real socket. The three controllers are
 * fields, so tearDown can destroy whichever were opened.
 */
package pl.com.norveno.android.libs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.rtk.R;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import standin.ntrip.NtripCasterStandIn;

/**
 * The RTK configuration screen as the settings' localisation row opens it when the RTK receiver
 * is chosen: NTRIP corrections with the caster's address and the mount point picked from the
 * caster's list are saved for the RTK readers.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RtkConfigFromStartTest {

	private ActivityController<MLasProMainActivity> main;
	private ActivityController<? extends Activity> settings;
	private ActivityController<RtkConfigActivity> rtk;

	@Before
	public void startApp() throws Exception {
		// freshStart runs before any activity is built. The wait below ends only once the map view
		// reports it is initialised, so the settings menu acts on a loaded main screen.
		AppStart.freshStart();
		main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return ((MapViewBase) main.get().findViewById(R.id.geo_main_mapView)).isInitialized();
			}
		});
	}

	@After
	public void tearDown() {
		// Destroyed in reverse order of opening; rtk and settings stay null in a test that failed
		// before reaching them.
		if (rtk != null)
			rtk.destroy();
		if (settings != null)
			settings.destroy();
		main.destroy();
	}

	@Test
	public void rtkReceiverIsConfiguredForNtripCorrections() throws Exception {
		openRtkConfig();
		pickNtripCorrections();
		((EditText) rtk.get().findViewById(R.id.input_host)).setText("127.0.0.1");
		((EditText) rtk.get().findViewById(R.id.input_port)).setText("2101");
		rtk.get().findViewById(R.id.save).performClick();

		GpsProperties properties = GpsProperties.getInstance();
		// With the second corrections entry picked, the stored connection type is 0; host and port
		// are stored as the typed strings.
		assertEquals(0, properties.getIntPreference("rtkNTRIPConnection", -1));
		assertEquals("127.0.0.1", properties.getPreference("rtkAddress"));
		assertEquals("2101", properties.getPreference("rtkPort"));
	}

	@Test
	public void aPortTypedBeyondTheNumberRangeIsSavedAndTheScreenOpensAgain() throws Exception {
		openRtkConfig();
		pickNtripCorrections();
		((EditText) rtk.get().findViewById(R.id.input_host)).setText("127.0.0.1");
		// the port typed twice over
		((EditText) rtk.get().findViewById(R.id.input_port)).setText("21012101210");
		rtk.get().findViewById(R.id.save).performClick();
		// Eleven digits, past the int limit of 2147483647, and still stored exactly as typed.
		assertEquals("21012101210", GpsProperties.getInstance().getPreference("rtkPort"));

		// The same intent rebuilds the screen after destroy, and the port field must show the
		// stored text unchanged.
		Intent again = rtk.get().getIntent();
		rtk.destroy();
		rtk = Robolectric.buildActivity(RtkConfigActivity.class, again).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("21012101210", ((EditText) rtk.get().findViewById(R.id.input_port)).getText().toString());
	}

	/** Drawn natively, as the start draws it: the window shows, so its fields show their lists. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTapOnTheReceiverFieldListsEveryChoiceAndNotOnlyTheOneShown() throws Exception {
		// a phone in a person's hands: no field takes the focus before it is touched
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		// The tap at (10, 10) inside the field is a down followed 50 ms later by an up; the looper
		// is then idled so the popup can open.
		openRtkConfig();
		AutoCompleteTextView receiver = (AutoCompleteTextView) rtk.get().findViewById(R.id.gps_receiver);
		long now = SystemClock.uptimeMillis();
		receiver.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		receiver.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(receiver.isPopupShowing());
		// Exactly two receiver choices are listed; the second is the new-Bluetooth entry.
		assertEquals(2, receiver.getAdapter().getCount());
		assertEquals(rtk.get().getString(R.string.rtk_tab_gps_config_new_bluetooth), receiver.getAdapter().getItem(1));
	}

	@Test
	public void mountPointListShowsTheCastersMountPointsAndThePickedOneIsSaved() throws Exception {
		// The caster accepts only these credentials; each mount point is one sourcetable STR line
		// carrying one byte of data.
		NtripCasterStandIn caster = new NtripCasterStandIn("jan", "tajne");
		caster.addMountPoint("STR;KRAK_RTCM3;Krakow;RTCM 3.1;1004(1);2;GPS+GLO;ASG-EUPOS;POL;50.06;19.92;1;0;sNTRIP;none;B;N;9600;", new byte[] { (byte) 0xD3 });
		caster.addMountPoint("STR;WARS_RTCM3;Warszawa;RTCM 3.1;1004(1);2;GPS+GLO;ASG-EUPOS;POL;52.23;21.01;1;0;sNTRIP;none;B;N;9600;", new byte[] { (byte) 0xD3 });
		// start returns the local port the caster listens on, which is typed into the port field.
		// The finally block stops the caster even when an assertion fails.
		int port = caster.start();
		try {
			openRtkConfig();
			pickNtripCorrections();
			// the base station tab that the corrections brought
			rtk.get().getActionBar().getTabAt(1).select();
			// The switch to tab 1 and the idle happen before that tab's fields are looked up.
			shadowOf(Looper.getMainLooper()).idle();
			((EditText) rtk.get().findViewById(R.id.input_host)).setText("127.0.0.1");
			((EditText) rtk.get().findViewById(R.id.input_port)).setText(String.valueOf(port));
			((EditText) rtk.get().findViewById(R.id.input_username)).setText("jan");
			((EditText) rtk.get().findViewById(R.id.input_password)).setText("tajne");
			rtk.get().findViewById(R.id.select_service_btn).performClick();
			// The list is filled from the caster's reply over the socket, so the test polls until
			// the dialog exists and lists both mount points.
			LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
				@Override
				public boolean holds() {
					return serviceList() != null && serviceList().getCount() == 2;
				}
			});
			assertEquals("KRAK_RTCM3", ((NTripService) serviceList().getItemAtPosition(0)).getCode());
			// Position 1 is WARS_RTCM3; the button then shows the picked code as its text.
			serviceList().performItemClick(null, 1, 1);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("WARS_RTCM3", ((TextView) rtk.get().findViewById(R.id.select_service_btn)).getText().toString());
			rtk.get().findViewById(R.id.save).performClick();

			// The mount point is stored serialised; deserialising it gives back the picked code.
			assertEquals("WARS_RTCM3", NTripService.deserialize(GpsProperties.getInstance().getPreference("rtkMountpoint")).getCode());
		} finally {
			caster.stop();
		}
	}

	/** The list of the mount-point dialog, once it shows. */
	private ListView serviceList() {
		// Null until the fragment tagged "dialog" exists and has created its view, so the polling
		// condition above can call it at any time.
		Fragment dialog = rtk.get().getFragmentManager().findFragmentByTag("dialog");
		return dialog == null || dialog.getView() == null ? null : (ListView) dialog.getView().findViewById(R.id.service_list);
	}

	/** The second entry of the corrections drop-down list picked. */
	private void pickNtripCorrections() {
		AutoCompleteTextView corrections = (AutoCompleteTextView) rtk.get().findViewById(R.id.corrections_combo);
		// A fresh ListView with the combo's adapter serves as the parent. The listener thus sees
		// item 1 of the same adapter the popup would show, and the popup itself is never opened.
		ListView dropDown = new ListView(rtk.get());
		dropDown.setAdapter(corrections.getAdapter());
		corrections.getOnItemClickListener().onItemClick(dropDown, null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void openRtkConfig() throws Exception {
		// The settings screen is started for a result. Its class is taken from the intent's
		// component name, so the test builds whichever class the menu chose.
		shadowOf(main.get()).clickMenuItem(R.id.map_menu_settings);
		Intent toSettings = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		settings = Robolectric.buildActivity(Class.forName(toSettings.getComponent().getClassName()).asSubclass(Activity.class),
				toSettings).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) settings.get().findViewById(R.id.settings_list);
		// Clicks every row whose id is LOCALIZATION; the loop goes on after a match.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (((SettingsAdapterItem) rows.getAdapter().getItem(i)).getId() == SettingsActivity.SettingsAdapterItemId.LOCALIZATION)
				shadowOf(rows).performItemClick(i);
		}
		shadowOf(Looper.getMainLooper()).idle();

		// The localisation row opens a dialog fragment tagged "GPS". The RTK choice is the view in
		// it whose id is R.string.rtk_component_name.
		DialogFragment sources = (DialogFragment) settings.get().getFragmentManager().findFragmentByTag("GPS");
		sources.getView().findViewById(R.string.rtk_component_name).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent toRtk = shadowOf(settings.get()).getNextStartedActivity();
		// Fails here if that choice started anything other than RtkConfigActivity.
		assertEquals(RtkConfigActivity.class.getName(), toRtk.getComponent().getClassName());

		rtk = Robolectric.buildActivity(RtkConfigActivity.class, toRtk).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
