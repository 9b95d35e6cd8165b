/*
 * Robolectric tests of OfflineMapDownloadActivity, opened on a 1000 by 1000 square in srid 2180.
 * Each test first prepares a project and map component with LayerUiFixture and one visible WMS
 * layer served by a local tile server. The first test waits for the size estimate, presses create
 * with GeoPackage output and checks the intent sent to OfflineMapCreatorService. It then runs that
 * service on the test thread and follows the screen's progress bar and result text. The second
 * test picks an end scale, recreates the activity and checks that the screen is still ready to
 * create.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;

import java.util.Collections;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.services.OfflineMapCreatorService;
import standin.tiles.TileServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline-map download screen for an area picked on the preview: it estimates the download,
 * and "create" asks the offline-map service for a GeoPackage of the area from the map's scale to
 * the chosen one; the screen's bar follows the service's tiles, and the finished screen says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfflineMapDownloadActivityTest {

	/**
	 * Database helper from LayerUiFixture.openProject, closed only after the activity is
	 * destroyed.
	 */
	private MetaDatabaseHelper helper;
	/**
	 * Controller of the activity under test; tearDown destroys it first, so the activity stops
	 * before the helper and server go away.
	 */
	private ActivityController<OfflineMapDownloadActivity> controller;
	/**
	 * Local WMS server that the WmsServer row points at; tearDown stops it last.
	 */
	private TileServerStandIn wms;

	/**
	 * Each field is null-checked because a test can fail before assigning it.
	 */
	@After
	public void tearDown() {
		// the activity's database helper is shared through OpenHelperManager: released here
		if (controller != null)
			controller.destroy();
		if (helper != null)
			helper.close();
		if (wms != null)
			wms.stop();
	}

	@Test
	public void createAsksTheServiceForAGeoPackageOfTheArea() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		helper = LayerUiFixture.openProject(app);
		MapViewSettings settings = LayerUiFixture.startMapComponent(app);
		WmsServer server = new WmsServer();
		server.setName("Serwer");
		wms = new TileServerStandIn();
		// The layer's requests go to the local server's /wms? endpoint.
		server.setUrl(wms.baseUrl() + "/wms?");
		server.setVersion("1.3.0");
		helper.getDaoFor(WmsServer.class).create(server);
		LayerWms forests = new LayerWms();
		forests.setWmsServer(server);
		forests.setCrs(2180);
		forests.setLayerAndStyleList(Collections.singletonList(new WmsServerLayer(server, TileServerStandIn.WMS_LAYERS[0], "Lasy")));
		helper.getDaoFor(LayerWms.class).create(forests);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(forests.createCorespondingLayer(helper, "lasy"));
		mapLayer.setMap(QueryHelper.getCurrentMap(helper));
		mapLayer.setName("lasy");
		mapLayer.setVisible(true);
		helper.getDaoFor(MapLayer.class).create(mapLayer);

		// A closed ring of five points forming the square x 637000 to 638000, y 461000 to 462000;
		// its min x and max y are checked in the sent extent below.
		String wkt = "POLYGON((637000 461000, 638000 461000, 638000 462000, 637000 462000, 637000 461000))";
		Intent open = new Intent(app, OfflineMapDownloadActivity.class).putExtra("geometryWkt", wkt).putExtra("srid", 2180);
		// setup() takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(OfflineMapDownloadActivity.class, open).setup();
		final OfflineMapDownloadActivity activity = controller.get();
		// The size message is filled in later, so the looper is idled until the message has text.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return ((TextView) activity.findViewById(R.id.download_size_msg)).getText().length() > 0;
			}
		});
		assertFalse(((TextView) activity.findViewById(R.id.download_size_msg)).getText().toString().isEmpty());

		// The GeoPackage option is clicked before create, so the request carries GEOPACKAGE_PARAM
		// true.
		activity.findViewById(R.id.wms_download_as_geopackage).performClick();
		activity.findViewById(R.id.create_cache).performClick();

		// Robolectric records the started service instead of running it, so the intent can be read
		// here and run by hand later.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(OfflineMapCreatorService.class.getName(), started.getComponent().getClassName());
		assertEquals(OfflineMapCreatorService.CREATE_OFFLINE_MAP_ACTION, started.getAction());
		assertTrue(started.getBooleanExtra(OfflineMapCreatorService.GEOPACKAGE_PARAM, false));
		// The download starts at the map's current scale index.
		assertEquals(settings.getScaleIndex(), started.getIntExtra(OfflineMapCreatorService.INIT_SCALE_PARAM, -1));
		// the end scale the estimate picked, within the reference system's scales
		int endScale = started.getIntExtra(OfflineMapCreatorService.END_SCALE_PARAM, -1);
		assertTrue(endScale >= settings.getScaleIndex() && endScale <= settings.getMapReferenceSystem().getMaxScaleIndex());
		assertEquals(2180, started.getIntExtra(OfflineMapCreatorService.GEOMETRY_EPSG_PARAM, -1));
		MapExtent extent = started.getParcelableExtra("mapExtent");
		assertEquals(637000, extent.getMinX(), 0.001);
		assertEquals(462000, extent.getMaxY(), 0.001);

		// the service at work, up to the scale at which one 512 px tile spans 1-2 km: the screen's
		// bar counts the tiles up to the last one
		int tileScale = 0;
		// Walks scale indices from 0 until a 512 px tile covers at most 2000 map units; for
		// example, resolutions 8, 4, 2 give spans 4096, 2048, 1024, so tileScale ends at 2.
		while (settings.getMapReferenceSystem().getScaleResolution(tileScale) * 512 > 2000)
			tileScale++;
		// Replaces the end scale in the captured intent, so the service builds tiles only down to
		// tileScale, whatever end scale the screen chose.
		started.putExtra(OfflineMapCreatorService.END_SCALE_PARAM, tileScale);
		// handleIntent runs the service's work on the test thread; the screen sees its updates
		// only when the main looper is idled below.
		IntentServiceController<OfflineMapCreatorService> service = Robolectric.buildIntentService(OfflineMapCreatorService.class, started).create().handleIntent();
		final ProgressBar progress = (ProgressBar) activity.findViewById(R.id.create_offline_progress);
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return progress.getProgress() > 0;
			}
		});
		service.destroy();
		// More than one tile must have been counted, and the bar must stand at its maximum, which
		// is the last tile.
		assertTrue(progress.getMax() > 1);
		assertEquals(progress.getMax(), progress.getProgress());
		// the finished screen tells the map was made
		final TextView result = (TextView) activity.findViewById(R.id.create_offline_result);
		// The result text appears after the progress, so it gets its own wait.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return result.isShown();
			}
		});
		assertTrue(result.isShown());
		assertEquals("Mapa offline została utworzona", result.getText().toString());
	}

	@Test
	public void scaleChosenBeforeTurningTheScreenStillLetsTheMapBeCreated() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		helper = LayerUiFixture.openProject(app);
		LayerUiFixture.startMapComponent(app);
		WmsServer server = new WmsServer();
		server.setName("Serwer");
		wms = new TileServerStandIn();
		server.setUrl(wms.baseUrl() + "/wms?");
		server.setVersion("1.3.0");
		helper.getDaoFor(WmsServer.class).create(server);
		LayerWms forests = new LayerWms();
		forests.setWmsServer(server);
		forests.setCrs(2180);
		forests.setLayerAndStyleList(Collections.singletonList(new WmsServerLayer(server, TileServerStandIn.WMS_LAYERS[0], "Lasy")));
		helper.getDaoFor(LayerWms.class).create(forests);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(forests.createCorespondingLayer(helper, "lasy"));
		mapLayer.setMap(QueryHelper.getCurrentMap(helper));
		mapLayer.setName("lasy");
		mapLayer.setVisible(true);
		helper.getDaoFor(MapLayer.class).create(mapLayer);

		String wkt = "POLYGON((637000 461000, 638000 461000, 638000 462000, 637000 462000, 637000 461000))";
		Intent open = new Intent(app, OfflineMapDownloadActivity.class).putExtra("geometryWkt", wkt).putExtra("srid", 2180);
		controller = Robolectric.buildActivity(OfflineMapDownloadActivity.class, open).setup();
		final OfflineMapDownloadActivity first = controller.get();
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return ((TextView) first.findViewById(R.id.download_size_msg)).getText().length() > 0;
			}
		});
		// the person picks a smaller last scale, then turns the screen before pressing "create"
		SeekBar scale = (SeekBar) first.findViewById(R.id.offline_map_tiles_preview_max_scale);
		// getMax() - 1 is one step below the largest end scale the bar offers.
		scale.setProgress(scale.getMax() - 1);
		// recreate() destroys the activity and rebuilds it through its saved state, as a screen
		// turn does.
		controller.recreate();
		// Lets the new instance run the work it posted while starting.
		shadowOf(Looper.getMainLooper()).idle();

		// controller.get() now returns the new instance, not first.
		OfflineMapDownloadActivity turned = controller.get();
		// The rebuilt screen must still offer create, show no result and let the scale be changed.
		assertEquals(View.VISIBLE, turned.findViewById(R.id.create_cache).getVisibility());
		assertFalse(turned.findViewById(R.id.create_offline_result).isShown());
		assertTrue(turned.findViewById(R.id.offline_map_tiles_preview_max_scale).isEnabled());
	}
}
