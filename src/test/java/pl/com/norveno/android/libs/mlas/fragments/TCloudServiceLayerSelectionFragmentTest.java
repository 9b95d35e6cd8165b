/*
 * Checks, end to end, that the layer-selection fragment builds its list from a live HTTP service
 * and sums the sizes of the ticked rows. The test starts a local server with one service and two
 * layers. It asks the server's services endpoint for that service's capabilities path and hands
 * the resulting URL to the fragment in its arguments. The test then waits for the list to fill,
 * ticks one row, and reads the summary text and the download button's state.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import pl.com.norveno.android.libs.mlas.R;
import standin.tcloud.TCloudServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing the layers of one tCloud service to download: the list comes from the service and the
 * ticked layers' total size is shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TCloudServiceLayerSelectionFragmentTest {

	/**
	 * Started inside the test, not in a setup method. It stays null if the test fails before
	 * starting it, which is why tearDown checks for null.
	 */
	private TCloudServerStandIn server;

	/**
	 * Stops the server after every test so its listener does not outlive the test. When the server
	 * was never started, nothing is done.
	 */
	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Posts the same polygon and SRID the fragment later receives to the services path, reads the
	 * whole JSON reply, and returns the base URL joined with the first service's
	 * getCapabilitiesPath. It throws if the reply has no services array or that array is empty.
	 */
	private static String capabilitiesUrl(TCloudServerStandIn server, String servicesPath) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + servicesPath).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// This polygon spans 610000–620000 by 460000–470000 in SRID 2180. That lies inside the
			// 600000–700000 by 450000–500000 extent the service is registered with below.
			out.write("{\"geometry\":\"POLYGON((610000 460000, 620000 460000, 620000 470000, 610000 470000, 610000 460000))\",\"srid\":2180}"
					.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] b = new byte[4096];
			int n;
			// Copies the body in 4096-byte chunks until read stops returning a positive count.
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
		}
		// Only the first service is used, since the test registers exactly one.
		JSONObject service = new JSONObject(buf.toString("UTF-8")).getJSONArray("services").getJSONObject(0);
		return server.baseUrl() + service.getString("getCapabilitiesPath");
	}

	@Test
	public void listsTheServiceLayersAndSumsTheTickedOnes() throws Exception {
		// The test builds every URL from baseUrl() after start(0) and writes no port of its own.
		server = new TCloudServerStandIn("/tcloud/services").start(0);
		// Two layers of 2048 and 1024 bytes. Ticking only the first gives the 2.0 KB asserted at
		// the end.
		server.addService("bdl", "Bank Danych o Lasach", 2180, 600000, 450000, 700000, 500000, Arrays.asList(
				new TCloudServerStandIn.Layer("oddzialy", "Oddziały", "Granice oddziałów", 2048, "vector", "POLYGON"),
				new TCloudServerStandIn.Layer("drogi", "Drogi", "", 1024, "vector", "LINE")));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TCloudServiceLayerSelectionFragment fragment = new TCloudServiceLayerSelectionFragment();
		Bundle args = new Bundle();
		args.putString("serviceName", "Bank Danych o Lasach");
		args.putString("layersListUrl", capabilitiesUrl(server, "/tcloud/services"));
		args.putString("dataDownloadUrl", server.baseUrl() + "/tcloud/bdl/data");
		args.putString("geometryWkt", "POLYGON((610000 460000, 620000 460000, 620000 470000, 610000 470000, 610000 460000))");
		args.putInt("srid", 2180);
		fragment.setArguments(args);
		// commitNow attaches the fragment synchronously, so getView() below is already non-null.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

		ListView list = (ListView) fragment.getView().findViewById(R.id.tcloud_layers_list);
		// The layer list arrives asynchronously. The loop idles the main looper so posted results
		// get delivered, and gives up after 10 seconds. An empty list then fails the count
		// assertion rather than hanging the test.
		long end = System.currentTimeMillis() + 10000;
		while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(2, list.getAdapter().getCount());
		Button download = (Button) fragment.getView().findViewById(R.id.tcloud_download);
		// The download button stays disabled while no layer is ticked.
		assertFalse(download.isEnabled());

		// The list is measured and laid out at 480×800 so that row 0 exists as a child view for
		// performItemClick to click.
		list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(download.isEnabled());
		String summary = ((TextView) fragment.getView().findViewById(R.id.tcloud_selected_size)).getText().toString();
		// Row 0 is the 2048-byte layer: 2048 / 1024 = 2.0 KB.
		assertEquals("Wybrano: 2.0 KB", summary);
	}
}
