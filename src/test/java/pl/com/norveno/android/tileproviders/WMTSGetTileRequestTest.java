/*
 * Builds a LayerWmts through reflection in layer(), passes it with one tile to
 * WMTSProvider.prepareWmtsUrl, and parses the returned string with Android's Uri, which
 * Robolectric provides on the JVM, to check the scheme, host, path and query parameters.
 */
package pl.com.norveno.android.tileproviders;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * The GetTile request of a WMTS layer with one service: its address keeps the layer's scheme (a
 * bare host gets http://), and the tile matrix is the template's {z} raised by the offset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WMTSGetTileRequestTest {

	@Test
	public void requestGoesToTheLayersAddressForTheMetaTile() throws Exception {
		// The expected TileMatrix 5 is the TileUrl's first value, 3, plus the tileMatrixIdOffset
		// of 2 set in layer(), put into the template EPSG:2180:{z}. The 5 and 6 come back
		// unchanged as column and row.
		Uri https = Uri.parse(WMTSProvider.prepareWmtsUrl(layer("https://mapy.example.pl"), new TileUrl(3, 5, 6), null));
		assertEquals("https", https.getScheme());
		assertEquals("mapy.example.pl", https.getHost());
		assertEquals("/wmts/orto", https.getPath());
		assertEquals("EPSG:2180:5", https.getQueryParameter("TileMatrix"));
		assertEquals("5", https.getQueryParameter("TileCol"));
		assertEquals("6", https.getQueryParameter("TileRow"));
		assertEquals("orto", https.getQueryParameter("Layer"));

		// This uses the same tile with a base address that has no scheme, so only the scheme and
		// host are checked.
		Uri bare = Uri.parse(WMTSProvider.prepareWmtsUrl(layer("mapy.example.pl"), new TileUrl(3, 5, 6), null));
		assertEquals("http", bare.getScheme());
		assertEquals("mapy.example.pl", bare.getHost());
	}

	/**
	 * services is a single path with no resolution prefix, and it matches the path the test
	 * expects in the URL.
	 */
	private static LayerWmts layer(String baseUrl) throws Exception {
		LayerWmts wmts = new LayerWmts();
		set(wmts, "type", 0);
		set(wmts, "baseUrl", baseUrl);
		set(wmts, "services", "/wmts/orto");
		set(wmts, "wmtsLayers", "orto");
		set(wmts, "tileMatrixSet", "EPSG:2180");
		set(wmts, "tileMatrixTemplate", "EPSG:2180:{z}");
		set(wmts, "tileMatrixIdOffset", 2);
		return wmts;
	}

	/**
	 * getDeclaredField finds only fields declared on the object's own class. Renaming one in
	 * LayerWmts makes this throw NoSuchFieldException, which fails the test. setAccessible lets
	 * the private fields be written.
	 */
	private static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
