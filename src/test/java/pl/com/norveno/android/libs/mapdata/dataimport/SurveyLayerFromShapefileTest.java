/*
 * Checks that a shapefile chosen for an editable layer is imported into the app's vector database
 * and registered in the meta database. The test first writes a two-point shapefile with
 * SpatiaLite. It then opens the import screen with that file's path and the editable flag, makes
 * the EPSG and encoding choices, and clicks import. That click must start
 * VectorAndRasterImporterService, which the test runs synchronously. Finally it reads the
 * resulting table and its layer record.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import dorvoza.Constants;
import dorvoza.Stmt;
import dorvoza.VectorDatabase;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddVectorFromFileActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.VectorAndRasterImporterService;

/** A shapefile picked for a new survey layer becomes an editable layer with the survey columns. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SurveyLayerFromShapefileTest {

	/**
	 * Set again before every test, so each test works on the Application returned by
	 * AppStart.freshStart().
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = AppStart.freshStart();
	}

	/** pnie.shp: two points in PL-1992 with a name each */
	private File stumpsShapefile() throws Exception {
		// The source files go into the folder "nowa_warstwa" under the app's cache dir; the mkdirs
		// result is ignored, so a folder left from an earlier run is fine.
		File dir = new File(app.getCacheDir(), "nowa_warstwa");
		dir.mkdirs();
		VectorDatabase db = new VectorDatabase();
		// This SQLite file is only the source for dumpShp; the picked file is the shapefile
		// written from it.
		db.openOrCreate(new File(dir, "source.sqlite").getPath(), Constants.SQLITE_OPEN_READWRITE);
		try {
			db.spatialite_create();
			db.exec("CREATE TABLE pnie (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, nazwa TEXT)", null);
			// Registers Geometry as an XY POINT column in SRID 2180, so the inserts below must
			// build their points in that same SRID.
			db.exec("SELECT AddGeometryColumn('pnie', 'Geometry', 2180, 'POINT', 'XY')", null);
			db.exec("INSERT INTO pnie (nazwa, Geometry) VALUES ('dąb', GeomFromText('POINT(637000 461000)', 2180))", null);
			db.exec("INSERT INTO pnie (nazwa, Geometry) VALUES ('buk', GeomFromText('POINT(637500 460000)', 2180))", null);
			// Writes pnie.shp and its companion files from the base path "pnie" in UTF-8, the
			// encoding later picked on the import screen.
			db.dumpShp("pnie", "Geometry", new File(dir, "pnie").getPath(), "UTF-8", "NULL", null);
		} finally {
			// Closed in finally, so the database is released even when a statement fails.
			db.close();
		}
		// The .shp path is the base path given to dumpShp plus its extension.
		return new File(dir, "pnie.shp");
	}

	@Test
	public void shapefilePickedForANewSurveyLayerBecomesAnEditableLayerWithSurveyColumns() throws Exception {
		// The main activity stays up for the whole test and is torn down last.
		ActivityController<MLasProMainActivity> main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		// as the survey list opens it for a new layer from a file
		Intent pick = new Intent(app, AddVectorFromFileActivity.class)
				.putExtra("selected_File_Name", stumpsShapefile().getPath()).putExtra("isEditable", true);
		// setup() runs create, start and resume, so the import button exists before it is clicked.
		ActivityController<AddVectorFromFileActivity> screen = Robolectric.buildActivity(AddVectorFromFileActivity.class, pick).setup();
		AddVectorFromFileActivity add = screen.get();
		// 2180 matches the SRID the points were written in.
		add.onEPSGPicked(2180);
		add.onEncodingPicked("UTF-8");
		add.findViewById(R.id.import_vector).performClick();
		// Runs the work the click posted to the main looper, so the service start is recorded
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		// Robolectric records each started service; the import request must be the next one.
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals(VectorAndRasterImporterService.class.getName(), request.getComponent().getClassName());
		// The import happens here, on the test thread: the service is created, handles this one
		// intent and is destroyed.
		Robolectric.buildIntentService(VectorAndRasterImporterService.class, request).create().handleIntent().destroy();
		// Lets what the service posted back to the main thread run; after that the import screen
		// must be finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(add.isFinishing());

		VectorDatabase vectors = new VectorDatabase();
		vectors.open(AppProperties.getInstance().getVectorDbPath(), Constants.SQLITE_OPEN_READONLY);
		try {
			// One row answers three checks: two rows imported, two distinct guids (so every
			// imported row got its own guid), and SRID 2180 kept.
			Stmt rows = vectors.prepare("SELECT COUNT(*), COUNT(DISTINCT guid), MIN(ST_SRID(Geometry)) FROM pnie");
			try {
				assertTrue(rows.step());
				assertEquals(2, rows.column_int(0));
				assertEquals(2, rows.column_int(1));
				assertEquals(2180, rows.column_int(2));
			} finally {
				rows.close();
			}
		} finally {
			vectors.close();
		}
		MetaDatabaseHelper meta = new MetaDatabaseHelper(app);
		try {
			// Exactly one layer record must point at the table "pnie", and it must be editable, as
			// the isEditable extra asked.
			List<LayerVector> layers = meta.<LayerVector, Integer>getDaoFor(LayerVector.class).queryForEq("data_table_name", "pnie");
			assertEquals(1, layers.size());
			assertTrue(layers.get(0).isEditable());
		} finally {
			meta.close();
		}
		// The import screen is torn down before the main activity that was opened first.
		screen.pause().stop().destroy();
		main.pause().stop().destroy();
	}
}
