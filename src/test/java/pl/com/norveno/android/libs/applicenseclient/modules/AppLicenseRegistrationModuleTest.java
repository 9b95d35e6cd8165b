/*
 * Checks AppLicenseRegistrationModule against a local server that setUp starts and tearDown stops
 * for each test. setUp registers an app version, then the module singleton for the application,
 * and points the module at the server's URL before any check can run. One case waits for the
 * licence screen to show the server's refusal; the other stops the server and runs a check
 * directly.
 */
package pl.com.norveno.android.libs.applicenseclient.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule.LicenseState;
import pl.com.norveno.android.libs.commons.android.AppRelease;
import pl.com.norveno.android.libs.commons.android.AppReleaseVersion;
import pl.com.norveno.android.libs.mlas.R;
import standin.license.LicenseServerStandIn;

/** The licence check asks the server; only the server's grant licenses, and its stand-in refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppLicenseRegistrationModuleTest {

    private LicenseServerStandIn server;
    private AppLicenseRegistrationModule module;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The version code registered here is what the refusal message is expected to name.
        AppRelease.registerVersion(new AppReleaseVersion("MLAS_PRO", "mLas Inżynier Pro", "regular", "release"));
        server = LicenseServerStandIn.start();
        AppLicenseRegistrationModule.registerInstance(app);
        module = AppLicenseRegistrationModule.getInstance();
        // Directs the module's licence checks to the server started above.
        module.setServerUrl(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void licenceScreenShowsTheServersRefusal() throws Exception {
        AppLicenseActivity activity = Robolectric.setupActivity(AppLicenseActivity.class);
        TextView state = activity.findViewById(R.id.app_license_state);
        TextView message = activity.findViewById(R.id.app_license_message);

        // the answer reaches the screen through the main looper after the state has changed
        String refused = activity.getString(R.string.app_license_state_refused);
        // Polls up to 100 times, 50 ms apart, about five seconds in all, idling the main looper
        // each time so that updates posted to it reach the views.
        for (int i = 0; i < 100 && !refused.equals(state.getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(refused, state.getText().toString());
        assertTrue(message.getText().toString().contains("MLAS_PRO"));
        // The first request the server recorded must contain this module's device id.
        assertTrue("the request carried this device", server.getRequests().get(0).contains(module.getDeviceId()));
        assertFalse(module.isLicensed());
    }

    @Test
    public void noServerMeansNoLicence() {
        // With the server stopped before the check, nothing is there to answer it.
        server.stop();

        // checkLicenseNow returns the resulting state directly; an unreachable server gives ERROR,
        // not a refusal, and the app stays unlicensed.
        assertEquals(LicenseState.ERROR, module.checkLicenseNow());
        assertFalse(module.isLicensed());
    }
}
