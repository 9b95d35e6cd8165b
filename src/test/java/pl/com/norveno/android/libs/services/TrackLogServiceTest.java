/*
 * Runs TrackLogService under Robolectric with the location permission granted and the GPS provider
 * enabled. It feeds fixes by calling onLocationChanged directly and checks them through the
 * shapefile that TrackLogDatabase exports from the same database path. The database path and time
 * interval, written through TrackLogSettingPersister before the service is created, decide where
 * fixes go and how far apart they must be. The switch-off receiver is invoked directly. The
 * running flag is checked after the stop request, the destroy and a drained main looper.
 */
package pl.com.norveno.android.libs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;

import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.db.TrackLogDatabase;

/**
 * Track logging: while the service runs, GPS fixes are logged no closer than the picked interval;
 * the notification's switch-off stops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackLogServiceTest {

	/**
	 * Latitude grows with the time, so each fix is a distinct point: 1_000_000 gives 52.001 and
	 * 1_004_000 gives 52.001004.
	 */
	private static Location fix(long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setTime(time);
		l.setLatitude(52.0 + time / 1e9);
		l.setLongitude(21.0);
		return l;
	}

	@Test
	public void logsFixesAtTheIntervalUntilSwitchedOff() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		String dbPath = new File(app.getFilesDir(), "tracklog.sqlite").getAbsolutePath();
		TrackLogSettingPersister.setTrackLogDbPath(app, dbPath);
		// 10 000 ms: of the three fixes below, the one 4 s after the first is dropped and the one
		// 10 s after is kept.
		TrackLogSettingPersister.setTimeInterval(app, 10_000L);

		// create() alone, with no start command, already marks the service as running.
		ServiceController<TrackLogService> controller = Robolectric.buildService(TrackLogService.class).create();
		assertTrue(TrackLogSettingPersister.isTrackLogServiceRunning(app));

		TrackLogService service = controller.get();
		service.onLocationChanged(fix(1_000_000L));
		service.onLocationChanged(fix(1_004_000L)); // 4 s later: too soon
		service.onLocationChanged(fix(1_010_000L)); // 10 s after the first: logged
		File out = new File(app.getCacheDir(), "export");
		out.mkdirs();
		// The export must report true before its .shp file is measured.
		assertTrue(new TrackLogDatabase(app).createTrackLogShapeFile(dbPath, out));
		// 2 points: 100 header bytes + 28 bytes a point record
		assertEquals(100 + 2 * 28, new File(out, "trac_WGS84.shp").length());

		Intent off = new Intent(app, TrackLogService.SwitchOffTrackLogBroadcastReceiver.class).setAction("switchOffTrackLogBroadcast");
		new TrackLogService.SwitchOffTrackLogBroadcastReceiver().onReceive(app, off);
		// Robolectric records the stop request without destroying the service, so the test checks
		// that the request names TrackLogService and then destroys the service itself.
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(TrackLogService.class.getName(), stopped.getComponent().getClassName());
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(TrackLogSettingPersister.isTrackLogServiceRunning(app));
	}
}
