/*
 * Runs OfflineMapCreatorService against a local tile server for three layer kinds (WMS, TMS and
 * the seeded WMTS), each added to the current map as a visible layer, and checks the GeoPackage
 * that the service registers. Each layer test opens a project, starts the map component, records
 * the layer in the project database and calls one shared helper. The helper picks a scale, starts
 * the service for a 1 km square, collects its finish and tile-progress broadcasts, then inspects
 * the database and the file. A fourth test checks only that creating the service puts it in the
 * foreground with a notification on a registered channel.
 */
package pl.com.norveno.android.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import standin.tiles.TileServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Offline map of the visible WMS layer over a picked area, asked for as a GeoPackage: the tiles
 * are fetched from the server, written into a new GeoPackage in the project, and that file is
 * put on the map as a raster layer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfflineMapCreatorServiceTest {

	/**
	 * Both fields are set only by the layer tests, so tearDown checks them for null; the
	 * notification test leaves them unset.
	 */
	private TileServerStandIn wms;
	private MetaDatabaseHelper helper;

	@After
	public void tearDown() {
		if (helper != null)
			helper.close();
		if (wms != null)
			wms.stop();
	}

	@Test
	public void visibleWmsLayerOverTheAreaBecomesAGeoPackageLayer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		wms = new TileServerStandIn();
		helper = LayerUiFixture.openProject(app);
		MapViewSettings settings = LayerUiFixture.startMapComponent(app);

		WmsServer server = new WmsServer();
		server.setName("Serwer testowy");
		server.setUrl(wms.baseUrl() + "/wms?");
		server.setVersion("1.3.0");
		// The server row is created first so the layer below can refer to a stored server.
		helper.getDaoFor(WmsServer.class).create(server);
		LayerWms forests = new LayerWms();
		forests.setWmsServer(server);
		// 2180 is the same EPSG code as the area later sent to the service.
		forests.setCrs(2180);
		forests.setLayerAndStyleList(Collections.singletonList(new WmsServerLayer(server, TileServerStandIn.WMS_LAYERS[0], "Lasy")));
		helper.getDaoFor(LayerWms.class).create(forests);
		MapLayer mapLayer = new MapLayer();
		// createCorespondingLayer gives the generic Layer row for this WMS record, and the
		// MapLayer points at that row.
		mapLayer.setLayer(forests.createCorespondingLayer(helper, "lasy"));
		mapLayer.setMap(QueryHelper.getCurrentMap(helper));
		mapLayer.setName("lasy");
		mapLayer.setVisible(true);
		mapLayer.setOrderKey(1);
		helper.getDaoFor(MapLayer.class).create(mapLayer);

		createGeoPackageAndCheckIt(app, settings);
	}

	@Test
	public void visibleTmsLayerOverTheAreaBecomesAGeoPackageLayer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		wms = new TileServerStandIn();
		helper = LayerUiFixture.openProject(app);
		MapViewSettings settings = LayerUiFixture.startMapComponent(app);
		LayerTms tiles = new LayerTms();
		tiles.setUrl(wms.tmsUrlTemplate());
		tiles.setCrs(2180);
		// The TMS zoom limit is set to the reference system's deepest scale index, so any scale
		// index of that system is inside the layer's range.
		tiles.setZoomMax(settings.getMapReferenceSystem().getMaxScaleIndex());
		helper.getDaoFor(LayerTms.class).create(tiles);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(tiles.createCorespondingLayer(helper, "podklad"));
		mapLayer.setMap(QueryHelper.getCurrentMap(helper));
		mapLayer.setName("podklad");
		mapLayer.setVisible(true);
		mapLayer.setOrderKey(1);
		helper.getDaoFor(MapLayer.class).create(mapLayer);

		createGeoPackageAndCheckIt(app, settings);
	}

	@Test
	public void shippedWmtsLayerOverTheAreaBecomesAGeoPackageLayer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		wms = new TileServerStandIn();
		helper = LayerUiFixture.openProject(app);
		MapViewSettings settings = LayerUiFixture.startMapComponent(app);
		// the WMTS layer of the seed, its server pointed at this test's stand-in
		Layer orto = helper.getDaoFor(Layer.class).queryForEq("type", Layer.LayerType.WMTS.toString()).get(0);
		// updateRaw with no WHERE clause points the base URL of every layer_wmts row at the local
		// server, including the one behind the seeded layer.
		helper.getDaoFor(LayerWmts.class).updateRaw("UPDATE layer_wmts SET base_url = ?", wms.baseUrl());
		MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(orto);
		mapLayer.setMap(QueryHelper.getCurrentMap(helper));
		mapLayer.setName(orto.getName());
		mapLayer.setVisible(true);
		mapLayer.setOrderKey(1);
		helper.getDaoFor(MapLayer.class).create(mapLayer);

		createGeoPackageAndCheckIt(app, settings);
	}

	@Test
	public void theServiceGoesToTheForegroundWithANotificationOnARegisteredChannel() {
		Application app = RuntimeEnvironment.getApplication();
		// create() runs only onCreate, and the notification is read straight after, so the test
		// passes only if onCreate itself went to the foreground.
		ServiceController<OfflineMapCreatorService> controller = Robolectric.buildService(OfflineMapCreatorService.class).create();
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both a channel id and a NotificationManager channel of that id must exist.
		assertNotNull(notification.getChannelId());
		assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
		controller.destroy();
	}

	/**
	 * Runs the service for a 1 km square at the scale where a 512 px tile spans 1-2 km and checks
	 * the GeoPackage it registers: a raster layer on the map whose tiles all hold an image.
	 */
	private void createGeoPackageAndCheckIt(Application app, MapViewSettings settings) throws Exception {
		// the scale at which one 512 px tile spans 1-2 km
		MapReferenceSystem system = settings.getMapReferenceSystem();
		// Starts at index 0 and steps on while a 512 px tile spans more than 2000 m; resolutions
		// of 8, 4 and 2 m/px would give 4096, 2048 and 1024 m, stopping at the third. This relies
		// on resolution falling as the index grows.
		int scale = 0;
		while (system.getScaleResolution(scale) * 512 > 2000)
			scale++;
		// Each finish broadcast adds its success flag here, so the test can check that exactly one
		// came.
		final List<Boolean> finished = new ArrayList<Boolean>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra reads as false and so counts as failure.
				finished.add(intent.getBooleanExtra(OfflineMapCreatorService.CREATED_SUCCESSFULLY_PARAM, false));
			}
		}, new IntentFilter("map:offlineMapCreated"));
		// the screen's tile progress: the tiles done so far at the scale, of the layer's tile count
		final List<Long> tilesDone = new ArrayList<Long>();
		final List<Long> tileCounts = new ArrayList<Long>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Missing extras read as 0, which the sequence check below rejects.
				tilesDone.add(intent.getLongExtra("currentTile", 0));
				tileCounts.add(intent.getLongExtra("totalTiles", 0));
			}
		}, new IntentFilter("map:offlineMapProgressTile"));

		// The polygon and the map extent describe the same square, 637000–638000 by 461000–462000
		// in EPSG 2180, and equal start and end scales limit the run to a single scale.
		Intent intent = new Intent(app, OfflineMapCreatorService.class).setAction(OfflineMapCreatorService.CREATE_OFFLINE_MAP_ACTION)
				.putExtra(OfflineMapCreatorService.GEOMETRY_PARAM,
						"POLYGON((637000 461000, 638000 461000, 638000 462000, 637000 462000, 637000 461000))")
				.putExtra(OfflineMapCreatorService.GEOMETRY_EPSG_PARAM, 2180)
				.putExtra("mapExtent", new MapExtent(637000, 461000, 638000, 462000))
				.putExtra(OfflineMapCreatorService.INIT_SCALE_PARAM, scale)
				.putExtra(OfflineMapCreatorService.END_SCALE_PARAM, scale)
				.putExtra(OfflineMapCreatorService.GEOPACKAGE_PARAM, true);
		// create() does not deliver the intent, so onHandleIntent is called directly and runs on
		// the test thread.
		ServiceController<OfflineMapCreatorService> controller = Robolectric.buildService(OfflineMapCreatorService.class, intent).create();
		controller.get().onHandleIntent(intent);
		// Waits for the finish broadcast, which may arrive only after onHandleIntent has returned.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return !finished.isEmpty();
			}
		});
		// releases the service's database helper
		controller.destroy();
		assertEquals(1, finished.size());
		assertTrue(finished.get(0));
		// one step per tile, up to the tile count
		assertTrue(tilesDone.size() > 0);
		// Sorting makes the check independent of the order tiles finished: the numbers must then
		// be exactly 1, 2, …, n with no gap or repeat. tileCounts stays unsorted, which works only
		// because every entry must equal n.
		Collections.sort(tilesDone);
		for (int i = 0; i < tilesDone.size(); i++) {
			assertEquals(i + 1, (long) tilesDone.get(i));
			assertEquals(tilesDone.size(), (long) tileCounts.get(i));
		}

		// Exactly one raster GeoPackage layer must exist in the project after the run.
		List<LayerRasterGeoPackage> packages = helper.getDaoFor(LayerRasterGeoPackage.class).queryForAll();
		assertEquals(1, packages.size());
		LayerRasterGeoPackage gpkgLayer = packages.get(0);
		// The layer's GeoPackage reference is refreshed from its table so that its file name can
		// be read.
		helper.getDaoFor(pl.com.norveno.android.libs.mapdata.db.models.GeoPackage.class).refresh(gpkgLayer.getDb());
		// The file is looked for in the current project's folder under the projects path.
		File gpkg = new File(new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName()),
				gpkgLayer.getDb().getDbName());
		assertTrue(gpkg.getPath(), gpkg.isFile());
		boolean onMap = false;
		for (MapLayer ml : helper.getDaoFor(MapLayer.class).queryForEq("map_id", QueryHelper.getCurrentMap(helper).getId())) {
			// Each map layer's Layer is refreshed before its type is read; one GP_RASTER layer
			// among the current map's layers is enough.
			helper.getDaoFor(Layer.class).refresh(ml.getLayer());
			onMap |= Layer.LayerType.GP_RASTER.toString().equals(ml.getLayer().getType());
		}
		assertTrue(onMap);

		// The GeoPackage is opened as a plain SQLite file through JDBC, apart from the project's
		// database helper.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + gpkg.getAbsolutePath());
				Statement st = c.createStatement()) {
			// The first gpkg_contents row must name the layer's data table.
			ResultSet contents = st.executeQuery("SELECT table_name FROM gpkg_contents");
			assertTrue(contents.next());
			String table = contents.getString(1);
			assertEquals(gpkgLayer.getDataTableName(), table);
			// count(*) gives the number of tiles, and sum(tile_data IS NULL) counts tiles with no
			// image, since each IS NULL test yields 0 or 1; the table name is quoted as an
			// identifier.
			ResultSet tiles = st.executeQuery("SELECT count(*), sum(tile_data IS NULL) FROM \"" + table + "\"");
			assertTrue(tiles.getInt(1) > 0);
			assertEquals(0, tiles.getInt(2));
		}
		// The layer must also have a recorded data extent.
		assertNotNull(gpkgLayer.getDataExtent());
	}
}
