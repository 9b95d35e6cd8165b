/*
 * Robolectric tests that reach the settings and layer screens the way a user would, starting from
 * the main map screen. Each test taps a menu item or a settings row, then opens whichever activity
 * that tap started. It finds that activity by reading the next started intent from the shadow and
 * building the named class. Every activity opened through open is recorded in opened, and tearDown
 * destroys them in reverse order. Some tests first seed the project database or write a GeoPackage
 * file, and they wait for background loading with LayerUiFixture.idleUntil before asserting on
 * views.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import dorvoza.Stmt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.geopackage.creator.GeoPackageCreator;
import pl.com.norveno.android.amldata.geopackage.GeoPackageType;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProProjectPropertiesActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.services.TrackLogService;
import pl.com.norveno.android.settings.SettingsAdapterItem;

/**
 * Settings rows and layer screens of the layer part as a person reaches them from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LayerScreensFromStartTest {

    /**
     * Controllers of every activity opened through open, in opening order. A screen started from
     * another screen always comes after it in this list.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        // Runs before every test, so each test starts from the state AppStart.freshStart leaves.
        AppStart.freshStart();
    }

    @After
    public void tearDown() {
        // Walks the list backwards, so a screen is destroyed before the screen that started it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).destroy();
        }
    }

    /**
     * Runs the full setup lifecycle with the given intent, which may be null for the main screen.
     * It records the controller for tearDown, then idles the main looper so posted start-up work
     * has run before the caller reads views.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The screen the activity started last, opened as Android would. */
    @SuppressWarnings("unchecked")
    private Activity openStarted(Activity from) throws Exception {
        // An activity started for result is preferred; otherwise the plain started one is used. If
        // the screen started neither, intent is null and the next line throws
        // NullPointerException. The class is loaded by the name in the intent's component, so the
        // started intent must be explicit.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        Intent intent = started != null ? started.intent : shadowOf(from).getNextStartedActivity();
        return open((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Main screen → menu "settings" → a tap on the row with the id; gives the settings screen. */
    private Activity tapSettingsRow(int id) throws Exception {
        // Uses a freshly opened main screen; the overload below lets a test keep its own main
        // screen so it can inspect it afterwards.
        return tapSettingsRow(open(MLasProMainActivity.class, null), id);
    }

    private Activity tapSettingsRow(MLasProMainActivity main, int id) throws Exception {
        shadowOf(main).clickMenuItem(R.id.map_menu_settings);
        Activity settings = openStarted(main);
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        // Scans the settings adapter for the first item whose SettingsAdapterItem id matches,
        // clicks it and idles the looper, so any activity or dialog the click starts already
        // exists on return. If no row matches, the test fails with the id in the message.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingsAdapterItem) list.getAdapter().getItem(i)).getId() == id) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return settings;
            }
        }
        throw new AssertionError("no settings row " + id);
    }

    /**
     * Taps the row and then opens the activity that row started. This suits rows that start a
     * screen, not rows that only show a dialog.
     */
    private Activity openFromSettingsRow(int id) throws Exception {
        return openStarted(tapSettingsRow(id));
    }

    @Test
    public void gpsQualityRowOpensTheThresholdsWhichAreStored() throws Exception {
        Activity quality = openFromSettingsRow(SettingsActivity.SettingsAdapterItemId.GPS_QUALITY);
        assertEquals(GPSQualityActivity.class, quality.getClass());

        ((AutoCompleteTextView) quality.findViewById(R.id.input_gps_interval)).setText("30");
        // No save step comes between setText and this read: typing into the interval field alone
        // must store 30 under gpsInterval. The default of -1 makes a missing key fail the assert.
        assertEquals(30, quality.getSharedPreferences("pl.com.norveno.android.gps_quality", Context.MODE_PRIVATE)
                .getInt("gpsInterval", -1));
    }

    @Test
    public void trackLogRowsSwitchStartsTheTrackLogService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location permission and an enabled GPS provider are set before the track log screen
        // opens, so the switch is exercised with location available.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity trackLog = openFromSettingsRow(SettingsActivity.SettingsAdapterItemId.TRACKLOG);
        // The service the switch starts and binds, as Android creates it on the start.
        ServiceController<TrackLogService> service = Robolectric.buildService(TrackLogService.class).create();
        // Robolectric does not create a service for bindService by itself, so a bind to
        // TrackLogService is answered with the binder of the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackLogService.class),
                service.get().onBind(null));

        ((Switch) trackLog.findViewById(R.id.switch_tracklog)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Other services may have been started as well. The loop drains started intents until one
        // names TrackLogService; if the queue runs out, started is null and assertNotNull fails.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !TrackLogService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        assertTrue(((Switch) trackLog.findViewById(R.id.switch_tracklog)).isChecked());
        ((Switch) trackLog.findViewById(R.id.switch_tracklog)).performClick();
        // The second click switches logging off again, and the service built above is destroyed
        // before the test ends.
        service.destroy();
    }

    @Test
    public void trackLogShortcutSwitchShowsAndHidesTheMapsTrackLogToggle() throws Exception {
        // The main screen is kept here because its map toggle is checked after the switch on the
        // track log screen changes.
        MLasProMainActivity main = open(MLasProMainActivity.class, null);
        Activity trackLog = openStarted(tapSettingsRow(main, SettingsActivity.SettingsAdapterItemId.TRACKLOG));
        View toggle = main.findViewById(R.id.map_view_tracklogShortcut);
        Switch shortcut = (Switch) trackLog.findViewById(R.id.tracklog_shortcut);
        // The starting visibility is recorded, so the test holds whatever the stored shortcut
        // setting was. The first click must flip the visibility and the second must restore it.
        boolean shown = toggle.getVisibility() == View.VISIBLE;

        shortcut.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!shown, toggle.getVisibility() == View.VISIBLE);

        shortcut.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, toggle.getVisibility() == View.VISIBLE);
    }

    @Test
    public void projectPropertiesRowOfTheDataDialogShowsOneTabPerForestDistrict() throws Exception {
        // The instance before the main screen opens is kept, so the wait below can tell when a
        // different database instance has taken its place.
        AMLDatabase earlier = AMLDatabase.getInstance();
        MLasProMainActivity main = open(MLasProMainActivity.class, null);
        // The project's forest ranges, as an imported data package leaves them, once the map
        // loader has opened the project's database.
        LayerUiFixture.idleUntil(() -> AMLDatabase.getInstance() != null && AMLDatabase.getInstance() != earlier);
        AMLDatabase aml = AMLDatabase.getInstance();
        // IF NOT EXISTS lets these inserts run whether or not the project database already has
        // these two tables.
        aml.exec("CREATE TABLE IF NOT EXISTS f_forest_range (f_range_adress TEXT)", null);
        aml.exec("CREATE TABLE IF NOT EXISTS nadl_pol (adr_les TEXT, nzw_nadl TEXT)", null);
        Stmt range = aml.prepare("INSERT INTO f_forest_range (f_range_adress) VALUES (?)");
        // The range address 12-34-1-05 begins with the district address 12-34. The page later
        // shown for this district carries 12-34 as its address, and its tab is titled with the
        // nzw_nadl value.
        range.bind(1, "12-34-1-05");
        // step runs the insert, and close releases the prepared statement before the next one is
        // prepared.
        range.step();
        range.close();
        Stmt district = aml.prepare("INSERT INTO nadl_pol (adr_les, nzw_nadl) VALUES (?, ?)");
        district.bind(1, "12-34");
        district.bind(2, "Nadleśnictwo Testowe");
        district.step();
        district.close();
        // one stand of the district, with an order (zlecenie) and an estimate (szacunek) on it
        for (String sql : new String[] {
                "CREATE TABLE f_arodes (arodes_int_num INTEGER, adress_forest TEXT)",
                "CREATE TABLE f_arod_land_use (arodes_int_num INTEGER, parcel_int_num INTEGER, shape_nr INTEGER)",
                "CREATE TABLE f_parcel_land_use (parcel_int_num INTEGER, shape_nr INTEGER)",
                "CREATE TABLE f_parcel (parcel_int_num INTEGER)",
                "CREATE TABLE f_object_measures (object_ref INTEGER, plan_year INTEGER, plan_pos INTEGER)",
                "CREATE TABLE c_wood_head (plan_pos INTEGER, orig_document_dat TEXT, wood_dat TEXT)",
                "CREATE TABLE fc_object_measures (object_ref INTEGER, upd_dat TEXT)",
                "CREATE TABLE a_cost_entry (arodes_int_num INTEGER, booking_dat TEXT)",
                "CREATE TABLE rn_zlc_odb (nr_zlc INTEGER, ins_dat TEXT)",
                "CREATE TABLE rn_zlc_poz_odb (nr_zlc INTEGER, arodes_int_num INTEGER)",
                "CREATE TABLE rn_zest_odb (nr_zlc INTEGER, ins_dat TEXT)",
                "CREATE TABLE ac_lok (object_ref INTEGER, rok INTEGER)",
                "INSERT INTO f_arodes VALUES (7, '12-34-1-05-101   -a   -00')",
                "INSERT INTO rn_zlc_odb VALUES (1, '2021-03-01')",
                "INSERT INTO rn_zlc_poz_odb VALUES (1, 7)",
                "INSERT INTO ac_lok VALUES (7, 2022)"}) {
            // These are plain CREATE TABLE statements, so they fail if the tables already exist.
            // The stand address begins with the range address. Stand number 7 links the order row
            // and the ac_lok row, whose values 2021-03-01 and 2022 are asserted as date ranges
            // below.
            aml.exec(sql, null);
        }
        // The DATA row shows DataDialog inside the settings screen rather than starting a screen,
        // so the tap goes through tapSettingsRow and not openFromSettingsRow.
        Activity settings = tapSettingsRow(main, SettingsActivity.SettingsAdapterItemId.DATA);

        DialogFragment data = (DialogFragment) settings.getFragmentManager().findFragmentByTag(DataDialog.TAG);
        ListView list = (ListView) data.getDialog().findViewById(R.id.data_dialog_list);
        boolean tapped = false;
        // Rows are matched by their visible title against the project_properties string. getView
        // builds a fresh row for each index, and the loop stops at the first match.
        for (int i = 0; i < list.getAdapter().getCount() && !tapped; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.data_dialog_list_row_title);
            if (settings.getString(R.string.project_properties).equals(title.getText().toString())) {
                shadowOf(list).performItemClick(i);
                tapped = true;
            }
        }
        assertTrue(tapped);
        shadowOf(Looper.getMainLooper()).idle();

        Activity properties = openStarted(settings);
        assertEquals(MLasProProjectPropertiesActivity.class, properties.getClass());
        // Only one nadl_pol row was inserted, so exactly one tab and one pager page are expected.
        assertEquals(1, properties.getActionBar().getTabCount());
        assertEquals("Nadleśnictwo Testowe", properties.getActionBar().getTabAt(0).getText().toString());
        ViewPager pager = (ViewPager) properties.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        // getItem builds the page fragment; its arguments carry the district address under
        // FRAGMENT_ADDRESS.
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        assertEquals("12-34", page.getArguments().getString(ProjectPropertiesActivity.FRAGMENT_ADDRESS));
        // the shown page holds this edition's summary: ten kinds of data, orders and estimates among them
        LinearLayout scope = (LinearLayout) properties.findViewById(R.id.data_scope);
        // The scope rows are filled after the screen opens, so the test waits until at least one
        // child exists before counting.
        LayerUiFixture.idleUntil(() -> scope.getChildCount() > 0);
        assertEquals(10, scope.getChildCount());
        // The eighth child is expected to be the orders row. It is checked, and its date range is
        // the order's ins_dat, 2021-03-01.
        View orders = scope.getChildAt(7);
        assertEquals(properties.getString(R.string.silpimportoptions_zlecenia), ((TextView) orders.findViewById(R.id.data)).getText().toString());
        assertTrue(((CheckBox) orders.findViewById(R.id.checkbox)).isChecked());
        assertEquals("2021-03-01", ((TextView) orders.findViewById(R.id.datesRange)).getText().toString());
        // The tenth child is the estimates row; its range 2022 is the rok stored in ac_lok for
        // stand 7.
        View estimates = scope.getChildAt(9);
        assertTrue(((CheckBox) estimates.findViewById(R.id.checkbox)).isChecked());
        assertEquals("2022", ((TextView) estimates.findViewById(R.id.datesRange)).getText().toString());
        // The third kind is expected unchecked, so the summary does not mark every kind as
        // present.
        assertFalse(((CheckBox) scope.getChildAt(2).findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void detailsFromTheLayerOptionsShowTheGeoPackageFile() throws Exception {
        MLasProMainActivity main = open(MLasProMainActivity.class, null);
        // An empty file is created in a temporary directory and filled as a raster GeoPackage. Its
        // name, orto.gpkg, is what the details screen must show at the end.
        File gpkg = new File(Files.createTempDirectory("pobrane").toFile(), "orto.gpkg");
        gpkg.createNewFile();
        // An 8 by 8 bitmap compressed to PNG bytes serves as the tile content passed to putTile.
        Bitmap tile = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        GeoPackageCreator creator = new GeoPackageCreator(main, gpkg, GeoPackageType.RASTER, 2);
        creator.createEmptyGeoPackage();
        creator.putTile("orto", new TileUrl(3, 2, 2), 256, png.toByteArray(), new MapExtent(400000, 300000, 420000, 320000), 3, 3, 2180);
        // The GeoPackage database is closed before AddGpkgActivity is given the file's path.
        creator.closeDb();
        // the GeoPackage added to the map as the layer screen's raster item does
        AddGpkgActivity add = open(AddGpkgActivity.class, new Intent(main, AddGpkgActivity.class)
                .putExtra("selected_File_Name", gpkg.getAbsolutePath()));
        add.findViewById(R.id.import_raster).performClick();
        // Clicking the raster import is followed by a wait until the add screen is finishing, at
        // which point the import has ended.
        LayerUiFixture.idleUntil(add::isFinishing);

        shadowOf(main).clickMenuItem(R.id.map_menu_layers);
        Activity layers = openStarted(main);
        ListView rasters = (ListView) layers.findViewById(R.id.rastersList);
        // The raster list is filled after the screen opens, so the test waits until it holds
        // exactly the one imported layer.
        LayerUiFixture.idleUntil(() -> rasters.getAdapter() != null && rasters.getAdapter().getCount() == 1);
        // The row's options button opens a dialog. Its details button then starts a screen from
        // the layers activity, which openStarted picks up.
        rasters.getAdapter().getView(0, null, rasters).findViewById(R.id.layers_row_options_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_details_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Activity details = openStarted(layers);
        assertEquals(LayerDetailsActivity.class, details.getClass());
        assertEquals("orto.gpkg", ((TextView) details.findViewById(R.id.file_name)).getText().toString());
    }
}
