/*
 * Checks that exporting measurement layers packs them and sends them to the measurement server.
 * Each test opens a project with one point layer and starts a MonitoringServerStandIn on the port
 * of the configured synchronization address. The helper runs the export task, waits for the
 * service intent it starts, and hands that intent to ExportMeasurementService by hand. The toast
 * left on screen and the bytes the server received are then checked. Credentials are set in
 * AppProperties before each export, and the server is stopped after each test.
 */
package pl.com.norveno.android.libs.mlasextension.dataexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureProjectFixture;
import pl.com.norveno.android.libs.mlasextension.sync.SyncUtils;
import pl.com.norveno.android.libs.properties.AppProperties;
import standin.monitoring.MonitoringServerStandIn;

/**
 * Sending measurement layers to the measurement server (the stand-in, on the port of
 * R.string.synchronization_url).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExportMeasurementToServerTaskTest {

    /**
     * Activity built and set up fresh for each test; it is the context of the export task and the
     * source of the strings compared against.
     */
    private Activity activity;
    /**
     * Receives the uploads; built with the login and password the tests put in AppProperties, so
     * only those credentials log in.
     */
    private MonitoringServerStandIn server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MeasureProjectFixture.openProject(activity, "wysylka");
        MeasureProjectFixture.createPointLayer(activity, "pomiary_srv", "a", "b");
        server = new MonitoringServerStandIn("jan", "tajne");
        // The port is read from the same resource URL the app uses, so the task's requests reach
        // this server rather than a separate address.
        server.start(Uri.parse(activity.getString(R.string.synchronization_url)).getPort());
    }

    @After
    public void tearDown() {
        // Stopping frees the port, so the next test's setUp can start a new server on the same
        // fixed port.
        server.stop();
    }

    /** Packs the layer and runs the upload service the task started; gives the toast shown. */
    private String exportAndUpload() throws Exception {
        return exportAndUpload(Arrays.asList("pomiary_srv"));
    }

    /**
     * Gives the text of the latest toast after the export and the upload, so the caller can tell
     * success from failure by comparing it with a string resource.
     */
    private String exportAndUpload(List<String> tables) throws Exception {
        // Multimedia files are looked for in the "multimedia" folder under the app's base file
        // path.
        new ExportMeasurementToServerTask(activity, new File(AppProperties.getInstance().getBaseFilePath(), "multimedia"))
                .export(tables, true);
        Intent started = null;
        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 seconds, idling the main looper so work the task posts there runs and
        // the service start becomes visible.
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity.getApplication()).getNextStartedService();
            // The short real sleep lets background threads of the task move on between idles.
            Thread.sleep(20);
        }
        // Fails here if the task never started a service within the 30 seconds.
        assertNotNull(started);
        // Robolectric does not run a started service by itself, so the service is created here and
        // given the captured intent.
        ExportMeasurementService service = Robolectric.setupService(ExportMeasurementService.class);
        // Runs the upload synchronously on this thread, so the server has the upload, or has
        // refused it, once this returns.
        service.onHandleIntent(started);
        // Idles again so a toast posted to the main looper by the service is shown before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void uploadsTheLayersShapefilesAsOneZip() throws Exception {
        // Both values match those the server was built with, so the login succeeds.
        AppProperties.getInstance().setMeasurementServerLoginCredentials("jan");
        AppProperties.getInstance().setMeasurementServerPassCredentials("tajne");

        String toast = exportAndUpload();

        assertEquals(activity.getString(R.string.measurement_server_export_success), toast);
        // Exactly one upload: the layer's files go up as a single archive, not as one request per
        // file.
        assertEquals(1, server.getUploads().size());
        List<String> entries = new ArrayList<>();
        // Reads the entry names of the only upload, kept by the server as raw zip bytes.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.getUploads().values().iterator().next()));
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            entries.add(e.getName());
        }
        // The list of entry names is the failure message, so a missing file shows what the archive
        // did hold.
        assertTrue(entries.toString(), entries.contains("pomiary_srv.shp"));
        assertTrue(entries.toString(), entries.contains("pomiary_srv.dbf"));
    }

    @Test
    public void aLayerWithoutObjectsDoesNotStopTheOtherLayersUpload() throws Exception {
        // A second point layer, made with no further arguments, that has no objects.
        MeasureProjectFixture.createPointLayer(activity, "pomiary_puste");
        AppProperties.getInstance().setMeasurementServerLoginCredentials("jan");
        AppProperties.getInstance().setMeasurementServerPassCredentials("tajne");

        // The empty layer is listed first, so it is handled before the layer that has objects.
        String toast = exportAndUpload(Arrays.asList("pomiary_puste", "pomiary_srv"));

        assertEquals(activity.getString(R.string.measurement_server_export_success), toast);
        // Still one upload, holding the layer with objects.
        assertEquals(1, server.getUploads().size());
        List<String> entries = new ArrayList<>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.getUploads().values().iterator().next()));
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            entries.add(e.getName());
        }
        assertTrue(entries.toString(), entries.contains("pomiary_srv.shp"));
    }

    @Test
    public void theLoginAddressCarriesNoPasswordAndTheUploadStillLogsIn() throws Exception {
        AppProperties.getInstance().setMeasurementServerLoginCredentials("jan");
        AppProperties.getInstance().setMeasurementServerPassCredentials("tajne");

        // The login URL must not contain the password text, yet the export that follows must still
        // log in and succeed.
        assertFalse(SyncUtils.prepareLoginUrl(activity).contains("tajne"));
        assertEquals(activity.getString(R.string.measurement_server_export_success), exportAndUpload());
    }

    @Test
    public void aRefusedLoginUploadsNothing() throws Exception {
        AppProperties.getInstance().setMeasurementServerLoginCredentials("jan");
        // This password differs from the server's, so the login is refused.
        AppProperties.getInstance().setMeasurementServerPassCredentials("zle");

        String toast = exportAndUpload();

        assertEquals(activity.getString(R.string.measurement_server_export_failed), toast);
        // A refused login must leave the server with no upload at all.
        assertTrue(server.getUploads().isEmpty());
    }
}
