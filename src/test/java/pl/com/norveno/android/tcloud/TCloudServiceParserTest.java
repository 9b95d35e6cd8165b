/*
 * Sends real HTTP requests to a local tCloud server filled with two services, and passes the JSON
 * answers to TCloudServiceParser. The parser's output is checked for a service list filtered by a
 * drawn area and for a service's layer list, in which vector layers come back as their own
 * subclass carrying a geometry type. The server is started before each test and stopped after it.
 */
package pl.com.norveno.android.tcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.libs.mlas.R;
import standin.tcloud.TCloudServerStandIn;

/**
 * tCloud answers: the services offered for a picked area and the layers of a service, as the
 * layer selection screen reads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TCloudServiceParserTest {

	private TCloudServerStandIn server;
	private String servicesPath;

	@Before
	public void setUp() throws Exception {
		// The services path comes from the application's string resource, so the server and the
		// requests use the same path.
		servicesPath = RuntimeEnvironment.getApplication().getString(R.string.tcloud_get_services_path);
		server = new TCloudServerStandIn(servicesPath).start(0);
		// Two services are registered, but the area sent in the test is answered with only the
		// first one, as the assertions show.
		server.addService("bdl", "Bank Danych o Lasach", 2180, 600000, 450000, 700000, 500000, Arrays.asList(
				new TCloudServerStandIn.Layer("oddzialy", "Oddziały", "Granice oddziałów", 120000, "vector", "POLYGON"),
				new TCloudServerStandIn.Layer("orto", "Ortofotomapa", "", 5000000, "raster", null)));
		server.addService("gory", "Lasy górskie", 2180, 200000, 100000, 250000, 150000, Arrays.asList(
				new TCloudServerStandIn.Layer("szlaki", "Szlaki", "", 1000, "vector", "LINE")));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Sends a request and parses the answer as JSON. A body is written, as UTF-8 JSON, only when
	 * one is given, so the GET call sends none. The whole response is buffered before it is
	 * decoded as UTF-8, so a multibyte character split across two reads stays intact.
	 */
	private static JSONObject call(String method, String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0)
				buf.write(b, 0, n);
			return new JSONObject(buf.toString("UTF-8"));
		}
	}

	@Test
	public void servicesOfTheAreaAndTheirLayers() throws Exception {
		// an area near Warsaw, picked on the map in WGS 84
		String request = new JSONObject().put("geometry", "POLYGON((21.0 52.0, 21.1 52.0, 21.1 52.1, 21.0 52.1, 21.0 52.0))")
				.put("srid", 4326).toString();
		// The area goes in WGS 84 (srid 4326), and only "Bank Danych o Lasach" comes back for it.
		TCloudServiceResponse response = new TCloudServiceParser().parseResponse(call("POST", server.baseUrl() + servicesPath, request));
		assertEquals(1, response.getServiceList().size());
		TCloudServiceResponse.TCloudService service = response.getServiceList().get(0);
		assertEquals("Bank Danych o Lasach", service.getName());

		List<TCloudServiceLayer> layers = new TCloudServiceParser().parseLayers(
				call("GET", server.baseUrl() + service.getGetCapabilitiesPath(), null));
		assertEquals(2, layers.size());
		assertTrue(layers.get(0) instanceof TCloudVectorServiceLayer);
		// A vector layer with geometry "POLYGON" is parsed as a TCloudVectorServiceLayer with type
		// POLYGON.
		assertEquals(LayerVectorType.POLYGON, ((TCloudVectorServiceLayer) layers.get(0)).getVectorType());
		assertEquals("oddzialy", layers.get(0).getTCloudName());
		// The raster layer keeps its size of 5000000 as a long and is not parsed as a vector
		// layer.
		assertEquals(5000000L, layers.get(1).getSize());
		assertTrue(!(layers.get(1) instanceof TCloudVectorServiceLayer));
	}
}
