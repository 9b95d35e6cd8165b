package pl.com.norveno.android.libs.mlasextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import java.lang.reflect.Field;
import java.time.Duration;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import android.app.DialogFragment;
import android.widget.TabHost;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.DeleteMeasurementLayerFragment;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.ObjectIdentificationTool;
import pl.com.norveno.android.libs.mlasextension.maptools.SurveyToolFixture;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolXmlFileBackup;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceType;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * The map follows what a person does to survey data from the main screen: a saved survey shows;
 * a removed object, a deleted, hidden or cleared layer no longer do. (The host draws the frames;
 * the map buffer is read.)
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurveyOnTheMapFromStartTest {

    private ActivityController<MLasProMainActivity> controller;
    private MLasProMainActivity main;
    private MapViewExtended mapView;

    @Before
    public void startApp() throws Exception {
        Field store = AMLDatabase.class.getDeclaredField("mInstance");
        store.setAccessible(true);
        store.set(null, null);
        AppStart.freshStart();
        controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
        main = controller.get();
        mapView = (MapViewExtended) main.findViewById(R.id.geo_main_mapView);
        SurveyToolFixture.idleUntil(() -> mapLoaded() && AMLDatabase.getInstance() != null);
        // a survey layer, as the layer editor makes it and reports it to the main screen
        SurveyToolFixture.createLayer(main, "obszary", LayerVectorAttributeType.MULTIPOLYGON, "MULTIPOLYGON", true);
        main.reloadTopLayers();
        AppProperties.getInstance().setMeasurementToolLastMode(SurveySourceType.MANUAL.toString());
        SurveyToolXmlFileBackup.deleteBackupFile();
        // a forest stand's surroundings
        MapComponent.getInstance().setMapExtent(new MapExtent(500400, 400400, 500600, 400600), -1);
        draw();
    }

    @After
    public void closeApp() {
        controller.pause().stop().destroy();
    }

    private boolean mapLoaded() throws Exception {
        Field loader = MapViewBase.class.getDeclaredField("loaderTask");
        loader.setAccessible(true);
        return MapComponent.getInstance().isInitialized() && loader.get(mapView) == null;
    }

    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** one frame the host draws */
    private void draw() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View decor = main.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The map buffer's pixel once the host has drawn frames until the condition holds (or 10 s). */
    private int pixel(int x, int y, java.util.function.IntPredicate until) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!until.test(mapBuffer().getPixel(x, y)) && System.currentTimeMillis() < end) {
            draw();
            Thread.sleep(10);
        }
        return mapBuffer().getPixel(x, y);
    }

    private static Bitmap mapBuffer() throws Exception {
        Field buffer = MapComponent.class.getDeclaredField("mapBufferBmp");
        buffer.setAccessible(true);
        return (Bitmap) buffer.get(MapComponent.getInstance());
    }

    private void tapMap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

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

    /** A polygon "Uprawa" far around the map's view, drawn over the whole map: the drawn colour. */
    private int aDrawnPolygonOverTheView(int background) throws Exception {
        String ring = "490000 390000, 510000 390000, 510000 410000, 490000 410000, 490000 390000";
        AMLDatabase.getInstance().exec("INSERT INTO obszary (nazwa, guid, Geometry) VALUES ('Uprawa', 'g-1', "
                + "CastToMultiPolygon(GeomFromText('POLYGON((" + ring + "))', 2180)))", null);
        main.reloadTopLayers();
        int drawn = pixel(150, 200, c -> c != background);
        assertNotEquals(background, drawn);
        return drawn;
    }

    /** The measurement layers drawer, opened from the map tools toolbar: its layers, once listed. */
    private ExpandableListView openSurveyDrawer() throws Exception {
        main.findViewById(R.id.toolbar_open_close_map_tools).performClick();
        idle();
        clickToolbarItem(R.drawable.toolbar_survey_management);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_drawer_layout);
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(Gravity.END); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        ExpandableListView layers = (ExpandableListView) main.findViewById(R.id.measuresList);
        SurveyToolFixture.idleUntil(() -> layers.getExpandableListAdapter().getGroupCount() > 0);
        return layers;
    }

    @Test
    public void savedSurveyPolygonIsDrawnWithoutARestart() throws Exception {
        int background = pixel(110, 140, c -> false);
        main.findViewById(R.id.map_view_addMeasurement).performClick();
        idle();
        DialogFragment picker = (DialogFragment) main.getFragmentManager().findFragmentByTag("SurveyToolDialog");
        TabHost tabs = SurveyToolFixture.find(picker.getDialog().getWindow().getDecorView(), TabHost.class);
        ExpandableListView list = SurveyToolFixture.find(tabs.getCurrentView(), ExpandableListView.class);
        SurveyToolFixture.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        list.performItemClick(null, 0, 0);
        idle();
        SurveyToolFixture.withTag(mapView, R.drawable.layer_measurement_from_screen_single_point).performClick();
        tapMap(60, 100);
        tapMap(160, 110);
        tapMap(120, 200);
        SurveyToolFixture.withTag(mapView, R.drawable.layer_measurement_apply).performClick();
        idle();
        ShadowActivity.IntentForResult form = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<SaveSurveyActivity> formController =
                Robolectric.buildActivity(SaveSurveyActivity.class, form.intent).setup();
        SaveSurveyActivity formActivity = formController.get();
        idle();
        View nameRow = ((LinearLayout) formActivity.findViewById(R.id.attributes_list_view)).getChildAt(0);
        ((EditText) nameRow.findViewById(R.id.survey_attribute_edit_string_value)).setText("Uprawa");
        shadowOf(formActivity).clickMenuItem(R.id.action_save_survey);
        shadowOf(main).receiveResult(form.intent, Activity.RESULT_OK, shadowOf(formActivity).getResultIntent());
        formController.pause().stop().destroy();
        idle();
        assertEquals(1, SurveyToolFixture.count("SELECT COUNT(*) FROM obszary"));

        // inside the saved polygon, away from the tool's own drawing (it waits empty for the next)
        assertNotEquals(background, pixel(110, 140, c -> c != background));
    }

    @Test
    public void objectRemovedFromItsInformationLeavesTheMap() throws Exception {
        int background = pixel(150, 200, c -> false);
        int drawn = aDrawnPolygonOverTheView(background);

        main.findViewById(R.id.toolbar_open_close_forest_tools).performClick();
        idle();
        clickToolbarItem(R.drawable.toolbar_identify_objects);
        tapMap(150, 200);
        SurveyToolFixture.idleUntil(() -> main.getFragmentManager().findFragmentByTag(ObjectIdentificationTool.INFO_DIALOG_TAG) != null);
        IdentifiedObjectsInfoDialog info = (IdentifiedObjectsInfoDialog) main.getFragmentManager()
                .findFragmentByTag(ObjectIdentificationTool.INFO_DIALOG_TAG);
        idle();
        ExpandableListView objects = (ExpandableListView) info.getDialog().findViewById(R.id.identification_ExpandableList);
        objects.getExpandableListAdapter().getGroupView(0, false, null, objects)
                .findViewById(R.id.identification_group_remove).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SurveyToolFixture.idleUntil(() -> SurveyToolFixture.count("SELECT COUNT(*) FROM obszary") == 0);
        // the identification's highlight goes with its tool
        main.onBackPressed();
        idle();

        assertEquals(background, pixel(150, 200, c -> c == background));
    }

    @Test
    public void layerDeletedInTheDrawerLeavesTheMap() throws Exception {
        int background = pixel(150, 200, c -> false);
        int drawn = aDrawnPolygonOverTheView(background);
        ExpandableListView layers = openSurveyDrawer();
        layers.getExpandableListAdapter().getGroupView(0, false, null, layers)
                .findViewById(R.id.layers_row_options_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.layer_menu_delete));
        idle();
        DeleteMeasurementLayerFragment dialog = (DeleteMeasurementLayerFragment) main.getFragmentManager()
                .findFragmentByTag("deleteMeasurementFragment");
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.ok).performClick();
        SurveyToolFixture.idleUntil(() -> !AMLDatabase.getInstance().table_exists("obszary"));

        assertEquals(background, pixel(150, 200, c -> c == background));
    }

    @Test
    public void layerHiddenInTheDrawerLeavesTheMap() throws Exception {
        int background = pixel(150, 200, c -> false);
        int drawn = aDrawnPolygonOverTheView(background);
        ExpandableListView layers = openSurveyDrawer();
        layers.getExpandableListAdapter().getGroupView(0, false, null, layers)
                .findViewById(R.id.layers_row_isSelected).performClick();

        assertEquals(background, pixel(150, 200, c -> c == background));
    }

    @Test
    public void layerClearedFromTheSettingsDataDialogLeavesTheMap() throws Exception {
        int background = pixel(150, 200, c -> false);
        aDrawnPolygonOverTheView(background);
        shadowOf(main).clickMenuItem(R.id.map_menu_settings);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        // the data dialog's removal of the surveys empties the layer; the settings screen flags it
        AMLDatabase.getInstance().exec("DELETE FROM obszary", null);
        android.content.Intent result = new android.content.Intent();
        result.putExtra(pl.com.norveno.android.libs.mlas.activities.SettingsActivity.BundleResultsTypes.CLEAR_MEASUREMENTS.toString(), true);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, result);

        assertEquals(background, pixel(150, 200, c -> c == background));
    }
}
