package pl.com.norveno.android.libs.mlas.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.wms.WMSServerEditor;
import standin.tiles.TileServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding an online layer: the server picked from the list is asked for its capabilities, its
 * layers are stored and listed, and the ticked one becomes a WMS layer on the current map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AddWMSActivityTest {

	private TileServerStandIn wms;
	private MetaDatabaseHelper helper;
	/**
	 * Set by each test that opens the screen; pickServer overwrites it, so an earlier controller
	 * must be destroyed first.
	 */
	private ActivityController<AddWMSActivity> controller;

	@Before
	public void setUp() throws Exception {
		wms = new TileServerStandIn();
		helper = LayerUiFixture.openProject(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// the activity's database helper is shared through OpenHelperManager: released here
		if (controller != null)
			controller.destroy();
		helper.close();
		wms.stop();
	}

	@Test
	public void pickedServerLayerBecomesAWmsLayerOnTheMap() throws Exception {
		final WmsServer server = new WmsServer();
		server.setName("Serwer testowy");
		// a request left in the address is replaced by the capabilities request
		server.setUrl(wms.baseUrl() + "/wms?REQUEST=GetMap&SERVICE=WMS");
		helper.getDaoFor(WmsServer.class).create(server);

		// After a server is picked, the same android.R.id.list view switches from listing servers
		// to listing that server's layers.
		controller = Robolectric.buildActivity(AddWMSActivity.class).setup();
		final AddWMSActivity activity = controller.get();
		ListView servers = (ListView) activity.findViewById(android.R.id.list);
		// position stays -1 if the stored server is not in the list.
		int position = -1;
		for (int i = 0; i < servers.getAdapter().getCount(); i++) {
			if (server.getId().equals(((WmsServer) servers.getAdapter().getItem(i)).getId()))
				position = i;
		}
		shadowOf(servers).performItemClick(position);

		// The wait ends when the list holds WmsServerLayer items, which means the capabilities
		// were read and stored.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() throws Exception {
				ListView list = (ListView) activity.findViewById(android.R.id.list);
				return list.getAdapter() != null && list.getAdapter().getCount() > 0
						&& list.getAdapter().getItem(0) instanceof WmsServerLayer;
			}
		});
		final ListView layers = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(TileServerStandIn.WMS_LAYERS.length, layers.getAdapter().getCount());
		// refresh reloads the server row so the version the activity wrote is seen; it must be
		// 1.3.0.
		helper.getDaoFor(WmsServer.class).refresh(server);
		assertEquals("1.3.0", server.getVersion());

		// The second layer is ticked; its name must end up as the layer list of the new LayerWms.
		shadowOf(layers).performItemClick(1);
		activity.findViewById(R.id.ok).performClick();
		// OK saves the layer and closes the screen; the wait ends once the activity is finishing.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return activity.isFinishing();
			}
		});

		assertTrue(activity.isFinishing());
		// The current map's MapLayer rows are queried by map_id; exactly one must exist.
		List<MapLayer> onMap = helper.getDaoFor(MapLayer.class).queryForEq("map_id", QueryHelper.getCurrentMap(helper).getId());
		assertEquals(1, onMap.size());
		Layer layer = onMap.get(0).getLayer();
		// The layer row is refreshed before its type is read, and getLayerData fills
		// layer.getData() with the WMS data read below.
		helper.getDaoFor(Layer.class).refresh(layer);
		assertEquals(Layer.LayerType.WMS.toString(), layer.getType());
		QueryHelper.getLayerData(helper, layer);
		LayerWms layerWms = (LayerWms) layer.getData();
		assertEquals(TileServerStandIn.WMS_LAYERS[1], layerWms.getLayerList());
	}

	@Test
	public void passwordOfOneServerIsNotSentToAnotherWithoutOne() throws Exception {
		// a server that asks every request for a password: what each one sent is noted by path
		final List<String> sent = new ArrayList<String>();
		// Port 0 lets the system choose a free port. Each request records its path and its
		// Authorization header, which is "null" when absent, and is answered 401 with a Basic
		// challenge and no body (-1).
		HttpServer locked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		locked.createContext("/", exchange -> {
			sent.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"wms\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
		});
		locked.start();
		try {
			// Both servers share host and port and differ only by path, /a or /b; only the first
			// has a user and password.
			WmsServer withPassword = new WmsServer();
			withPassword.setName("Z hasłem");
			withPassword.setUrl("http://127.0.0.1:" + locked.getAddress().getPort() + "/a");
			withPassword.setUser("jan");
			withPassword.setPassword("tajne");
			helper.getDaoFor(WmsServer.class).create(withPassword);
			WmsServer without = new WmsServer();
			without.setName("Bez hasła");
			without.setUrl("http://127.0.0.1:" + locked.getAddress().getPort() + "/b");
			helper.getDaoFor(WmsServer.class).create(without);

			// The first screen is destroyed before the second pick replaces controller. Passing
			// first as previous makes the second wait ignore the earlier message.
			Dialog first = authRequiredAfter(pickServer(withPassword), null);
			controller.destroy();
			authRequiredAfter(pickServer(without), first);

			// The request to /a must carry exactly the given Basic value, and no request to /b may
			// carry any Basic header.
			assertTrue(sent.contains("/a Basic amFuOnRham5l"));
			for (String request : sent)
				assertFalse(request, request.startsWith("/b Basic"));
		} finally {
			// In finally, so the port is released even when an assertion fails; stop(0) does not
			// wait for open exchanges.
			locked.stop(0);
		}
	}

	@Test
	public void backOnTheUnreachableServerMessageAlsoClosesTheProgress() throws Exception {
		WmsServer server = new WmsServer();
		server.setName("Niedostępny");
		// The test expects no server to answer at this address, so the request fails.
		server.setUrl("http://127.0.0.1:1/wms");
		helper.getDaoFor(WmsServer.class).create(server);

		pickServer(server);
		// ProgressDialog extends AlertDialog, so it is excluded; the wait is for the error message
		// itself.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				Dialog latest = ShadowDialog.getLatestDialog();
				return latest instanceof AlertDialog && !(latest instanceof ProgressDialog);
			}
		});
		// Back on the message must leave no shown dialog open, the progress dialog included.
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown.isShowing());
	}

	@Test
	public void pickedServerLayersAreListedAgainAfterTheScreenIsRecreated() throws Exception {
		WmsServer server = new WmsServer();
		server.setName("Serwer testowy");
		server.setUrl(wms.baseUrl() + "/wms");
		helper.getDaoFor(WmsServer.class).create(server);

		pickServer(server);
		// The wait ends when the latest dialog is a ProgressDialog that is no longer showing,
		// meaning loading has finished; after recreate the new instance must list every layer
		// again.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();

		ListView layers = (ListView) controller.get().findViewById(android.R.id.list);
		assertEquals(TileServerStandIn.WMS_LAYERS.length, layers.getAdapter().getCount());
	}

	/** Opens the screen and picks the server from its list. */
	private AddWMSActivity pickServer(WmsServer server) {
		// The controller field is replaced here; callers opening a second screen destroy the first
		// before calling again.
		controller = Robolectric.buildActivity(AddWMSActivity.class).setup();
		ListView servers = (ListView) controller.get().findViewById(android.R.id.list);
		for (int i = 0; i < servers.getAdapter().getCount(); i++) {
			// Each row whose id equals the server's is clicked; ids are compared with equals.
			if (server.getId().equals(((WmsServer) servers.getAdapter().getItem(i)).getId()))
				shadowOf(servers).performItemClick(i);
		}
		return controller.get();
	}

	/** Waits for the message that the server needs a password, shown after previous. */
	private static Dialog authRequiredAfter(final AddWMSActivity activity, final Dialog previous) throws Exception {
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				Dialog latest = ShadowDialog.getLatestDialog();
				// latest != previous compares identity, so an older message that is still the
				// latest does not count.
				return latest != previous && latest instanceof AlertDialog && !(latest instanceof ProgressDialog);
			}
		});
		Dialog latest = ShadowDialog.getLatestDialog();
		// The message must be exactly the wms_auth_required string.
		assertEquals(activity.getString(R.string.wms_auth_required), shadowOf((AlertDialog) latest).getMessage().toString());
		return latest;
	}

	@Test
	public void serverAddressGivesBothCapabilitiesRequestsAndKeepsItsOwnParameters() {
		// A non-http scheme and an address without a scheme are refused; an http address with
		// surrounding spaces is accepted.
		assertFalse(WMSServerEditor.isUrlValid("ftp://serwer/wms"));
		assertFalse(WMSServerEditor.isUrlValid("mapy.example"));
		assertTrue(WMSServerEditor.isUrlValid(" http://mapy.example/wms "));

		// Traced: from a query with map, version and REQUEST, serverUrl keeps map=lasy.map& and
		// drops version and REQUEST. finalInputUrl appends SERVICE, REQUEST=GetCapabilities and
		// VERSION=1.3.0, and prepareUrls11 builds the same with 1.1.1 from baseInputUrl. An
		// address without a query gets "?" before the parameters.
		WMSServerEditor.WmsServerUrls urls = WMSServerEditor.prepareUrls13("http://mapy.example/cgi?map=lasy.map&version=1.1.1&REQUEST=GetMap");
		assertEquals("http://mapy.example/cgi?map=lasy.map&", urls.serverUrl);
		assertEquals("http://mapy.example/cgi?map=lasy.map&SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.3.0", urls.finalInputUrl);
		assertEquals("http://mapy.example/cgi?map=lasy.map&SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.1.1",
				WMSServerEditor.prepareUrls11(urls.baseInputUrl));
		assertEquals("http://mapy.example/wms?SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.3.0",
				WMSServerEditor.prepareUrls13("http://mapy.example/wms").finalInputUrl);
	}
}
