package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.io.File;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureProjectFixture;
import pl.com.norveno.android.libs.properties.AppProperties;
import standin.monitoring.MonitoringServerStandIn;

/**
 * Import from the monitoring server (the stand-in): login, definitions, layer shapefiles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeasureImportActivityTest {

    private MonitoringServerStandIn server;
    private String address;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MeasureProjectFixture.openProject(app, "monitoring");
        server = new MonitoringServerStandIn("jan", "tajne");
        address = "http://127.0.0.1:" + server.start() + "/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity runImport() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(MeasureImportActivity.class).setup().get();
        long end = System.currentTimeMillis() + 60000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        return activity;
    }

    private File keptDefinitions() {
        return new File(new File(AppProperties.getInstance().getVectorDbPath()).getParentFile(), "measures.def");
    }

    @Test
    public void downloadsDefinitionsAndLoadsTheLayerShapefiles() throws Exception {
        MonitoringLoginCredentialsPersister.saveCredentials(RuntimeEnvironment.getApplication(), "jan", "tajne", address);

        runImport();

        assertTrue(keptDefinitions().isFile());
        assertTrue(AMLDatabase.getInstance().table_exists("obs_punkty"));
        assertEquals(2, MeasureProjectFixture.count("SELECT count(*) FROM obs_punkty"));
        assertEquals(1, MeasureProjectFixture.count("SELECT count(*) FROM obs_punkty WHERE UUID_ = 'obj-1'"));
    }

    @Test
    public void aRefusedLoginDownloadsNothing() throws Exception {
        MonitoringLoginCredentialsPersister.saveCredentials(RuntimeEnvironment.getApplication(), "jan", "zle", address);

        Activity activity = runImport();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(keptDefinitions().exists());
        assertFalse(AMLDatabase.getInstance().table_exists("obs_punkty"));
    }
}
