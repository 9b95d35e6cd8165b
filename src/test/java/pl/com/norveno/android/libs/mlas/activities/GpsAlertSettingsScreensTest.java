/*
 * Opens the GPS quality and GPS notification screens on their own and checks that typed and picked
 * values land in SharedPreferences files, read back here by their names. pick chooses a drop-down
 * entry by its display label the way a user selecting from the list would, and fails when no entry
 * has that label.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.TimeValue;
import pl.com.norveno.android.libs.mlas.R;

/**
 * GPS quality thresholds and GPS notifications: typed and picked values land in the preferences
 * the GPS checks read; out-of-range typed values are refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GpsAlertSettingsScreensTest {

	/**
	 * The theme is set before setup, so the layout is inflated under Theme_Material_Light.
	 */
	private static <T extends Activity> T open(Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type);
		controller.get().setTheme(android.R.style.Theme_Material_Light);
		return controller.setup().get();
	}

	/**
	 * Adapter items are TimeValue entries. The view is focused and its drop-down shown before
	 * setListSelection, and performCompletion then commits the selected item as a tap would.
	 */
	private static void pick(AutoCompleteTextView view, String label) {
		ListAdapter adapter = view.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((TimeValue<?>) adapter.getItem(i)).getDisplayValue().equals(label)) {
				view.requestFocus();
				view.showDropDown();
				shadowOf(Looper.getMainLooper()).idle();
				view.setListSelection(i);
				view.performCompletion();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no " + label);
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Test
	public void qualityThresholdsAreStored() {
		GPSQualityActivity activity = open(GPSQualityActivity.class);
		SharedPreferences quality = prefs("pl.com.norveno.android.gps_quality");

		AutoCompleteTextView interval = activity.findViewById(R.id.input_gps_interval);
		// The interval field starts at 1. 3601 is refused with an error and nothing stored (the -1
		// default comes back); 30 clears the error and is stored as soon as it is typed.
		assertEquals("1", interval.getText().toString());
		interval.setText("3601");
		assertNotNull(interval.getError());
		assertEquals(-1, quality.getInt("gpsInterval", -1));
		interval.setText("30");
		assertNull(interval.getError());
		assertEquals(30, quality.getInt("gpsInterval", -1));

		pick((AutoCompleteTextView) activity.findViewById(R.id.input_gps_status), "RTK Fix");
		// "RTK Fix" is stored as 3 under gpsStatusKey. "5 cm" is stored as 0.05 under maxHrms,
		// while the field keeps showing its label.
		assertEquals(3, quality.getInt("gpsStatusKey", -1));
		pick((AutoCompleteTextView) activity.findViewById(R.id.input_hrms), "5 cm");
		assertEquals(0.05f, quality.getFloat("maxHrms", -1f), 1e-6);
		assertEquals("5 cm", ((AutoCompleteTextView) activity.findViewById(R.id.input_hrms)).getText().toString());
	}

	@Test
	public void notificationModesAndThresholdsAreStored() {
		NotificationConfigActivity activity = open(NotificationConfigActivity.class);
		SharedPreferences validator = prefs("pl.com.norveno.android.gps_validator");
		Switch toast = activity.findViewById(R.id.checkbox_toast);
		Switch beep = activity.findViewById(R.id.checkbox_beep);
		// Both switches are flipped from whatever state they start in, so the test does not depend
		// on defaults. noticeMode is checked as bits: 4 for the toast and 2 for the beep.
		boolean toastOn = toast.isChecked();
		toast.setChecked(!toastOn);
		beep.setChecked(!beep.isChecked());
		shadowOf(Looper.getMainLooper()).idle();
		int mode = validator.getInt("noticeMode", -1);
		assertEquals(!toastOn, (mode & 4) != 0);
		assertEquals(beep.isChecked(), (mode & 2) != 0);

		// The "off" label stores NO_VALUE_INT under newSurveyPoint.
		pick((AutoCompleteTextView) activity.findViewById(R.id.input_survey_point), activity.getString(R.string.gps_notice_off_value));
		assertEquals(GpsQualityProperties.NO_VALUE_INT, validator.getInt("newSurveyPoint", -1));
	}
}
