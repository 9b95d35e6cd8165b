/*
 * End-to-end Robolectric tests of the survey tool on SurveyMapHostActivity. setUp builds the
 * fixture project with the layers pkt, linie and obszary, sets the last tool mode to the manual
 * source, deletes any survey backup file and waits for the map to load. Tests start the tool
 * through local broadcasts on MapComponent, tap or drag with dispatched motion events, press
 * toolbar buttons found by their drawable tag, and then check the saved rows with spatial SQL
 * through the fixture. Expected map points come from the same view settings the tool uses, so
 * coordinates are compared to within 1e-3.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolXmlFileBackup;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceType;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * The survey tool as the map view starts it: vertices tapped on the map with the manual source,
 * then saved into the survey layer's table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SurveyToolTest {

    private Context context;
    private ActivityController<SurveyMapHostActivity> controller;
    private SurveyMapHostActivity host;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SurveyToolFixture.openProject(context);
        SurveyToolFixture.createLayer(context, "pkt", LayerVectorAttributeType.POINT, "POINT", false);
        SurveyToolFixture.createLayer(context, "linie", LayerVectorAttributeType.MULTILINESTRING, "MULTILINESTRING", false);
        SurveyToolFixture.createLayer(context, "obszary", LayerVectorAttributeType.MULTIPOLYGON, "MULTIPOLYGON", false);
        // Stored as the tool's last mode so that each started tool uses the manual source, which
        // the screen taps need.
        AppProperties.getInstance().setMeasurementToolLastMode(SurveySourceType.MANUAL.toString());
        // Removes a backup left by an earlier test; the restore tests write their own.
        SurveyToolXmlFileBackup.deleteBackupFile();
        controller = Robolectric.buildActivity(SurveyMapHostActivity.class).setup();
        host = controller.get();
        SurveyToolFixture.idleUntil(() -> host.mapLoaded);
        // idleUntil does not fail on timeout, so a map that never loaded is reported here.
        assertTrue(host.mapLoaded);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AMLDatabase.getInstance().closeDb();
    }

    /**
     * Twenty idle rounds, because work run in one round may post more work to the main looper.
     */
    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The broadcast names the layer by its table; after idling, the map view must have a survey
     * tool executing.
     */
    private SurveyTool start(String layer) {
        Intent intent = new Intent("mapView:startLayerMeasurement");
        intent.putExtra("layerName", layer);
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
        idle();
        SurveyTool tool = host.mapView.getExecutingSurveyTool();
        assertNotNull(tool);
        return tool;
    }

    private View toolbarButton(int drawable) {
        View found = find(host.mapView.getMapToolbar(), drawable);
        assertNotNull("toolbar button " + drawable, found);
        return found;
    }

    private static View find(View view, int drawable) {
        // Toolbar buttons carry their drawable resource id as an Integer tag; equals also handles
        // views with a null tag.
        if (Integer.valueOf(drawable).equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), drawable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A tap on the map; returns the map point under it. */
    private MapPoint tap(float x, float y) {
        // Down and up at the same place 50 ms apart, sharing one down time, make a tap rather than
        // a drag.
        long t = SystemClock.uptimeMillis();
        host.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        host.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // The expected map point is computed after the events, with the settings the tool used.
        return settings().mapCoordsFromScreenCoords(x, y);
    }

    private static MapViewSettings settings() {
        return MapComponent.getInstance().getMapViewSettings();
    }

    @Test
    public void pointTappedOnTheMapIsSavedIntoTheLayer() throws Exception {
        start("pkt");
        // This button switches the tool to adding vertices from taps on the screen.
        toolbarButton(R.drawable.layer_measurement_from_screen_single_point).performClick();
        MapPoint point = tap(100, 150);
        toolbarButton(R.drawable.layer_measurement_apply).performClick();
        idle();

        assertEquals(1, SurveyToolFixture.count("SELECT COUNT(*) FROM pkt"));
        assertEquals(point.x, Double.parseDouble(SurveyToolFixture.string("SELECT X(Geometry) FROM pkt")), 1e-3);
        assertEquals(point.y, Double.parseDouble(SurveyToolFixture.string("SELECT Y(Geometry) FROM pkt")), 1e-3);
        // The survey source is stored in the surveytype column by name.
        assertEquals("MANUAL", SurveyToolFixture.string("SELECT surveytype FROM pkt"));
        // the tool stays on the layer, empty, for the next object
        assertNotNull(host.mapView.getExecutingSurveyTool());
        // The test reads canChangeLayer returning true as the tool holding no vertices after the
        // save.
        assertTrue(host.mapView.getExecutingSurveyTool().canChangeLayer());
    }

    @Test
    public void lineOfTappedVerticesIsSavedAsOneLine() throws Exception {
        start("linie");
        toolbarButton(R.drawable.layer_measurement_from_screen_single_point).performClick();
        MapPoint a = tap(60, 100);
        MapPoint b = tap(120, 160);
        MapPoint c = tap(200, 120);
        toolbarButton(R.drawable.layer_measurement_apply).performClick();
        idle();

        assertEquals(1, SurveyToolFixture.count("SELECT COUNT(*) FROM linie"));
        assertEquals(3, SurveyToolFixture.count("SELECT ST_NPoints(Geometry) FROM linie"));
        // The expected length is the sum of the two segment lengths; for a = (0,0), b = (3,4), c =
        // (3,10) it is 5 + 6 = 11.
        double length = Math.hypot(b.x - a.x, b.y - a.y) + Math.hypot(c.x - b.x, c.y - b.y);
        assertEquals(length, Double.parseDouble(SurveyToolFixture.string("SELECT ST_Length(Geometry) FROM linie")), 1e-3);
    }

    @Test
    public void pointLayerKeepsOneVertexAndAPolygonNeedsThree() throws Exception {
        SurveyTool tool = start("pkt");
        toolbarButton(R.drawable.layer_measurement_from_screen_single_point).performClick();
        tap(100, 150);
        MapPoint second = tap(160, 200);
        toolbarButton(R.drawable.layer_measurement_apply).performClick();
        idle();
        // the second tap replaced the first
        assertEquals(second.x, Double.parseDouble(SurveyToolFixture.string("SELECT X(Geometry) FROM pkt")), 1e-3);
        // Ends this tool before another is started for a different layer.
        tool.cancelMeasurement();
        idle();

        start("obszary");
        toolbarButton(R.drawable.layer_measurement_from_screen_single_point).performClick();
        tap(60, 100);
        tap(120, 160);
        toolbarButton(R.drawable.layer_measurement_apply).performClick();
        idle();
        // two vertices: refused with a message, nothing saved, the vertices kept
        assertNotNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(0, SurveyToolFixture.count("SELECT COUNT(*) FROM obszary"));
        assertTrue(!host.mapView.getExecutingSurveyTool().canChangeLayer());
    }

    @Test
    public void shapeInsertedByAreaIsSavedWithThatArea() throws Exception {
        start("obszary");
        // Asks the running tool for a rectangle of area 2500 map units²; the shape is passed as an
        // enum extra.
        Intent intent = new Intent("mapView:insertPolygonWithArea");
        intent.putExtra("polygonTypeKey",
                pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape.RECTANGLE);
        intent.putExtra("predefinedPolygonArea", 2500.0);
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
        idle();
        toolbarButton(R.drawable.layer_measurement_apply).performClick();
        idle();

        assertEquals(1, SurveyToolFixture.count("SELECT COUNT(*) FROM obszary"));
        assertEquals(2500.0, Double.parseDouble(SurveyToolFixture.string("SELECT Area(Geometry) FROM obszary")), 1.0);
        MapPoint center = MapComponent.getInstance().getMapCenter();
        // The inserted shape is expected to be centred on the map centre.
        assertEquals(center.x, Double.parseDouble(SurveyToolFixture.string("SELECT X(Centroid(Geometry)) FROM obszary")), 1e-3);
    }

    @Test
    public void shapeInObjectModeFollowsTheFingerAndKeepsItsArea() throws Exception {
        start("obszary");
        Intent intent = new Intent("mapView:insertPolygonWithArea");
        intent.putExtra("polygonTypeKey",
                pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape.RECTANGLE);
        intent.putExtra("predefinedPolygonArea", 2500.0);
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
        idle();

        // the map is centred on the shape: a drag from its middle takes it along
        MapPoint center = MapComponent.getInstance().getMapCenter();
        // Screen position of the shape's centre, where the drag starts.
        android.graphics.PointF from = settings().screenCoordsFromMapCoords(center.x, center.y);
        float toX = from.x + 40;
        float toY = from.y + 30;
        MapPoint target = settings().mapCoordsFromScreenCoords(toX, toY);
        // A drag of 40 by 30 px (50 px) must move more than 2 map units, or the centroid check
        // below could pass without any move.
        assertTrue(Math.hypot(target.x - center.x, target.y - center.y) > 2);
        long t = SystemClock.uptimeMillis();
        // Down, move and up in sequence drag the shape from its centre to the target.
        host.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        host.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        host.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
        toolbarButton(R.drawable.layer_measurement_apply).performClick();
        idle();

        assertEquals(2500.0, Double.parseDouble(SurveyToolFixture.string("SELECT Area(Geometry) FROM obszary")), 1.0);
        // The centroid is checked with a looser tolerance of 0.5 than the taps.
        assertEquals(target.x, Double.parseDouble(SurveyToolFixture.string("SELECT X(Centroid(Geometry)) FROM obszary")), 0.5);
        assertEquals(target.y, Double.parseDouble(SurveyToolFixture.string("SELECT Y(Centroid(Geometry)) FROM obszary")), 0.5);
    }

    @Test
    public void unfinishedSurveyIsRestoredFromItsBackup() throws Exception {
        SurveyTool tool = start("linie");
        toolbarButton(R.drawable.layer_measurement_from_screen_single_point).performClick();
        MapPoint a = tap(60, 100);
        MapPoint b = tap(120, 160);
        // what the crash leaves behind: the backup of the two vertices
        byte[] backup = java.nio.file.Files.readAllBytes(SurveyToolXmlFileBackup.getBackupFile().toPath());
        tool.cancelMeasurement();
        idle();
        assertNull(host.mapView.getExecutingSurveyTool());
        java.nio.file.Files.write(SurveyToolXmlFileBackup.getBackupFile().toPath(), backup);

        Intent restore = new Intent("mapView:startLayerMeasurement");
        // A restore names only the backup file path, without a layer name.
        restore.putExtra("backupFilePath", SurveyToolXmlFileBackup.getBackupFile().getAbsolutePath());
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(restore);
        idle();
        assertNotNull(host.mapView.getExecutingSurveyTool());
        toolbarButton(R.drawable.layer_measurement_apply).performClick();
        idle();

        // The restored line has the two vertices from the backup.
        assertEquals(2, SurveyToolFixture.count("SELECT ST_NPoints(Geometry) FROM linie"));
        assertEquals(Math.hypot(b.x - a.x, b.y - a.y),
                Double.parseDouble(SurveyToolFixture.string("SELECT ST_Length(Geometry) FROM linie")), 1e-3);
    }

    @Test
    public void editedObjectIsUpdatedInPlace() throws Exception {
        start("linie");
        toolbarButton(R.drawable.layer_measurement_from_screen_single_point).performClick();
        MapPoint a = tap(60, 100);
        MapPoint b = tap(120, 160);
        tap(200, 120);
        toolbarButton(R.drawable.layer_measurement_apply).performClick();
        idle();
        host.mapView.getExecutingSurveyTool().cancelMeasurement();
        idle();
        // linie holds exactly one row here, so count returns its PK_UID.
        long pk = SurveyToolFixture.count("SELECT PK_UID FROM linie");

        // "edit" of the identified object: the tool opens it with its vertices selectable
        Intent edit = new Intent("mapView:startLayerMeasurement");
        edit.putExtra("layerName", "linie");
        // pkuid is a long extra that makes the tool open the stored object for change.
        edit.putExtra("pkuid", pk);
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(edit);
        idle();
        assertNotNull(host.mapView.getExecutingSurveyTool());
        // the last vertex is picked and removed
        MapPoint lastOnMap = new MapPoint(Double.parseDouble(SurveyToolFixture.string("SELECT X(PointN(GeometryN(Geometry, 1), 3)) FROM linie")),
                Double.parseDouble(SurveyToolFixture.string("SELECT Y(PointN(GeometryN(Geometry, 1), 3)) FROM linie")));
        android.graphics.PointF onScreen = settings().screenCoordsFromMapCoords(lastOnMap.x, lastOnMap.y);
        long t = SystemClock.uptimeMillis();
        host.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, onScreen.x, onScreen.y, 0));
        host.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, onScreen.x, onScreen.y, 0));
        idle();
        // Removes the selected vertex, then saves.
        toolbarButton(R.drawable.layer_measurement_remove_point).performClick();
        toolbarButton(R.drawable.layer_measurement_apply).performClick();
        idle();

        assertEquals(1, SurveyToolFixture.count("SELECT COUNT(*) FROM linie"));
        // An unchanged PK_UID shows the row was updated in place rather than inserted anew.
        assertEquals(pk, SurveyToolFixture.count("SELECT PK_UID FROM linie"));
        assertEquals(2, SurveyToolFixture.count("SELECT ST_NPoints(Geometry) FROM linie"));
        assertEquals(Math.hypot(b.x - a.x, b.y - a.y),
                Double.parseDouble(SurveyToolFixture.string("SELECT ST_Length(Geometry) FROM linie")), 1e-3);
        // an edit ends the tool
        assertNull(host.mapView.getExecutingSurveyTool());
    }

    /** Saves a line of three tapped vertices and returns its PK_UID; no survey tool is left running. */
    private long savedLineOfThreeVertices() throws Exception {
        start("linie");
        toolbarButton(R.drawable.layer_measurement_from_screen_single_point).performClick();
        tap(60, 100);
        tap(120, 160);
        tap(200, 120);
        toolbarButton(R.drawable.layer_measurement_apply).performClick();
        idle();
        host.mapView.getExecutingSurveyTool().cancelMeasurement();
        idle();
        return SurveyToolFixture.count("SELECT PK_UID FROM linie");
    }

    private void openForChangeAndSave(long pk) {
        Intent edit = new Intent("mapView:startLayerMeasurement");
        edit.putExtra("layerName", "linie");
        edit.putExtra("pkuid", pk);
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(edit);
        idle();
        assertNotNull(host.mapView.getExecutingSurveyTool());
        toolbarButton(R.drawable.layer_measurement_apply).performClick();
        idle();
    }

    @Test
    public void objectStoredWithoutASurveyMethodIsChangedAndSaved() throws Exception {
        long pk = savedLineOfThreeVertices();
        // Clears the survey method on every row before the object is opened for change.
        AMLDatabase.getInstance().exec("UPDATE linie SET surveytype = NULL", null);

        openForChangeAndSave(pk);

        assertEquals(1, SurveyToolFixture.count("SELECT COUNT(*) FROM linie"));
        assertEquals(3, SurveyToolFixture.count("SELECT ST_NPoints(Geometry) FROM linie"));
        assertNull(host.mapView.getExecutingSurveyTool());
    }

    @Test
    public void objectOpenedForChangeBesideAnUnfinishedSurveyKeepsItsOwnVertices() throws Exception {
        long pk = savedLineOfThreeVertices();
        // an unfinished survey of two vertices leaves its backup behind
        SurveyTool unfinished = start("linie");
        toolbarButton(R.drawable.layer_measurement_from_screen_single_point).performClick();
        tap(80, 80);
        tap(140, 90);
        byte[] backup = java.nio.file.Files.readAllBytes(SurveyToolXmlFileBackup.getBackupFile().toPath());
        unfinished.cancelMeasurement();
        idle();
        // The backup of the two-vertex survey is put back in place; the object opened for change
        // must keep its own three vertices rather than take these.
        java.nio.file.Files.write(SurveyToolXmlFileBackup.getBackupFile().toPath(), backup);

        openForChangeAndSave(pk);

        assertEquals(1, SurveyToolFixture.count("SELECT COUNT(*) FROM linie"));
        assertEquals(3, SurveyToolFixture.count("SELECT ST_NPoints(Geometry) FROM linie"));
    }

    /**
     * Depth-first search for the first view of the given type, the view itself checked first.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void layerPickedFromTheSurveyButtonStartsTheSurveyAndARecentObjectOpensForChange() throws Exception {
        // The survey button opens the layer choice as the fragment "SurveyToolDialog".
        host.findViewById(R.id.map_view_addMeasurement).performClick();
        idle();
        final android.app.DialogFragment dialog = (android.app.DialogFragment) host.getFragmentManager()
                .findFragmentByTag("SurveyToolDialog");
        assertNotNull(dialog);
        // layersListView is private to the dialog and read by reflection.
        java.lang.reflect.Field list = dialog.getClass().getDeclaredField("layersListView");
        list.setAccessible(true);
        final android.widget.ExpandableListView layers = (android.widget.ExpandableListView) list.get(dialog);
        // Waits for one group per layer created in setUp.
        SurveyToolFixture.idleUntil(() -> layers.getExpandableListAdapter().getGroupCount() == 3);
        int position = -1;
        for (int i = 0; i < layers.getExpandableListAdapter().getGroupCount(); i++) {
            Object item = layers.getExpandableListAdapter().getGroup(i);
            // Each group is an ActionItem tagged with its layer's table name; if none matches,
            // position stays -1.
            if ("linie".equals(((pl.com.norveno.android.libs.commons.adapter.ActionItem) item).getTag())) {
                position = i;
            }
        }
        layers.performItemClick(null, position, 0);
        idle();
        SurveyTool tool = host.mapView.getExecutingSurveyTool();
        assertNotNull(tool);

        toolbarButton(R.drawable.layer_measurement_from_screen_single_point).performClick();
        tap(60, 100);
        tap(120, 160);
        toolbarButton(R.drawable.layer_measurement_apply).performClick();
        idle();
        tool.cancelMeasurement();
        idle();

        // the recent objects tab lists the line just saved; a tap opens it in the survey tool
        host.findViewById(R.id.map_view_addMeasurement).performClick();
        idle();
        android.app.DialogFragment second = (android.app.DialogFragment) host.getFragmentManager()
                .findFragmentByTag("SurveyToolDialog");
        // The TabHost is found in the dialog window's decor view.
        android.widget.TabHost tabs = findView(second.getDialog().getWindow().getDecorView(), android.widget.TabHost.class);
        // Tab index 1 holds the recent objects, shown as a ListView.
        tabs.setCurrentTab(1);
        final android.widget.ListView recent = (android.widget.ListView) tabs.getCurrentView();
        // Waits until the single entry has its layer name filled in.
        SurveyToolFixture.idleUntil(() -> recent.getAdapter().getCount() == 1
                && ((pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.RecentFeature)
                recent.getAdapter().getItem(0)).layerName != null);
        recent.performItemClick(null, 0, 0);
        idle();

        SurveyTool opened = host.mapView.getExecutingSurveyTool();
        assertNotNull(opened);
        // the object's two vertices are loaded: the layer may not be changed
        assertTrue(!opened.canChangeLayer());
        assertEquals("linie", ((pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.RecentFeature)
                recent.getAdapter().getItem(0)).layerName);
    }
}
