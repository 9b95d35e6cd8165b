/*
 * Starts MLasProMainActivity from AppStart.freshStart under Robolectric with native graphics and
 * drives it through menus, toolbar items, touches and the screens it starts. What the map engine
 * drew is read from MapComponent's private mapBufferBmp. Screens opened over the main one are
 * recorded in opened and destroyed newest first in tearDown, before the main screen and the tile
 * server. Every wait goes through idleUntil, and the test asserts the same condition afterwards.
 * Layer changes go through openLayerScreen and return through backToTheMap, which hands the result
 * over, resumes the main screen and sets a fixed extent.
 */
package pl.com.norveno.android.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import java.awt.image.BufferedImage;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mlas.activities.AddRasterActivity;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;
import java.nio.charset.StandardCharsets;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.com.jaldetra.pdfprint.PdfPrintService;
import pl.com.norveno.android.amldata.geopackage.GeoPackageType;
import pl.com.norveno.android.amldata.geopackage.creator.GeoPackageCreator;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.maptools.SurveyToolFixture;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.activities.AddGpkgActivity;
import pl.com.norveno.android.libs.mlas.activities.AddVectorFromFileActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.dialogs.MapPickerFragment;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.CoordinatesToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.PrintMapToolbarItem;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;
import pl.com.norveno.android.mapview.maptools.CoordinatesMapTool;
import pl.com.norveno.android.mapview.maptools.PrintExtentPickerTool;
import pl.com.norveno.android.mapview.views.MagnifierDrawingData;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.services.VectorAndRasterImporterService;
import pl.com.norveno.android.services.VectorImportStartTest;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldHelper;
import pl.com.norveno.android.sld.TextSymbolizer;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;

import standin.tiles.TileServerStandIn;

/** The map engine as the main screen holds it, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapEngineStartTest {

	/**
	 * Set by startApp before each test; services, permissions, databases and system managers are
	 * all reached through it.
	 */
	private Application app;
	/**
	 * Created only by the tests that serve tiles; tearDown stops it when it exists.
	 */
	private TileServerStandIn tiles;
	/**
	 * The main screen under test. startMainScreen and startFromASharedMapsLink replace it, and
	 * idleUntil draws its window on each step while it is set.
	 */
	private ActivityController<MLasProMainActivity> controller;
	/**
	 * Screens built over the main one, kept for tearDown; a screen destroyed inside its test is
	 * not added.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	@Before
	public void startApp() throws Exception {
		app = AppStart.freshStart();
	}

	@After
	public void tearDown() {
		// Newest first, so each screen is destroyed before the ones beneath it.
		for (int i = opened.size() - 1; i >= 0; i--)
			opened.get(i).destroy();
		// Null when the test ended before a main screen was built.
		if (controller != null)
			controller.pause().stop().destroy();
		if (tiles != null)
			tiles.stop();
	}

	@Test
	public void tmsLayerOfTheMapIsRenderedIntoTheMapBufferAndTheZoomButtonStepsTheScale() throws Exception {
		tiles = new TileServerStandIn();
		MetaDatabaseHelper helper = new MetaDatabaseHelper(app);
		try {
			// The TMS layer is written to the meta database and attached to the first map before
			// the main screen starts, so the map's first load already includes it.
			LayerTms tms = new LayerTms();
			tms.setUrl(tiles.tmsUrlTemplate());
			tms.setCrs(2180);
			tms.setZoomMax(18);
			helper.getDaoFor(LayerTms.class).create(tms);
			addToTheSelectedMap(helper, tms.createCorespondingLayer(helper, "podklad"));
		} finally {
			helper.close();
		}

		final MapViewBase mapView = startMainScreen();
		// Both parts must hold: at least one tile was requested, and the buffer's centre has the
		// colour of a served tile.
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				return tiles.getRequestCount() > 0 && isStandInTile(mapBuffer().getPixel(mapBuffer().getWidth() / 2, mapBuffer().getHeight() / 2));
			}
		});
		assertTrue(isStandInTile(mapBuffer().getPixel(mapBuffer().getWidth() / 2, mapBuffer().getHeight() / 2)));

		final MapComponent map = MapComponent.getInstance();
		// The scale index before the tap; one tap on zoom-in must raise it by exactly one, for
		// example from 5 to 6.
		final int scale = map.getScaleIndex();
		mapView.findViewById(R.id.map_view_zoomInButton).performClick();
		idleUntil(new Condition() {
			public boolean holds() {
				return map.getScaleIndex() == scale + 1;
			}
		});
		assertEquals(scale + 1, map.getScaleIndex());
	}

	@Test
	public void shippedTmsBaseMapAddedOnTheOnlineTabIsDrawnOnTheMap() throws Exception {
		// The seeded base map's tiles now come from the local tile server, whose request count is
		// checked at the end.
		pointTheSeedsTileServerAtTheStandIn();
		startMainScreen();

		MapLayerConfigActivity layers = openLayerScreen();
		layers.findViewById(R.id.onlineAddExisting).performClick();
		idle();
		android.app.AlertDialog existing = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = existing.getListView();
		// Clicks the row titled "Mapa podkładowa"; the positive button then adds the checked rows.
		for (int i = 0; i < choices.getAdapter().getCount(); i++)
			if ("Mapa podkładowa".equals(choices.getAdapter().getItem(i).toString()))
				shadowOf(choices).performItemClick(i);
		existing.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// The add is asynchronous, so the test waits until exactly one MapLayer of that name is
		// stored before leaving the screen.
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				return layers.getHelper().getDaoFor(MapLayer.class).queryForEq("name", "Mapa podkładowa").size() == 1;
			}
		});
		backToTheMap(layers);

		assertTrue(tiles.getRequestCount() > 0);
		assertTrue(isStandInTile(mapBuffer().getPixel(mapBuffer().getWidth() / 2, mapBuffer().getHeight() / 2)));
	}

	@Test
	public void newMapWithTheShippedTmsBaseMapPickedInTheWizardsDropDownIsDrawn() throws Exception {
		pointTheSeedsTileServerAtTheStandIn();
		startMainScreen();

		// "Wybór mapy", "Nowa mapa"
		shadowOf(controller.get()).clickMenuItem(R.id.map_menu_mapChange);
		idle();
		((android.app.DialogFragment) controller.get().getFragmentManager().findFragmentByTag(MapPickerFragment.TAG))
				.getView().findViewById(R.id.map_picker_add).performClick();
		// The started intent is kept so the wizard's result can be delivered against it later.
		ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
		// Paused as the system would pause it under the wizard; it is resumed after the result
		// arrives.
		controller.pause();
		ActivityController<MapLayerConfigActivity> wizard = Robolectric.buildActivity(MapLayerConfigActivity.class, started.intent).setup();
		opened.add(wizard);
		final AutoCompleteTextView baseMap = (AutoCompleteTextView) wizard.get().findViewById(R.id.basemap);
		// The field's adapter is set asynchronously, and the touch below needs it.
		idleUntil(new Condition() {
			public boolean holds() {
				return baseMap.getAdapter() != null;
			}
		});

		// a finger on the base map field, which takes the focus: its list holds every base map,
		// though the field shows the one picked ("Bez podkładu")
		long down = SystemClock.uptimeMillis();
		baseMap.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		baseMap.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// the list is filtered on the filter's own thread
		Thread.sleep(300);
		idle();
		assertTrue(baseMap.isPopupShowing());
		// The loop finds the index of "Mapa podkładowa" among the three entries. The listener is
		// then called with that index, as a pick from the list would call it.
		assertEquals(3, baseMap.getAdapter().getCount());
		int tms = 0;
		while (!"Mapa podkładowa".equals(baseMap.getAdapter().getItem(tms).toString()))
			tms++;
		baseMap.getOnItemClickListener().onItemClick(null, null, tms, tms);
		wizard.get().findViewById(R.id.next).performClick();
		// next must finish the wizard. The wizard's result carries the new map's id under
		// NEW_MAP_SWITCH_REQUEST, or -1 if the extra is absent.
		assertTrue(wizard.get().isFinishing());

		// the main screen switches to the new map, which draws the base map's tiles
		final int newMap = shadowOf(wizard.get()).getResultIntent().getIntExtra(MapLayerConfigActivity.NEW_MAP_SWITCH_REQUEST, -1);
		shadowOf(controller.get()).receiveResult(started.intent, shadowOf(wizard.get()).getResultCode(), shadowOf(wizard.get()).getResultIntent());
		controller.resume();
		// Waits until the main screen has selected the new map and finished loading it.
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				return AppProperties.getInstance().getSelectedMapId() == newMap && mapLoaded();
			}
		});
		// The same fixed extent that backToTheMap sets, so the base map's tiles cover the buffer's
		// centre.
		MapComponent.getInstance().setMapExtent(new MapExtent(636800, 459800, 638200, 462200), -1);
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				return isStandInTile(mapBuffer().getPixel(mapBuffer().getWidth() / 2, mapBuffer().getHeight() / 2));
			}
		});
		assertEquals(newMap, AppProperties.getInstance().getSelectedMapId());
		assertTrue(isStandInTile(mapBuffer().getPixel(mapBuffer().getWidth() / 2, mapBuffer().getHeight() / 2)));
	}

	/**
	 * A WMTS layer: each 512 px server tile is cut into the four map tiles under it, and all of
	 * them reach the map.
	 */
	@Test
	public void everyQuarterOfTheZoomZeroMetaTileIsDrawnWhereItsMapTileLies() throws Exception {
		tiles = new TileServerStandIn();
		MetaDatabaseHelper helper = new MetaDatabaseHelper(app);
		try {
			LayerWmts wmts = new LayerWmts();
			set(wmts, "crs", 2180);
			set(wmts, "type", 0);
			set(wmts, "baseUrl", tiles.baseUrl());
			set(wmts, "services", "/wmts");
			set(wmts, "wmtsLayers", "orto");
			set(wmts, "tileMatrixSet", "EPSG:2180");
			set(wmts, "tileMatrixTemplate", "EPSG:2180:{z}");
			set(wmts, "tileMatrixIdOffset", 0);
			set(wmts, "zoomMax", 18);
			// The fields were written by name through set, and the row is created directly, as a
			// stored WMTS layer of the server's "/wmts" service.
			helper.getDaoFor(LayerWmts.class).create(wmts);
			addToTheSelectedMap(helper, wmts.createCorespondingLayer(helper, "orto"));
		} finally {
			helper.close();
		}
		startMainScreen();
		// Zoom zero, where the four map tiles 0/0/0 to 0/1/1 each get their own colour from
		// tileColor.
		MapComponent.getInstance().setScaleIndex(0);
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				// All four must match before the wait ends. The asserts below then name the first
				// tile that is off, with hex colours.
				for (int x = 0; x < 2; x++)
					for (int y = 0; y < 2; y++)
						if (pixelOfTile(x, y) != TileServerStandIn.tileColor(0, x, y))
							return false;
				return true;
			}
		});
		for (int x = 0; x < 2; x++)
			for (int y = 0; y < 2; y++)
				assertEquals("tile 0/" + x + "/" + y, Integer.toHexString(TileServerStandIn.tileColor(0, x, y)),
						Integer.toHexString(pixelOfTile(x, y)));
	}

	/** the map buffer's pixel inside the map tile 0/x/y */
	private static int pixelOfTile(int x, int y) throws Exception {
		// Where the tile's top-left corner falls on screen depends on the current map centre.
		MapViewSettings settings = MapComponent.getInstance().getMapViewSettings();
		MapPoint center = settings.getMapCenter();
		Point corner = settings.screenCoordsOfTile(x, y, center.x, center.y);
		Bitmap buffer = mapBuffer();
		// the middle of the part of the tile the buffer holds
		int px = (Math.max(0, corner.x) + Math.min(buffer.getWidth(), corner.x + settings.tileSize)) / 2;
		// Clips the tile to the buffer and takes the midpoint of what remains, so a tile partly
		// off screen is still sampled inside the buffer. A corner x of -100, tileSize 256 and a
		// 480 px buffer give (0 + 156) / 2 = 78.
		int py = (Math.max(0, corner.y) + Math.min(buffer.getHeight(), corner.y + settings.tileSize)) / 2;
		return buffer.getPixel(px, py);
	}

	/** the seed's tile server, pointed at this test's stand-in */
	private void pointTheSeedsTileServerAtTheStandIn() throws Exception {
		tiles = new TileServerStandIn();
		MetaDatabaseHelper helper = new MetaDatabaseHelper(app);
		try {
			// With no WHERE clause, every TMS row, the seeded base map included, gets the local
			// server's URL template.
			helper.getDaoFor(LayerTms.class).updateRaw("UPDATE layer_tms SET url = ?", tiles.tmsUrlTemplate());
		} finally {
			helper.close();
		}
	}

	private static void set(Object o, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on the object's own class; an inherited
		// field name throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	@Test
	public void magnifierButtonShowsTheMagnifierDrawingTheMapAroundThePreviewPoint() throws Exception {
		tiles = new TileServerStandIn();
		MetaDatabaseHelper helper = new MetaDatabaseHelper(app);
		try {
			LayerTms tms = new LayerTms();
			tms.setUrl(tiles.tmsUrlTemplate());
			tms.setCrs(2180);
			tms.setZoomMax(18);
			helper.getDaoFor(LayerTms.class).create(tms);
			addToTheSelectedMap(helper, tms.createCorespondingLayer(helper, "podklad"));
		} finally {
			helper.close();
		}
		final MapViewBase mapView = startMainScreen();
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				return isStandInTile(mapBuffer().getPixel(mapBuffer().getWidth() / 2, mapBuffer().getHeight() / 2));
			}
		});
		MapViewMagnifier magnifier = ((MapView) mapView).getMagnifier();
		// The magnifier starts minimised; its button makes it visible.
		assertEquals(MapViewMagnifier.VisibilityMode.MINIMIZED, magnifier.getVisibilityMode());

		mapView.findViewById(R.id.map_view_magnifier_magnifier_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MapViewMagnifier.VisibilityMode.VISIBLE, magnifier.getVisibilityMode());
		// the previewed area is centred on the preview point (the map centre)
		MagnifierDrawingData data = magnifier.getDrawingData();
		assertEquals(mapView.getWidth() / 2, data.mapCanvasRect.centerX(), 1);
		assertEquals(mapView.getHeight() / 2, data.mapCanvasRect.centerY(), 1);

		// a touch moves the preview point to a part of the map unlike the one under the magnifier
		magnifier.setPreviewSource(MapViewMagnifier.PreviewSource.TOUCH_POINT);
		// A point three quarters into the area the magnifier itself covers. under is the map
		// colour beneath that point, which the magnifier must no longer show after the move.
		int x = data.magnifierMapRect.left + data.magnifierMapRect.width() * 3 / 4;
		int y = data.magnifierMapRect.top + data.magnifierMapRect.height() * 3 / 4;
		int under = mapBuffer().getPixel(x, y), px = -1, py = -1;
		// Scans from the view's centre towards its lower right in 4 px steps, keeping 60 px from
		// the edges, for the first buffer pixel whose colour differs from under.
		for (int bx = mapView.getWidth() / 2; bx < mapView.getWidth() - 60 && px < 0; bx += 4)
			for (int by = mapView.getHeight() / 2; by < mapView.getHeight() - 60 && px < 0; by += 4)
				if (mapBuffer().getPixel(bx, by) != under) {
					px = bx;
					py = by;
				}
		long now = SystemClock.uptimeMillis();
		// A tap at the found pixel moves the preview point there, so the magnified area's centre
		// must follow within 1 px.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
		shadowOf(Looper.getMainLooper()).idle();
		data = magnifier.getDrawingData();
		assertEquals(px, data.mapCanvasRect.centerX(), 1);
		assertEquals(py, data.mapCanvasRect.centerY(), 1);
		// and the magnifier shows the map buffer of that area
		Bitmap screen = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(screen));
		Rect source = data.mapCanvasRect;
		// The buffer colour three quarters into the new source area sits at the same relative spot
		// that (x, y) has in the magnifier. The drawn screen must show that colour at (x, y), and
		// it must differ from under, proving the magnifier shows the touched area rather than what
		// lies beneath it.
		int previewed = mapBuffer().getPixel(source.left + source.width() * 3 / 4, source.top + source.height() * 3 / 4);
		assertTrue(previewed != under);
		assertEquals(previewed, screen.getPixel(x, y));
	}

	@Test
	public void geoPackageRasterLayerImportedFromTheLayerScreenIsDrawnOnTheMap() throws Exception {
		// a GeoPackage of green tiles over the whole PL-1992 extent at the first zoom
		File gpkg = new File(Files.createTempDirectory("pobrane").toFile(), "orto.gpkg");
		gpkg.createNewFile();
		MapReferenceSystem system = MapViewSettings.getMapReferenceSystem(2180);
		MapExtent full = system.getFullExtent();
		// One tile's ground width at zoom 0: 256 pixels times that zoom's map units per pixel.
		double span = 256 * system.getLinearScaleResolutions(0)[0];
		Bitmap green = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		green.eraseColor(0xFF00FF00);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		green.compress(Bitmap.CompressFormat.PNG, 100, png);
		GeoPackageCreator creator = new GeoPackageCreator(app, gpkg, GeoPackageType.RASTER, 2);
		creator.createEmptyGeoPackage();
		// Enough columns and rows to cover the full extent: a width of 2.5 tile spans needs
		// Math.ceil(2.5) = 3 columns. Every tile gets the same green PNG.
		for (int x = 0; x < Math.ceil(full.getWidth() / span); x++)
			for (int y = 0; y < Math.ceil(full.getHeight() / span); y++)
				creator.putTile("orto", new TileUrl(0, x, y), 256, png.toByteArray(), full, 0, 0, 2180);
		creator.closeDb();

		startMainScreen();
		// as the layer screen opens it for a picked .gpkg file
		ActivityController<AddGpkgActivity> picked = Robolectric.buildActivity(AddGpkgActivity.class,
				new Intent(app, AddGpkgActivity.class).putExtra("selected_File_Name", gpkg.getAbsolutePath())).setup();
		// Imports the raster from the GeoPackage named in the "selected_File_Name" extra.
		picked.get().findViewById(R.id.import_raster).performClick();
		idleUntil(new Condition() {
			public boolean holds() {
				return picked.get().isFinishing();
			}
		});
		// Both screens are taken down and the main screen is rebuilt, so the new layer is read in
		// a fresh map load. tearDown destroys the new controller; picked is not in opened because
		// it ends here.
		picked.pause().stop().destroy();
		controller.pause().stop().destroy();

		startMainScreen();
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				// Exact opaque green at the centre, which lies inside the tiles' cover.
				return mapBuffer().getPixel(mapBuffer().getWidth() / 2, mapBuffer().getHeight() / 2) == 0xFF00FF00;
			}
		});
		assertEquals(0xFF00FF00, mapBuffer().getPixel(mapBuffer().getWidth() / 2, mapBuffer().getHeight() / 2));
	}

	@Test
	public void printToolbarItemPicksAnExtentWhoseAcceptPrintsTheMapsVectorLayersOverItsOnlineLayers() throws Exception {
		pointTheSeedsTileServerAtTheStandIn();
		MetaDatabaseHelper helper = new MetaDatabaseHelper(app);
		try {
			// The seeded base map is attached to the selected map, under the roads imported next,
			// so the print has both online and vector layers.
			addToTheSelectedMap(helper, helper.getDaoFor(Layer.class).queryForEq("name", "Mapa podkładowa").get(0));
		} finally {
			helper.close();
		}
		importRoadsFromTheLayerScreen();
		MapViewBaseWithToolbar mapView = (MapViewBaseWithToolbar) controller.get().findViewById(R.id.geo_main_mapView);
		mapView.findViewById(R.id.toolbar_open_close_map_tools).performClick();
		GridView items = (GridView) mapView.findViewById(R.id.toolbar_grid_view);
		idleUntil(new Condition() {
			public boolean holds() {
				return items.getAdapter() != null && items.getAdapter().getCount() > 0;
			}
		});
		// Index of the print item in the toolbar grid; if several items match, the last one wins.
		int print = -1;
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i) instanceof PrintMapToolbarItem)
				print = i;
		items.performItemClick(null, print, print);
		idleUntil(new Condition() {
			public boolean holds() {
				return mapView.getMapToolExecutor().getExecutingCustomTool() instanceof PrintExtentPickerTool;
			}
		});
		assertTrue(mapView.getMapToolExecutor().getExecutingCustomTool() instanceof PrintExtentPickerTool);

		// the tool button named "OK" accepts the A4 rectangle
		withWord(mapView.getMapToolbar(), "OK").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting the extent starts PdfPrintService with the rectangle as WKT and the map's
		// SRID.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PdfPrintService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getStringExtra("geometryWkt").startsWith("POLYGON"));
		assertEquals(2180, started.getIntExtra("srid", 0));

		// Registered before the service runs, so its finish broadcast cannot be missed.
		final List<Intent> finished = printsFinished();
		// The service is built from the recorded intent and given start id 1.
		Robolectric.buildService(PdfPrintService.class, started).create().startCommand(0, 1);
		idleUntil(new Condition() {
			public boolean holds() {
				return !finished.isEmpty();
			}
		});
		assertTrue(finished.get(0).getBooleanExtra("actionFinishedResult", false));
		// the page's image holds the roads in the print's first vector colour, over the base map's tiles
		byte[] pdf = Files.readAllBytes(new File(finished.get(0).getStringExtra("actionFinishedFile")).toPath());
		// ISO-8859-1 maps each byte to one char, so string indexes below are byte offsets into
		// pdf.
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		int head = text.indexOf("/Subtype /Image");
		// The stream length follows the first "/Length " after the image header: "/Length 5123
		// /Filter" gives 5123.
		int length = Integer.parseInt(text.substring(text.indexOf("/Length ", head) + 8).split(" ")[0]);
		// The data starts right after "stream\n", which is seven characters.
		int data = text.indexOf("stream\n", head) + 7;
		// The image data is inflated as a zlib stream of RGB, three bytes a pixel, until fewer
		// than three bytes remain.
		java.util.zip.InflaterInputStream rgb = new java.util.zip.InflaterInputStream(new java.io.ByteArrayInputStream(pdf, data, length));
		byte[] pixel = new byte[3];
		int roads = 0, online = 0, all = 0;
		for (; rgb.readNBytes(pixel, 0, 3) == 3; all++) {
			// The exact road colour counts toward roads. An opaque pixel whose red part matches a
			// served tile counts toward online.
			if ((pixel[0] & 0xFF) == 183 && (pixel[1] & 0xFF) == 28 && (pixel[2] & 0xFF) == 28)
				roads++;
			if (isStandInTile(0xFF000000 | (pixel[0] & 0xFF) << 16 | (pixel[1] & 0xFF) << 8 | pixel[2] & 0xFF))
				online++;
		}
		assertTrue(roads > 0);
		// At least one road pixel, and more than half the page's pixels from the online layer.
		assertTrue(online > all / 2);
	}

	@Test
	public void printWithAPageLayoutCutShortShowsAMessageAndStartsNoPicker() throws Exception {
		MapViewBaseWithToolbar mapView = (MapViewBaseWithToolbar) startMainScreen();
		// the layout as an extraction broken off by a full storage leaves it
		File layout = new File(AppProperties.getInstance().getAppPath(), "print_format/A4.json");
		layout.getParentFile().mkdirs();
		// JSON broken off inside its first object, in the A4 layout file under the app path.
		Files.write(layout.toPath(), "{layout: {".getBytes(StandardCharsets.UTF_8));

		MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("mapView:printMap"));
		idle();

		// An unreadable layout must leave no picker tool running and show the toast.
		assertNull(mapView.getMapToolExecutor().getExecutingCustomTool());
		assertEquals(app.getString(R.string.print_layout_unreadable_mapengine), ShadowToast.getTextOfLatestToast());
	}

	/** The print service's finish broadcasts, as they arrive. */
	private List<Intent> printsFinished() {
		// Each finish broadcast is appended as it arrives; the list is returned live, so a wait
		// can watch it grow.
		final List<Intent> finished = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finished.add(intent);
			}
		}, new IntentFilter("actionFinished"));
		return finished;
	}

	@Test
	public void printServiceGoesToTheForegroundWithANotificationOnARegisteredChannel() throws Exception {
		startMainScreen();
		final List<Intent> finished = printsFinished();
		// Started directly with a 1000 by 1000 square in SRID 2180 coordinates, skipping the
		// picker.
		PdfPrintService service = Robolectric.buildService(PdfPrintService.class, new Intent(app, PdfPrintService.class)
				.putExtra("geometryWkt", "POLYGON((500000 500000, 501000 500000, 501000 501000, 500000 501000, 500000 500000))")
				.putExtra("srid", 2180)).create().startCommand(0, 1).get();
		// The notification is read only once the print has finished.
		idleUntil(() -> !finished.isEmpty());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(notification.getChannelId());
		// The channel must also be registered with the NotificationManager, not only named on the
		// notification.
		assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
	}

	@Test
	public void coordinatesToolSharesThePickedPointInTheProjectSystemAndWgs84() throws Exception {
		final MapViewBaseWithToolbar mapView = (MapViewBaseWithToolbar) startMainScreen();
		mapView.findViewById(R.id.toolbar_open_close_map_tools).performClick();
		final GridView items = (GridView) mapView.findViewById(R.id.toolbar_grid_view);
		idleUntil(new Condition() {
			public boolean holds() {
				return items.getAdapter() != null && items.getAdapter().getCount() > 0;
			}
		});
		// Clicks every CoordinatesToolbarItem, which must leave the coordinates tool running.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i) instanceof CoordinatesToolbarItem)
				items.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mapView.getMapToolExecutor().getExecutingCustomTool() instanceof CoordinatesMapTool);
		// the map reloaded under the tool (as after saving the layers) hands the tool the map's system
		mapView.loadMapRenderer();
		// loaderTask is MapViewBase's private field, null once the reload has ended; the tap below
		// needs the reloaded map.
		final Field loader = MapViewBase.class.getDeclaredField("loaderTask");
		loader.setAccessible(true);
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				return loader.get(mapView) == null;
			}
		});
		float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the view's centre pick that point.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();

		// the tool button named by its word shares the point
		withWord(mapView.getMapToolbar(), "Udostępnij współrzędne").performClick();
		// The share arrives as a chooser started from the main screen, possibly after background
		// work, hence the wait.
		idleUntil(new Condition() {
			public boolean holds() {
				return shadowOf(controller.get()).peekNextStartedActivity() != null;
			}
		});
		Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The message must name both the project system and WGS84; the text itself serves as the
		// failure message.
		assertTrue(text, text.contains("PL-1992") && text.contains("WGS84"));
	}

	@Test
	public void sharedMapsLinkBecomesAGotoPointTheMapCentresOn() throws Exception {
		GotoObjectMapComponent gotos = startFromASharedMapsLink();
		// The link's label becomes the single go-to point's description, and the map centres on
		// the point within 1 map unit.
		assertEquals(1, gotos.getGotoObjectsCount());
		assertEquals("Ambona", gotos.getAllObjects().get(0).description);
		MapPoint center = MapComponent.getInstance().getMapCenter();
		assertEquals(637253.16, center.getX(), 1);
		assertEquals(461197.24, center.getY(), 1);
	}

	/** A long press on the map opens the ring, whose item named by its word adds a go-to point there. */
	@Test
	public void ringItemOfALongPressOnTheMapAddsAGotoPointWherePressed() throws Exception {
		MapViewBase mapView = startMainScreen();
		float x = mapView.getWidth() / 3f, y = mapView.getHeight() / 2f;
		// Where the press lands, worked out beforehand from the current view and turned from SRID
		// 2180 into 4326, the system the point is stored in.
		MapPoint pressed = new SRSTransformation(2180, 4326).transform(
				MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(x, y));
		long down = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the looper past the long-press timeout, plus 100 ms, lets the long press fire
		// before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// The ring item is found by content description; button1, the dialog's positive button,
		// saves the point.
		withWord(mapView.findViewById(R.id.map_view_contextToolbar), "Nawiguj do tego miejsca").performClick();
		idle();
		// the point's description dialog saves it
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		idle();

		GotoObjectMapComponent gotos = MapComponent.getInstance().getGotoPointComponent();
		assertEquals(1, gotos.getGotoObjectsCount());
		// (stored in WGS84)
		com.vividsolutions.jts.geom.Coordinate added = gotos.getAllObjects().get(0).geometry.getCoordinate();
		// Tolerance of 1e-5 degrees in each coordinate.
		assertEquals(pressed.getX(), added.x, 1e-5);
		assertEquals(pressed.getY(), added.y, 1e-5);
	}

	/** the view under root whose word (content description) is this one */
	private static View withWord(View root, String word) {
		ArrayList<View> found = new ArrayList<>();
		// Matches views by content description; exactly one must match, and the word is the
		// message if not.
		root.findViewsWithText(found, word, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertEquals(word, 1, found.size());
		return found.get(0);
	}

	/**
	 * A go-to point from a shared maps link is drawn in the go-to colour on the map (the project has
	 * no survey layer: the map's top vector layer comes with the point).
	 */
	@Test
	public void gotoPointIsDrawnOnTheMap() throws Exception {
		startFromASharedMapsLink();
		// Screen position of the point the link gives, where its marker must appear.
		final PointF at = MapComponent.getInstance().getMapViewSettings().screenCoordsFromMapCoords(637253.16, 461197.24);
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				// More than 20 pixels of the go-to colour within 20 px either way of that spot.
				return pixelsAround((int) at.x, (int) at.y, 20, 20, Color.rgb(216, 27, 96)) > 20;
			}
		});
		assertTrue(pixelsAround((int) at.x, (int) at.y, 20, 20, Color.rgb(216, 27, 96)) > 20);
	}

	/**
	 * An object of a survey layer is drawn over the map in the layer's style once the layers are
	 * reloaded, as the measurement drawer has them reloaded.
	 */
	@Test
	public void surveyLayerPolygonIsDrawnOverTheMap() throws Exception {
		startMainScreen();
		// A new, empty multipolygon survey layer in the project.
		SurveyToolFixture.createLayer(app, "obszary", LayerVectorAttributeType.MULTIPOLYGON, "MULTIPOLYGON", true);
		// the western half of the map's full extent, where the first start shows it
		MapExtent full = MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem().getMapExtent();
		double x = full.getCenter().x;
		// Runs from the extent's centre westwards and reaches 1e6 beyond the extent to the north,
		// south and west, so the rectangle covers the whole western half.
		insertRectangle("obszary", "Uprawa", new MapPoint(x - 1e6, full.getMinY() - 1e6), new MapPoint(x, full.getMaxY() + 1e6));
		final Bitmap buffer = mapBuffer();
		// Colours before the reload: the west one must change once the layer is drawn, the east
		// one must not.
		final int west = buffer.getPixel(buffer.getWidth() / 4, buffer.getHeight() / 2);
		final int east = buffer.getPixel(buffer.getWidth() * 3 / 4, buffer.getHeight() / 2);
		((MLasProMainActivity) controller.get()).reloadTopLayers();
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				return mapBuffer().getPixel(buffer.getWidth() / 4, buffer.getHeight() / 2) != west;
			}
		});
		assertTrue(mapBuffer().getPixel(buffer.getWidth() / 4, buffer.getHeight() / 2) != west);
		assertEquals(east, mapBuffer().getPixel(buffer.getWidth() * 3 / 4, buffer.getHeight() / 2));
	}

	@Test
	public void surveyPointsAndLinesAreDrawnWithTheirLayersSymbolizers() throws Exception {
		startMainScreen();
		SurveyToolFixture.createLayer(app, "punkty", LayerVectorAttributeType.POINT, "POINT", true);
		SurveyToolFixture.createLayer(app, "linie", LayerVectorAttributeType.MULTILINESTRING, "MULTILINESTRING", true);
		final Bitmap buffer = mapBuffer();
		final int w = buffer.getWidth(), h = buffer.getHeight();
		// mapAt turns buffer pixels into map coordinates, so each geometry lands on a known pixel.
		// The point lies at (w/4, h/2); the line runs along row 3h/4 from the middle to the right
		// edge and is checked at its midpoint (3w/4, 3h/4).
		MapPoint point = mapAt(w / 4, h / 2), from = mapAt(w / 2, h * 3 / 4), to = mapAt(w, h * 3 / 4);
		// MakePoint gets SRID 2180; the line is cast to a multilinestring to match its layer's
		// type.
		AMLDatabase.getInstance().exec("INSERT INTO punkty (nazwa, Geometry) VALUES ('Ambona', MakePoint("
				+ point.x + ", " + point.y + ", 2180))", null);
		AMLDatabase.getInstance().exec("INSERT INTO linie (nazwa, Geometry) VALUES ('Droga', CastToMultiLineString(MakeLine(MakePoint("
				+ from.x + ", " + from.y + ", 2180), MakePoint(" + to.x + ", " + to.y + ", 2180))))", null);
		final int pointBefore = buffer.getPixel(w / 4, h / 2), lineBefore = buffer.getPixel(w * 3 / 4, h * 3 / 4);
		((MLasProMainActivity) controller.get()).reloadTopLayers();
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				return mapBuffer().getPixel(w / 4, h / 2) != pointBefore && mapBuffer().getPixel(w * 3 / 4, h * 3 / 4) != lineBefore;
			}
		});
		assertTrue(mapBuffer().getPixel(w / 4, h / 2) != pointBefore);
		assertTrue(mapBuffer().getPixel(w * 3 / 4, h * 3 / 4) != lineBefore);
	}

	/** The style editor's rules with filters: each object is drawn in the colour of the rule it matches. */
	@Test
	public void rulesWithFiltersDrawEachObjectInTheColourOfItsRule() throws Exception {
		startMainScreen();
		SurveyToolFixture.createLayer(app, "obszary", LayerVectorAttributeType.MULTIPOLYGON, "MULTIPOLYGON", true);
		List<Rule> rules = new ArrayList<Rule>();
		// Each rule filters on nazwa equal to its name: "Sosna" filled red, "Dąb" green. "Brzoza"
		// below matches no rule.
		rules.add(filled("Sosna", Color.RED));
		rules.add(filled("Dąb", Color.GREEN));
		saveStyle("obszary", SldHelper.createSldXml("obszary", rules));
		final Bitmap buffer = mapBuffer();
		final int w = buffer.getWidth(), h = buffer.getHeight();
		// The buffer is split into three vertical thirds, one per name, each checked at its
		// centre: w/6, w/2 and 5w/6.
		insertRectangle("obszary", "Sosna", mapAt(0, 0), mapAt(w / 3, h));
		insertRectangle("obszary", "Dąb", mapAt(w / 3, 0), mapAt(w * 2 / 3, h));
		insertRectangle("obszary", "Brzoza", mapAt(w * 2 / 3, 0), mapAt(w, h));
		final int birchBefore = buffer.getPixel(w * 5 / 6, h / 2);
		((MLasProMainActivity) controller.get()).reloadTopLayers();
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				return mapBuffer().getPixel(w / 6, h / 2) == Color.RED && mapBuffer().getPixel(w / 2, h / 2) == Color.GREEN;
			}
		});
		assertEquals(Integer.toHexString(Color.RED), Integer.toHexString(mapBuffer().getPixel(w / 6, h / 2)));
		assertEquals(Integer.toHexString(Color.GREEN), Integer.toHexString(mapBuffer().getPixel(w / 2, h / 2)));
		// The third with no matching rule must look as it did before the reload.
		assertEquals(birchBefore, mapBuffer().getPixel(w * 5 / 6, h / 2));
	}

	/**
	 * Rules with scale ranges, as the style editor saves them: at the scale of the whole map only
	 * the rule for small scales is drawn.
	 */
	@Test
	public void rulesAreDrawnOnlyWithinTheirScaleRanges() throws Exception {
		startMainScreen();
		SurveyToolFixture.createLayer(app, "obszary", LayerVectorAttributeType.MULTIPOLYGON, "MULTIPOLYGON", true);
		Rule overview = filled("Sosna", Color.RED);
		// The red rule gets 1000 as its minimum scale and the green rule 1000 as its maximum; at
		// the whole-map scale the test expects only red.
		overview.setMinScale(1000);
		Rule detail = filled("Dąb", Color.GREEN);
		detail.setMaxScale(1000);
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(overview);
		rules.add(detail);
		saveStyle("obszary", SldHelper.createSldXml("obszary", rules));
		final Bitmap buffer = mapBuffer();
		final int w = buffer.getWidth(), h = buffer.getHeight();
		insertRectangle("obszary", "Sosna", mapAt(0, 0), mapAt(w / 2, h));
		insertRectangle("obszary", "Dąb", mapAt(w / 2, 0), mapAt(w, h));
		final int detailBefore = buffer.getPixel(w * 3 / 4, h / 2);
		((MLasProMainActivity) controller.get()).reloadTopLayers();
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				return mapBuffer().getPixel(w / 4, h / 2) == Color.RED;
			}
		});
		assertEquals(Integer.toHexString(Color.RED), Integer.toHexString(mapBuffer().getPixel(w / 4, h / 2)));
		// The green half must stay as it was before the reload.
		assertEquals(Integer.toHexString(detailBefore), Integer.toHexString(mapBuffer().getPixel(w * 3 / 4, h / 2)));
	}

	@Test
	public void labelTakenFromAnAttributeIsDrawnAtTheObject() throws Exception {
		startMainScreen();
		SurveyToolFixture.createLayer(app, "opisy", LayerVectorAttributeType.MULTIPOLYGON, "MULTIPOLYGON", true);
		Rule rule = new Rule();
		TextSymbolizer text = new TextSymbolizer(null, 0, Float.MAX_VALUE);
		LabelContent content = new LabelContent();
		// The label text comes from the nazwa column, drawn in blue at font size 40.
		content.addLabelColumn("nazwa");
		text.setLabelContent(content);
		text.setLabelFillColor(Color.BLUE);
		text.setLabelFontSize(40);
		rule.addTextSymbolizer(text);
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(rule);
		saveStyle("opisy", SldHelper.createSldXml("opisy", rules));
		final Bitmap buffer = mapBuffer();
		final int w = buffer.getWidth(), h = buffer.getHeight();
		insertRectangle("opisy", "WWWWWW", mapAt(w / 4, h / 4), mapAt(w * 3 / 4, h * 3 / 4));
		((MLasProMainActivity) controller.get()).reloadTopLayers();
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
				// Blue pixels within 200 px to either side and 100 px above and below the centre,
				// where the labelled rectangle lies.
				return pixelsAround(w / 2, h / 2, 200, 100, Color.BLUE) > 20;
			}
		});
		assertTrue(pixelsAround(w / 2, h / 2, 200, 100, Color.BLUE) > 20);
	}

	/**
	 * A shapefile the person imports from the layer screen is drawn on the map they return to; the
	 * layer manager's hiding and deleting take it off the map again.
	 */
	@Test
	public void importedShapefileIsDrawnAndHidingItInTheLayerManagerTakesItOffTheMap() throws Exception {
		importRoadsFromTheLayerScreen();
		// Some pixel must differ from the buffer's corner.
		assertTrue(roadPixels() > 0);

		MapLayerConfigActivity layers = openLayerScreen();
		ListView vectors = (ListView) layers.findViewById(R.id.vectorsList);
		idleUntil(() -> vectors.getAdapter() != null && vectors.getAdapter().getCount() > 0);
		// Builds row 0's view through the adapter and clicks its visibility switch; row 0 holds
		// the newly imported roads.
		vectors.getAdapter().getView(0, null, vectors).findViewById(R.id.layers_row_isSelected).performClick();
		backToTheMap(layers);
		assertEquals(0, roadPixels());
	}

	@Test
	public void shapefileDeletedInTheLayerManagerLeavesTheMap() throws Exception {
		importRoadsFromTheLayerScreen();
		assertTrue(roadPixels() > 0);

		MapLayerConfigActivity layers = openLayerScreen();
		ListView vectors = (ListView) layers.findViewById(R.id.vectorsList);
		idleUntil(() -> vectors.getAdapter() != null && vectors.getAdapter().getCount() > 0);
		// Row count before deleting; the wait below ends when one row is gone.
		int listed = vectors.getAdapter().getCount();
		vectors.getAdapter().getView(0, null, vectors).findViewById(R.id.layers_row_options_button).performClick();
		idle();
		// Options, then delete, then the confirmation, each in its own dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_layer_btn).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_delete).performClick();
		idleUntil(() -> vectors.getAdapter().getCount() == listed - 1);
		backToTheMap(layers);
		assertEquals(0, roadPixels());
	}

	@Test
	public void layerTheLayerManagerShowsOnTopIsDrawnOverTheOthers() throws Exception {
		File dir = new File(app.getCacheDir(), "import");
		dir.mkdirs();
		File roads = VectorImportStartTest.roadsShapefile(dir, dir);
		// drogi gets a red style. The same four files are copied as rzeki.* and get a blue style,
		// so two layers with identical lines differ only in colour.
		style(roads, "#FF0000");
		// the same lines once more as a second layer, in blue
		File rivers = new File(new File(app.getCacheDir(), "rzeki"), "rzeki.shp");
		rivers.getParentFile().mkdirs();
		for (String ext : new String[] {".shp", ".shx", ".dbf", ".prj"})
			Files.copy(new File(dir, "drogi" + ext).toPath(), new File(rivers.getParentFile(), "rzeki" + ext).toPath());
		style(rivers, "#0000FF");
		startMainScreen();
		importFromTheLayerScreen(roads);
		importFromTheLayerScreen(rivers);
		// the layer imported last heads the list and covers the other
		assertTrue(pixelsOf(0xFF0000FF) > 0);
		// Red is completely hidden under blue.
		assertEquals(0, pixelsOf(0xFFFF0000));

		MapLayerConfigActivity layers = openLayerScreen();
		ListView vectors = (ListView) layers.findViewById(R.id.vectorsList);
		// the two imported layers head the list, over the seed map's forest layers
		idleUntil(() -> vectors.getAdapter() != null && vectors.getAdapter().getCount() > 1);
		// Row 1 must be the roads, under the rivers at row 0. Moving the roads up puts them on
		// top, so red must then show and blue vanish.
		assertEquals("drogi", ((MapLayer) vectors.getAdapter().getItem(1)).getName());
		vectors.getAdapter().getView(1, null, vectors).findViewById(R.id.layers_row_options_button).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.move_layer_up_btn).performClick();
		idle();
		backToTheMap(layers);
		assertTrue(pixelsOf(0xFFFF0000) > 0);
		assertEquals(0, pixelsOf(0xFF0000FF));
	}

	@Test
	public void wmsLayerAddedOnTheLayerScreenShowsTheServersImageOnTheMap() throws Exception {
		tiles = new TileServerStandIn();
		startMainScreen();
		WmsServer server = new WmsServer();
		server.setName("Serwer testowy");
		// Stored before the layer screen opens, so the add screen lists this server.
		server.setUrl(tiles.baseUrl() + "/wms");
		MetaDatabaseHelper helper = new MetaDatabaseHelper(app);
		try {
			helper.getDaoFor(WmsServer.class).create(server);
		} finally {
			helper.close();
		}

		MapLayerConfigActivity layers = openLayerScreen();
		layers.findViewById(R.id.onlineAdd).performClick();
		Intent add = shadowOf(layers).getNextStartedActivityForResult().intent;
		ActivityController<AddWMSActivity> screen = Robolectric.buildActivity(AddWMSActivity.class, add).setup();
		opened.add(screen);
		final AddWMSActivity activity = screen.get();
		ListView servers = (ListView) activity.findViewById(android.R.id.list);
		// Clicks the row whose id matches the stored server.
		for (int i = 0; i < servers.getAdapter().getCount(); i++)
			if (server.getId().equals(((WmsServer) servers.getAdapter().getItem(i)).getId()))
				shadowOf(servers).performItemClick(i);
		// The list is refilled asynchronously with the server's WmsServerLayer items.
		idleUntil(new Condition() {
			public boolean holds() {
				ListView list = (ListView) activity.findViewById(android.R.id.list);
				return list.getAdapter() != null && list.getAdapter().getCount() > 0
						&& list.getAdapter().getItem(0) instanceof WmsServerLayer;
			}
		});
		// Row 1 is picked; the expected colour below is layerColor of WMS_LAYERS[1], so the rows
		// must follow WMS_LAYERS' order.
		shadowOf((ListView) activity.findViewById(android.R.id.list)).performItemClick(1);
		activity.findViewById(R.id.ok).performClick();
		idleUntil(activity::isFinishing);
		// The add screen's result is handed to the layer screen against the intent that started
		// it.
		shadowOf(layers).receiveResult(add, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		idle();
		backToTheMap(layers);

		int layerColor = TileServerStandIn.layerColor(TileServerStandIn.WMS_LAYERS[1]);
		Bitmap buffer = mapBuffer();
		assertEquals(Integer.toHexString(layerColor), Integer.toHexString(buffer.getPixel(buffer.getWidth() / 2, buffer.getHeight() / 2)));
	}

	@Test
	public void rasterFileImportedOnTheLayerScreenIsDrawnWhereItLies() throws Exception {
		// a red GeoTIFF over the western half of the part of the map backToTheMap shows, as the
		// system's picker hands it over: alone, its georeferencing in its own tags
		double west = 636800 - 1000, east = 637500, north = 462200 + 1000;
		// 50 by 100 pixels of pure red.
		BufferedImage image = new BufferedImage(50, 100, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				image.setRGB(x, y, 0xFF0000);
		// (637500 - 635800) / 50 = 34 map units a pixel. The 100 rows then reach from 463200 down
		// to 459800, so the image covers x 635800 to 637500. Its east edge, 637500, is the middle
		// of backToTheMap's x range, 636800 to 638200.
		double pixel = (east - west) / image.getWidth();
		File tif = new File(Files.createTempDirectory("pobrane").toFile(), "orto.tif");
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		TIFFDirectory tags = TIFFDirectory.createFromMetadata(
				writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), writer.getDefaultWriteParam()));
		// ModelPixelScaleTag and ModelTiepointTag: the top left corner of pixel (0, 0) lies at west, north
		tags.addTIFFField(new TIFFField(new TIFFTag("ModelPixelScale", 33550, 1 << TIFFTag.TIFF_DOUBLE),
				TIFFTag.TIFF_DOUBLE, 3, new double[] { pixel, pixel, 0 }));
		// Raster point (0, 0, 0) is tied to model point (west, north, 0).
		tags.addTIFFField(new TIFFField(new TIFFTag("ModelTiepoint", 33922, 1 << TIFFTag.TIFF_DOUBLE),
				TIFFTag.TIFF_DOUBLE, 6, new double[] { 0, 0, 0, west, north, 0 }));
		try (ImageOutputStream out = ImageIO.createImageOutputStream(tif)) {
			writer.setOutput(out);
			writer.write(new IIOImage(image, null, tags.getAsMetadata()));
		}

		startMainScreen();
		MapLayerConfigActivity layers = openLayerScreen();
		// the raster item's file picker hands the picked file on
		layers.setWaitingForDataType(MapLayerConfigActivity.WaitingForDataType.RASTER);
		// With the data type set first, onFilePicked starts the raster screen for the file.
		layers.onFilePicked(tif);
		Intent pick = shadowOf(layers).getNextStartedActivityForResult().intent;
		ActivityController<AddRasterActivity> screen = Robolectric.buildActivity(AddRasterActivity.class, pick).setup();
		opened.add(screen);
		AddRasterActivity add = screen.get();
		importAndBackToTheMap(layers, pick, add, R.id.import_raster);

		Bitmap buffer = mapBuffer();
		// Red at a quarter of the width, west of the image's east edge; not red at three quarters.
		assertEquals(Integer.toHexString(0xFFFF0000), Integer.toHexString(buffer.getPixel(buffer.getWidth() / 4, buffer.getHeight() / 2)));
		assertTrue(buffer.getPixel(buffer.getWidth() * 3 / 4, buffer.getHeight() / 2) != 0xFFFF0000);
	}

	@Test
	public void gpsFixFromTheDefaultSourceIsDrawnWhereTheMapFollows() throws Exception {
		// the person allows the location, the host binds the app to its GPS service
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		// Binding to GPSService yields the binder of a GPSService built here.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GPSService.class),
				new ComponentName(app, GPSService.class), Robolectric.setupService(GPSService.class).onBind(null));
		final MapViewBase mapView = startMainScreen();
		mapView.findViewById(R.id.map_view_gpsButton).performClick();
		final ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// The provider is enabled after the tap; the wait below keeps sending fixes.
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final GpsMapComponent gps = MapComponent.getInstance().getGpsComponent();
		idleUntil(new Condition() {
			public boolean holds() {
				// A fix is sent on every check, so one arrives whenever the listener is in place.
				// The wait ends when a fix above 51 degrees latitude is in and the map is centred
				// within 1 map unit.
				sendFix(location);
				return gps.getLastGpsPacket() != null && gps.getLastGpsPacket().latitude > 51
						&& Math.abs(MapComponent.getInstance().getMapCenter().getX() - 637253.16) < 1;
			}
		});
		// within the centimetres the shift to the project's datum moves it
		assertEquals(52.0, gps.getLastGpsPacket().latitude, 1e-5);
		// the position dot sits where the map was centred
		Bitmap screen = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(screen));
		int dot = 0;
		// Counts pixels of the dot colour in the 21 by 21 square around the screen centre.
		for (int x = -10; x <= 10; x++)
			for (int y = -10; y <= 10; y++)
				if (screen.getPixel(screen.getWidth() / 2 + x, screen.getHeight() / 2 + y) == 0xFF00A000)
					dot++;
		assertTrue(dot > 0);
	}

	@Test
	public void gpsButtonTappedBeforeTheMapHasLoadedFollowsTheFixOnceItHas() throws Exception {
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GPSService.class),
				new ComponentName(app, GPSService.class), Robolectric.setupService(GPSService.class).onBind(null));
		// the map loads in the background; here it waits until the person has tapped and a fix came
		final java.util.List<Runnable> held = new java.util.ArrayList<Runnable>();
		// Every task sent to AsyncTask's executor is queued instead of run, so the map loader
		// waits until released.
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			public void execute(Runnable task) {
				held.add(task);
			}
		});
		controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		// The tile provider must not be ready when the GPS button is tapped.
		assertTrue(!MapComponent.getInstance().isMainTileProviderInitialized());
		controller.get().findViewById(R.id.map_view_gpsButton).performClick();
		final ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final GpsMapComponent gps = MapComponent.getInstance().getGpsComponent();
		idleUntil(new Condition() {
			public boolean holds() {
				sendFix(location);
				return gps.getLastGpsPacket() != null;
			}
		});
		// Only after a fix has arrived is the override cleared, and each held task started on its
		// own thread.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable task : held)
			new Thread(task).start();
		idleUntil(new Condition() {
			public boolean holds() {
				sendFix(location);
				// The map must have finished loading and centred on the fix that came before the
				// load.
				return MapComponent.getInstance().isMainTileProviderInitialized()
						&& Math.abs(MapComponent.getInstance().getMapCenter().getX() - 637253.16) < 1;
			}
		});
		assertEquals(461197.24, MapComponent.getInstance().getMapCenter().getY(), 1);
	}

	/** the device's receiver (the default source reads its NMEA) sends a fix at 52 N 21 E */
	private static void sendFix(ShadowLocationManager location) {
		String gga = "GNGGA,101500.00,5200.00000,N,02100.00000,E,1,12,0.6,110.2,M,33.9,M,,";
		// NMEA checksum: the XOR of every character between '$' and '*', printed as two uppercase
		// hex digits.
		int sum = 0;
		for (char c : gga.toCharArray())
			sum ^= c;
		location.simulateNmeaMessage(String.format("$%s*%02X", gga, sum), System.currentTimeMillis());
	}

	@Test
	public void metaDatabaseOfAnOldVersionIsUpgradedByTheAppsConvertersWhenTheMapLoads() throws Exception {
		// Replaced by a database of an older schema: user_version 1, eight tables and one map,
		// "Stara mapa".
		File meta = new File(AppProperties.getInstance().getMetaDbPath());
		meta.delete();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(meta, null);
		for (String sql : new String[] {
				"CREATE TABLE map (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, description VARCHAR, crs INTEGER, order_key INTEGER)",
				"CREATE TABLE layer (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, type VARCHAR, layer_data_id INTEGER)",
				"CREATE TABLE map_layer (id INTEGER PRIMARY KEY AUTOINCREMENT, map_id INTEGER, layer_id INTEGER, style_id INTEGER, name VARCHAR, visible BOOLEAN, opacity INTEGER, order_key INTEGER)",
				"CREATE TABLE style (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, sld_xml VARCHAR)",
				"CREATE TABLE layer_vector (id INTEGER PRIMARY KEY AUTOINCREMENT, data_table_name VARCHAR, crs INTEGER, type VARCHAR, editable BOOLEAN)",
				"CREATE TABLE layer_vector_attribute (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_vector_id INTEGER, name VARCHAR, column_name VARCHAR, type VARCHAR, length INTEGER, order_key INTEGER, visible BOOLEAN, required BOOLEAN)",
				"CREATE TABLE layer_raster (id INTEGER PRIMARY KEY AUTOINCREMENT, crs INTEGER, data_table_name VARCHAR, data_extent VARCHAR)",
				"CREATE TABLE layer_tms (id INTEGER PRIMARY KEY AUTOINCREMENT, url VARCHAR, crs INTEGER, type INTEGER, zoom_max INTEGER)",
				"INSERT INTO map (name, crs, order_key) VALUES ('Stara mapa', 2180, 1)",
				"PRAGMA user_version = 1" })
			old.execSQL(sql);
		old.close();

		startMainScreen();

		SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(meta.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			// Loading the map must bring the version up to DATABASE_VERSION, keep the map row and
			// select it.
			assertEquals(MetaDatabaseHelper.DATABASE_VERSION, upgraded.getVersion());
			Cursor map = upgraded.rawQuery("SELECT name FROM map WHERE id = ?", new String[] { String.valueOf(AppProperties.getInstance().getSelectedMapId()) });
			assertTrue(map.moveToFirst());
			assertEquals("Stara mapa", map.getString(0));
			map.close();
		} finally {
			upgraded.close();
		}
	}

	private static int pixelsAround(int x, int y, int dx, int dy, int color) throws Exception {
		Bitmap buffer = mapBuffer();
		int count = 0;
		// The window runs from x - dx up to, but not including, x + dx, the same for y, clipped to
		// the buffer: x = 10 and dx = 20 gives columns 0 to 29.
		for (int px = Math.max(0, x - dx); px < Math.min(buffer.getWidth(), x + dx); px++)
			for (int py = Math.max(0, y - dy); py < Math.min(buffer.getHeight(), y + dy); py++)
				if (buffer.getPixel(px, py) == color)
					count++;
		return count;
	}

	private static Rule filled(String name, int color) {
		Rule rule = new Rule();
		rule.setName(name);
		FilterExpression filter = new FilterExpression();
		PropertyIsEqualTo equal = new PropertyIsEqualTo();
		equal.setPropertyName("nazwa");
		equal.setPropertyValue(name);
		filter.addBinaryComparisonOperator(equal);
		rule.setFilter(filter);
		PolygonSymbolizer polygon = new PolygonSymbolizer(name, 0, Float.MAX_VALUE);
		Fill fill = new Fill();
		// Alpha is dropped: Color.RED gives "#FF0000" and Color.GREEN "#00FF00".
		fill.setFillColor(String.format("#%06X", color & 0xFFFFFF));
		fill.setFillOpacity(255);
		polygon.setFill(fill);
		rule.addPolygonSymbolizer(polygon);
		return rule;
	}

	/** stores the SLD as the layer style editor does */
	private void saveStyle(String layer, String sld) throws Exception {
		MetaDatabaseHelper meta = new MetaDatabaseHelper(app);
		try {
			// Every map layer of that name gets the SLD. refresh loads the style row before
			// sld_xml is set and the row is written back.
			for (MapLayer mapLayer : meta.<MapLayer, Integer>getDaoFor(MapLayer.class).queryForEq("name", layer)) {
				Style style = mapLayer.getStyle();
				meta.<Style, Integer>getDaoFor(Style.class).refresh(style);
				style.setSldXml(sld);
				meta.<Style, Integer>getDaoFor(Style.class).update(style);
			}
		} finally {
			meta.close();
		}
	}

	private static void insertRectangle(String table, String name, MapPoint corner, MapPoint opposite) throws Exception {
		// BuildMbr makes the axis-aligned rectangle from the two corners in SRID 2180, cast to a
		// multipolygon for the layer type; name goes into the SQL text between single quotes.
		AMLDatabase.getInstance().exec("INSERT INTO " + table + " (nazwa, Geometry) VALUES ('" + name
				+ "', CastToMultiPolygon(BuildMbr(" + corner.x + ", " + corner.y + ", " + opposite.x + ", "
				+ opposite.y + ", 2180)))", null);
	}

	private static MapPoint mapAt(float x, float y) {
		// Uses the view's current settings, so it gives map coordinates only once the map has
		// loaded.
		return MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
	}

	/** a broad line in the colour, in the style file the import takes from beside the shapefile */
	private static void style(File shp, String colour) throws Exception {
		// The style sits beside the shapefile under the same base name: drogi.shp gets drogi.sld.
		Files.write(new File(shp.getParentFile(), shp.getName().replace(".shp", ".sld")).toPath(),
				("<StyledLayerDescriptor><NamedLayer><UserStyle><FeatureTypeStyle><Rule><LineSymbolizer><Stroke>"
						+ "<CssParameter name=\"stroke\">" + colour + "</CssParameter><CssParameter name=\"stroke-width\">6</CssParameter>"
						+ "</Stroke></LineSymbolizer></Rule></FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>")
						.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** Main screen → menu "layers" → the roads shapefile imported there → back to the map. */
	private void importRoadsFromTheLayerScreen() throws Exception {
		startMainScreen();
		File dir = new File(app.getCacheDir(), "import");
		dir.mkdirs();
		importFromTheLayerScreen(VectorImportStartTest.roadsShapefile(dir, dir));
	}

	/** Menu "layers" → the vector file the picker hands the import screen → back to the map, moved to the roads. */
	private void importFromTheLayerScreen(File shp) throws Exception {
		MapLayerConfigActivity layers = openLayerScreen();
		// the vector item's file picker hands the picked shapefile on
		layers.setWaitingForDataType(MapLayerConfigActivity.WaitingForDataType.VECTOR);
		// The data type was set first, so onFilePicked starts the vector import screen for the
		// file.
		layers.onFilePicked(shp);
		Intent pick = shadowOf(layers).getNextStartedActivityForResult().intent;
		ActivityController<AddVectorFromFileActivity> screen = Robolectric.buildActivity(AddVectorFromFileActivity.class, pick).setup();
		opened.add(screen);
		AddVectorFromFileActivity add = screen.get();
		// EPSG 2180 and UTF-8 are handed in as the screen's own pickers would.
		add.onEPSGPicked(2180);
		add.onEncodingPicked("UTF-8");
		importAndBackToTheMap(layers, pick, add, R.id.import_vector);
	}

	/** The import screen's button starts the import service, whose end goes back to the layer screen, then to the map. */
	private void importAndBackToTheMap(MapLayerConfigActivity layers, Intent pick, Activity add, int button) throws Exception {
		add.findViewById(button).performClick();
		idle();
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals(VectorAndRasterImporterService.class.getName(), request.getComponent().getClassName());
		// The IntentService handles its intent synchronously here. The add screen then finishes
		// and its result goes to the layer screen.
		Robolectric.buildIntentService(VectorAndRasterImporterService.class, request).create().handleIntent().destroy();
		idleUntil(add::isFinishing);
		shadowOf(layers).receiveResult(pick, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		idle();
		backToTheMap(layers);
	}

	private MapLayerConfigActivity openLayerScreen() {
		shadowOf(controller.get()).clickMenuItem(R.id.map_menu_layers);
		Intent intent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		// Paused while the layer screen covers it; backToTheMap resumes it.
		controller.pause();
		ActivityController<MapLayerConfigActivity> layers = Robolectric.buildActivity(MapLayerConfigActivity.class, intent).setup();
		opened.add(layers);
		idle();
		return layers.get();
	}

	/** Back from the layer screen: the main screen gets its result and comes to the front, where the map shows the roads. */
	private void backToTheMap(MapLayerConfigActivity layers) throws Exception {
		layers.onBackPressed();
		// Back must finish the layer screen; its result is then delivered to the main screen.
		assertTrue(layers.isFinishing());
		shadowOf(controller.get()).receiveResult(new Intent(controller.get(), MapLayerConfigActivity.class),
				shadowOf(layers).getResultCode(), shadowOf(layers).getResultIntent());
		controller.resume();
		idleUntil(this::mapLoaded);
		// A fixed extent, so every test looks at the same part of the map.
		MapComponent.getInstance().setMapExtent(new MapExtent(636800, 459800, 638200, 462200), -1);
		// the host draws frames until the tiles of the map have come
		View decor = controller.get().getWindow().getDecorView();
		// 60 rounds of 50 ms on the main looper, 3000 ms of looper time in all. Each round draws
		// the window and sleeps 10 ms of real time for the tile threads.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
			Thread.sleep(10);
		}
	}

	/** Pixels of the map buffer that differ from its corner, which no road reaches. */
	private static int roadPixels() throws Exception {
		int[] pixels = mapPixels();
		int found = 0;
		// The corner pixel, pixels[0], is the reference colour.
		for (int pixel : pixels)
			if (pixel != pixels[0])
				found++;
		return found;
	}

	private static int pixelsOf(int colour) throws Exception {
		int found = 0;
		for (int pixel : mapPixels())
			if (pixel == colour)
				found++;
		return found;
	}

	private static int[] mapPixels() throws Exception {
		Bitmap buffer = mapBuffer();
		int[] pixels = new int[buffer.getWidth() * buffer.getHeight()];
		// The row stride equals the width, so pixel (x, y) sits at y * width + x.
		buffer.getPixels(pixels, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
		return pixels;
	}

	private static void idle() {
		// 20 rounds, so work posted while an earlier round ran also gets done.
		for (int i = 0; i < 20; i++)
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** adds the layer, shown, to the map the main screen picks on a first start */
	private static void addToTheSelectedMap(MetaDatabaseHelper helper, Layer layer) throws Exception {
		MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(layer);
		// The first map from queryForAll; the layer is visible with order key 1.
		mapLayer.setMap(helper.getDaoFor(pl.com.norveno.android.libs.mapdata.db.models.Map.class).queryForAll().get(0));
		mapLayer.setName(layer.getName());
		mapLayer.setVisible(true);
		mapLayer.setOrderKey(1);
		helper.getDaoFor(MapLayer.class).create(mapLayer);
	}

	private MapViewBase startMainScreen() throws Exception {
		controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		idleUntil(this::mapLoaded);
		return (MapViewBase) controller.get().findViewById(R.id.geo_main_mapView);
	}

	/** the main screen's map has loaded (the loader sets the extent last) and the project is open */
	private boolean mapLoaded() throws Exception {
		Field loader = MapViewBase.class.getDeclaredField("loaderTask");
		loader.setAccessible(true);
		// The map component and its tile provider are initialised, the view's private loaderTask
		// has ended (null), and the project database is open.
		return MapComponent.getInstance().isInitialized() && MapComponent.getInstance().isMainTileProviderInitialized()
				&& loader.get(controller.get().findViewById(R.id.geo_main_mapView)) == null && AMLDatabase.getInstance() != null;
	}

	/** the main screen opened by a shared maps link to a point, once the map has centred on it */
	private GotoObjectMapComponent startFromASharedMapsLink() throws Exception {
		// An ACTION_VIEW intent with a maps link. The wait ends when the single go-to point exists
		// and the map centre is within 1 map unit of it.
		controller = Robolectric.buildActivity(MLasProMainActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://maps.google.com/?q=Ambona@52.0,21.0"))).setup();
		final GotoObjectMapComponent gotos = MapComponent.getInstance().getMapViewComponents().getComponent(GotoObjectMapComponent.class);
		idleUntil(new Condition() {
			public boolean holds() {
				return MapComponent.getInstance().isInitialized() && gotos.getGotoObjectsCount() == 1
						&& Math.abs(MapComponent.getInstance().getMapCenter().getX() - 637253.16) < 1;
			}
		});
		return gotos;
	}

	private static Bitmap mapBuffer() throws Exception {
		// Read through reflection on each call, so a caller sees whichever bitmap the component
		// holds at that moment.
		Field buffer = MapComponent.class.getDeclaredField("mapBufferBmp");
		buffer.setAccessible(true);
		return (Bitmap) buffer.get(MapComponent.getInstance());
	}

	/** an opaque colour whose red part tells a tile zoom of the stand-in */
	private static boolean isStandInTile(int color) {
		// Only opacity and the red part are compared, so a tile of any zoom from 0 to 24 matches,
		// whatever its x and y.
		for (int z = 0; z < 25; z++)
			if ((color >>> 24) == 0xFF && ((color >> 16) & 0xFF) == ((TileServerStandIn.tileColor(z, 0, 0) >> 16) & 0xFF))
				return true;
		return false;
	}

	private interface Condition {
		/**
		 * May throw, so conditions can use reflection and file access directly.
		 */
		boolean holds() throws Exception;
	}

	/** lets time pass, drawing the screen as the host would, until the condition holds */
	private void idleUntil(Condition condition) throws Exception {
		// A 15 s real-time deadline. On timeout it returns without failing, and the caller's own
		// assert reports the failure.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds() && System.currentTimeMillis() < end) {
			// Each step advances the looper 50 ms and draws the window when a main screen exists.
			// It then sleeps 10 ms of real time so background threads progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (controller != null) {
				View decor = controller.get().getWindow().getDecorView();
				decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
			}
			Thread.sleep(10);
		}
		// A last idle runs whatever the final check left posted.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
