/*
 * Drives TrackLogActivity under Robolectric: choosing the logging interval, starting
 * TrackLogService from the switch, confirming removal of stored points, exporting them into a zip
 * and checking a picked file against the stored track. setUp builds and starts a fresh activity
 * for every test, and points are written to the track database at the path
 * TrackLogSettingPersister gives. Results that arrive off the main thread are awaited by polling:
 * idle the main looper, look for the result, sleep 20 ms, up to 300 times, so a wait gives up
 * after about six seconds plus the idling time.
 */
package pl.com.norveno.android.libs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.com.norveno.android.libs.PredefinedTimeValuesAdapter;
import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.db.TrackLogDatabase;
import pl.com.norveno.android.libs.services.TrackLogService;
import pl.com.norveno.android.libs.tracklog.R;

/**
 * The track log screen: interval, switching logging on, removing the track, exporting it and
 * checking an exported file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackLogActivityTest {

	private Application app;
	private ActivityController<TrackLogActivity> controller;
	private TrackLogActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildActivity(TrackLogActivity.class);
		// the screen uses the framework action bar
		controller.get().setTheme(android.R.style.Theme_Material_Light);
		activity = controller.setup().get();
	}

	/**
	 * Builds a GPS-provider Location with the given time in milliseconds and one fixed position,
	 * so points differ only in their time.
	 */
	private static Location fix(long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setTime(time);
		l.setLatitude(52.1);
		l.setLongitude(21.2);
		return l;
	}

	private String dbPath() {
		return TrackLogSettingPersister.getTrackLogDbPath(app);
	}

	/**
	 * Returns the newest showing AlertDialog that has a non-empty title and is not previous;
	 * passing the dialog seen last makes a second check wait for a new answer instead of finding
	 * the old one again.
	 */
	private static AlertDialog waitForDialog(AlertDialog previous) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			// the check's answer is the titled dialog; others (untitled) may show meanwhile
			if (d != null && d != previous && d.isShowing() && shadowOf(d).getTitle().length() > 0)
				return d;
			Thread.sleep(20);
		}
		fail("no dialog");
		// Never reached, because fail() throws; it is there only so the method compiles.
		return null;
	}

	@Test
	public void pickedIntervalIsKeptAndTheLabelsMatchTheValues() {
		@SuppressWarnings("unchecked")
		PredefinedTimeValuesAdapter<Long> adapter = (PredefinedTimeValuesAdapter<Long>) ((android.widget.AutoCompleteTextView)
				activity.findViewById(R.id.input_gps_quality)).getAdapter();
		int thirtyMinutes = -1, oneHour = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			String label = adapter.getItem(i).getDisplayValue();
			// Labels are a number plus the localized unit string, so the rows are found by
			// building the same strings.
			if (label.equals("30 " + activity.getString(R.string.minutes)))
				thirtyMinutes = i;
			if (label.equals("1 " + activity.getString(R.string.hour)))
				oneHour = i;
		}
		// 30 minutes is 30 × 60000 = 1800000 ms, and one hour is 3600000 ms.
		assertEquals(Long.valueOf(30 * 60_000L), adapter.getItem(thirtyMinutes).getValue());
		assertEquals(Long.valueOf(60 * 60_000L), adapter.getItem(oneHour).getValue());

		// onItemClick is called directly with the row position; the parent and view arguments can
		// be null here.
		activity.onItemClick(null, null, thirtyMinutes, thirtyMinutes);
		assertEquals(Long.valueOf(1_800_000L), TrackLogSettingPersister.getTimeInterval(app));
	}

	@Test
	public void switchingOnStartsLoggingWhenGpsIsAllowedAndOn() {
		// Logging starts only after both the fine location permission and an enabled GPS provider
		// are set up.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		Switch sw = activity.findViewById(R.id.switch_tracklog);
		sw.setChecked(true);
		// Checking the switch must start TrackLogService, and the remove button is disabled while
		// logging runs.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(TrackLogService.class.getName(), started.getComponent().getClassName());
		assertFalse(activity.findViewById(R.id.remove_data).isEnabled());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Unchecking first makes the next setChecked(true) a real change, since setting the same
		// state again fires no listener.
		sw.setChecked(false);
		sw.setChecked(true);
		assertFalse("GPS off: logging stays off", sw.isChecked());
	}

	@Test
	public void removingTheTrackAsksFirst() throws Exception {
		new TrackLogDatabase(app).addTrackLogPoint(dbPath(), fix(1000L));
		activity.findViewById(R.id.remove_data).performClick();
		AlertDialog confirm = waitForDialog(null);
		// getTrackLogPointsCount answers whether any point is stored; the point must still be
		// there while the confirmation is showing.
		assertTrue(new TrackLogDatabase(app).getTrackLogPointsCount(dbPath()));
		// Pressing the positive button and idling the main looper must empty the track.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new TrackLogDatabase(app).getTrackLogPointsCount(dbPath()));
	}

	@Test
	public void exportPacksTheTrackIntoADatedZip() throws Exception {
		new TrackLogDatabase(app).addTrackLogPoint(dbPath(), fix(1000L));
		new TrackLogDatabase(app).addTrackLogPoint(dbPath(), fix(7000L));
		activity.findViewById(R.id.export_data).performClick();
		// The export writes into temp/tracklog under the external cache directory.
		File dir = new File(new File(activity.getExternalCacheDir(), "temp"), "tracklog");
		File zip = null;
		// The zip name carries the export date and time as trac_WGS84_yyyy-MM-dd_HH.mm.ss.zip; a
		// match of zero length is still being written and is skipped.
		for (int i = 0; i < 300 && zip == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			File[] files = dir.listFiles();
			if (files != null)
				for (File f : files)
					if (f.getName().matches("trac_WGS84_\\d{4}-\\d{2}-\\d{2}_\\d{2}\\.\\d{2}\\.\\d{2}\\.zip") && f.length() > 0)
						zip = f;
			Thread.sleep(20);
		}
		assertNotNull("zip written", zip);
		// A short extra wait before the archive is opened.
		Thread.sleep(200);
		java.util.Set<String> names = new java.util.HashSet<>();
		try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
			z.stream().forEach(e -> names.add(e.getName()));
		}
		// The archive must hold at least the .shp geometry file and the .dbf attribute file.
		assertTrue(names.toString(), names.contains("trac_WGS84.shp") && names.contains("trac_WGS84.dbf"));
	}

	@Test
	public void exportEndingAfterTheUserLeftTheScreenOffersTheZip() throws Exception {
		new TrackLogDatabase(app).addTrackLogPoint(dbPath(), fix(1000L));
		activity.findViewById(R.id.export_data).performClick();
		// After pause, stop and saving state, a plain fragment commit would throw; the export must
		// still bring up the file picker fragment.
		controller.pause().stop().saveInstanceState(new android.os.Bundle());
		for (int i = 0; i < 300 && activity.getFragmentManager().findFragmentByTag("filePickerDialogFragment") == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull(activity.getFragmentManager().findFragmentByTag("filePickerDialogFragment"));
	}

	@Test
	public void checkingAFileTellsUnchangedFromChanged() throws Exception {
		new TrackLogDatabase(app).addTrackLogPoint(dbPath(), fix(1000L));
		File dir = new File(app.getCacheDir(), "picked");
		dir.mkdirs();
		// Writes the trac_WGS84 shapefile set for the stored point into dir and returns true on
		// success.
		assertTrue(new TrackLogDatabase(app).createTrackLogShapeFile(dbPath(), dir));

		// an archive of the exported files, as the export shares it
		File zip = new File(app.getCacheDir(), "track.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String ext : new String[]{"shp", "shx", "dbf", "prj"}) {
				out.putNextEntry(new ZipEntry("trac_WGS84." + ext));
				out.write(Files.readAllBytes(new File(dir, "trac_WGS84." + ext).toPath()));
				out.closeEntry();
			}
		}
		// onFilePicked is called directly, as the picker would call it; the unchanged archive must
		// get the tracklog_ok title.
		activity.onFilePicked(zip);
		AlertDialog ok = waitForDialog(null);
		assertEquals(activity.getString(R.string.tracklog_ok), shadowOf(ok).getTitle().toString());
		ok.dismiss();

		try (RandomAccessFile raf = new RandomAccessFile(new File(dir, "trac_WGS84.shp"), "rw")) {
			// Offset 120 is 20 bytes past the 100-byte main header of the shapefile format, inside
			// the record data, so the file no longer matches the stored track.
			raf.seek(100 + 20);
			raf.write(new byte[]{9, 9, 9, 9});
		}
		activity.onFilePicked(new File(dir, "trac_WGS84.shp"));
		// Passing the first dialog makes the wait skip it and return the new answer.
		AlertDialog invalid = waitForDialog(ok);
		assertEquals(activity.getString(R.string.tracklog_invalid), shadowOf(invalid).getTitle().toString());
	}
}
