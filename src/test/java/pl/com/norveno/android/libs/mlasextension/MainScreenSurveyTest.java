/*
 * Drives the main screen under Robolectric the way a person would: button clicks, toolbar items,
 * map taps, dialog buttons and activity results handed back by hand. Each test starts from a fresh
 * process state with one multipolygon survey layer, "obszary", in the opened project. The tests
 * then check database tables, MapLayer rows, started intents and, in the native-graphics tests,
 * pixels of the map's buffer. Private state is read by reflection: the view's loader task, the
 * tile provider's survey layers and the buffer bitmap. startApp must reset the data store before
 * the activity starts and must wait for the map loader before making the layer, since the layer
 * needs the opened store.
 */
package pl.com.norveno.android.libs.mlasextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import android.net.Uri;
import android.widget.ListView;
import org.apache.commons.io.FileUtils;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPopupMenu;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlasextension.activities.ExtAttributeTableActivity;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.filepicker.DownloadFileFromUriActivity;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.amldata.LayerRemover;
import pl.com.norveno.android.libs.mlas.activities.AddVectorFromFileActivity;
import pl.com.norveno.android.libs.mlasextension.activities.CopyMeasurementActivity;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import org.robolectric.shadows.ShadowLocationManager;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.ObjectIdentificationTool;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MonitoringLoginSettingsDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MonitoringTableActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.SaveMonitoringAttribute;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorAttributeM;
import android.bluetooth.BluetoothAdapter;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import pl.com.norveno.android.libs.gps.GpsTestSupport;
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
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * Surveys as a person starts them on the main screen: the "new measurement" button and the map
 * tools toolbar with the measurement layers drawer, and an unfinished survey offered back; and the
 * deletion of a survey layer, which the main screen hosts; and the map following what is done to
 * survey data (drawn natively, in the tests that read the map buffer).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainScreenSurveyTest {

    /**
     * Replaced, with main and mapView, when leaveAnUnfinishedSurveyAndRestart builds a second
     * activity, so closeApp destroys whichever activity is current.
     */
    private ActivityController<MLasProMainActivity> controller;
    private MLasProMainActivity main;
    private MapViewExtended mapView;

    @Before
    public void startApp() throws Exception {
        // a new process has no data store open yet: the map loader opens it
        Field store = AMLDatabase.class.getDeclaredField("mInstance");
        // The field is static, so null is passed as the owner both to read and to write it.
        store.setAccessible(true);
        store.set(null, null);
        Application app = AppStart.freshStart();
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be found at once.
        controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
        main = controller.get();
        mapView = (MapViewExtended) main.findViewById(R.id.geo_main_mapView);
        // Waits for both the map to load and the data store to open; createLayer below writes into
        // that store.
        SurveyToolFixture.idleUntil(() -> mapLoaded(mapView) && AMLDatabase.getInstance() != null);
        assertTrue(MapComponent.getInstance().isInitialized());
        // a survey layer in the opened project, as the layer editor makes it
        SurveyToolFixture.createLayer(app, "obszary", LayerVectorAttributeType.MULTIPOLYGON, "MULTIPOLYGON", true);
        // Every survey a test starts uses the manual source unless the test sets another mode
        // first, as the rangefinder and GPS tests do.
        AppProperties.getInstance().setMeasurementToolLastMode(SurveySourceType.MANUAL.toString());
        // Without this, a backup left by an earlier test could make the "new measurement" button
        // offer an unfinished survey instead of the layers.
        SurveyToolXmlFileBackup.deleteBackupFile();
    }

    @After
    public void closeApp() {
        // Takes the current activity down in lifecycle order so the next test's fresh start does
        // not meet a live one.
        controller.pause().stop().destroy();
    }

    /** The map view's loader has finished (it sets the map's extent last). */
    private static boolean mapLoaded(MapViewBase mapView) throws Exception {
        Field loader = MapViewBase.class.getDeclaredField("loaderTask");
        loader.setAccessible(true);
        // Both must hold: the component initialised and no loader task left on the view. The field
        // is private to MapViewBase and is read from that class.
        return MapComponent.getInstance().isInitialized() && loader.get(mapView) == null;
    }

    private static void idle() {
        // Twenty rounds of the main looper's due work. The clock is not moved, so posts delayed
        // into the future do not run here.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View toolbarButton(int drawable) {
        // The fixture looks for a view in the map whose tag matches this drawable id; the
        // assertion fails the test if there is none.
        View found = SurveyToolFixture.withTag(mapView, drawable);
        assertNotNull("toolbar button " + drawable, found);
        return found;
    }

    /** The map toolbar's button named by this word. */
    private View toolbarButton(String word) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        mapView.getMapToolbar().findViewsWithText(found, word, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The match must be unique: a word found in two content descriptions would make the tap
        // ambiguous, so it fails here instead.
        assertEquals("toolbar button " + word, 1, found.size());
        return found.get(0);
    }

    /** A tap on the item of the open toolbar section with this image. */
    private void clickToolbarItem(int drawable) {
        GridView grid = (GridView) mapView.findViewById(R.id.toolbar_grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ToolbarItem) grid.getAdapter().getItem(i)).imageResId == drawable) {
                // performItemClick with no view, the item's position and id 0 runs the grid's
                // item-click listener as a tap would.
                grid.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        // Reached only when no item in the open section has this image, for example when the wrong
        // section is open.
        throw new AssertionError("no toolbar item " + drawable);
    }

    private void tapMap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The down and the up share the down time t, and the up comes 50 ms later at the same
        // point, so there is no movement between them.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * The layers list of the survey layers dialog, once its layers are listed. (The host's TabHost
     * keeps the tab contents out of the window: the open tab's content is asked for.)
     */
    private ExpandableListView surveyLayersList() throws Exception {
        // Found by its tag; the "new measurement" button and the toolbar item both open it under
        // this tag.
        final DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("SurveyToolDialog");
        assertNotNull(dialog);
        // The tab contents are not in the window's view tree, so the TabHost is found first and
        // then the list is looked for inside the open tab.
        TabHost tabs = SurveyToolFixture.find(dialog.getDialog().getWindow().getDecorView(), TabHost.class);
        final ExpandableListView list = SurveyToolFixture.find(tabs.getCurrentView(), ExpandableListView.class);
        SurveyToolFixture.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    /**
     * A polygon surveyed on the layer picked after the "new measurement" button, its form saved with
     * the name "Uprawa".
     */
    private void surveyAPolygonNamedUprawa() throws Exception {
        main.findViewById(R.id.map_view_addMeasurement).performClick();
        idle();
        // Group 0 is the only layer at this point, "obszary", made in startApp.
        surveyLayersList().performItemClick(null, 0, 0);
        idle();
        SurveyTool tool = mapView.getExecutingSurveyTool();
        assertNotNull(tool);

        // the buttons are named by their words
        toolbarButton("Dodaj punkt").performClick();
        // Three vertices in screen pixels, (60,100), (160,110) and (120,200), give a triangle that
        // has an area.
        tapMap(60, 100);
        tapMap(160, 110);
        tapMap(120, 200);
        toolbarButton("Zapisz").performClick();
        idle();

        // the layer has a visible attribute: its form opens, started by the main screen
        ShadowActivity.IntentForResult form = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SaveSurveyActivity.class.getName(), form.intent.getComponent().getClassName());
        // Request code 123 is the one the main screen expects when the form's result comes back.
        assertEquals(123, form.requestCode);
        ActivityController<SaveSurveyActivity> formController =
                Robolectric.buildActivity(SaveSurveyActivity.class, form.intent).setup();
        SaveSurveyActivity formActivity = formController.get();
        idle();
        // The first row of the attributes list takes the name; the test later reads it from the
        // column nazwa.
        View nameRow = ((LinearLayout) formActivity.findViewById(R.id.attributes_list_view)).getChildAt(0);
        ((EditText) nameRow.findViewById(R.id.survey_attribute_edit_string_value)).setText("Uprawa");
        shadowOf(formActivity).clickMenuItem(R.id.action_save_survey);
        // The save menu item must end with RESULT_OK; anything else means the form refused the
        // input.
        assertEquals(Activity.RESULT_OK, shadowOf(formActivity).getResultCode());
        // The form's result is delivered to the main screen by hand with the original intent, as
        // the system would on the form's finish.
        shadowOf(main).receiveResult(form.intent, Activity.RESULT_OK, shadowOf(formActivity).getResultIntent());
        // The form is destroyed only after its result has been read.
        formController.pause().stop().destroy();
        idle();
    }

    @Test
    public void newMeasurementButtonSurveysAPolygonOnThePickedLayerAndSavesItsForm() throws Exception {
        surveyAPolygonNamedUprawa();

        assertEquals(1, SurveyToolFixture.count("SELECT COUNT(*) FROM obszary"));
        assertEquals("Uprawa", SurveyToolFixture.string("SELECT nazwa FROM obszary"));
        // A positive Area shows the three taps were stored as a real polygon, not as a degenerate
        // ring.
        assertTrue(Double.parseDouble(SurveyToolFixture.string("SELECT Area(Geometry) FROM obszary")) > 0);
        // the saved survey handed back: the tool waits empty on the layer for the next object
        assertTrue(mapView.getExecutingSurveyTool().canChangeLayer());
    }

    @Test
    public void mapToolsToolbarOffersTheSurveyLayersAndTheSurveyManagement() throws Exception {
        // the item runs the registered start-measurement command, which makes sure the multimedia
        // storage is there
        Field storage = MultimediaStorage.class.getDeclaredField("instance");
        storage.setAccessible(true);
        // Clearing the static instance makes the assertion below show that the toolbar item itself
        // creates the storage.
        storage.set(null, null);
        main.findViewById(R.id.toolbar_open_close_map_tools).performClick();
        idle();
        clickToolbarItem(R.drawable.map_add_measurement);
        // One group: "obszary" is the only survey layer yet.
        assertEquals(1, surveyLayersList().getExpandableListAdapter().getGroupCount());
        assertNotNull(MultimediaStorage.getInstance());
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("SurveyToolDialog")).dismiss();
        idle();

        ExpandableListView drawerList = openSurveyDrawer();
        assertEquals(1, drawerList.getExpandableListAdapter().getGroupCount());

        drawerButton("Nowa warstwa pomiarowa").performClick();
        // The editor is started for a result; it is not run here.
        ShadowActivity.IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LayerEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        // the editor makes the layer and reports it: the map draws it from then on
        SurveyToolFixture.createLayer(main, "punkty", LayerVectorAttributeType.POINT, "POINT", false);
        // RESULT_OK with no data is enough for the main screen to reload its survey layers.
        shadowOf(main).receiveResult(editor.intent, Activity.RESULT_OK, null);
        // Waits on the map's own provider, read by reflection, until it lists the new layer.
        SurveyToolFixture.idleUntil(() -> mapsSurveyLayers().contains("punkty"));
        assertTrue(mapsSurveyLayers().contains("punkty"));
        // and the open drawer lists it
        SurveyToolFixture.idleUntil(() -> drawerList.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals(2, drawerList.getExpandableListAdapter().getGroupCount());
    }

    /** The survey management item of the map tools toolbar: the drawer's layers, once listed. */
    private ExpandableListView openSurveyDrawer() throws Exception {
        main.findViewById(R.id.toolbar_open_close_map_tools).performClick();
        idle();
        clickToolbarItem(R.drawable.toolbar_survey_management);
        // (the host draws no frames: the drawer's slide is stepped here)
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_drawer_layout);
        // At most 50 steps of 20 ms of looper time, about one second in all, each followed by
        // computeScroll to move the drawer's slide on.
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(Gravity.END); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        ExpandableListView layers = (ExpandableListView) main.findViewById(R.id.measuresList);
        // The drawer's list fills after it opens, so the test waits until it has at least one
        // group.
        SurveyToolFixture.idleUntil(() -> layers.getExpandableListAdapter().getGroupCount() > 0);
        return layers;
    }

    /** A tap on this button of the first layer's row in the survey management drawer. */
    private void tapTheDrawersFirstLayer(int button) throws Exception {
        ExpandableListView layers = openSurveyDrawer();
        // The adapter builds a new row for group 0 with no view to reuse. Its button is clicked
        // through the listeners the adapter sets on that view, not through the row shown in the
        // list.
        layers.getExpandableListAdapter().getGroupView(0, false, null, layers).findViewById(button).performClick();
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks from the runtime class up through its superclasses and takes the first field so
        // named, so a subclass's field hides one of the same name higher up.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        // Reached only after Object's superclass, null, ends the walk without a match.
        throw new NoSuchFieldException(name);
    }

    /** The map's provider of the survey layers (null while the map has none). */
    private static Object mapsSurveyProvider() throws Exception {
        Object tiles = field(MapComponent.getInstance(), "mainTileProvider");
        // topLayerVectorProvider is read from whatever object mainTileProvider holds, not from
        // MapComponent itself.
        return tiles == null ? null : field(tiles, "topLayerVectorProvider");
    }

    /** The names of the survey layers the map draws. */
    @SuppressWarnings("unchecked")
    private static java.util.List<String> mapsSurveyLayers() throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        Object provider = mapsSurveyProvider();
        if (provider != null) {
            // Unchecked cast: the field is read as a list of MapLayer, and each entry contributes
            // its name.
            for (MapLayer layer : (java.util.List<MapLayer>) field(provider, "measurementLayers")) {
                names.add(layer.getName());
            }
        }
        return names;
    }

    @Test
    public void drawersAttributeButtonOpensTheLayersTable() throws Exception {
        tapTheDrawersFirstLayer(R.id.layers_row_attributes_button);

        ShadowActivity.IntentForResult table = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ExtAttributeTableActivity.class.getName(), table.intent.getComponent().getClassName());
        // The table screen is told which layer's table to show through the "attr_table_name"
        // extra.
        assertEquals("obszary", table.intent.getStringExtra("attr_table_name"));
        // the system finds the screen to start
        assertNotNull(main.getPackageManager().resolveActivity(table.intent, 0));
    }

    @Test
    public void drawersLayerStyleSavedIsDrawnByTheMap() throws Exception {
        ExpandableListView layers = openSurveyDrawer();
        // The layer was made after the map loaded, so the top layers are reloaded before the
        // provider can hold it.
        main.reloadTopLayers();
        SurveyToolFixture.idleUntil(() -> mapsSurveyLayers().contains("obszary"));
        // Kept by reference: after the style result, the check is that a different provider object
        // has replaced it.
        Object drawing = mapsSurveyProvider();
        assertNotNull(drawing);
        layers.getExpandableListAdapter().getGroupView(0, false, null, layers)
                .findViewById(R.id.layers_row_options_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the style item, since the popup is not
        // shown on screen.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.layer_menu_style));

        ShadowActivity.IntentForResult styler = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LayerStyleActivity.class.getName(), styler.intent.getComponent().getClassName());
        // the style saved: the map reads the layers' styles again
        shadowOf(main).receiveResult(styler.intent, Activity.RESULT_OK, null);
        // Compared by identity, so only a new provider, not a change inside the old one, ends the
        // wait.
        SurveyToolFixture.idleUntil(() -> mapsSurveyProvider() != drawing);
        assertTrue(mapsSurveyProvider() != drawing);
        assertTrue(mapsSurveyLayers().contains("obszary"));
    }

    @Test
    public void deletingAMeasurementLayerDropsItsTableAndItsMapLayer() throws Exception {
        MapLayer layer = main.getHelper().<MapLayer, Integer>getDaoFor(MapLayer.class).queryForEq("name", "obszary").get(0);
        DeleteMeasurementLayerFragment dialog = new DeleteMeasurementLayerFragment();
        Bundle args = new Bundle();
        // The dialog takes the MapLayer row's id, not the layer's name, as its argument.
        args.putInt(DeleteMeasurementLayerFragment.MAP_LAYER_ID_PARAM, layer.getId());
        dialog.setArguments(args);
        dialog.show(main.getFragmentManager(), DeleteMeasurementLayerFragment.DIALOG_TAG);
        idle();

        dialog.getView().findViewById(R.id.ok).performClick();
        // The dialog removes itself when the deletion ends, so its absence marks the end of the
        // work.
        SurveyToolFixture.idleUntil(() -> main.getFragmentManager().findFragmentByTag(DeleteMeasurementLayerFragment.DIALOG_TAG) == null);

        assertNull(main.getFragmentManager().findFragmentByTag(DeleteMeasurementLayerFragment.DIALOG_TAG));
        assertFalse(AMLDatabase.getInstance().table_exists("obszary"));
        // Both sides go: the data table is dropped and no MapLayer row keeps the name.
        assertTrue(main.getHelper().<MapLayer, Integer>getDaoFor(MapLayer.class).queryForEq("name", "obszary").isEmpty());
    }

    @Test
    public void aMeasurementLayerDeletionEndingAfterTheAppWasLeftStillEnds() throws Exception {
        MapLayer layer = main.getHelper().<MapLayer, Integer>getDaoFor(MapLayer.class).queryForEq("name", "obszary").get(0);
        DeleteMeasurementLayerFragment dialog = new DeleteMeasurementLayerFragment();
        Bundle args = new Bundle();
        args.putInt(DeleteMeasurementLayerFragment.MAP_LAYER_ID_PARAM, layer.getId());
        dialog.setArguments(args);
        dialog.show(main.getFragmentManager(), DeleteMeasurementLayerFragment.DIALOG_TAG);
        idle();

        dialog.getView().findViewById(R.id.ok).performClick();
        // the person leaves the app while the layer is deleted
        controller.pause().stop().saveInstanceState(new Bundle());
        SurveyToolFixture.idleUntil(() -> main.getFragmentManager().findFragmentByTag(DeleteMeasurementLayerFragment.DIALOG_TAG) == null);
        // Brought back to the front after the work ended, where the dialog must already be gone.
        controller.restart().resume();
        idle();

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
        // The single-point-from-screen source: each tap below adds one vertex and updates the
        // backup file.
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
        // The static MapComponent is cleared and initialised again, as a new process would, so the
        // map does not carry over the dead one's state.
        component.set(null, null);
        MapComponent.initInstance(main.getApplicationContext());
        controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
        main = controller.get();
        mapView = (MapViewExtended) main.findViewById(R.id.geo_main_mapView);
        // The data store is not reset this time, so only the map load is waited for.
        SurveyToolFixture.idleUntil(() -> mapLoaded(mapView));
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
            // A single step runs the insert; the statement is closed in finally even if binding or
            // stepping throws.
            halfSaved.step();
        } finally {
            halfSaved.close();
        }

        main.findViewById(R.id.map_view_addMeasurement).performClick();
        idle();
        DialogFragment offer = (DialogFragment) main.getFragmentManager().findFragmentByTag(UnfinishedMeasurementDialog.TAG);
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // Zero rows: declining removed the geometry-less row that carried the backup's guid.
        assertEquals(0, SurveyToolFixture.count("SELECT COUNT(*) FROM obszary"));
        // The backup is deleted too, so the offer does not come back at the next start.
        assertFalse(SurveyToolXmlFileBackup.backupFileExists());
        // a fresh survey is offered the layers
        assertNotNull(main.getFragmentManager().findFragmentByTag("SurveyToolDialog"));
    }

    @Test
    public void drawersSyncExportsTheLayerAndOffersItsClearing() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One polygon row, so the export below has data to write and the clearing has a row to
        // remove.
        AMLDatabase.getInstance().exec("INSERT INTO obszary (nazwa, guid, Geometry) VALUES ('a', 'g-1', "
                + "CastToMultiPolygon(GeomFromText('POLYGON((500000 400000, 500100 400000, 500100 400100, 500000 400000))', 2180)))", null);
        main.findViewById(R.id.measuresSync).performClick();
        idle();
        // The sync dialog is shown under the tag "dialogFragment".
        assertTrue(main.getFragmentManager().findFragmentByTag("dialogFragment") instanceof SurveySyncDialog);

        // the layers picked in the sync dialog's export
        main.onExportLayersPicked(new String[]{"obszary"}, false, null);
        File shapes = new File(new File(main.getExternalCacheDir(), "temp"), "shapes");
        // The export writes into the cache's temp/shapes folder; any name there containing ".zip"
        // ends the wait.
        SurveyToolFixture.idleUntil(() -> shapes.list() != null && java.util.Arrays.toString(shapes.list()).contains(".zip"));
        // The folder's listing is the assertion message, so a failure shows what was written.
        assertTrue(java.util.Arrays.toString(shapes.list()), java.util.Arrays.toString(shapes.list()).contains(".zip"));

        // The clearing callback, called directly: it empties the layer's table in the background,
        // hence the wait.
        main.onLayersToClearPicked(java.util.Collections.singletonList("obszary"));
        SurveyToolFixture.idleUntil(() -> SurveyToolFixture.count("SELECT COUNT(*) FROM obszary") == 0);
        assertEquals(0, SurveyToolFixture.count("SELECT COUNT(*) FROM obszary"));
    }

    @Test
    public void drawersSyncImportWithoutTheMonitoringLoginSaysSoAndOpensTheLogin() throws Exception {
        drawerButton("Synchronizuj").performClick();
        idle();
        Dialog sync = ((DialogFragment) main.getFragmentManager().findFragmentByTag("dialogFragment")).getDialog();
        ((ListView) sync.findViewById(R.id.data_dialog_list)).performItemClick(null, 0, 0);
        idle();

        // With no monitoring login stored by the fresh start, a toast with this text is expected.
        assertEquals("Uzupełnij dane logowania do serwera monitoringu", ShadowToast.getTextOfLatestToast());
        assertNotNull(main.getFragmentManager().findFragmentByTag(MonitoringLoginSettingsDialog.TAG));
    }

    /** The survey drawer's button named by this word. */
    private View drawerButton(String word) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Searched only inside the survey drawer, so a button with the same word elsewhere on the
        // screen does not count.
        main.findViewById(R.id.main_measurement_drawer).findViewsWithText(found, word, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals("drawer button " + word, 1, found.size());
        return found.get(0);
    }

    /** A tap on the entry of the drawer's "add" list with this title. */
    private void pickDrawerAddEntry(int title) {
        main.findViewById(R.id.measuresAddFromFile).performClick();
        idle();
        // The "add" button opens an alert dialog whose list items are ActionItem entries, matched
        // below by their title resource.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (((ActionItem) entries.getAdapter().getItem(i)).titleResource == title) {
                entries.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        // Reached when no entry has this title.
        throw new AssertionError("no entry " + title);
    }

    @Test
    public void drawersAddFromFileHandsTheFileTheSystemPickerGaveToTheShpImport() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        pickDrawerAddEntry(R.string.measurement_drawer_add_new_from_file);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The system's document picker is asked for through ACTION_OPEN_DOCUMENT; it is not run,
        // its result is handed back below.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());

        // the system picker hands a file over; the app copies it into its cache, then imports it
        File picked = new File(main.getExternalCacheDir(), "drogi.zip");
        // Four bytes so that the file exists and has content; the import itself is not run in this
        // test.
        Files.write(picked.toPath(), new byte[]{'P', 'K', 5, 6});
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked Uri goes first to DownloadFileFromUriActivity, which is asked to copy it.
        ShadowActivity.IntentForResult copy = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DownloadFileFromUriActivity.class.getName(), copy.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(copy.intent, Activity.RESULT_OK,
                new Intent().putExtra(DownloadFileFromUriActivity.DOWNLOADED_FILE_RESULT_KEY, picked));
        idle();

        ShadowActivity.IntentForResult importer = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddVectorFromFileActivity.class.getName(), importer.intent.getComponent().getClassName());
        // The importer gets the copied file's absolute path in the "selected_File_Name" extra.
        assertEquals(picked.getAbsolutePath(), importer.intent.getStringExtra("selected_File_Name"));
        // The default given is true, so reading false shows the main screen set isReadOnly to
        // false itself.
        assertFalse(importer.intent.getBooleanExtra("isReadOnly", true));
    }

    @Test
    public void drawersAddListCopiesTheSurveyLayersOfAnotherProject() throws Exception {
        // another project in the same reference system holds the layer this project then loses
        File project = new File(AppProperties.getInstance().getBaseFilePath());
        // The copy is taken while the project still holds the layer, so "inny" keeps it after the
        // removal below.
        FileUtils.copyDirectory(project, new File(project.getParentFile(), "inny"));
        MapLayer layer = main.getHelper().<MapLayer, Integer>getDaoFor(MapLayer.class).queryForEq("name", "obszary").get(0);
        QueryHelper.getLayerData(main.getHelper(), layer.getLayer());
        // Removes the layer from the open project only; the copy on disk keeps it.
        new LayerRemover().removeVectorLayer(main.getHelper(), layer, true);
        assertFalse(AMLDatabase.getInstance().table_exists("obszary"));

        pickDrawerAddEntry(R.string.measurement_drawer_copy_from_project);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CopyMeasurementActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The copy screen is started with its own request code, which the main screen matches when
        // the result comes back.
        assertEquals(CopyMeasurementActivity.MEASURE_LAYER_COPY_REQUEST, picker.requestCode);
        ActivityController<CopyMeasurementActivity> projects =
                Robolectric.buildActivity(CopyMeasurementActivity.class, picker.intent).setup();
        ListView list = (ListView) projects.get().findViewById(R.id.projects_list);
        // Waits for a list of exactly one project whose layer count has been filled in; the open
        // project is not among them.
        SurveyToolFixture.idleUntil(() -> list.getAdapter().getCount() == 1
                && ((CopyMeasurementActivity.ProjectItem) list.getAdapter().getItem(0)).getNumberOfLayers() > 0);
        assertEquals("inny", ((CopyMeasurementActivity.ProjectItem) list.getAdapter().getItem(0)).name);
        // Picking "inny" copies its survey layers into the open project and finishes the screen.
        list.performItemClick(null, 0, 0);
        SurveyToolFixture.idleUntil(() -> projects.get().isFinishing());

        assertTrue(projects.get().isFinishing());
        assertTrue(AMLDatabase.getInstance().table_exists("obszary"));
        // Exactly one MapLayer row named "obszary": the copy restored the layer without making it
        // twice.
        assertEquals(1, main.getHelper().<MapLayer, Integer>getDaoFor(MapLayer.class).queryForEq("name", "obszary").size());
        projects.pause().stop().destroy();
    }

    /** The "new measurement" button, then the layer picked in the survey layers dialog. */
    private void startSurveyOn(String layer) throws Exception {
        main.findViewById(R.id.map_view_addMeasurement).performClick();
        idle();
        ExpandableListView layers = surveyLayersList();
        for (int i = 0; i < layers.getExpandableListAdapter().getGroupCount(); i++) {
            // The group's ActionItem tag holds the layer's name, which is matched here.
            if (layer.equals(((ActionItem) layers.getExpandableListAdapter().getGroup(i)).getTag())) {
                // There is no break, so every group whose tag matches is clicked.
                layers.performItemClick(null, i, 0);
            }
        }
        idle();
        // Fails here if no group matched, since no click started a tool.
        assertNotNull(mapView.getExecutingSurveyTool());
    }

    @Test
    public void rangefinderSourcePlacesTheShotFromTheBasePointPickedOnTheScreen() throws Exception {
        // A point layer, so one rangefinder shot makes the whole object.
        SurveyToolFixture.createLayer(main, "punkty", LayerVectorAttributeType.POINT, "POINT", false);
        AppProperties.getInstance().setMeasurementToolLastMode(SurveySourceType.RANGEFINDER.toString());
        // the paired rangefinder the settings picked, and its serial port
        String address = "00:11:22:33:44:66";
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The adapter must be on, with the device among its bonded ones, for the settings' choice
        // to be found.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(address)));
        AppProperties.getInstance().setMeasurementToolLastRangeFinderAddress(address);
        // Bytes written to this stream are what the app reads from the device's socket.
        OutputStream rangefinder = shadowOf(adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();

        startSurveyOn("punkty");
        // The base-point source: the next map tap sets the point the shot is measured from.
        toolbarButton(R.drawable.layer_measurement_from_screen_base_point_ext).performClick();
        tapMap(160, 200);
        // The same screen point turned into map coordinates, to compare the result with.
        MapPoint base = MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(160, 200);
        toolbarButton(R.drawable.layer_measurement_rangefinder_single_point).performClick();
        // a shot of 40 ft (12.192 m) at an azimuth of 90 degrees
        rangefinder.write((GpsTestSupport.nmea("PLTIT,HV,40.0,F,90.0,D,0.0,D,40.0,F") + "\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        // The point has arrived once the tool can no longer change layer.
        SurveyToolFixture.idleUntil(() -> !mapView.getExecutingSurveyTool().canChangeLayer());
        toolbarButton(R.drawable.layer_measurement_apply).performClick();
        idle();
        // The listener is stopped before the asserts and the teardown.
        MapComponent.getInstance().getRangefinderComponent().stopRangefinderListener();

        assertEquals(1, SurveyToolFixture.count("SELECT COUNT(*) FROM punkty"));
        // Worked case: 40 ft times 0.3048 is 12.192 m. At an azimuth of 90 degrees all of it goes
        // to x and none to y, so y is unchanged; tolerance 0.01.
        assertEquals(base.x + 12.192, Double.parseDouble(SurveyToolFixture.string("SELECT X(Geometry) FROM punkty")), 0.01);
        assertEquals(base.y, Double.parseDouble(SurveyToolFixture.string("SELECT Y(Geometry) FROM punkty")), 0.01);
    }

    @Test
    public void gpsSourceTakesTheFixAsThePointOfAPointLayer() throws Exception {
        SurveyToolFixture.createLayer(main, "punkty", LayerVectorAttributeType.POINT, "POINT", false);
        AppProperties.getInstance().setMeasurementToolLastMode(SurveySourceType.GPS.toString());
        // the GPS on: the person allows the location, the host binds the app to its GPS service
        Application app = main.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Binding to GPSService returns the binder of a GPSService that Robolectric has set up, so
        // the host's bind succeeds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GPSService.class),
                new ComponentName(app, GPSService.class), Robolectric.setupService(GPSService.class).onBind(null));
        // The map's GPS button starts the listening that the fixes below feed.
        mapView.findViewById(R.id.map_view_gpsButton).performClick();
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GpsMapComponent gps = MapComponent.getInstance().getGpsComponent();
        // Fixes are fed until the GPS component holds its first packet, before a survey is
        // started.
        feedFixUntil(location, () -> gps.getLastGpsPacket() != null);

        startSurveyOn("punkty");
        // The GPS single-point source takes the next fix as the point.
        toolbarButton(R.drawable.layer_measurement_gps_single_point_ext).performClick();
        // The same fix is fed until the tool has taken it as its vertex.
        feedFixUntil(location, () -> !mapView.getExecutingSurveyTool().canChangeLayer());
        toolbarButton(R.drawable.layer_measurement_apply).performClick();
        idle();

        assertEquals(1, SurveyToolFixture.count("SELECT COUNT(*) FROM punkty"));
        // the fix (shifted to the project's datum) in PL-1992
        assertEquals(637253.0, Double.parseDouble(SurveyToolFixture.string("SELECT X(Geometry) FROM punkty")), 1.0);
        assertEquals(461197.0, Double.parseDouble(SurveyToolFixture.string("SELECT Y(Geometry) FROM punkty")), 1.0);
    }

    /** Fixes at 52 N 21 E from the device's receiver, with the clock moved on, until the condition holds. */
    private static void feedFixUntil(ShadowLocationManager location, SurveyToolFixture.Condition condition) throws Exception {
        String gga = "GNGGA,101500.00,5200.00000,N,02100.00000,E,1,12,0.6,110.2,M,33.9,M,,";
        // The NMEA checksum: the XOR of every character between '$' and '*', printed as two hex
        // digits.
        int sum = 0;
        for (char c : gga.toCharArray()) {
            sum ^= c;
        }
        // Up to 30 s of real time in all.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            // Each round sends the full sentence with its checksum, stamped with the wall clock,
            // then moves the looper clock on 50 ms and sleeps 10 ms.
            location.simulateNmeaMessage(String.format("$%s*%02X", gga, sum), System.currentTimeMillis());
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Fails the test if the 30 s ran out before the condition held.
        assertTrue(condition.holds());
    }

    /**
     * The polygon "Uprawa" (guid g-1) under the map's view, identified with the forest tools' tap:
     * its row in the information dialog.
     */
    private View identifyTheSurveyedPolygon() throws Exception {
        // the map shows a forest stand's surroundings; the stand reaches far beyond them
        MapComponent.getInstance().setMapExtent(new MapExtent(500400, 400400, 500600, 400600), -1);
        // Lets the new extent settle before the polygon is put under it.
        idle();
        insertAPolygonOverTheView();
        return identifyTheObjectAtTheTap();
    }

    /** The polygon "Uprawa" (guid g-1) reaching far beyond the map's view around (150, 200). */
    private static void insertAPolygonOverTheView() throws Exception {
        MapPoint c = MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(150, 200);
        // A square 100000 map units on a side, centred on the map point under (150,200): for a
        // centre of (500500, 400500) its corners run from (450500, 350500) to (550500, 450500),
        // and the first corner closes the ring.
        String ring = (c.x - 50000) + " " + (c.y - 50000) + ", " + (c.x + 50000) + " " + (c.y - 50000) + ", "
                + (c.x + 50000) + " " + (c.y + 50000) + ", " + (c.x - 50000) + " " + (c.y + 50000) + ", "
                + (c.x - 50000) + " " + (c.y - 50000);
        AMLDatabase.getInstance().exec("INSERT INTO obszary (nazwa, guid, Geometry) VALUES ('Uprawa', 'g-1', "
                + "CastToMultiPolygon(GeomFromText('POLYGON((" + ring + "))', 2180)))", null);
    }

    /** The one object at (150, 200) identified with the forest tools' tap: its row in the information dialog. */
    private View identifyTheObjectAtTheTap() throws Exception {
        main.findViewById(R.id.toolbar_open_close_forest_tools).performClick();
        idle();
        // The identify item of the forest tools section; the next map tap identifies the objects
        // under it.
        clickToolbarItem(R.drawable.toolbar_identify_objects);
        tapMap(150, 200);
        // The information dialog appears under INFO_DIALOG_TAG when identification ends, which
        // runs in the background, hence the wait.
        SurveyToolFixture.idleUntil(() -> main.getFragmentManager().findFragmentByTag(ObjectIdentificationTool.INFO_DIALOG_TAG) != null);
        IdentifiedObjectsInfoDialog info = (IdentifiedObjectsInfoDialog) main.getFragmentManager()
                .findFragmentByTag(ObjectIdentificationTool.INFO_DIALOG_TAG);
        assertNotNull(info);
        idle();
        ExpandableListView objects = (ExpandableListView) info.getDialog().findViewById(R.id.identification_ExpandableList);
        // Exactly one group: only the polygon lies under (150,200).
        assertEquals(1, objects.getExpandableListAdapter().getGroupCount());
        // A new row view for group 0, whose buttons act on the identified object.
        return objects.getExpandableListAdapter().getGroupView(0, false, null, objects);
    }

    /** The identified object's removal, confirmed, until the layer is empty. */
    private static void removeFromItsInformation(View object) throws Exception {
        object.findViewById(R.id.identification_group_remove).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal runs in the background, so the test waits until the table is empty.
        SurveyToolFixture.idleUntil(() -> SurveyToolFixture.count("SELECT COUNT(*) FROM obszary") == 0);
    }

    @Test
    public void identifiedSurveyObjectIsListedAndRemovedFromItsInformation() throws Exception {
        View object = identifyTheSurveyedPolygon();

        removeFromItsInformation(object);
        assertEquals(0, SurveyToolFixture.count("SELECT COUNT(*) FROM obszary"));
    }

    @Test
    public void identifiedMonitoringObjectTakesANewObservation() throws Exception {
        // a monitoring layer: its observations table and their attributes
        AMLDatabase.getInstance().exec("CREATE TABLE obszary_m (UUID_ TEXT, UUID2 TEXT, STAN TEXT)", null);
        LayerVector vector = main.getHelper().<LayerVector, Integer>getDaoFor(LayerVector.class)
                .queryForEq("data_table_name", "obszary").get(0);
        // Order keys run 1, 2, 3 in the column order given.
        int order = 1;
        for (String column : new String[]{"UUID_", "UUID2", "STAN"}) {
            LayerVectorAttributeM attr = new LayerVectorAttributeM();
            attr.setLayerVector(vector);
            attr.setName(column.equals("STAN") ? "Stan" : column);
            attr.setColumnName(column);
            attr.setType("STRING");
            attr.setLength(40);
            attr.setOrderKey(order++);
            // STAN is the only attribute set visible, so the form shows it as its first row, which
            // the test fills below.
            attr.setVisible(column.equals("STAN"));
            main.getHelper().<LayerVectorAttributeM, Integer>getDaoFor(LayerVectorAttributeM.class).create(attr);
        }
        View object = identifyTheSurveyedPolygon();

        object.findViewById(R.id.identification_group_edit_m).performClick();
        // The monitoring table is started without a result, so it is built from the last started
        // intent.
        Intent table = shadowOf(main).getNextStartedActivity();
        assertEquals(MonitoringTableActivity.class.getName(), table.getComponent().getClassName());
        ActivityController<MonitoringTableActivity> tableController =
                Robolectric.buildActivity(MonitoringTableActivity.class, table).setup();
        // The table's add button starts the observation form, again built from its intent.
        tableController.get().findViewById(R.id.monitoring_table_add).performClick();
        Intent form = shadowOf(tableController.get()).getNextStartedActivity();
        ActivityController<SaveMonitoringAttribute> formController =
                Robolectric.buildActivity(SaveMonitoringAttribute.class, form).setup();
        SaveMonitoringAttribute formActivity = formController.get();
        idle();
        View stateRow = ((LinearLayout) formActivity.findViewById(R.id.attributes_list_view)).getChildAt(0);
        ((EditText) stateRow.findViewById(R.id.survey_attribute_edit_string_value)).setText("zajete");
        shadowOf(formActivity).clickMenuItem(R.id.action_save_survey);
        formController.pause().stop().destroy();
        tableController.pause().stop().destroy();

        // The new observation's row carries the polygon's guid, g-1, in UUID_ and the value typed
        // into STAN.
        assertEquals("zajete", SurveyToolFixture.string("SELECT STAN FROM obszary_m WHERE UUID_ = 'g-1'"));
    }

    // The map follows what a person does to survey data: a saved survey shows; a removed object, a
    // deleted, hidden or cleared layer no longer do. (The host draws the frames; the map buffer is read.)

    /** One frame the host draws. */
    private void draw() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        // The whole decor is drawn into a bitmap that is thrown away; the map's own buffer is read
        // instead.
        View decor = main.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The map buffer's pixel once the host has drawn frames until the condition holds (or 10 s). */
    private int pixel(int x, int y, java.util.function.IntPredicate until) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Frames are drawn, up to 10 s of real time, until the buffer's pixel passes the test.
        while (!until.test(mapBuffer().getPixel(x, y)) && System.currentTimeMillis() < end) {
            draw();
            Thread.sleep(10);
        }
        // Returned whether or not the test passed, so callers assert on the value.
        return mapBuffer().getPixel(x, y);
    }

    private static Bitmap mapBuffer() throws Exception {
        // The private mapBufferBmp field of MapComponent, found by the hierarchy walk in field.
        return (Bitmap) field(MapComponent.getInstance(), "mapBufferBmp");
    }

    /**
     * The map over a forest stand's surroundings, the survey layer (made after the map loaded) read
     * again, as the host draws it for a second: the map's pixel at (x, y).
     */
    private int surroundingsDrawn(int x, int y) throws Exception {
        main.reloadTopLayers();
        // Moved to the same extent as in the identification helpers, so the polygon inserted later
        // covers the view.
        MapComponent.getInstance().setMapExtent(new MapExtent(500400, 400400, 500600, 400600), -1);
        // Twenty frames of 50 ms of looper time each, with no condition, then the pixel as it
        // stands.
        for (int i = 0; i < 20; i++) {
            draw();
            Thread.sleep(10);
        }
        return mapBuffer().getPixel(x, y);
    }

    /**
     * The surroundings drawn, then a polygon "Uprawa" far around the map's view drawn over the whole
     * map: the background's colour at (150, 200).
     */
    private int aPolygonDrawnOverTheSurroundings() throws Exception {
        // Taken before the polygon exists, as the colour the map shows without it.
        int background = surroundingsDrawn(150, 200);
        insertAPolygonOverTheView();
        main.reloadTopLayers();
        // The polygon must change the pixel after the reload; the removal tests then wait for it
        // to come back.
        assertNotEquals(background, pixel(150, 200, c -> c != background));
        return background;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedSurveyPolygonIsDrawnWithoutARestart() throws Exception {
        int background = surroundingsDrawn(110, 140);
        // The drawn survey is saved after the background is read, so any change at (110,140) comes
        // from the saved polygon.
        surveyAPolygonNamedUprawa();
        assertEquals(1, SurveyToolFixture.count("SELECT COUNT(*) FROM obszary"));

        // inside the saved polygon, away from the tool's own drawing (it waits empty for the next)
        assertNotEquals(background, pixel(110, 140, c -> c != background));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lineBetweenTheSurveyedVerticesIsDrawnInTheToolsColour() throws Exception {
        startSurveyOn("obszary");
        toolbarButton("Dodaj punkt").performClick();
        tapMap(60, 100);
        // Two vertices at the same height make a horizontal line at y 100 from x 60 to x 160.
        tapMap(160, 100);

        Bitmap drawn = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        // The map view itself is drawn into a new bitmap, so the tool's drawing is read without
        // the buffered frames.
        mapView.draw(new Canvas(drawn));
        // (85,100) is on the line, 25 px from the first vertex.
        assertEquals(Color.RED, drawn.getPixel(85, 100));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void objectRemovedFromItsInformationLeavesTheMap() throws Exception {
        int background = aPolygonDrawnOverTheSurroundings();

        removeFromItsInformation(identifyTheObjectAtTheTap());
        // the identification's highlight goes with its tool
        main.onBackPressed();
        idle();

        // Back to the background colour at the same pixel once the object and the highlight are
        // gone.
        assertEquals(background, pixel(150, 200, c -> c == background));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void layerDeletedInTheDrawerLeavesTheMap() throws Exception {
        int background = aPolygonDrawnOverTheSurroundings();
        deleteTheDrawersFirstLayer();

        // Back to the background once the layer is deleted through the drawer.
        assertEquals(background, pixel(150, 200, c -> c == background));
    }

    /** The drawer's first layer deleted through its options, the deletion confirmed. */
    private void deleteTheDrawersFirstLayer() throws Exception {
        tapTheDrawersFirstLayer(R.id.layers_row_options_button);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the delete item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.layer_menu_delete));
        idle();
        DeleteMeasurementLayerFragment dialog = (DeleteMeasurementLayerFragment) main.getFragmentManager()
                .findFragmentByTag("deleteMeasurementFragment");
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.ok).performClick();
        // The deletion ends when the table is dropped.
        SurveyToolFixture.idleUntil(() -> !AMLDatabase.getInstance().table_exists("obszary"));
    }

    @Test
    public void layerDeletedInTheDrawerLeavesTheOpenDrawersList() throws Exception {
        deleteTheDrawersFirstLayer();

        ExpandableListView drawerList = (ExpandableListView) main.findViewById(R.id.measuresList);
        // The drawer stays open after the deletion and must drop the layer from its list without
        // being reopened.
        SurveyToolFixture.idleUntil(() -> drawerList.getExpandableListAdapter().getGroupCount() == 0);
        assertEquals(0, drawerList.getExpandableListAdapter().getGroupCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void layerHiddenInTheDrawerLeavesTheMap() throws Exception {
        int background = aPolygonDrawnOverTheSurroundings();
        // The row's selection toggle hides the layer on the map.
        tapTheDrawersFirstLayer(R.id.layers_row_isSelected);

        assertEquals(background, pixel(150, 200, c -> c == background));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void layerClearedFromTheSettingsDataDialogLeavesTheMap() throws Exception {
        int background = aPolygonDrawnOverTheSurroundings();
        shadowOf(main).clickMenuItem(R.id.map_menu_settings);
        // The settings screen is started for a result and not run; its data dialog's work is done
        // below by hand.
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        // the data dialog's removal of the surveys empties the layer; the settings screen flags it
        AMLDatabase.getInstance().exec("DELETE FROM obszary", null);
        Intent result = new Intent();
        // The flag set under the CLEAR_MEASUREMENTS key is what tells the main screen that the
        // surveys were cleared.
        result.putExtra(SettingsActivity.BundleResultsTypes.CLEAR_MEASUREMENTS.toString(), true);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, result);

        // Back to the background: the main screen read the flag and stopped drawing the emptied
        // layer.
        assertEquals(background, pixel(150, 200, c -> c == background));
    }
}
