/*
 * Registers RtkGpsReader with GpsComponentFactory and fetches it back by its name resource. It
 * checks that the reader reports advanced GPS, is configured through RtkConfigActivity, and
 * changes isConfigured as the receiver and connection preferences are filled in.
 */
package pl.com.norveno.android.libs.rtk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.libs.gps.GpsTestSupport;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.ui.RtkConfigActivity;

/** The RTK source as the GPS source picker offers it (job 15). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowRtklibManager.class)
public class RtkGpsReaderTest {

	@Test
	public void theRtkSourceIsConfiguredInItsActivityForTheChosenReceiver() {
		Application app = RuntimeEnvironment.getApplication();
		GpsTestSupport.initGps(app);
		GpsComponentFactory.getInstance().registerGpsComponent(new RtkGpsReader());
		GpsReader rtk = GpsComponentFactory.getInstance().getGpsComponentByResId(R.string.rtk_component_name);

		assertTrue(rtk.isAdvancedGps());
		assertEquals(GpsReader.ConfigType.CONFIG_ACTIVITY, rtk.getConfigType());
		Intent config = rtk.getConfigActivityIntent(app);
		assertEquals(RtkConfigActivity.class.getName(), config.getComponent().getClassName());
		// no receiver chosen: a Bluetooth receiver, which needs its address
		assertFalse(rtk.isConfigured());
		// The preference key is spelled exactly as the component reads it, so it must not be
		// corrected here alone.
		GpsProperties.getInstance().putPreference("gpsBluetoohtAddress", "00:11:22:33:44:55");
		assertTrue(rtk.isConfigured());

		// After switching to the P300 receiver with connection type 1, the address alone no longer
		// counts. The reader stays unconfigured until both the correction server's host and its
		// port are set.
		GpsProperties.getInstance().putPreference(RtkConstants.rtkGpsConnection, RtkConstants.GpsConnection.P300.toString());
		GpsProperties.getInstance().putPreference(RtkConstants.rtkNTRIPConnection, 1);
		assertFalse(rtk.isConfigured());
		GpsProperties.getInstance().putPreference(RtkConstants.rtkAddress, "127.0.0.1");
		GpsProperties.getInstance().putPreference(RtkConstants.rtkPort, "2101");
		assertTrue(rtk.isConfigured());
	}
}
