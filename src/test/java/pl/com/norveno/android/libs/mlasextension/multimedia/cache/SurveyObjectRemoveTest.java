/*
 * Tests the removal of surveyed point objects together with their photo files. setUp opens the
 * SurveyLayerFixture project and point layer, brings up the map component, device memory class and
 * tile cache, and makes AsyncTasks run inline. survey() saves a point whose form attributes name
 * its photos and creates an empty file for each name in the multimedia directory. Two tests drive
 * SurveyRemoveHelper's confirmation dialog through its positive or neutral button. The third calls
 * MultimediaRemover.removeMultimediaByWhere directly with a WHERE clause on the X coordinate, then
 * checks which files survive.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlasextension.activities.SurveyLayerFixture;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyRemoveHelper;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

/** Removing one surveyed object takes its photos with it and leaves the other objects' photos. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SurveyObjectRemoveTest {

    private Context context;
    private File media;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SurveyLayerFixture.openProject(context);
        SurveyLayerFixture.createPointLayer(context);
        // The MapComponent instance can outlive a single test, so it is created only when none
        // exists yet.
        if (MapComponent.getInstance() == null) {
            MapComponent.initInstance(context);
        }
        // the map's tile cache, as the application and the map loader make it at start
        DeviceMemoryClass.initInstance(context);
        BitmapLruCache.initInstance(context);
        // Runnable::run makes every AsyncTask do its background work on the calling thread, so a
        // removal has finished once the looper idles. tearDown resets this so later tests get the
        // normal executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        media = MultimediaStorage.getInstance().getMultimediaDir();
        // Creates the multimedia directory up front so that createNewFile in survey() can succeed.
        media.mkdirs();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        // Closes the survey database so that the next test opens its project afresh.
        AMLDatabase.getInstance().closeDb();
    }

    /**
     * Saves one point at (x, 300000) under the given uuid and creates a file for each photo name.
     * photos is a semicolon list, so "p1.jpg;p2.jpg" produces two files. createNewFile must return
     * true, so a name already used by an earlier call fails the setup.
     */
    private void survey(String uuid, double x, String photos) throws Exception {
        List<LayerAttributeValue> attributes = SurveyLayerFixture.formAttributes("obiekt " + uuid, photos);
        GeometryFactory factory = new GeometryFactory(new PrecisionModel(), 2180);
        assertTrue(AMLDatabase.getInstance().saveMeasuredGeometry(SurveyLayerFixture.TABLE, uuid, attributes,
                factory.createPoint(new Coordinate(x, 300000)), false));
        for (String name : photos.split(";")) {
            assertTrue(new File(media, name).createNewFile());
        }
    }

    @Test
    public void confirmedRemovalDeletesTheRowAndItsPhotosOnly() throws Exception {
        survey("u-1", 500000, "p1.jpg;p2.jpg");
        survey("u-2", 500100, "p3.jpg");
        // The removal dialog works on the row's primary key, which is looked up from the guid u-1.
        Long pk = AMLDatabase.getInstance().getGeometryPkUid(SurveyLayerFixture.TABLE, "u-1");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MetaDatabaseHelper meta = new MetaDatabaseHelper(context);
        // A one-element array lets the lambda passed as the helper's callback record that it ran.
        final boolean[] told = {false};
        try {
            new SurveyRemoveHelper(() -> told[0] = true)
                    .showRemoveGeometryDialog(activity, meta, SurveyLayerFixture.TABLE, pk);
            // The first idle lets the dialog appear so getLatestAlertDialog can find it; the
            // second idle runs the work the click started.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            meta.close();
        }

        assertTrue(told[0]);
        // Only p3.jpg should be left: both of u-1's photos are gone, and u-2's photo and row are
        // untouched. The filter restricts the listing to .jpg files.
        assertEquals(Arrays.asList("p3.jpg"), Arrays.asList(media.list((dir, name) -> name.endsWith(".jpg"))));
        assertEquals(1, SurveyLayerFixture.count("SELECT COUNT(*) FROM pomiary_pkt"));
        assertEquals("obiekt u-2", SurveyLayerFixture.string("SELECT nazwa FROM pomiary_pkt WHERE guid = ?", "u-2"));
    }

    @Test
    public void cancelledRemovalKeepsEverything() throws Exception {
        survey("u-1", 500000, "p1.jpg");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MetaDatabaseHelper meta = new MetaDatabaseHelper(context);
        try {
            // No callback is given here, because only the cancel path is exercised.
            new SurveyRemoveHelper(null).showRemoveGeometryDialog(activity, meta, SurveyLayerFixture.TABLE,
                    AMLDatabase.getInstance().getGeometryPkUid(SurveyLayerFixture.TABLE, "u-1"));
            shadowOf(Looper.getMainLooper()).idle();
            // The neutral button is the one this test presses to dismiss without removing.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            meta.close();
        }
        assertTrue(new File(media, "p1.jpg").exists());
        assertEquals(1, SurveyLayerFixture.count("SELECT COUNT(*) FROM pomiary_pkt"));
    }

    @Test
    public void removalByWhereTakesThePhotosOfTheMatchedRows() throws Exception {
        survey("u-1", 500000, "p1.jpg");
        survey("u-2", 500100, "p2.jpg;p3.jpg");
        MetaDatabaseHelper meta = new MetaDatabaseHelper(context);
        try {
            // The clause includes the WHERE keyword itself. With x values of 500000 and 500100,
            // only u-2 passes the test > 500050, so p2.jpg and p3.jpg go and p1.jpg stays.
            MultimediaRemover.removeMultimediaByWhere(AMLDatabase.getInstance(), meta, SurveyLayerFixture.TABLE,
                    "WHERE X(Geometry) > 500050");
        } finally {
            meta.close();
        }
        assertTrue(new File(media, "p1.jpg").exists());
        assertFalse(new File(media, "p2.jpg").exists());
        assertFalse(new File(media, "p3.jpg").exists());
    }
}
