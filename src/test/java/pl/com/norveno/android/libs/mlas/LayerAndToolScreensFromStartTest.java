/*
 * Drives the main screen under Robolectric from a fresh app start and follows the screens it
 * opens, the way a user taps through them. Every screen is opened through open, which records its
 * controller in opened so tearDown can destroy them all. openStarted turns the next intent an
 * activity sent into a live activity of the named class, carrying the same intent. The tests cover
 * the vector menu's cloud item, the offline-area picker whose OK button leads to a download with a
 * WKT polygon, the forest address search in the toolbar grid, and the about screen's logo dialog
 * and licence menu.
 */
package pl.com.norveno.android.libs.mlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;
import pl.com.norveno.android.libs.mlas.activities.OfflineMapDownloadActivity;
import pl.com.norveno.android.libs.mlas.activities.OfflineMapPreviewActivity;
import pl.com.norveno.android.libs.mlas.activities.TCloudMapPreviewActivity;
import pl.com.norveno.android.libs.mlas.adressforestsearch.AdressForestSearchDialog;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.PreviewMapView;

/**
 * Layer, toolbar and about screens as a person reaches them from the main screen: the layers
 * item's vector menu, the forest tools of the map toolbar and the home (about) item.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LayerAndToolScreensFromStartTest {

    /**
     * Controllers of every activity the tests opened, in the order they were opened; tearDown
     * walks the list backwards so each later screen is destroyed before the screen that started
     * it.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        // Each test begins with AppStart.freshStart, so each one starts the application afresh
        // before any screen is built.
        AppStart.freshStart();
    }

    @After
    public void tearDown() {
        // Reverse order: with main and then layers opened, layers is destroyed first and main
        // last.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).destroy();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume. The controller is recorded
        // before idling, so tearDown still destroys the screen if the idle below throws.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        // Idling the main looper runs the work the new screen posted while starting, such as
        // layout, before the activity is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The screen the activity started last, opened as Android would. */
    @SuppressWarnings("unchecked")
    private Activity openStarted(Activity from) throws Exception {
        // A screen started for a result is taken first, then a plain start. Each getNext call
        // consumes its entry, so repeated calls move on to later intents. The tests rely on the
        // activity having started one of the two.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        Intent intent = started != null ? started.intent : shadowOf(from).getNextStartedActivity();
        // The class is loaded from the component name the intent carries, so the intent must name
        // its component; the same intent is passed on, so the new screen sees its extras.
        return open((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    @Test
    public void tCloudItemOfTheVectorMenuOpensTheAreaPicker() throws Exception {
        MLasProMainActivity main = open(MLasProMainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.map_menu_layers);
        Activity layers = openStarted(main);

        // Tapping the add button shows a popup menu, and Robolectric's latest recorded popup is
        // that one. The cloud item must be visible in it.
        layers.findViewById(R.id.vectorsAdd).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem cloud = popup.getMenu().findItem(R.id.vector_menu_add_from_cloud);
        assertTrue(cloud.isVisible());
        // The item goes straight to the popup's listener, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(cloud);

        ShadowActivity.IntentForResult started = shadowOf(layers).getNextStartedActivityForResult();
        // The cloud item must start the preview screen for a result, with request code 1339.
        assertEquals(TCloudMapPreviewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1339, started.requestCode);
    }

    @Test
    public void offlineItemOfTheOnlineMenuPicksAnAreaWhoseOkOpensTheDownload() throws Exception {
        MLasProMainActivity main = open(MLasProMainActivity.class, null);
        // The layers menu is used only once the main map view reports it is initialized; idleUntil
        // runs the looper for up to 10 s waiting for that.
        final MapViewBase mainMap = (MapViewBase) main.findViewById(R.id.geo_main_mapView);
        LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
            @Override
            public boolean holds() {
                return mainMap.isInitialized();
            }
        });
        shadowOf(main).clickMenuItem(R.id.map_menu_layers);
        Activity layers = openStarted(main);
        shadowOf(layers).clickMenuItem(R.id.download_online);
        final Activity preview = openStarted(layers);
        assertEquals(OfflineMapPreviewActivity.class, preview.getClass());
        final PreviewMapView map = (PreviewMapView) preview.findViewById(R.id.preview_map_view);
        // The preview's toolbar is filled after its map initializes, so the wait also needs at
        // least one toolbar child before the OK button is searched for.
        LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
            @Override
            public boolean holds() {
                return map.isInitialized() && map.getMapToolbar().getChildCount() > 0;
            }
        });

        // the picker's buttons are named by their words; "OK" accepts the area
        ArrayList<View> ok = new ArrayList<>();
        // Views are matched by their content description only, and exactly one toolbar view must
        // carry "OK".
        map.getMapToolbar().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, ok.size());
        ok.get(0).performClick();
        Intent download = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(OfflineMapDownloadActivity.class.getName(), download.getComponent().getClassName());
        // The picked area reaches the download screen as WKT in the "geometryWkt" extra and must
        // be a POLYGON.
        assertTrue(download.getStringExtra("geometryWkt").startsWith("POLYGON"));
    }

    @Test
    public void forestToolsOfferTheForestAddressSearch() {
        MLasProMainActivity main = open(MLasProMainActivity.class, null);
        View mapView = main.findViewById(R.id.geo_main_mapView);
        // Opening the forest tools fills the toolbar grid; the idle lets that work run before the
        // adapter is read.
        mapView.findViewById(R.id.toolbar_open_close_forest_tools).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        GridView grid = (GridView) mapView.findViewById(R.id.toolbar_grid_view);
        // Every grid item whose title resource is the forest address search title is clicked. If
        // there is none, no dialog appears and the assertNotNull below fails.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ToolbarItem) grid.getAdapter().getItem(i)).titleResId == R.string.adress_forest_search_title) {
                grid.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog is looked up as a fragment by its TAG, so it must be shown through the
        // fragment manager under that tag.
        AdressForestSearchDialog search = (AdressForestSearchDialog) main.getFragmentManager().findFragmentByTag(AdressForestSearchDialog.TAG);
        assertNotNull(search);
        assertTrue(search.getDialog().isShowing());
    }

    @Test
    public void aboutShowsTheBuildAfterFiveTapsOnTheLogoAndItsMenuOpensTheLicence() throws Exception {
        MLasProMainActivity main = open(MLasProMainActivity.class, null);
        // The action bar home item opens the about screen here; it is started as an activity and
        // opened with openStarted.
        shadowOf(main).clickMenuItem(android.R.id.home);
        Activity about = openStarted(main);

        View logo = about.findViewById(R.id.app_about_logo_image);
        // Five taps on the logo in a row must show an alert dialog; the idle lets it appear before
        // the check.
        for (int i = 0; i < 5; i++) {
            logo.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(about).clickMenuItem(R.id.about_pro_menu_licence);
        // The licence item starts AppLicenseActivity with a plain start, not for a result.
        assertEquals(AppLicenseActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }
}
