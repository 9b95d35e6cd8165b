/*
 * A ZIP of survey layers goes through the main screen's measurement drawer, the system picker, the
 * copy screen and the import screen, and then the import service runs by hand on the test thread.
 * Each test builds its own archive with surveyZip, which controls whether a structure file's
 * checksum holds, whether the road has two parts, and whether only one layer is packed. The main
 * screen is opened before each test, and every screen opened through open is destroyed after it.
 * Started services are read from the application's queue by startedImport, so the import request
 * can be found without the service running on its own.
 */
package pl.com.norveno.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dorvoza.Constants;
import dorvoza.VectorDatabase;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.filepicker.DownloadFileFromUriActivity;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddVectorFromFileActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.SurveyToolFixture;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * A ZIP of survey layers picked in the measurement drawer's "add from file" of the main screen: the
 * import screen unpacks it and checks each layer's structure file against its checksum.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SurveyZipImportFromStartTest {

	/**
	 * Controllers in the order they were opened; tearDown walks it backwards so the import and
	 * copy screens are destroyed before the main screen that started them.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
	private MLasProMainActivity main;
	/**
	 * The intent the main screen used to start the import screen, kept so the import screen's
	 * result can be delivered back against that same request.
	 */
	private Intent importRequest;

	@Before
	public void startApp() throws Exception {
		// The wait below holds until the map has a reference system and the survey database
		// exists, because the tests query AMLDatabase and the import depends on the project's map
		// being loaded.
		AppStart.freshStart();
		main = open(MLasProMainActivity.class, null);
		SurveyToolFixture.idleUntil(() -> MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem() != null
				&& AMLDatabase.getInstance() != null);
	}

	@After
	public void tearDown() {
		for (int i = opened.size() - 1; i >= 0; i--)
			opened.get(i).pause().stop().destroy();
	}

	/**
	 * setup() takes the screen through create, start and resume; idling the main looper then runs
	 * the work those callbacks posted, so the returned screen has settled.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		opened.add(controller);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	@Test
	public void zipOfSurveyLayersIsUnpackedAndEachBecomesALayer() throws Exception {
		AddVectorFromFileActivity importer = importScreenFor(surveyZip(false, false, false));
		// unpacked, and every layer has a valid structure file: the import starts without the form
		final Intent[] request = new Intent[1];
		// The one-element array lets the lambda store the intent it found, and the wait also stops
		// if the import screen finishes first; startedImport consumes queued services, so its
		// result has to be kept rather than fetched again.
		SurveyToolFixture.idleUntil(() -> (request[0] = startedImport()) != null || importer.isFinishing());
		assertEquals("vectorGroup", request[0].getStringExtra("importLayerType"));
		// The service is created and onHandleIntent is called on the test thread, so the whole
		// import has run by the time the next line starts.
		ServiceController<VectorAndRasterImporterService> service = Robolectric.buildService(VectorAndRasterImporterService.class, request[0]).create();
		service.get().onHandleIntent(request[0]);
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(AMLDatabase.getInstance().table_exists("drogi"));
		assertTrue(AMLDatabase.getInstance().table_exists("rowy"));
		// Layers are looked up by the name from the structure file ("Drogi leśne"), not by the
		// table name "drogi", which shows the XML supplied the display name.
		assertEquals(1, main.getHelper().getDaoFor(MapLayer.class).queryForEq("name", "Drogi leśne").size());
		assertEquals(1, main.getHelper().getDaoFor(MapLayer.class).queryForEq("name", "Rowy").size());
		// the import screen's result reaches the drawer, which lists both layers
		shadowOf(main).receiveResult(importRequest, shadowOf(importer).getResultCode(), null);
		ExpandableListView drawerList = (ExpandableListView) main.findViewById(R.id.measuresList);
		// The drawer fills its adapter asynchronously, so the wait polls until both imported
		// layers appear as groups.
		SurveyToolFixture.idleUntil(() -> drawerList.getExpandableListAdapter() != null
				&& drawerList.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals(2, drawerList.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void layerOfMultiPartShapesEndsTheImportOnItsOwnMessage() throws Exception {
		// Only the road gets a second part; the ditch layer stays single-part, and the checks look
		// only at the road's table and the toast.
		AddVectorFromFileActivity importer = importScreenFor(surveyZip(false, true, false));
		final Intent[] request = new Intent[1];
		SurveyToolFixture.idleUntil(() -> (request[0] = startedImport()) != null || importer.isFinishing());
		ServiceController<VectorAndRasterImporterService> service = Robolectric.buildService(VectorAndRasterImporterService.class, request[0]).create();
		service.get().onHandleIntent(request[0]);
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();

		// The import ends with the multi-geometry message, and the road table is not created.
		assertEquals(importer.getString(R.string.add_vector_file_shape_error_multigeometry), ShadowToast.getTextOfLatestToast());
		assertFalse(AMLDatabase.getInstance().table_exists("drogi"));
	}

	@Test
	public void structureFileChangedAfterItsChecksumStopsTheImport() throws Exception {
		// With a structure file that no longer matches its checksum, the import screen closes by
		// itself, so the test waits only for it to finish.
		AddVectorFromFileActivity importer = importScreenFor(surveyZip(true, false, false));
		SurveyToolFixture.idleUntil(importer::isFinishing);

		assertTrue(importer.isFinishing());
		assertEquals(importer.getString(R.string.import_vector_config_file_invalid), ShadowToast.getTextOfLatestToast());
		// No importer service is in the queue, so the invalid file was rejected before any import
		// began.
		assertNull(startedImport());
	}

	@Test
	public void mapLayerZipWithItsStructureFileIsImportedWithoutAskingForATransformation() throws Exception {
		// a zip of one shapefile, in the project's EPSG, for a map (not survey) layer, as the layer screen
		// hands one on from Dropbox
		AddVectorFromFileActivity importer = open(AddVectorFromFileActivity.class, new Intent(main, AddVectorFromFileActivity.class)
				.putExtra("selected_File_Name", surveyZip(false, false, true).getPath()));
		// The zip path goes straight into the import screen's extra, without the drawer or the
		// picker, and this archive holds only the road layer.
		final Intent[] request = new Intent[1];
		SurveyToolFixture.idleUntil(() -> (request[0] = startedImport()) != null || importer.isFinishing());

		assertNotNull(request[0]);
		// A single layer produces a "vector" import, where the two-layer archive in the first test
		// produced "vectorGroup".
		assertEquals("vector", request[0].getStringExtra("importLayerType"));
	}

	/** Main screen → measurement drawer → "add from file" → the system picker gives the zip. */
	private AddVectorFromFileActivity importScreenFor(File zip) throws Exception {
		// Storage permissions are granted before the click so the drawer's file action is not
		// stopped by a permission request.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main.findViewById(R.id.measuresAddFromFile).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Every entry of the dialog whose title is the "add new from file" string gets clicked;
		// the other actions in the list are left alone.
		for (int i = 0; i < entries.getAdapter().getCount(); i++)
			if (((ActionItem) entries.getAdapter().getItem(i)).titleResource == R.string.measurement_drawer_add_new_from_file)
				entries.performItemClick(null, i, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The main screen started the system picker for a result; answering it with a file URI of
		// the zip makes the main screen start the copy screen.
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult copy = shadowOf(main).getNextStartedActivityForResult();
		// The copy screen is run here by hand, and its result code and data are handed back to the
		// main screen once it finishes, as the system would do.
		DownloadFileFromUriActivity copying = open(DownloadFileFromUriActivity.class, copy.intent);
		SurveyToolFixture.idleUntil(copying::isFinishing);
		shadowOf(main).receiveResult(copy.intent, shadowOf(copying).getResultCode(), shadowOf(copying).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
		// After the copy, the next screen the main screen starts must be the import screen; the
		// check fails here if the flow went anywhere else.
		assertEquals(AddVectorFromFileActivity.class.getName(), add.intent.getComponent().getClassName());
		importRequest = add.intent;
		return open(AddVectorFromFileActivity.class, add.intent);
	}

	/**
	 * Drains the application's queue of started services and returns the first one aimed at
	 * VectorAndRasterImporterService. Services of any other class are dropped along the way, and
	 * it returns null once the queue is empty. Because it consumes the queue, a later call will
	 * not return the same intent again.
	 */
	private Intent startedImport() {
		Intent started;
		while ((started = shadowOf(main.getApplication()).getNextStartedService()) != null)
			if (VectorAndRasterImporterService.class.getName().equals(started.getComponent().getClassName()))
				return started;
		return null;
	}

	/**
	 * warstwy.zip: drogi and rowy, lines in PL-1992, each with its structure file; with tampered,
	 * the roads' file is changed after its checksum was made; with multiPart, the road has two parts;
	 * with roadsOnly, only drogi.
	 */
	private static File surveyZip(boolean tampered, boolean multiPart, boolean roadsOnly) throws Exception {
		// The source database and the shapefiles are written to one temporary directory; the zip
		// goes to a different directory so it is not packed into itself.
		File dir = Files.createTempDirectory("warstwy").toFile();
		VectorDatabase db = new VectorDatabase();
		db.openOrCreate(new File(dir, "source.sqlite").getPath(), Constants.SQLITE_OPEN_READWRITE);
		try {
			db.spatialite_create();
			for (String table : roadsOnly ? new String[] { "drogi" } : new String[] { "drogi", "rowy" }) {
				db.exec("CREATE TABLE " + table + " (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, nazwa TEXT)", null);
				// Geometry is declared as MULTILINESTRING in SRID 2180, the same CRS and type the
				// structure file states.
				db.exec("SELECT AddGeometryColumn('" + table + "', 'Geometry', 2180, 'MULTILINESTRING', 'XY')", null);
				// With multiPart, the road's one row gets a second line string, e.g.
				// MULTILINESTRING((637000 461000, 638000 461500), (639000 461000, 639500 461500));
				// otherwise it is a single line.
				db.exec("INSERT INTO " + table + " (nazwa, Geometry) VALUES ('a', GeomFromText('MULTILINESTRING((637000 461000, 638000 461500)"
						+ (multiPart && table.equals("drogi") ? ", (639000 461000, 639500 461500)" : "") + ")', 2180))", null);
				// Writes the table's shapefile set, with the table name as base name, next to the
				// database in dir.
				db.dumpShp(table, "Geometry", new File(dir, table).getPath(), "UTF-8", "NULL", null);
			}
		} finally {
			db.close();
		}
		// Only the road's structure file can be tampered with; the ditch file, when present,
		// always matches its checksum.
		Files.write(new File(dir, "drogi.xml").toPath(), structure("Drogi leśne", "drogi", tampered).getBytes(StandardCharsets.UTF_8));
		if (!roadsOnly)
			Files.write(new File(dir, "rowy.xml").toPath(), structure("Rowy", "rowy", false).getBytes(StandardCharsets.UTF_8));
		File zip = new File(Files.createTempDirectory("pobrane").toFile(), "warstwy.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Entries are flat file names. Files whose names start with "source" (the SpatiaLite
			// database) are left out, so the archive holds only the shapefile sets and their XML.
			for (File f : dir.listFiles()) {
				if (f.getName().startsWith("source"))
					continue;
				out.putNextEntry(new ZipEntry(f.getName()));
				Files.copy(f.toPath(), out);
				out.closeEntry();
			}
		}
		return zip;
	}

	/** a layer structure file whose check_sum is the SHA-256 of its text up to "</layer>" (CRLF lines) */
	private static String structure(String name, String table, boolean tampered) throws Exception {
		// CRLF line ends are part of the hashed text, so changing any line ending would change the
		// checksum. The text stops right at "</layer>", with no line break after it.
		String layer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<layer_list>\r\n"
				+ "<layer name=\"" + name + "\" layer_name=\"" + table + "\" crs=\"2180\" character_encoding=\"UTF-8\">\r\n"
				+ attribute("guid", "UUID", 1) + attribute("add_date", "CREATE_DATE", 2) + attribute("mod_date", "MOD_DATE", 3)
				+ attribute("user_name", "USER", 4) + attribute("surveytype", "SURVEY_METHOD", 5) + attribute("hash", "HASH", 6)
				+ attribute("nazwa", "STRING", 7) + attribute("Geometry", "MULTILINESTRING", 8)
				+ "</layer>";
		StringBuilder sum = new StringBuilder();
		// Each of SHA-256's 32 bytes becomes two lowercase hex digits, which gives a 64-character
		// check_sum.
		for (byte b : MessageDigest.getInstance("SHA-256").digest(layer.getBytes(StandardCharsets.UTF_8)))
			sum.append(String.format("%02x", b));
		// The replacement runs after the hash is taken and changes every attribute's lenght from
		// 50 to 80, so the text no longer matches the stored sum.
		if (tampered)
			layer = layer.replace("lenght=\"50\"", "lenght=\"80\"");
		// The validation element and the closing list tag are added after the hashed part, so they
		// are not included in the checksum.
		return layer + "\r\n<validation check_sum=\"" + sum + "\"/>\r\n</layer_list>\r\n";
	}

	/**
	 * Column name and attribute name are the same; the fixed lenght="50" here is the exact text
	 * the tampering replaces.
	 */
	private static String attribute(String column, String type, int order) {
		return "<attribute name=\"" + column + "\" column_name=\"" + column + "\" type=\"" + type + "\" lenght=\"50\" order_key=\""
				+ order + "\"/>\r\n";
	}
}
