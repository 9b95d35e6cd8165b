/*
 * Checks import from a monitoring server and export back to it. Each test opens a project, starts
 * a MonitoringServerStandIn on a free port and, in most cases, saves credentials with its loopback
 * address. run builds an activity and idles until it finishes, so import and export run to their
 * end before the checks. The checks cover the tables and definitions file the import leaves
 * behind, the packages the export uploads and the result codes. Observations are put straight into
 * the observation tables with prepared statements that are always closed.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureProjectFixture;
import pl.com.norveno.android.libs.properties.AppProperties;
import standin.monitoring.MonitoringServerStandIn;

/**
 * Import from the monitoring server (the stand-in): login, definitions, layer shapefiles; and the
 * export of what was observed since back to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeasureImportActivityTest {

    private MonitoringServerStandIn server;
    /**
     * Loopback address of this test's server, built from the port that start() returns.
     */
    private String address;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MeasureProjectFixture.openProject(app, "monitoring");
        server = new MonitoringServerStandIn("jan", "tajne");
        // start() without a port gives the port the server took, so the address always matches it.
        address = "http://127.0.0.1:" + server.start() + "/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity runImport() throws InterruptedException {
        return run(MeasureImportActivity.class);
    }

    /**
     * Waits up to 60 seconds for the activity to finish by itself, idling the main looper and
     * sleeping so background work can post back; it fails if the activity is still open.
     */
    private Activity run(Class<? extends Activity> type) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        long end = System.currentTimeMillis() + 60000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        return activity;
    }

    /**
     * The definitions file is expected next to the vector database file, named measures.def.
     */
    private File keptDefinitions() {
        return new File(new File(AppProperties.getInstance().getVectorDbPath()).getParentFile(), "measures.def");
    }

    @Test
    public void downloadsDefinitionsAndLoadsTheLayerShapefiles() throws Exception {
        MonitoringLoginCredentialsPersister.saveCredentials(RuntimeEnvironment.getApplication(), "jan", "tajne", address);

        Activity activity = runImport();

        // A finished import returns RESULT_OK and keeps the downloaded definitions.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(keptDefinitions().isFile());
        assertTrue(AMLDatabase.getInstance().table_exists("obs_punkty"));
        // The layer's shapefile gives two rows, and the object obj-1 occurs once.
        assertEquals(2, MeasureProjectFixture.count("SELECT count(*) FROM obs_punkty"));
        assertEquals(1, MeasureProjectFixture.count("SELECT count(*) FROM obs_punkty WHERE UUID_ = 'obj-1'"));
        // the layer's own uuid and the attachments' columns, and the table of its observations
        assertEquals(1, MeasureProjectFixture.count("SELECT count(*) FROM obs_punkty WHERE guid = 'obj-1'"));
        // The photo, movie and record columns exist and are empty for both rows.
        assertEquals(2, MeasureProjectFixture.count("SELECT count(*) FROM obs_punkty WHERE photo IS NULL AND movie IS NULL AND record IS NULL"));
        assertTrue(AMLDatabase.getInstance().table_exists("obs_punkty_m"));
        // The observation table exists and holds no state or photo from the import.
        assertEquals(0, MeasureProjectFixture.count("SELECT count(*) FROM obs_punkty_m WHERE STAN IS NOT NULL OR photo IS NOT NULL"));
    }

    @Test
    public void aPointSurveyedIntoTheImportedLayerIsSaved() throws Exception {
        MonitoringLoginCredentialsPersister.saveCredentials(RuntimeEnvironment.getApplication(), "jan", "tajne", address);
        runImport();

        // A point in EPSG 2180 metres is saved into the imported layer with no attribute values.
        assertTrue(AMLDatabase.getInstance().saveMeasuredGeometry("obs_punkty", "nowy-1", new ArrayList<LayerAttributeValue>(),
                new GeometryFactory(new PrecisionModel(), 2180).createPoint(new Coordinate(500050, 400050)), false));
        // The saved row gets its guid and a user name.
        assertEquals(1, MeasureProjectFixture.count("SELECT count(*) FROM obs_punkty WHERE guid = 'nowy-1' AND user_name IS NOT NULL"));
    }

    @Test
    public void anObservationMadeAfterTheImportIsUploadedAsTheLayersPackage() throws Exception {
        MonitoringLoginCredentialsPersister.saveCredentials(RuntimeEnvironment.getApplication(), "jan", "tajne", address);
        runImport();
        observe();

        Activity activity = run(MeasureExportActivity.class);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Uploads are keyed by file name; the layer goes up as its own zip named after the table.
        byte[] zip = server.getUploads().get("obs_punkty.zip");
        assertNotNull(server.getUploads().keySet().toString(), zip);
        String monit = null;
        List<String> entries = new ArrayList<>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
            entries.add(e.getName());
            // The observations travel in an entry ending in ".monit", read to the end of that
            // entry as UTF-8 text.
            if (e.getName().endsWith(".monit")) {
                monit = new String(IOUtils.toByteArray(in), "UTF-8");
            }
        }
        assertTrue(entries.toString(), entries.contains("obs_punkty.shp"));
        assertNotNull(entries.toString(), monit);
        // The text must carry the observation's id and state as inserted by observe().
        assertTrue(monit, monit.contains("obs-1") && monit.contains("dobry"));
    }

    @Test
    public void theExportLeavesNoStatementOpenOnTheProjectDatabase() throws Exception {
        MonitoringLoginCredentialsPersister.saveCredentials(RuntimeEnvironment.getApplication(), "jan", "tajne", address);
        runImport();
        observe();
        run(MeasureExportActivity.class);

        // a forest data import ("Nowa baza") drops the tables next: SQLITE_LOCKED while a statement reads
        AMLDatabase.getInstance().exec("DROP TABLE obs_punkty_m", null);
        // The table is gone, so the drop went through and nothing held it open.
        assertFalse(AMLDatabase.getInstance().table_exists("obs_punkty_m"));
    }

    @Test
    public void twoLayersWhoseNamesBeginAlikeAreBothUploaded() throws Exception {
        MonitoringLoginCredentialsPersister.saveCredentials(RuntimeEnvironment.getApplication(), "jan", "tajne", address);
        // a second layer "obs_punkty_2", defined (and so exported) before "obs_punkty"
        String def = MonitoringServerStandIn.DEFAULT_MEASURES_DEF;
        // Takes every layer element of the default definitions, from the first "  <layer" up to
        // the closing tag.
        String layer = def.substring(def.indexOf("  <layer"), def.indexOf("</measures>"));
        // Puts renamed copies of those layers right after the opening tag, so obs_punkty_2 comes
        // before obs_punkty in the definitions.
        server.setMeasuresDef(def.replace("<measures>\n", "<measures>\n"
                + layer.replace("obs_punkty", "obs_punkty_2").replace("Punkty obserwacji", "Punkty obserwacji 2")));
        runImport();
        observe();
        // Each layer gets an observation so both have something to export.
        observe("obs_punkty_2_m");

        Activity activity = run(MeasureExportActivity.class);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(server.getUploads().keySet().toString(), server.getUploads().get("obs_punkty_2.zip"));
        // Both zips must be present, although one table name begins with the other.
        assertNotNull(server.getUploads().keySet().toString(), server.getUploads().get("obs_punkty.zip"));
    }

    /**
     * Puts observation obs-2, state 'zly', for obj-1 into the given table.
     */
    private void observe(String table) throws Exception {
        Stmt observation = AMLDatabase.getInstance().prepare(
                "INSERT INTO " + table + " (UUID_, UUID2, STAN, add_date) VALUES ('obj-1', 'obs-2', 'zly', ?)");
        try {
            // add_date is one minute ahead of now, to whole seconds, so the observation counts as
            // made after the import.
            observation.bind(1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                    .format(new Date(System.currentTimeMillis() + 60000)));
            observation.step();
        } finally {
            // Closed in finally, so no statement stays open on the project database even when the
            // step throws.
            observation.close();
        }
    }

    /**
     * Same as observe(table), but for obs_punkty_m, with observation obs-1 and state 'dobry'.
     */
    private void observe() throws Exception {
        Stmt observation = AMLDatabase.getInstance().prepare(
                "INSERT INTO obs_punkty_m (UUID_, UUID2, STAN, add_date) VALUES ('obj-1', 'obs-1', 'dobry', ?)");
        try {
            observation.bind(1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                    .format(new Date(System.currentTimeMillis() + 60000)));
            observation.step();
        } finally {
            observation.close();
        }
    }

    @Test
    public void aLayerWhoseShapefileTheServerCannotGiveEndsTheImportOnItsFailure() throws Exception {
        MonitoringLoginCredentialsPersister.saveCredentials(RuntimeEnvironment.getApplication(), "jan", "tajne", address);
        // the second layer's attribute repeats a column of the server's own table: its shapefile download fails
        server.setMeasuresDef(MonitoringServerStandIn.DEFAULT_MEASURES_DEF.replace("</measures>",
                "  <layer name=\"obs_linie\" file=\"obs_linie.shp\" group=\"Obserwacje\" visible_name=\"Linie\" type=\"LINE\">\n"
                        + "    <attribute name=\"DAT_OBS\" type=\"STRING\" length=\"20\" visible_name=\"Data\"/>\n"
                        + "  </layer>\n</measures>"));

        Activity activity = runImport();

        // The failure cancels the import and shows the failure toast, and the failing layer gets
        // no table.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.measure_import_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(AMLDatabase.getInstance().table_exists("obs_linie"));
    }

    @Test
    public void aRefusedLoginDownloadsNothing() throws Exception {
        // A password the server does not accept, so the login is refused.
        MonitoringLoginCredentialsPersister.saveCredentials(RuntimeEnvironment.getApplication(), "jan", "zle", address);

        Activity activity = runImport();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // A refused login leaves neither the definitions file nor the layer's table.
        assertFalse(keptDefinitions().exists());
        assertFalse(AMLDatabase.getInstance().table_exists("obs_punkty"));
    }
}
