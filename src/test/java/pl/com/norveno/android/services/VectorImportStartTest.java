/*
 * A shapefile is imported through the import screen, with the CRS and encoding set in code and the
 * import service run by hand. The test then checks the result in two places: the vector database
 * gets the table, and the metadata database gets one vector layer under the shapefile's name. The
 * main screen is started first and polled until the map's main tile provider is ready. Both
 * screens are destroyed before the databases are opened read-only for the checks. roadsShapefile
 * builds the input through a SpatiaLite database.
 */
package pl.com.norveno.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;

import dorvoza.Constants;
import dorvoza.VectorDatabase;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddVectorFromFileActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * A shapefile imported from the screen the layer settings open for it: the import service puts
 * its rows into the project's vector database and registers the layer on the map.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VectorImportStartTest {

	/**
	 * The application returned by a fresh start, used for the cache directory, the started-service
	 * queue and the metadata helper.
	 */
	private Application app;

	@Before
	public void startApp() throws Exception {
		app = AppStart.freshStart();
	}

	@Test
	public void pickedShapefileBecomesALayerOfTheMap() throws Exception {
		// the main screen loads the project's map, whose layer settings open the import screen
		ActivityController<MLasProMainActivity> main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		// The poll has a 15-second limit in real time. Each round advances the main looper by 50
		// ms and then sleeps 10 ms, so background threads get time too. If the limit passes, the
		// test goes on without failing here.
		long end = System.currentTimeMillis() + 15000;
		while (!MapComponent.getInstance().isMainTileProviderInitialized() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		File dir = new File(app.getCacheDir(), "import");
		dir.mkdirs();
		// Work and output directory are the same here, so source.sqlite ends up next to the drogi
		// files.
		File shp = roadsShapefile(dir, dir);
		ActivityController<AddVectorFromFileActivity> screen = Robolectric.buildActivity(AddVectorFromFileActivity.class,
				new Intent(app, AddVectorFromFileActivity.class).putExtra("selected_File_Name", shp.getPath())).setup();
		AddVectorFromFileActivity add = screen.get();
		// what the EPSG and encoding pickers answer
		add.onEPSGPicked(2180);
		add.onEncodingPicked("UTF-8");
		add.findViewById(R.id.import_vector).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The first service in the queue must be the importer; nothing else is expected to start
		// before it.
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals(VectorAndRasterImporterService.class.getName(), request.getComponent().getClassName());
		ServiceController<VectorAndRasterImporterService> service = Robolectric.buildService(VectorAndRasterImporterService.class, request).create();
		// onHandleIntent runs on the test thread, so the import has finished before the screen is
		// checked for finishing.
		service.get().onHandleIntent(request);
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(add.isFinishing());
		// Both screens are torn down before the databases are opened for checking.
		screen.pause().stop().destroy();
		main.pause().stop().destroy();

		VectorDatabase vectors = new VectorDatabase();
		vectors.open(AppProperties.getInstance().getVectorDbPath(), Constants.SQLITE_OPEN_READONLY);
		try {
			assertTrue(vectors.table_exists("drogi"));
		} finally {
			vectors.close();
		}
		MetaDatabaseHelper meta = new MetaDatabaseHelper(app);
		try {
			// With no structure file, the map layer takes the table name "drogi" as its name.
			List<MapLayer> layers = meta.getDaoFor(MapLayer.class).queryForEq("name", "drogi");
			assertEquals(1, layers.size());
			// The linked Layer is refreshed from the database before its type is read, so the
			// comparison uses the stored type.
			meta.getDaoFor(Layer.class).refresh(layers.get(0).getLayer());
			assertEquals(Layer.LayerType.VECTOR.toString(), layers.get(0).getLayer().getType());
		} finally {
			meta.close();
		}
	}

	/** drogi.shp, .shx, .dbf and .prj in dir (made through a SpatiaLite database in work): two lines in PL-1992 with a name each */
	public static File roadsShapefile(File work, File dir) throws Exception {
		// Two LINESTRING rows in SRID 2180, each with a nazwa value, are exported. dumpShp writes
		// the drogi files into dir, and the database file stays in work.
		VectorDatabase db = new VectorDatabase();
		db.openOrCreate(new File(work, "source.sqlite").getPath(), Constants.SQLITE_OPEN_READWRITE);
		try {
			db.spatialite_create();
			db.exec("CREATE TABLE drogi (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, nazwa TEXT)", null);
			db.exec("SELECT AddGeometryColumn('drogi', 'Geometry', 2180, 'LINESTRING', 'XY')", null);
			db.exec("INSERT INTO drogi (nazwa, Geometry) VALUES ('leśna', GeomFromText('LINESTRING(637000 461000, 638000 461500)', 2180))", null);
			db.exec("INSERT INTO drogi (nazwa, Geometry) VALUES ('polna', GeomFromText('LINESTRING(637500 460000, 637600 462000)', 2180))", null);
			db.dumpShp("drogi", "Geometry", new File(dir, "drogi").getPath(), "UTF-8", "NULL", null);
		} finally {
			db.close();
		}
		return new File(dir, "drogi.shp");
	}
}
