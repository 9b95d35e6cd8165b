/*
 * Drives the app from a fresh start: each test builds the main screen, waits for its map to
 * initialize, opens the settings screen through the main menu, taps one settings row, then follows
 * the dialogs that row opens and checks what they store or start. The helpers share the two
 * activity controllers, and openSettings must run before tapRow, rowDescription or
 * openCacheCleaner because those read the settings list from the controller it fills. Clicks are
 * mostly followed by idling the main looper so posted work and fragment transactions run before
 * the next lookup, while waits on background work poll a condition through
 * LayerUiFixture.idleUntil.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.EditText;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.amldata.silp.SilpConfiguration;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.apps.mlaspro7.activities.UpdateActivity;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheDbExtensions;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.mlas.updates.ApkVersion;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateResult;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateService;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.settings.SettingsAdapterItem;

/**
 * Rows of the settings screen as the main screen's "Ustawienia" item opens it, each to the dialog
 * of its job.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsDialogsFromStartTest {

	/**
	 * Main screen controller, built fresh for every test in startApp and destroyed in tearDown.
	 */
	private ActivityController<MLasProMainActivity> main;
	/**
	 * Settings screen controller; it stays null until openSettings runs, which tearDown checks
	 * before destroying it.
	 */
	private ActivityController<SettingsActivity> settings;

	@Before
	public void startApp() throws Exception {
		// AppStart.freshStart runs before the main activity is built, so the activity starts from
		// whatever state it prepares.
		AppStart.freshStart();
		main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		// the map loaded, so no loading outlives this test's main screen
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				// The map view id comes from the app module's R class, not from the library's R
				// imported above.
				return ((MapViewBase) main.get().findViewById(pl.com.norveno.android.apps.mlaspro7.R.id.geo_main_mapView)).isInitialized();
			}
		});
	}

	/**
	 * Opens the settings screen the way a user would: the menu click makes the main activity start
	 * an activity for result, and that recorded intent is replayed into a new controller.
	 */
	private void openSettings() throws Exception {
		shadowOf(main.get()).clickMenuItem(R.id.map_menu_settings);
		// Robolectric only records the started intent and does not launch it, so it is read back
		// here; if the menu item started nothing this is null and the next line fails.
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		@SuppressWarnings("unchecked")
		Class<? extends SettingsActivity> type = (Class<? extends SettingsActivity>) Class.forName(started.intent.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible with the original
		// intent, so it sees the extras the main screen put in it.
		settings = (ActivityController<SettingsActivity>) Robolectric.buildActivity(type, started.intent).setup();
		// Idling lets the list adapter and any posted work settle before rows are searched.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		// settings is null in tests that never reached openSettings; the settings screen is
		// destroyed before the main screen that launched it.
		if (settings != null)
			settings.destroy();
		main.destroy();
	}

	/**
	 * Finds a row by its SettingsAdapterItem id rather than by position, clicks it and idles, so
	 * the dialog it opens is committed to the fragment manager before the caller looks it up.
	 */
	private void tapRow(int id) {
		ListView list = (ListView) settings.get().findViewById(R.id.settings_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((SettingsAdapterItem) list.getAdapter().getItem(i)).getId() == id) {
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no item has the id, so a missing row fails here by its id instead of
		// with a null pointer later.
		throw new AssertionError("no settings row " + id);
	}

	@Test
	public void dataRowLeadsToTheSilpConnectionAndItsImport() throws Exception {
		openSettings();
		tapRow(SettingsActivity.SettingsAdapterItemId.DATA);
		// Lookups by TAG rely on tapRow having idled; before that the fragment transaction may
		// still be pending and this returns null.
		DialogFragment data = (DialogFragment) settings.get().getFragmentManager().findFragmentByTag(DataDialog.TAG);
		ListView rows = (ListView) data.getDialog().findViewById(R.id.data_dialog_list);
		String silpTitle = settings.get().getString(R.string.silp_config_dialog_title);
		// Rows are matched by their rendered title against the SILP config string, so position
		// does not matter; the loop does not stop at a match, so every row with that title is
		// clicked.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (silpTitle.equals(((android.widget.TextView) rows.getAdapter().getView(i, null, rows)
					.findViewById(R.id.data_dialog_list_row_title)).getText().toString())) {
				shadowOf(rows).performItemClick(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();

		// The SILP dialog is an AlertDialog hosted by a DialogFragment; its fields, including a
		// non-ASCII login, are filled directly before the positive button reads them.
		AlertDialog silp = (AlertDialog) ((DialogFragment) settings.get().getFragmentManager()
				.findFragmentByTag(SilpConnectionDialog.TAG)).getDialog();
		((EditText) silp.findViewById(R.id.silp_config_address)).setText("127.0.0.1");
		((EditText) silp.findViewById(R.id.silp_config_port)).setText("8088");
		((EditText) silp.findViewById(R.id.silp_config_login)).setText("leśniczy");
		((EditText) silp.findViewById(R.id.silp_config_base_nr_rdlp)).setText("12");
		((EditText) silp.findViewById(R.id.silp_config_base_nr_inspectorate)).setText("5");
		((EditText) silp.findViewById(R.id.silp_config_pass)).setText("tajne");
		// No idle follows, so the test expects the import activity to be started within the click
		// handler itself.
		silp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent importing = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals(SilpImportActivity.class.getName(), importing.getComponent().getClassName());
		SilpConfiguration config = importing.getParcelableExtra("silpConfig");
		assertEquals("http://127.0.0.1", config.getAddress());
		assertEquals(8088, config.getPort());
		assertEquals("tajne", config.getPass());
	}

	@Test
	public void measurementRowStoresTheChosenLengthUnit() throws Exception {
		openSettings();
		tapRow(SettingsActivity.SettingsAdapterItemId.MEASUREMENT_PROPERTIES);
		AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Indexes are positions in each list the previous click opened: item 1 of the options
		// leads to the units list, item 0 there to the length units, and item 1 of those is
		// expected to store KILOMETER.
		shadowOf(options).clickOnItem(1);
		AlertDialog units = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(units).clickOnItem(0);
		AlertDialog lengths = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(lengths).clickOnItem(1);
		// The length dialog is closed and pending work run before AppProperties is read back.
		lengths.dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(LengthUnits.KILOMETER.toString(), AppProperties.getInstance().getMeasurementLengthUnit());
	}

	@Test
	public void measurementCharsetIsPickedFromTheEncodingList() throws Exception {
		openSettings();
		tapRow(SettingsActivity.SettingsAdapterItemId.MEASUREMENT_PROPERTIES);
		// Item 2 of the measurement options leads to the encoding dialog, which is found by its
		// TAG once the looper has idled.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment charset = (DialogFragment) settings.get().getFragmentManager().findFragmentByTag(MeasurementEncodingDialog.TAG);
		// epsg_select shows the current charset and, when clicked, opens the encoding picker.
		charset.getDialog().findViewById(R.id.epsg_select).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The picker is tagged by its simple class name, not by a TAG constant.
		final DialogFragment encodings = (DialogFragment) settings.get().getFragmentManager()
				.findFragmentByTag(EncodingPickerDialog.class.getSimpleName());
		// The encodings fill in asynchronously; more than two entries is taken to mean the list
		// has loaded.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				ListView list = (ListView) encodings.getView().findViewById(R.id.encodings_list);
				return list.getAdapter() != null && list.getAdapter().getCount() > 2;
			}
		});
		ListView list = (ListView) encodings.getView().findViewById(R.id.encodings_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Rows are matched by prefix on the epsg_code text, so a label with more text after
			// the charset name still matches; the first match wins.
			if (((TextView) row.findViewById(R.id.epsg_code)).getText().toString().startsWith("windows-1250")) {
				shadowOf(list).performItemClick(i);
				break;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();

		// Both the stored property and the label in the still-open charset dialog must show the
		// choice.
		assertEquals("windows-1250", AppProperties.getInstance().getMeasurementCharset());
		assertEquals("windows-1250", ((TextView) charset.getDialog().findViewById(R.id.epsg_select)).getText().toString());
	}

	@Test
	public void measurementCharsetIsPickedAfterTheScreenTurnsWhileTheEncodingsLoad() throws Exception {
		// Same path as the previous test, but the activity is recreated after the picker is
		// requested and before its encodings load, as on a screen rotation.
		openSettings();
		tapRow(SettingsActivity.SettingsAdapterItemId.MEASUREMENT_PROPERTIES);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment charset = (DialogFragment) settings.get().getFragmentManager().findFragmentByTag(MeasurementEncodingDialog.TAG);
		charset.getDialog().findViewById(R.id.epsg_select).performClick();
		// the list starts loading, and the screen turns before it is shown
		settings.get().getFragmentManager().executePendingTransactions();
		// The pending transaction was executed just above, so the picker is already added when
		// recreate() rebuilds the activity and its fragments from saved state.
		settings.recreate();
		shadowOf(Looper.getMainLooper()).idle();

		// Looked up again on the recreated activity, because the fragments now shown belong to it,
		// not to the destroyed one.
		final DialogFragment encodings = (DialogFragment) settings.get().getFragmentManager()
				.findFragmentByTag(EncodingPickerDialog.class.getSimpleName());
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				ListView list = (ListView) encodings.getView().findViewById(R.id.encodings_list);
				return list.getAdapter() != null && list.getAdapter().getCount() > 2;
			}
		});
		ListView list = (ListView) encodings.getView().findViewById(R.id.encodings_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.epsg_code)).getText().toString().startsWith("windows-1250")) {
				shadowOf(list).performItemClick(i);
				break;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();

		// Only the stored charset is checked here, since the charset dialog fetched earlier
		// belonged to the destroyed activity.
		assertEquals("windows-1250", AppProperties.getInstance().getMeasurementCharset());
	}

	@Test
	public void helpRowDownloadsTheManualShowingItsProgress() throws Exception {
		openSettings();
		// Permissions are granted before tapping, because the tap is expected to enqueue the
		// download in the same step.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tapRow(SettingsActivity.SettingsAdapterItemId.HELP);

		DialogFragment progress = (DialogFragment) settings.get().getFragmentManager().findFragmentByTag(UserManualDownloadDialog.TAG);
		// The progress dialog carries the DownloadManager id in its arguments under downloadIdKey;
		// the request with that id must point at the manual URL string resource.
		long id = progress.getArguments().getLong("downloadIdKey");
		ShadowDownloadManager downloads = shadowOf((DownloadManager) settings.get().getSystemService(Context.DOWNLOAD_SERVICE));
		// Exactly one request, so the tap must not enqueue the manual twice.
		assertEquals(1, downloads.getRequestCount());
		assertEquals(settings.get().getString(R.string.app_manual_source_url),
				shadowOf(downloads.getRequest(id)).getUri().toString());
	}

	/** Opens the settings, waits for the cache sizes and taps the clear-cache row. */
	private DialogFragment openCacheCleaner() throws Exception {
		openSettings();
		// A null description means the row is not in the list yet; the loading text means the
		// sizes are still being computed.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return rowDescription(SettingsActivity.SettingsAdapterItemId.CLEAR_CACHE) != null
						&& !settings.get().getString(R.string.settings_items_progress_loading_description)
								.equals(rowDescription(SettingsActivity.SettingsAdapterItemId.CLEAR_CACHE));
			}
		});
		tapRow(SettingsActivity.SettingsAdapterItemId.CLEAR_CACHE);
		// Null if the tap did not open the cleaner; callers use the result straight away.
		return (DialogFragment) settings.get().getFragmentManager().findFragmentByTag(ClearCacheDialog.TAG);
	}

	@Test
	public void clearCacheRowEmptiesTheCachesAndTheCleanerClosesAfterTheLast() throws Exception {
		// Each tile is a 2048-byte file under the cache path plus the WMS or WMTS extension, so
		// both caches hold content and get a row in the cleaner.
		File tile = new File(AppProperties.getInstance().getCachePath() + CacheDbExtensions.WMS.dbExtension, "1/2180/5/1/1.png");
		File wmtsTile = new File(AppProperties.getInstance().getCachePath() + CacheDbExtensions.WMTS.dbExtension, "2/2180/5/1/1.png");
		for (File cached : new File[] { tile, wmtsTile }) {
			cached.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(cached);
			out.write(new byte[2048]);
			out.close();
		}

		final DialogFragment caches = openCacheCleaner();
		final ListView rows = (ListView) caches.getView().findViewById(R.id.listView1);
		String wms = settings.get().getString(CacheDbExtensions.WMS.nameResId);
		// At least two rows are required, one for each cache written above.
		assertTrue(rows.getAdapter().getCount() > 1);
		// the WMS cache first, then the rest row by row until none is left
		while (caches.isAdded() && rows.getAdapter().getCount() > 0) {
			// left is the count before this round's clear; the wait below ends once the count
			// drops below it or the cleaner closes itself.
			final int left = rows.getAdapter().getCount();
			View row = rows.getAdapter().getView(0, null, rows);
			// Falls back to row 0 unless a row is titled with the WMS cache name, so WMS is
			// cleared first for as long as it is listed.
			for (int i = 0; i < left; i++) {
				View candidate = rows.getAdapter().getView(i, null, rows);
				if (wms.equals(((TextView) candidate.findViewById(R.id.clear_cache_item_name)).getText().toString()))
					row = candidate;
			}
			// The row's button asks for confirmation in an AlertDialog, and only that dialog's
			// positive button starts the clear.
			row.findViewById(R.id.clear_cache_button).performClick();
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
				@Override
				public boolean holds() {
					// The !isAdded branch covers the last clear, after which the cleaner is
					// expected to remove itself rather than show an empty list.
					return !caches.isAdded() || rows.getAdapter().getCount() < left;
				}
			});
			// WMS is picked first while it is listed, so by a round that starts with two rows its
			// tile must already be deleted.
			if (left == 2)
				assertFalse(tile.exists());
		}

		// After the loop the WMTS tile is gone, the cleaner fragment is removed and a toast
		// reports that no cache is left.
		assertFalse(wmtsTile.exists());
		assertNull(settings.get().getFragmentManager().findFragmentByTag(ClearCacheDialog.TAG));
		assertEquals(settings.get().getString(R.string.clear_cache_no_cache_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screenDoesNotTurnWhileACacheIsCleared() throws Exception {
		// One WMS tile, so the cleaner has one cache to clear.
		File tile = new File(AppProperties.getInstance().getCachePath() + CacheDbExtensions.WMS.dbExtension, "1/2180/5/1/1.png");
		tile.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(tile);
		out.write(new byte[2048]);
		out.close();
		DialogFragment caches = openCacheCleaner();
		ListView rows = (ListView) caches.getView().findViewById(R.id.listView1);
		// The confirmation opens before the executor is swapped, so only the clear that the
		// positive button starts runs on the paused executor.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.clear_cache_button).performClick();
		// the clear is held running, as on a device where it takes a while
		PausedExecutorService clearing = new PausedExecutorService();
		// ShadowPausedAsyncTask sends AsyncTask work to this executor, which holds each task until
		// runAll.
		ShadowPausedAsyncTask.overrideExecutor(clearing);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// a turn now would rebuild the screen and leave the running clear on the closed dialog
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, settings.get().getRequestedOrientation());

		// Running the held task finishes the clear; after idling, the orientation lock must be
		// back to UNSPECIFIED.
		clearing.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, settings.get().getRequestedOrientation());
	}

	/**
	 * Returns the description of the row with the given id, or null when the list has no such row.
	 */
	private String rowDescription(int id) {
		ListView list = (ListView) settings.get().findViewById(R.id.settings_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			SettingsAdapterItem item = (SettingsAdapterItem) list.getAdapter().getItem(i);
			if (item.getId() == id)
				return item.getDescription();
		}
		return null;
	}

	@Test
	public void updateRowOffersTheNewVersionForDownload() throws Exception {
		openSettings();
		// The update row starts UpdateActivity instead of opening a dialog on the settings screen,
		// so that intent is replayed into its own controller.
		tapRow(SettingsActivity.SettingsAdapterItemId.UPDATE);
		Intent started = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<UpdateActivity> update = Robolectric.buildActivity(UpdateActivity.class, started).setup();
		// "connecting" while the check runs
		assertTrue(update.get().getFragmentManager().findFragmentByTag(UpdateProgressDialog.TAG) instanceof UpdateProgressDialog);
		// the answer of the update check, as AppUpdateService sends it
		Intent answer = new Intent(AppUpdateService.BROADCAST_UPDATE_KEY);
		// UPDATE_AVAILABLE together with an ApkVersion under ApkVersion.TAG is the answer the
		// update activity is expected to read from the broadcast.
		answer.putExtra(AppUpdateService.RESULT_STATE_KEY, AppUpdateResult.UPDATE_AVAILABLE);
		answer.putExtra(ApkVersion.TAG, new ApkVersion(99, "9.9", "MLAS_PRO", "http://127.0.0.1:1/apk/MLAS_PRO-99.apk"));
		// LocalBroadcastManager delivers through the main looper here, so it is idled before the
		// fragments are checked.
		LocalBroadcastManager.getInstance(update.get()).sendBroadcast(answer);
		shadowOf(Looper.getMainLooper()).idle();

		// The progress dialog must be gone and the offer dialog shown in its place.
		assertNull(update.get().getFragmentManager().findFragmentByTag(UpdateProgressDialog.TAG));
		DialogFragment offer = (DialogFragment) update.get().getFragmentManager().findFragmentByTag(ApplicationUpdateAvailableDialog.TAG);
		((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDownloadManager downloads = shadowOf((DownloadManager) update.get().getSystemService(Context.DOWNLOAD_SERVICE));
		// Accepting the offer enqueues one download and records a last-update-check time above
		// zero.
		assertEquals(1, downloads.getRequestCount());
		assertTrue(AppProperties.getInstance().getLastTimeStampOfUpdateCheck() > 0);
		// Destroyed here because tearDown knows only the main and settings controllers.
		update.destroy();
	}
}
