package pl.com.norveno.android.tileproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddVectorFromFileActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.services.VectorAndRasterImporterService;
import pl.com.norveno.android.services.VectorImportStartTest;

/**
 * A shapefile the person imports from the layer screen is drawn on the map they return to; the
 * layer manager's hiding and deleting take it off the map again.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapLayersOnTheMapFromStartTest {

	private Application app;
	private ActivityController<MLasProMainActivity> main;
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	@Before
	public void startApp() throws Exception {
		app = AppStart.freshStart();
	}

	@After
	public void tearDown() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			opened.get(i).destroy();
		}
		if (main != null) {
			main.pause().stop().destroy();
		}
	}

	@Test
	public void importedShapefileIsDrawnAndHidingItInTheLayerManagerTakesItOffTheMap() throws Exception {
		importRoadsFromTheLayerScreen();
		assertTrue(roadPixels() > 0);

		MapLayerConfigActivity layers = openLayerScreen();
		ListView vectors = (ListView) layers.findViewById(R.id.vectorsList);
		idleUntil(() -> vectors.getAdapter() != null && vectors.getAdapter().getCount() > 0);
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
		vectors.getAdapter().getView(0, null, vectors).findViewById(R.id.layers_row_options_button).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_layer_btn).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_delete).performClick();
		idleUntil(() -> vectors.getAdapter().getCount() == 0);
		backToTheMap(layers);
		assertEquals(0, roadPixels());
	}

	@Test
	public void layerTheLayerManagerShowsOnTopIsDrawnOverTheOthers() throws Exception {
		File dir = new File(app.getCacheDir(), "import");
		dir.mkdirs();
		File roads = VectorImportStartTest.roadsShapefile(dir, dir);
		style(roads, "#FF0000");
		// the same lines once more as a second layer, in blue
		File rivers = new File(new File(app.getCacheDir(), "rzeki"), "rzeki.shp");
		rivers.getParentFile().mkdirs();
		for (String ext : new String[] {".shp", ".shx", ".dbf", ".prj"}) {
			java.nio.file.Files.copy(new File(dir, "drogi" + ext).toPath(), new File(rivers.getParentFile(), "rzeki" + ext).toPath());
		}
		style(rivers, "#0000FF");
		main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		idleUntil(this::mapLoaded);
		importFromTheLayerScreen(roads);
		importFromTheLayerScreen(rivers);
		// the layer imported last heads the list and covers the other
		assertTrue(pixelsOf(0xFF0000FF) > 0);
		assertEquals(0, pixelsOf(0xFFFF0000));

		MapLayerConfigActivity layers = openLayerScreen();
		ListView vectors = (ListView) layers.findViewById(R.id.vectorsList);
		idleUntil(() -> vectors.getAdapter() != null && vectors.getAdapter().getCount() == 2);
		assertEquals("drogi", ((pl.com.norveno.android.libs.mapdata.db.models.MapLayer) vectors.getAdapter().getItem(1)).getName());
		vectors.getAdapter().getView(1, null, vectors).findViewById(R.id.layers_row_options_button).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.move_layer_up_btn).performClick();
		idle();
		backToTheMap(layers);
		assertTrue(pixelsOf(0xFFFF0000) > 0);
		assertEquals(0, pixelsOf(0xFF0000FF));
	}

	/** a broad line in the colour, in the style file the import takes from beside the shapefile */
	private static void style(File shp, String colour) throws Exception {
		java.nio.file.Files.write(new File(shp.getParentFile(), shp.getName().replace(".shp", ".sld")).toPath(),
				("<StyledLayerDescriptor><NamedLayer><UserStyle><FeatureTypeStyle><Rule><LineSymbolizer><Stroke>"
						+ "<CssParameter name=\"stroke\">" + colour + "</CssParameter><CssParameter name=\"stroke-width\">6</CssParameter>"
						+ "</Stroke></LineSymbolizer></Rule></FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>")
						.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** Main screen → menu "layers" → the roads shapefile imported there → back to the map. */
	private void importRoadsFromTheLayerScreen() throws Exception {
		main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		idleUntil(this::mapLoaded);
		File dir = new File(app.getCacheDir(), "import");
		dir.mkdirs();
		importFromTheLayerScreen(VectorImportStartTest.roadsShapefile(dir, dir));
	}

	/** Menu "layers" → the vector file the picker hands the import screen → back to the map, moved to the roads. */
	private void importFromTheLayerScreen(File shp) throws Exception {
		MapLayerConfigActivity layers = openLayerScreen();
		// the vector item's file picker hands the picked shapefile on
		layers.setWaitingForDataType(MapLayerConfigActivity.WaitingForDataType.VECTOR);
		layers.onFilePicked(shp);
		Intent pick = shadowOf(layers).getNextStartedActivityForResult().intent;
		ActivityController<AddVectorFromFileActivity> screen = Robolectric.buildActivity(AddVectorFromFileActivity.class, pick).setup();
		opened.add(screen);
		AddVectorFromFileActivity add = screen.get();
		add.onEPSGPicked(2180);
		add.onEncodingPicked("UTF-8");
		add.findViewById(R.id.import_vector).performClick();
		idle();
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals(VectorAndRasterImporterService.class.getName(), request.getComponent().getClassName());
		Robolectric.buildIntentService(VectorAndRasterImporterService.class, request).create().handleIntent().destroy();
		idleUntil(add::isFinishing);
		shadowOf(layers).receiveResult(pick, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		idle();
		backToTheMap(layers);
	}

	private MapLayerConfigActivity openLayerScreen() {
		shadowOf(main.get()).clickMenuItem(R.id.map_menu_layers);
		Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		main.pause();
		ActivityController<MapLayerConfigActivity> layers = Robolectric.buildActivity(MapLayerConfigActivity.class, intent).setup();
		opened.add(layers);
		idle();
		return layers.get();
	}

	/** Back from the layer screen: the main screen gets its result and comes to the front, where the map shows the roads. */
	private void backToTheMap(MapLayerConfigActivity layers) throws Exception {
		layers.onBackPressed();
		assertTrue(layers.isFinishing());
		shadowOf(main.get()).receiveResult(new Intent(main.get(), MapLayerConfigActivity.class),
				shadowOf(layers).getResultCode(), shadowOf(layers).getResultIntent());
		main.resume();
		idleUntil(this::mapLoaded);
		MapComponent.getInstance().setMapExtent(new MapExtent(636800, 459800, 638200, 462200), -1);
		// the host draws frames until the tiles of the map have come
		View decor = main.get().getWindow().getDecorView();
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
			Thread.sleep(10);
		}
	}

	private boolean mapLoaded() {
		try {
			Field loader = MapViewBase.class.getDeclaredField("loaderTask");
			loader.setAccessible(true);
			return MapComponent.getInstance().isInitialized() && MapComponent.getInstance().isMainTileProviderInitialized()
					&& loader.get(main.get().findViewById(R.id.geo_main_mapView)) == null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Pixels of the map buffer that differ from its corner, which no road reaches. */
	private static int roadPixels() throws Exception {
		int[] pixels = mapPixels();
		int found = 0;
		for (int pixel : pixels) {
			if (pixel != pixels[0]) {
				found++;
			}
		}
		return found;
	}

	private static int pixelsOf(int colour) throws Exception {
		int found = 0;
		for (int pixel : mapPixels()) {
			if (pixel == colour) {
				found++;
			}
		}
		return found;
	}

	private static int[] mapPixels() throws Exception {
		Field field = MapComponent.class.getDeclaredField("mapBufferBmp");
		field.setAccessible(true);
		Bitmap buffer = (Bitmap) field.get(MapComponent.getInstance());
		int[] pixels = new int[buffer.getWidth() * buffer.getHeight()];
		buffer.getPixels(pixels, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
		return pixels;
	}

	private static void idle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
