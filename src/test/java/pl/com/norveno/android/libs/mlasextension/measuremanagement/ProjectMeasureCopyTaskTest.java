/*
 * Tests ProjectMeasureCopyTask by building two projects through MeasureProjectFixture: "inny",
 * which holds the point layer zreby_inny, and "biezacy", which holds the layer wspolna and is
 * opened last. Each test runs the task through copy(). That helper pumps the main looper until the
 * Feedback reports a result, and the test then checks the outcome in the vector database and in
 * the meta database's layer list. The cases are a plain copy, a layer whose points carry Z, a
 * second copy of the same project, and a project name that was never opened.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;

/**
 * Copying the measurement layers of another project into the current one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProjectMeasureCopyTaskTest {

    private Activity activity;

    /**
     * Keeps the arguments of the last onTaskFinish call. success stays null until the task
     * finishes, and copy() polls on exactly that null; progress messages are ignored.
     */
    private static class Feedback implements MeasureMngTaskFeedback {
        Boolean success;
        String message;
        MeasureMngTaskTag tag;

        @Override
        public void onTaskFinish(MeasureMngTaskTag tag, boolean success, String msg) {
            this.tag = tag;
            this.success = success;
            this.message = msg;
        }

        @Override
        public void onTaskProgressChange(String msg) {
        }
    }

    @Before
    public void setUp() throws Exception {
        // A real activity built through its lifecycle, passed to the task and to
        // MetaDatabaseHelper as their context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MeasureProjectFixture.openProject(activity, "inny");
        // zreby_inny is given the names pierwszy and drugi, and the first test expects two rows
        // after the copy.
        MeasureProjectFixture.createPointLayer(activity, "zreby_inny", "pierwszy", "drugi");
        // Opening "biezacy" after "inny" leaves it the current project, so every copy below lands
        // in "biezacy" and reads from "inny".
        MeasureProjectFixture.openProject(activity, "biezacy");
        MeasureProjectFixture.createPointLayer(activity, "wspolna", "istniejacy");
    }

    /**
     * Starts the task for the named project and waits up to 30000 ms, idling the main looper every
     * 20 ms so the task's posted result reaches the Feedback. On a timeout the Feedback comes back
     * with success still null, and the tests' boolean checks then fail when they unbox it.
     */
    private Feedback copy(String project) throws InterruptedException {
        Feedback feedback = new Feedback();
        new ProjectMeasureCopyTask(activity, feedback).execute(project);
        long end = System.currentTimeMillis() + 30000;
        while (feedback.success == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return feedback;
    }

    @Test
    public void copiesLayersTablesAndRowsOfTheOtherProject() throws Exception {
        Feedback feedback = copy("inny");

        assertEquals(MeasureMngTaskTag.COPY_MEASUREMENTS, feedback.tag);
        assertTrue(feedback.message, feedback.success);
        // Both rows arrive, and the table is registered exactly once in geometry_columns rather
        // than being left unregistered or registered twice.
        assertEquals(2, MeasureProjectFixture.count("SELECT count(*) FROM zreby_inny"));
        assertEquals(1, MeasureProjectFixture.count(
                "SELECT count(*) FROM geometry_columns WHERE f_table_name = 'zreby_inny'"));
        // The copy must also reach the meta database: zreby_inny has to be listed among the
        // measurement map layers and carry its nazwa attribute. The helper is closed in finally
        // even if an assertion fails.
        MetaDatabaseHelper meta = new MetaDatabaseHelper(activity);
        try {
            List<MapLayer> layers = QueryHelper.getMeasurementMapLayers(meta, false, true);
            boolean found = false;
            for (MapLayer layer : layers) {
                found |= "zreby_inny".equals(layer.getName());
            }
            assertTrue(found);
            boolean nazwa = false;
            for (pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute attr
                    : QueryHelper.getAttributesForVectorLayer(meta, "zreby_inny")) {
                nazwa |= "nazwa".equals(attr.getColumnName());
            }
            assertTrue(nazwa);
        } finally {
            meta.close();
        }
    }

    @Test
    public void aLayerWithZCoordinatesIsCopiedWithItsGeometryColumn() throws Exception {
        // Reopens "inny" to add zreby_z there, then reopens "biezacy" before copying, so the copy
        // still goes from "inny" into "biezacy".
        MeasureProjectFixture.openProject(activity, "inny");
        MeasureProjectFixture.createPointLayer(activity, "zreby_z");
        AMLDatabase db = AMLDatabase.getInstance();
        // Drops the geometry registration and recovers it as an XYZ point column in SRID 2180, so
        // the inserted point keeps its Z value of 120.
        db.exec("SELECT DiscardGeometryColumn('zreby_z', 'Geometry')", null);
        db.exec("SELECT RecoverGeometryColumn('zreby_z', 'Geometry', 2180, 'POINT', 'XYZ')", null);
        db.exec("INSERT INTO zreby_z (nazwa, guid, Geometry) VALUES ('z', 'zreby_z-0', MakePointZ(500000, 400000, 120, 2180))", null);
        MeasureProjectFixture.openProject(activity, "biezacy");

        Feedback feedback = copy("inny");

        assertTrue(feedback.message, feedback.success);
        assertEquals(1, MeasureProjectFixture.count("SELECT count(*) FROM zreby_z"));
        // The copy's geometry_columns row must carry the same geometry type number as the XYZ
        // source, not just any registration.
        assertEquals(1, MeasureProjectFixture.count(
                "SELECT count(*) FROM geometry_columns WHERE f_table_name = 'zreby_z' AND geometry_type = 1001"));
    }

    @Test
    public void layersAlreadyInTheProjectAreNotCopiedAgain() throws Exception {
        // The first copy has to succeed so that the second one meets layers that are already
        // present.
        assertTrue(copy("inny").success);

        Feedback again = copy("inny");

        // The repeated copy reports failure, and the row count stays at 2, which shows no rows
        // were duplicated.
        assertFalse(again.success);
        assertEquals(2, MeasureProjectFixture.count("SELECT count(*) FROM zreby_inny"));
    }

    @Test
    public void aProjectWithoutDatabasesFails() throws Exception {
        // "brak" was never opened by the fixture, so the task finds no databases for it.
        Feedback feedback = copy("brak");

        assertFalse(feedback.success);
    }
}
