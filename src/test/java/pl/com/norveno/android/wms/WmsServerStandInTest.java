/*
 * Runs the WMS client code against TileServerStandIn, a local HTTP server started before and
 * stopped after each test. GetCapabilitiesParser reads capabilities fetched from it or given
 * inline, and WMSProvider builds GetMap URLs and downloads images from it. The get helper does the
 * raw fetching, so parsing is tested apart from WMSProvider's download.
 */
package pl.com.norveno.android.wms;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.tileproviders.WMSProvider;
import standin.tiles.TileServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Adding a WMS server reads its capabilities; its layers are then fetched with GetMap requests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WmsServerStandInTest {

	private TileServerStandIn server;

	@Before
	public void startServer() throws Exception {
		server = new TileServerStandIn();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Reads the whole response body of a plain GET into memory, and the stream is closed by
	 * try-with-resources.
	 */
	private byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at end of stream and, with a non-empty buffer, never 0, so this loop
			// ends only when the body is exhausted.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	@Test
	public void capabilitiesGiveLayersAndReferenceSystems() throws Exception {
		String url = server.baseUrl() + "/wms";
		// The URL passed in is what the DTO keeps as the server's address, as the getUrl assertion
		// below checks.
		WmsServerDTO dto = GetCapabilitiesParser.parseResponse(
				get(url + "?SERVICE=WMS&REQUEST=GetCapabilities"), url);
		assertEquals("1.3.0", dto.getWmsServer().getVersion());
		assertEquals("Serwer testowy", dto.getWmsServer().getName());
		assertEquals(url, dto.getWmsServer().getUrl());
		assertEquals(2, dto.getWmsLayers().size());
		assertEquals("lasy", dto.getWmsLayers().get(0).getName());
		assertEquals("Lasy", dto.getWmsLayers().get(0).getTitle());
		// The codes are compared in order, so the parser must list reference systems in the order
		// the capabilities give them.
		int[] codes = new int[dto.getCrsList().size()];
		for (int i = 0; i < codes.length; i++)
			codes[i] = dto.getCrsList().get(i).getCrs();
		assertTrue(Arrays.equals(new int[] { 2180, 4326, 3857 }, codes));

		// Asking the same server with VERSION=1.1.1 gives a document the parser also reads,
		// reporting that version and the same two layers.
		WmsServerDTO v111 = GetCapabilitiesParser.parseResponse(
				get(url + "?SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.1.1"), url);
		assertEquals("1.1.1", v111.getWmsServer().getVersion());
		assertEquals(2, v111.getWmsLayers().size());
	}

	@Test
	public void layerKeepsItsOwnTitleBesideAnAttributionTitle() throws Exception {
		// The Attribution inside the layer has its own Title. The layer must keep Lasy, not the
		// attribution's text, and the attribution must not count as a second layer.
		String doc = "<WMS_Capabilities version=\"1.3.0\"><Service><Title>Serwer</Title></Service><Capability>"
				+ "<Layer><Name>lasy</Name><Title>Lasy</Title><CRS>EPSG:2180</CRS>"
				+ "<Attribution><Title>Dane: Lasy Państwowe</Title></Attribution></Layer></Capability></WMS_Capabilities>";
		WmsServerDTO dto = GetCapabilitiesParser.parseResponse(doc.getBytes(StandardCharsets.UTF_8), "x");
		assertEquals(1, dto.getWmsLayers().size());
		assertEquals("Lasy", dto.getWmsLayers().get(0).getTitle());
	}

	@Test
	public void answersThatAreNotWmsCapabilitiesAreRejected() throws Exception {
		try {
			GetCapabilitiesParser.parseResponse("<html><body>404</body></html>".getBytes(StandardCharsets.UTF_8), "x");
			fail("HTML accepted");
		} catch (GetCapabilitiesParser.NotWMSServerException expected) {
			// expected
		}
		// An unsupported version is not an error, because the parser returns null instead of
		// throwing.
		assertNull(GetCapabilitiesParser.parseResponse(
				"<WMS_Capabilities version=\"2.0.0\"/>".getBytes(StandardCharsets.UTF_8), "x"));
		// Four nested Layer levels must be refused with TooManySubLayersException rather than
		// parsed.
		String deep = "<WMS_Capabilities version=\"1.3.0\"><Capability>"
				+ "<Layer><Layer><Layer><Layer><Name>a</Name></Layer></Layer></Layer></Layer></Capability></WMS_Capabilities>";
		try {
			GetCapabilitiesParser.parseResponse(deep.getBytes(StandardCharsets.UTF_8), "x");
			fail("too deep nesting accepted");
		} catch (GetCapabilitiesParser.TooManySubLayersException expected) {
			// expected
		}
	}

	@Test
	public void getMapFetchesTheLayersImageAndReportsServiceExceptions() throws Exception {
		WmsServer wmsServer = new WmsServer();
		wmsServer.setUrl(server.baseUrl() + "/wms");
		wmsServer.setVersion("1.3.0");
		LayerWms layer = new LayerWms();
		layer.setWmsServer(wmsServer);
		layer.setLayerAndStyleList(Arrays.asList(new WmsServerLayer(wmsServer, "lasy", "Lasy")));

		// The extent runs from 20,51 to 21,52 in EPSG:4326 with a 256 by 128 image. The assertion
		// shows each pair swapped into BBOX=51,20,52,21.
		String url = WMSProvider.prepareGetMapUrl(layer, new MapExtent(20, 51, 21, 52), 256, 128, 4326);
		// WMS 1.3.0 in a geographic system takes latitude first
		assertTrue(url, url.contains("BBOX=51,20,52,21"));
		// The colon of EPSG:4326 is percent-encoded as %3A in the query.
		assertTrue(url.contains("CRS=EPSG%3A4326"));
		// A temporary file receives the image, and a non-zero length afterwards shows bytes were
		// written.
		File target = File.createTempFile("getmap", ".png");
		assertEquals(WMSProvider.IMAGE_DOWNLOAD_OK, WMSProvider.downloadGetMap(url, wmsServer, target));
		assertTrue(target.length() > 0);

		// The server does not know this layer name, so the test expects a service exception
		// instead of an image, which downloadGetMap reports as IMAGE_DOWNLOAD_ERROR.
		layer.setLayerAndStyleList(Arrays.asList(new WmsServerLayer(wmsServer, "nieznana", "?")));
		// EPSG:2180 is a projected system, so the extent's coordinates keep their given order in
		// BBOX.
		String bad = WMSProvider.prepareGetMapUrl(layer, new MapExtent(500000, 300000, 501000, 301000), 256, 256, 2180);
		assertTrue(bad.contains("BBOX=500000,300000,501000,301000"));
		assertEquals(WMSProvider.IMAGE_DOWNLOAD_ERROR, WMSProvider.downloadGetMap(bad, wmsServer, target));
	}
}
