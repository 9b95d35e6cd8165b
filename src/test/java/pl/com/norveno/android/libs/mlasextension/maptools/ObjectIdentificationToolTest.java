/*
 * Robolectric tests of ObjectIdentificationTool running on a SurveyMapHostActivity. setUp opens
 * the fixture project, adds a point layer pkt with a "nazwa" attribute and a multipolygon layer
 * wydz_pol with an extra id_adres column, and waits until the host reports that its map has
 * loaded. Each test places features at map coordinates converted from screen points, calls
 * identifyAt with the same screen point, and waits for one of three outcomes: an info dialog
 * listing the survey objects, a ForestInfoActivity intent when only a subarea is hit, or nothing
 * when the tool is finished mid-search. tearDown destroys the activity and closes the database.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog;
import pl.com.norveno.android.libs.mlasextension.toolbar.MLasProToolbarItemListFactory;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Object identification on the map: a tap lists the survey objects under it; a tap on a forest
 * subarea alone opens its forest information.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ObjectIdentificationToolTest {

    /**
     * Kept so that tearDown can drive the activity through pause, stop and destroy.
     */
    private ActivityController<SurveyMapHostActivity> controller;
    private SurveyMapHostActivity host;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SurveyToolFixture.openProject(context);
        SurveyToolFixture.createLayer(context, "pkt", LayerVectorAttributeType.POINT, "POINT", true);
        SurveyToolFixture.createLayer(context, "wydz_pol", LayerVectorAttributeType.MULTIPOLYGON, "MULTIPOLYGON", false);
        // createLayer makes only the general attributes, so the column that subarea() fills, and
        // that KEY_AROD_ID is later expected to carry, is added here.
        AMLDatabase.getInstance().exec("ALTER TABLE wydz_pol ADD COLUMN id_adres INTEGER", null);
        controller = Robolectric.buildActivity(SurveyMapHostActivity.class).setup();
        host = controller.get();
        // at() needs the map view settings, so nothing runs until onMapLoaded has set the flag or
        // 10 s have passed.
        SurveyToolFixture.idleUntil(() -> host.mapLoaded);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AMLDatabase.getInstance().closeDb();
    }

    /**
     * Converts with the MapComponent's current view settings, so a result is only meaningful after
     * the map has loaded and matches what the tool sees for the same screen point.
     */
    private static MapPoint at(float x, float y) {
        return MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
    }

    /**
     * Binds the arguments by 1-based position: Integer values use the int bind, and every other
     * value is cast to String, so any other type throws ClassCastException; the statement is
     * stepped once and always closed.
     */
    private static void exec(String sql, Object... args) throws Exception {
        Stmt stmt = AMLDatabase.getInstance().prepare(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Integer) {
                    stmt.bind(i + 1, (Integer) args[i]);
                } else {
                    stmt.bind(i + 1, (String) args[i]);
                }
            }
            stmt.step();
        } finally {
            stmt.close();
        }
    }

    /** A forest subarea: a square of 2 km around the screen point. */
    private static void subarea(MapPoint c, int idAdres) throws Exception {
        // Five corners, the last equal to the first to close the ring, at ±1000 map units around
        // c, which gives a 2000-unit square; for example, c = (1000, 5000) starts at "0.000000
        // 4000.000000". Locale.ENGLISH keeps '.' as the decimal separator so the WKT parses in any
        // default locale.
        String ring = String.format(Locale.ENGLISH, "%f %f, %f %f, %f %f, %f %f, %f %f",
                c.x - 1000, c.y - 1000, c.x + 1000, c.y - 1000, c.x + 1000, c.y + 1000, c.x - 1000, c.y + 1000,
                c.x - 1000, c.y - 1000);
        // The guid is fixed to "w-1", so one call per test is assumed.
        exec("INSERT INTO wydz_pol (guid, id_adres, Geometry) VALUES (?, ?, GeomFromText('MULTIPOLYGON(((" + ring
                + ")))', 2180))", "w-1", idAdres);
    }

    private ObjectIdentificationTool startTool() {
        ObjectIdentificationTool tool = new ObjectIdentificationTool();
        host.mapView.executeCustomTool(tool);
        return tool;
    }

    @Test
    public void tapListsTheSurveyObjectUnderIt() throws Exception {
        MapPoint p = at(150, 200);
        subarea(p, 7);
        // The point lies exactly under the tap and inside the subarea, so both layers are hit.
        exec(String.format(Locale.ENGLISH, "INSERT INTO pkt (nazwa, guid, Geometry) VALUES (?, ?, MakePoint(%f, %f, 2180))",
                p.x, p.y), "dąb", "g-1");

        // started as the forest tools of the toolbar start it
        host.mapView.setId(R.id.geo_main_mapView);
        // Takes the first FOREST_TOOLS item of the toolbar factory; the cast below requires it to
        // be a MapToolStarter.
        ToolbarItem identify = MLasProToolbarItemListFactory.INSTANCE
                .getMapToolbarItems(0, ToolbarViewSection.FOREST_TOOLS, host).get(0);
        ((MapToolStarter) identify).startMapTool(MapComponent.getInstance());
        // Reading the tool back from the executor proves that the toolbar item started an
        // ObjectIdentificationTool.
        ObjectIdentificationTool tool = (ObjectIdentificationTool) host.mapView.getMapToolExecutor().getExecutingCustomTool();

        tool.identifyAt(150, 200);
        // Identification finishes asynchronously, so this waits for the dialog fragment to be
        // added.
        SurveyToolFixture.idleUntil(() -> host.getFragmentManager()
                .findFragmentByTag(ObjectIdentificationTool.INFO_DIALOG_TAG) != null);

        IdentifiedObjectsInfoDialog dialog = (IdentifiedObjectsInfoDialog) host.getFragmentManager()
                .findFragmentByTag(ObjectIdentificationTool.INFO_DIALOG_TAG);
        assertNotNull(dialog);
        // The results travel in the dialog's arguments under SEARCH_RESULT_KEY.
        ArrayList<IdentifiedGeometryObject> found = dialog.getArguments()
                .getParcelableArrayList(IdentifiedObjectsInfoDialog.SEARCH_RESULT_KEY);
        // the subarea beneath is not listed
        assertEquals(1, found.size());
        assertEquals("pkt", found.get(0).getLayerName());
        assertEquals("dąb", found.get(0).getAttributes().get(0).attributeValue);
        // With a survey object found, no forest information is opened even though a subarea lies
        // beneath.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void progressOfASearchCutShortByClosingTheToolIsHidden() throws Exception {
        ObjectIdentificationTool tool = startTool();
        tool.identifyAt(150, 200);
        // the tool is closed while its search still runs
        tool.finish();
        // Reads the private searchTask field by reflection; renaming the field makes this throw
        // NoSuchFieldException.
        java.lang.reflect.Field task = ObjectIdentificationTool.class.getDeclaredField("searchTask");
        task.setAccessible(true);
        final android.os.AsyncTask<?, ?, ?> search = (android.os.AsyncTask<?, ?, ?>) task.get(tool);
        // Waits for the search to finish (up to 10 s), so the assertions below see what its
        // completion left on screen.
        SurveyToolFixture.idleUntil(() -> search.getStatus() == android.os.AsyncTask.Status.FINISHED);

        assertNull(host.getFragmentManager().findFragmentByTag("progressInfoDialog"));
        assertNull(host.getFragmentManager().findFragmentByTag(ObjectIdentificationTool.INFO_DIALOG_TAG));
    }

    @Test
    public void tapOnASubareaAloneOpensItsForestInformation() throws Exception {
        subarea(at(150, 200), 7);
        // a survey point far from the tap
        MapPoint far = at(10, 10);
        // Survey point at screen (10, 10), well away from the tap at (150, 200), so only the
        // subarea is hit.
        exec(String.format(Locale.ENGLISH, "INSERT INTO pkt (nazwa, guid, Geometry) VALUES (?, ?, MakePoint(%f, %f, 2180))",
                far.x, far.y), "dąb", "g-1");

        startTool().identifyAt(150, 200);
        // peek leaves the intent in place for getNextStartedActivity below to take.
        SurveyToolFixture.idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null);

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(ForestInfoActivity.class.getName(), intent.getComponent().getClassName());
        // The default -1 makes a missing extra fail; 7 is the id_adres given to subarea() above.
        assertEquals(7, intent.getIntExtra(ForestInfoActivity.KEY_AROD_ID, -1));
        assertEquals(AppProperties.getInstance().getVectorDbPath(), intent.getStringExtra(ForestInfoActivity.KEY_DB_PATH));
        assertEquals("FULL", intent.getStringExtra(ForestInfoActivity.KEY_APP_TYPE));
        assertNull(host.getFragmentManager().findFragmentByTag(ObjectIdentificationTool.INFO_DIALOG_TAG));
    }
}
