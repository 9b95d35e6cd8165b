package pl.com.norveno.android.tileproviders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

import standin.tiles.TileServerStandIn;

/**
 * A WMTS layer of the map the main screen opens: each 512 px server tile is cut into the four map
 * tiles under it, and all of them reach the map.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WMTSProviderFromStartTest {

	private Application app;
	private TileServerStandIn tiles;
	private ActivityController<MLasProMainActivity> controller;

	@Before
	public void startApp() throws Exception {
		app = AppStart.freshStart();
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
		if (tiles != null)
			tiles.stop();
	}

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
			helper.getDaoFor(LayerWmts.class).create(wmts);
			MapLayer mapLayer = new MapLayer();
			mapLayer.setLayer(wmts.createCorespondingLayer(helper, "orto"));
			// the map the main screen picks on a first start
			mapLayer.setMap(helper.getDaoFor(Map.class).queryForAll().get(0));
			mapLayer.setName("orto");
			mapLayer.setVisible(true);
			mapLayer.setOrderKey(1);
			helper.getDaoFor(MapLayer.class).create(mapLayer);
		} finally {
			helper.close();
		}
		controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		idleUntil(new Condition() {
			public boolean holds() {
				return MapComponent.getInstance().isInitialized() && MapComponent.getInstance().isMainTileProviderInitialized();
			}
		});
		MapComponent.getInstance().setScaleIndex(0);
		idleUntil(new Condition() {
			public boolean holds() throws Exception {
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
		MapViewSettings settings = MapComponent.getInstance().getMapViewSettings();
		MapPoint center = settings.getMapCenter();
		Point corner = settings.screenCoordsOfTile(x, y, center.x, center.y);
		Field field = MapComponent.class.getDeclaredField("mapBufferBmp");
		field.setAccessible(true);
		Bitmap buffer = (Bitmap) field.get(MapComponent.getInstance());
		// the middle of the part of the tile the buffer holds
		int px = (Math.max(0, corner.x) + Math.min(buffer.getWidth(), corner.x + settings.tileSize)) / 2;
		int py = (Math.max(0, corner.y) + Math.min(buffer.getHeight(), corner.y + settings.tileSize)) / 2;
		return buffer.getPixel(px, py);
	}

	private static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	private interface Condition {
		boolean holds() throws Exception;
	}

	/** lets time pass, drawing the screen as the host would, until the condition holds */
	private void idleUntil(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			View decor = controller.get().getWindow().getDecorView();
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
