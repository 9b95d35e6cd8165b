package pl.com.norveno.android.libs.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.rtk.R;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.settings.SettingsAdapterItem;

/**
 * The RTK configuration screen as the settings' localisation row opens it when the RTK receiver
 * is chosen: NTRIP corrections with the caster's address are saved for the RTK readers.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RtkConfigFromStartTest {

	private ActivityController<MLasProMainActivity> main;
	private ActivityController<? extends Activity> settings;
	private ActivityController<RtkConfigActivity> rtk;

	@Before
	public void startApp() throws Exception {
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
		if (rtk != null)
			rtk.destroy();
		if (settings != null)
			settings.destroy();
		main.destroy();
	}

	@Test
	public void rtkReceiverIsConfiguredForNtripCorrections() throws Exception {
		shadowOf(main.get()).clickMenuItem(R.id.map_menu_settings);
		Intent toSettings = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		settings = Robolectric.buildActivity(Class.forName(toSettings.getComponent().getClassName()).asSubclass(Activity.class),
				toSettings).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) settings.get().findViewById(R.id.settings_list);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (((SettingsAdapterItem) rows.getAdapter().getItem(i)).getId() == SettingsActivity.SettingsAdapterItemId.LOCALIZATION)
				shadowOf(rows).performItemClick(i);
		}
		shadowOf(Looper.getMainLooper()).idle();

		DialogFragment sources = (DialogFragment) settings.get().getFragmentManager().findFragmentByTag("GPS");
		sources.getView().findViewById(R.string.rtk_component_name).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent toRtk = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals(RtkConfigActivity.class.getName(), toRtk.getComponent().getClassName());

		rtk = Robolectric.buildActivity(RtkConfigActivity.class, toRtk).setup();
		shadowOf(Looper.getMainLooper()).idle();
		AutoCompleteTextView corrections = (AutoCompleteTextView) rtk.get().findViewById(R.id.corrections_combo);
		// the second entry picked in the drop-down list
		ListView dropDown = new ListView(rtk.get());
		dropDown.setAdapter(corrections.getAdapter());
		corrections.getOnItemClickListener().onItemClick(dropDown, null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) rtk.get().findViewById(R.id.input_host)).setText("127.0.0.1");
		((EditText) rtk.get().findViewById(R.id.input_port)).setText("2101");
		rtk.get().findViewById(R.id.save).performClick();

		GpsProperties properties = GpsProperties.getInstance();
		assertEquals(0, properties.getIntPreference("rtkNTRIPConnection", -1));
		assertEquals("127.0.0.1", properties.getPreference("rtkAddress"));
		assertEquals("2101", properties.getPreference("rtkPort"));
	}
}
