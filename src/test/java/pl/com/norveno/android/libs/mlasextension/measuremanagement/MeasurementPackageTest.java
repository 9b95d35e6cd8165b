/*
 * Exercises export and import of measurement packages through MeasureMngTasksHelper, against the
 * project and point layer pomiary_zip (rows a and b) that setUp builds before each test. The
 * helper reports back through the Feedback listener, whose await pumps the main looper until a
 * result arrives. Export leaves a ZIP in the external cache. Import takes two helper calls: the
 * first unpacks the ZIP and names the folder in its message, the second imports that folder.
 * Round-trip tests empty the layer between export and import so the restored rows can only come
 * from the package.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.SurveyToolFixture;

/**
 * A measurement layer exported to a ZIP package, and the import (synchronisation) of a package,
 * as the drawer's helper runs them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeasurementPackageTest {

    private Activity activity;

    /**
     * Keeps each onTaskFinish call as an array of tag, success flag and message, in the order they
     * arrive; progress messages are ignored.
     */
    private static class Feedback implements MeasureMngTaskFeedback {
        final List<Object[]> finished = new ArrayList<>();

        @Override
        public void onTaskFinish(MeasureMngTaskTag tag, boolean success, String msg) {
            finished.add(new Object[]{tag, success, msg});
        }

        @Override
        public void onTaskProgressChange(String msg) {
        }

        /**
         * Waits up to 30 seconds, idling the main looper so posted callbacks run and sleeping 20
         * ms between rounds. It fails if nothing came in, and otherwise removes and returns the
         * oldest result, so one Feedback can serve tasks run one after another.
         */
        Object[] await() throws InterruptedException {
            long end = System.currentTimeMillis() + 30000;
            while (finished.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertFalse("task did not finish", finished.isEmpty());
            return finished.remove(0);
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MeasureProjectFixture.openProject(activity, "paczki");
        MeasureProjectFixture.createPointLayer(activity, "pomiary_zip", "a", "b");
    }

    private File exportPackage(Feedback feedback, String... layers) throws Exception {
        new MeasureMngTasksHelper(activity, feedback).exportMeasurement(layers, false, null);
        Object[] result = feedback.await();
        assertEquals(MeasureMngTaskTag.EXPORT_TASK, result[0]);
        assertTrue(String.valueOf(result[2]), (Boolean) result[1]);
        // Returns the first ZIP in the external cache's temp/shapes folder whose name starts with
        // the export file name string, or null if there is none.
        File dir = new File(new File(activity.getExternalCacheDir(), "temp"), "shapes");
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith(activity.getString(R.string.measurement_export_file_name)) && f.getName().endsWith(".zip")) {
                return f;
            }
        }
        return null;
    }

    /** Unzips (as the drawer does) and imports the unpacked folder. */
    private Object[] importPackage(Feedback feedback, File zip) throws Exception {
        MeasureMngTasksHelper helper = new MeasureMngTasksHelper(activity, feedback);
        // Called with false, the helper unpacks the ZIP; the UNZIP_TASK result carries the
        // unpacked folder's path as its message, which the call with true then imports.
        helper.syncMeasurement(zip, false);
        Object[] unzipped = feedback.await();
        assertEquals(MeasureMngTaskTag.UNZIP_TASK, unzipped[0]);
        assertTrue(String.valueOf(unzipped[2]), (Boolean) unzipped[1]);
        helper.syncMeasurement(new File((String) unzipped[2]), true);
        Object[] imported = feedback.await();
        assertEquals(MeasureMngTaskTag.IMPORT_TASK, imported[0]);
        return imported;
    }

    @Test
    public void exportsTheLayerToAZip() throws Exception {
        Feedback feedback = new Feedback();
        File zip = exportPackage(feedback, "pomiary_zip");
        assertNotNull(zip);
        List<String> entries = new ArrayList<>();
        // The ZipFile is closed in finally even when reading its entries fails.
        ZipFile zipFile = new ZipFile(zip);
        try {
            for (ZipEntry e : java.util.Collections.list(zipFile.entries())) {
                entries.add(e.getName());
            }
        } finally {
            zipFile.close();
        }
        // The package holds a .shp, a .xml and a .sld entry, each named after the layer.
        assertTrue(entries.toString(), entries.contains("pomiary_zip.shp"));
        assertTrue(entries.toString(), entries.contains("pomiary_zip.xml"));
        assertTrue(entries.toString(), entries.contains("pomiary_zip.sld"));
    }

    @Test
    public void anExportEndingAfterTheUserLeftTheAppOffersTheZip() throws Exception {
        // The activity is paused and stopped and has saved its state, as when the user has left
        // the app, before the export runs; the file picker dialog must still be added under its
        // tag.
        ActivityController<Activity> left = Robolectric.buildActivity(Activity.class).setup();
        left.pause().stop().saveInstanceState(new Bundle());
        activity = left.get();
        assertNotNull(exportPackage(new Feedback(), "pomiary_zip"));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("filePickerDialogFragment"));
    }

    @Test
    public void exportedPackageImportsBackIntoTheEmptiedLayer() throws Exception {
        File zip = exportPackage(new Feedback(), "pomiary_zip");
        // Emptying the table means every row found after the import came from the package.
        AMLDatabase.getInstance().exec("DELETE FROM pomiary_zip", null);

        Object[] imported = importPackage(new Feedback(), zip);

        assertTrue(String.valueOf(imported[2]), (Boolean) imported[1]);
        assertEquals(2, MeasureProjectFixture.count("SELECT count(*) FROM pomiary_zip"));
        // Row b was the second one the fixture inserted, at x 500001, so this checks that both its
        // attribute and its geometry came back.
        assertEquals(1, MeasureProjectFixture.count("SELECT count(*) FROM pomiary_zip WHERE nazwa = 'b' AND X(Geometry) = 500001"));
    }

    @Test
    public void exportedLinesAndPolygonsImportBackIntoTheirEmptiedLayers() throws Exception {
        SurveyToolFixture.createLayer(activity, "drogi", LayerVectorAttributeType.MULTILINESTRING, "MULTILINESTRING", true);
        SurveyToolFixture.createLayer(activity, "obszary", LayerVectorAttributeType.MULTIPOLYGON, "MULTIPOLYGON", true);
        AMLDatabase.getInstance().exec("INSERT INTO drogi (nazwa, guid, Geometry) VALUES ('d', 'd-1', "
                + "GeomFromText('MULTILINESTRING((500000 400000, 500100 400100))', 2180))", null);
        AMLDatabase.getInstance().exec("INSERT INTO obszary (nazwa, guid, Geometry) VALUES ('o', 'o-1', "
                + "GeomFromText('MULTIPOLYGON(((500000 400000, 500100 400000, 500100 400100, 500000 400000)))', 2180))", null);
        File zip = exportPackage(new Feedback(), "drogi", "obszary");
        AMLDatabase.getInstance().exec("DELETE FROM drogi", null);
        AMLDatabase.getInstance().exec("DELETE FROM obszary", null);

        Object[] imported = importPackage(new Feedback(), zip);

        assertTrue(String.valueOf(imported[2]), (Boolean) imported[1]);
        // The line runs from (500000, 400000) to (500100, 400100), so its length is the square
        // root of 100² + 100², about 141.42, just above 141.
        assertEquals(1, MeasureProjectFixture.count("SELECT count(*) FROM drogi WHERE guid = 'd-1' AND GLength(Geometry) > 141"));
        // The ring is a right triangle with legs of 100, so its area is 100 × 100 / 2 = 5000.
        assertEquals(1, MeasureProjectFixture.count("SELECT count(*) FROM obszary WHERE guid = 'o-1' AND Area(Geometry) = 5000"));
    }

    @Test
    public void aMeasurementWithoutGeometryImportsBackWithTheOthers() throws Exception {
        // A third row with no geometry; the count of 3 after import shows it came back beside a
        // and b.
        AMLDatabase.getInstance().exec("INSERT INTO pomiary_zip (nazwa, guid) VALUES ('c', 'pomiary_zip-2')", null);
        File zip = exportPackage(new Feedback(), "pomiary_zip");
        AMLDatabase.getInstance().exec("DELETE FROM pomiary_zip", null);

        Object[] imported = importPackage(new Feedback(), zip);

        assertTrue(String.valueOf(imported[2]), (Boolean) imported[1]);
        assertEquals(3, MeasureProjectFixture.count("SELECT count(*) FROM pomiary_zip"));
    }

    @Test
    public void aPackageOfNoMeasurementLayerIsRefused() throws Exception {
        // A ZIP with one entry of three arbitrary bytes, named after no layer of the project.
        File zip = new File(activity.getCacheDir(), "obcy.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("obca_warstwa.shp"));
        out.write(new byte[]{1, 2, 3});
        out.closeEntry();
        out.close();

        Object[] imported = importPackage(new Feedback(), zip);

        assertFalse((Boolean) imported[1]);
        assertEquals(activity.getString(R.string.measurement_export_settings_no_measurement_layers), imported[2]);
    }
}
