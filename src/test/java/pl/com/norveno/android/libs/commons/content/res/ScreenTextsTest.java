package pl.com.norveno.android.libs.commons.content.res;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.silp.SilpImportOptions;
import pl.com.norveno.android.apps.mlaspro7.R;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Texts the screens build from the string resources: enum rows and messages that carry a value.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenTextsTest {

	/**
	 * The SILP import checkboxes, the measurement info-panel list and the no-app warning name their
	 * rows by texts, not by the enum constants' names.
	 */
	@Test
	public void enumRowsShowTheirTexts() {
		Context context = RuntimeEnvironment.getApplication();
		List<Enum<?>> shown = new ArrayList<Enum<?>>(SilpImportOptions.getVisible());
		shown.addAll(Arrays.asList(MeasurementToolSettingsDialog.InfoPanels.values()));
		shown.addAll(Arrays.asList(NoActivityForIntentDialog.ExternalIntents.values()));
		for (Enum<?> value : shown)
			assertNotNull(value.name(), ResourcesHelper.getStringForEnum(context, value));
		assertEquals("Szkicownik", ResourcesHelper.getStringForEnum(context, SilpImportOptions.SZKICOWNIK));
		assertEquals("Zlecenia", context.getString(R.string.silpimportoptions_zlecenia));
	}

	/**
	 * Messages formatted with a value show it; the offline-map size count shown before any scale is
	 * counted has no placeholder; a shared project's upload address ends with its part.
	 */
	@Test
	public void formattedMessagesShowTheirValues() {
		Context context = RuntimeEnvironment.getApplication();
		String[][] formatted = {
				{ context.getString(R.string.removing_map), "Drzewa" },
				{ context.getString(R.string.map_menu_mapPicker_project_name), "Nadleśnictwo" },
				{ context.getString(R.string.app_update_notification), context.getString(R.string.app_name) },
				{ context.getString(R.string.app_update_downloading_desc), "mlaspro.apk" } };
		for (String[] message : formatted)
			assertTrue(message[0], String.format(Locale.ENGLISH, message[0], message[1]).contains(message[1]));
		assertTrue(String.format(Locale.ENGLISH, context.getString(R.string.layermeasurementtool_can_not_change_map_with_measurement), 2180).contains("2180"));
		assertTrue(String.format(Locale.ENGLISH, context.getString(R.string.layermeasurementtool_can_not_change_map_without_measurement), 2180).contains("2180"));

		View offline = LayoutInflater.from(context).inflate(R.layout.activity_create_offline_map, null);
		ViewGroup progress = (ViewGroup) offline.findViewById(R.id.progress);
		assertFalse(((TextView) progress.getChildAt(1)).getText().toString().contains("%"));

		String update = context.getString(R.string.update_url);
		assertTrue(update.replace("/{p}", "/abc").endsWith("/update/abc"));
		assertTrue(update.replace("{p}", "abc").endsWith("/update/abc"));
	}
}
