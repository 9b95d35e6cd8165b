/*
 * Robolectric test of TCloudLayerSelectionActivity against a local tCloud server with two
 * services: one whose bounds hold the picked square and one far from it. The test opens the screen
 * on the square and waits for the pager's adapter. It then checks the page count and the request
 * the screen sent.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mlas.R;
import standin.tcloud.TCloudServerStandIn;

/**
 * tCloud service selection: the picked area is sent to tCloud and one page is shown for each
 * service that has data there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TCloudLayerSelectionActivityTest {

	/**
	 * Local server, started on the port of R.string.tcloud_url so the screen's requests reach it;
	 * tearDown stops it.
	 */
	private TCloudServerStandIn server;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppFeatures.initInstance(app);
		server = new TCloudServerStandIn(app.getString(R.string.tcloud_get_services_path))
				.start(Uri.parse(app.getString(R.string.tcloud_url)).getPort());
		// The bdl numbers 600000 to 700000 and 450000 to 500000 enclose the test square's
		// coordinates; the gory numbers stay far below them, so only bdl should get a page.
		server.addService("bdl", "Bank Danych o Lasach", 2180, 600000, 450000, 700000, 500000, Collections.singletonList(
				new TCloudServerStandIn.Layer("oddzialy", "Oddziały", "", 120000, "vector", "POLYGON")));
		server.addService("gory", "Lasy górskie", 2180, 200000, 100000, 250000, 150000, Collections.singletonList(
				new TCloudServerStandIn.Layer("szlaki", "Szlaki", "", 1000, "vector", "LINE")));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls up to 300 times, idling the looper and sleeping 20 ms each time (about 6 s), until the
	 * pager has an adapter; the pager is returned even if none came, and the asserts then fail.
	 */
	private static ViewPager open(String wkt, int srid) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TCloudLayerSelectionActivity.class)
				.putExtra("geometryWkt", wkt).putExtra("srid", srid);
		TCloudLayerSelectionActivity activity = Robolectric.buildActivity(TCloudLayerSelectionActivity.class, intent).setup().get();
		ViewPager pager = activity.findViewById(R.id.service_layers_pager);
		for (int i = 0; i < 300 && (pager.getAdapter() == null); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return pager;
	}

	@Test
	public void servicesWithDataInTheAreaGetAPage() throws Exception {
		ViewPager pager = open("POLYGON((637000 461000, 638000 461000, 638000 462000, 637000 462000, 637000 461000))", 2180);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(1, pager.getAdapter().getCount());
		// The first recorded request is a POST to the services path, and its JSON body carries the
		// area's srid.
		assertTrue(server.getRequests().get(0).startsWith("POST /tcloud/services"));
		assertTrue(server.getRequests().get(0).contains("\"srid\":2180"));
	}
}
