package pl.com.norveno.android.libs.mlasextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.SurveySyncDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.DeleteMeasurementLayerFragment;
import pl.com.norveno.android.libs.mlasextension.dialogs.UnfinishedMeasurementDialog;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.libs.mlasextension.maptools.SurveyToolFixture;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolXmlFileBackup;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceType;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Surveys as a person starts them on the main screen: the "new measurement" button and the map
 * tools toolbar with the measurement layers drawer, and an unfinished survey offered back; and the
 * deletion of a survey layer, which the main screen hosts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainScreenSurveyTest {

    private ActivityController<MLasProMainActivity> controller;
    private MLasProMainActivity main;
    private MapViewExtended mapView;

    @Before
    public void startApp() throws Exception {
        // a new process has no data store open yet: the map loader opens it
        Field store = AMLDatabase.class.getDeclaredField("mInstance");
        store.setAccessible(true);
        store.set(null, null);
        Application app = AppStart.freshStart();
        controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
        main = controller.get();
        mapView = (MapViewExtended) main.findViewById(R.id.geo_main_mapView);
        SurveyToolFixture.idleUntil(() -> mapLoaded() && AMLDatabase.getInstance() != null);
        assertTrue(MapComponent.getInstance().isInitialized());
        // a survey layer in the opened project, as the layer editor makes it
        SurveyToolFixture.createLayer(app, "obszary", LayerVectorAttributeType.MULTIPOLYGON, "MULTIPOLYGON", true);
        AppProperties.getInstance().setMeasurementToolLastMode(SurveySourceType.MANUAL.toString());
        SurveyToolXmlFileBackup.deleteBackupFile();
    }

    @After
    public void closeApp() {
        controller.pause().stop().destroy();
    }

    private static boolean mapLoaded() {
        return MapComponent.getInstance().isInitialized()
                && MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem() != null;
    }

    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View withTag(View view, Object tag) {
        if (tag.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withTag(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View toolbarButton(int drawable) {
        View found = withTag(mapView, drawable);
        assertNotNull("toolbar button " + drawable, found);
        return found;
    }

    /** A tap on the item of the open toolbar section with this image. */
    private void clickToolbarItem(int drawable) {
        GridView grid = (GridView) mapView.findViewById(R.id.toolbar_grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ToolbarItem) grid.getAdapter().getItem(i)).imageResId == drawable) {
                grid.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no toolbar item " + drawable);
    }

    private void tapMap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * The layers list of the survey layers dialog, once its layers are listed. (The host's TabHost
     * keeps the tab contents out of the window: the open tab's content is asked for.)
     */
    private ExpandableListView surveyLayersList() throws Exception {
        final DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("SurveyToolDialog");
        assertNotNull(dialog);
        TabHost tabs = find(dialog.getDialog().getWindow().getDecorView(), TabHost.class);
        final ExpandableListView list = find(tabs.getCurrentView(), ExpandableListView.class);
        SurveyToolFixture.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    public void newMeasurementButtonSurveysAPolygonOnThePickedLayerAndSavesItsForm() throws Exception {
        main.findViewById(R.id.map_view_addMeasurement).performClick();
        idle();
        surveyLayersList().performItemClick(null, 0, 0);
        idle();
        SurveyTool tool = mapView.getExecutingSurveyTool();
        assertNotNull(tool);

        toolbarButton(R.drawable.layer_measurement_from_screen_single_point).performClick();
        tapMap(60, 100);
        tapMap(160, 110);
        tapMap(120, 200);
        toolbarButton(R.drawable.layer_measurement_apply).performClick();
        idle();

        // the layer has a visible attribute: its form opens, started by the main screen
        ShadowActivity.IntentForResult form = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SaveSurveyActivity.class.getName(), form.intent.getComponent().getClassName());
        assertEquals(123, form.requestCode);
        ActivityController<SaveSurveyActivity> formController =
                Robolectric.buildActivity(SaveSurveyActivity.class, form.intent).setup();
        SaveSurveyActivity formActivity = formController.get();
        idle();
        View nameRow = ((LinearLayout) formActivity.findViewById(R.id.attributes_list_view)).getChildAt(0);
        ((EditText) nameRow.findViewById(R.id.survey_attribute_edit_string_value)).setText("Uprawa");
        shadowOf(formActivity).clickMenuItem(R.id.action_save_survey);
        assertEquals(Activity.RESULT_OK, shadowOf(formActivity).getResultCode());
        shadowOf(main).receiveResult(form.intent, Activity.RESULT_OK, shadowOf(formActivity).getResultIntent());
        formController.pause().stop().destroy();
        idle();

        assertEquals(1, SurveyToolFixture.count("SELECT COUNT(*) FROM obszary"));
        assertEquals("Uprawa", SurveyToolFixture.string("SELECT nazwa FROM obszary"));
        assertTrue(Double.parseDouble(SurveyToolFixture.string("SELECT Area(Geometry) FROM obszary")) > 0);
        // the saved survey handed back: the tool waits empty on the layer for the next object
        assertTrue(mapView.getExecutingSurveyTool().canChangeLayer());
    }

    @Test
    public void mapToolsToolbarOffersTheSurveyLayersAndTheSurveyManagement() throws Exception {
        main.findViewById(R.id.toolbar_open_close_map_tools).performClick();
        idle();
        clickToolbarItem(R.drawable.map_add_measurement);
        assertEquals(1, surveyLayersList().getExpandableListAdapter().getGroupCount());
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("SurveyToolDialog")).dismiss();
        idle();

        main.findViewById(R.id.toolbar_open_close_map_tools).performClick();
        idle();
        clickToolbarItem(R.drawable.toolbar_survey_management);
        // (the host draws no frames: the drawer's slide is stepped here)
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_drawer_layout);
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(Gravity.END); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        ExpandableListView layers = (ExpandableListView) main.findViewById(R.id.measuresList);
        SurveyToolFixture.idleUntil(() -> layers.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals(1, layers.getExpandableListAdapter().getGroupCount());

        main.findViewById(R.id.measuresAdd).performClick();
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(LayerEditorActivity.class.getName(), editor.getComponent().getClassName());
    }

    @Test
    public void deletingAMeasurementLayerDropsItsTableAndItsMapLayer() throws Exception {
        MapLayer layer = main.getHelper().<MapLayer, Integer>getDaoFor(MapLayer.class).queryForEq("name", "obszary").get(0);
        DeleteMeasurementLayerFragment dialog = new DeleteMeasurementLayerFragment();
        Bundle args = new Bundle();
        args.putInt(DeleteMeasurementLayerFragment.MAP_LAYER_ID_PARAM, layer.getId());
        dialog.setArguments(args);
        dialog.show(main.getFragmentManager(), DeleteMeasurementLayerFragment.DIALOG_TAG);
        idle();

        dialog.getView().findViewById(R.id.ok).performClick();
        SurveyToolFixture.idleUntil(() -> main.getFragmentManager().findFragmentByTag(DeleteMeasurementLayerFragment.DIALOG_TAG) == null);

        assertNull(main.getFragmentManager().findFragmentByTag(DeleteMeasurementLayerFragment.DIALOG_TAG));
        assertFalse(AMLDatabase.getInstance().table_exists("obszary"));
        assertTrue(main.getHelper().<MapLayer, Integer>getDaoFor(MapLayer.class).queryForEq("name", "obszary").isEmpty());
    }

    /** A survey of two vertices left unfinished when the process died; the app started again. */
    private void leaveAnUnfinishedSurveyAndRestart() throws Exception {
        main.findViewById(R.id.map_view_addMeasurement).performClick();
        idle();
        surveyLayersList().performItemClick(null, 0, 0);
        idle();
        toolbarButton(R.drawable.layer_measurement_from_screen_single_point).performClick();
        tapMap(60, 100);
        tapMap(160, 110);
        assertTrue(SurveyToolXmlFileBackup.backupFileExists());

        // the process dies with the survey unfinished (a clean close would drop the backup: it
        // stays on the disk), and the app starts again
        byte[] backup = Files.readAllBytes(SurveyToolXmlFileBackup.getBackupFile().toPath());
        controller.pause().stop().destroy();
        Files.write(SurveyToolXmlFileBackup.getBackupFile().toPath(), backup);
        Field component = MapComponent.class.getDeclaredField("instance");
        component.setAccessible(true);
        component.set(null, null);
        MapComponent.initInstance(main.getApplicationContext());
        controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
        main = controller.get();
        mapView = (MapViewExtended) main.findViewById(R.id.geo_main_mapView);
        SurveyToolFixture.idleUntil(() -> mapLoaded());
    }

    @Test
    public void anUnfinishedSurveyIsOfferedBackWhenTheNextOneStarts() throws Exception {
        leaveAnUnfinishedSurveyAndRestart();

        main.findViewById(R.id.map_view_addMeasurement).performClick();
        idle();
        DialogFragment offer = (DialogFragment) main.getFragmentManager().findFragmentByTag(UnfinishedMeasurementDialog.TAG);
        assertNotNull(offer);
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        SurveyTool tool = mapView.getExecutingSurveyTool();
        assertNotNull(tool);
        // the restored survey has its vertices: it cannot switch layers
        assertFalse(tool.canChangeLayer());
    }

    @Test
    public void decliningTheUnfinishedSurveyDropsItsHalfSavedRow() throws Exception {
        leaveAnUnfinishedSurveyAndRestart();
        // a save cut short leaves the object's row without its geometry
        String guid = new SurveyToolXmlFileBackup().loadFromFile().getGuid();
        Stmt halfSaved = AMLDatabase.getInstance().prepare("INSERT INTO obszary (guid) VALUES (?)");
        try {
            halfSaved.bind(1, guid);
            halfSaved.step();
        } finally {
            halfSaved.close();
        }

        main.findViewById(R.id.map_view_addMeasurement).performClick();
        idle();
        DialogFragment offer = (DialogFragment) main.getFragmentManager().findFragmentByTag(UnfinishedMeasurementDialog.TAG);
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals(0, SurveyToolFixture.count("SELECT COUNT(*) FROM obszary"));
        assertFalse(SurveyToolXmlFileBackup.backupFileExists());
        // a fresh survey is offered the layers
        assertNotNull(main.getFragmentManager().findFragmentByTag("SurveyToolDialog"));
    }

    @Test
    public void drawersSyncExportsTheLayerAndOffersItsClearing() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AMLDatabase.getInstance().exec("INSERT INTO obszary (nazwa, guid, Geometry) VALUES ('a', 'g-1', "
                + "CastToMultiPolygon(GeomFromText('POLYGON((500000 400000, 500100 400000, 500100 400100, 500000 400000))', 2180)))", null);
        main.findViewById(R.id.measuresSync).performClick();
        idle();
        assertTrue(main.getFragmentManager().findFragmentByTag("dialogFragment") instanceof SurveySyncDialog);

        // the layers picked in the sync dialog's export
        main.onExportLayersPicked(new String[]{"obszary"}, false, null);
        File shapes = new File(new File(main.getExternalCacheDir(), "temp"), "shapes");
        SurveyToolFixture.idleUntil(() -> shapes.list() != null && java.util.Arrays.toString(shapes.list()).contains(".zip"));
        assertTrue(java.util.Arrays.toString(shapes.list()), java.util.Arrays.toString(shapes.list()).contains(".zip"));

        main.onLayersToClearPicked(java.util.Collections.singletonList("obszary"));
        SurveyToolFixture.idleUntil(() -> SurveyToolFixture.count("SELECT COUNT(*) FROM obszary") == 0);
        assertEquals(0, SurveyToolFixture.count("SELECT COUNT(*) FROM obszary"));
    }
}
