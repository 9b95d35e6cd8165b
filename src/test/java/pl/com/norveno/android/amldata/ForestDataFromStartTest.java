/*
 * Exercises forest data the way a person reaches it under Robolectric: from the main map screen's
 * menu through settings and the data dialog to the import screen, then back to the map, its forest
 * tools, the search screens and the forest information screens. Every activity is opened through
 * controller(), which records it in started so tearDown can take the screens down newest first.
 * backToTheMap relies on the order that importScreen builds in that list: main screen, settings,
 * then import screen. Services do not run by themselves: each test takes a service's start intent
 * with started(...) and runs it through buildIntentService, then pumps the main looper with idle
 * or idleUntil. setUp calls AppStart.freshStart before every test.
 */
package pl.com.norveno.android.amldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.widget.PopupMenu;
import org.robolectric.shadows.ShadowPopupMenu;
import pl.com.jalrovia.AllNotes;
import pl.com.jalrovia.activities.CompilationNoteActivity;
import pl.com.jalrovia.NotesDatabase;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.ord.OrdZestFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ResultTableFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodHead;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.data.models.FParcel;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import dorvoza.Stmt;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult;
import pl.com.norveno.android.amldata.dataimport.ImportVectorDataService;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.mapdata.osm.ImportOSMDataService;
import pl.com.norveno.android.libs.mlas.adressforestsearch.AdressForestSearchDialog;
import pl.com.norveno.android.libs.mlas.adressforestsearch.ForestRangeRecord;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.ImportErrorDialogFragment;
import pl.com.norveno.android.libs.mlas.dialogs.SilpConnectionDialog;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedImportDataActivity;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedSettingsActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.ObjectIdentificationTool;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import standin.silp.SilpPackageBuilder;
import standin.silp.SilpServerStandIn;

/** Forest data reached as a person reaches it: main screen, settings, the data dialog. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ForestDataFromStartTest {

    /**
     * Created only by the download test; tearDown stops it when present.
     */
    private SilpServerStandIn server;
    /**
     * Controllers of all screens opened through controller(), in opening order; backToTheMap reads
     * indexes 0 to 2 of this list.
     */
    private final java.util.List<ActivityController<?>> started = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppStart.freshStart();
    }

    @After
    public void tearDown() {
        // the activities go, so no screen of this test takes the next test's broadcasts
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds the activity with or without an intent, runs it through setup (created, started and
     * resumed) and records the controller for tearDown.
     */
    private <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        started.add(controller.setup());
        return controller;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return controller(type, intent).get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tries up to 500 rounds, idling the main looper and sleeping 20 ms each time, then idles once
     * more. It never fails on timeout, so callers assert afterwards when the condition matters.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Settings as the main screen's menu opens them, with the given intent. */
    private ExtendedSettingsActivity settings(Intent intent) {
        ExtendedSettingsActivity settings = start(ExtendedSettingsActivity.class, intent);
        idle();
        return settings;
    }

    private static void clickRow(ListView list, int position) {
        // The row's view is built from the adapter, and the click passes the position as the id
        // too, as the list listeners see it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The data dialog opened from the "Dane" row of the settings. */
    private static ListView openDataDialog(Activity settings) {
        // Clicks the first settings row whose id is DATA; if there is none, nothing is clicked and
        // the assertNotNull below fails.
        ListView rows = settings.findViewById(R.id.settings_list);
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((SettingsAdapterItem) adapter.getItem(i)).getId() == SettingsActivity.SettingsAdapterItemId.DATA) {
                clickRow(rows, i);
                break;
            }
        }
        DialogFragment data = (DialogFragment) settings.getFragmentManager().findFragmentByTag(DataDialog.TAG);
        assertNotNull(data);
        return data.getDialog().findViewById(R.id.data_dialog_list);
    }

    /**
     * Builds each row's view and compares its title text by content; throws when no row has the
     * title.
     */
    private static int rowTitled(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.data_dialog_list_row_title);
            if (title.contentEquals(row.getText())) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void projectDownloadedFromTheSilpServerIsOfferedOnTheMapAndOpensItsImport() throws Exception {
        // The server accepts the login and password that the form types in below; start returns
        // the port it listens on.
        server = new SilpServerStandIn("jan", "tajne");
        int port = server.start();
        ActivityController<MLasProMainActivity> mainScreen = controller(MLasProMainActivity.class, null);
        MLasProMainActivity main = mainScreen.get();
        // The settings item starts settings for a result; the main screen is then paused and
        // stopped, as when a screen covers it.
        shadowOf(main).clickMenuItem(R.id.map_menu_settings);
        Intent toSettings = shadowOf(main).getNextStartedActivityForResult().intent;
        mainScreen.pause().stop();
        ActivityController<ExtendedSettingsActivity> settingsScreen = controller(ExtendedSettingsActivity.class, toSettings);
        ExtendedSettingsActivity settings = settingsScreen.get();
        idle();

        ListView data = openDataDialog(settings);
        // Opens the server connection form from the data dialog's row with that title.
        clickRow(data, rowTitled(data, settings.getString(R.string.silp_config_dialog_title)));
        DialogFragment connection = (DialogFragment) settings.getFragmentManager().findFragmentByTag(SilpConnectionDialog.TAG);
        assertNotNull(connection);
        AlertDialog form = (AlertDialog) connection.getDialog();
        ((EditText) form.findViewById(R.id.silp_config_address)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.silp_config_port)).setText(String.valueOf(port));
        ((EditText) form.findViewById(R.id.silp_config_login)).setText("jan");
        ((EditText) form.findViewById(R.id.silp_config_pass)).setText("tajne");
        ((EditText) form.findViewById(R.id.silp_config_base_nr_rdlp)).setText("01");
        ((EditText) form.findViewById(R.id.silp_config_base_nr_inspectorate)).setText("23");
        // Confirming the form starts the import screen for the package scope, captured below as an
        // ordinary started activity.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent scope = shadowOf(settings).getNextStartedActivity();
        assertEquals(SilpImportActivity.class.getName(), scope.getComponent().getClassName());
        settingsScreen.pause().stop();
        ActivityController<SilpImportActivity> silpScreen = controller(SilpImportActivity.class, scope);
        idle();
        // The download menu item hands the work to a service, and the screen finishes.
        shadowOf(silpScreen.get()).clickMenuItem(R.id.silp_import_download);
        // the download runs in the service while the person goes back to the map
        idleUntil(() -> silpScreen.get().isFinishing());
        assertTrue(silpScreen.get().isFinishing());
        // Waits until the last imported project recorded in AppProperties is non-empty, which
        // marks the finished download.
        idleUntil(() -> !AppProperties.getInstance().getSilpLastImportedProject().isEmpty());
        // Both screens are destroyed here and dropped from started, so tearDown does not destroy
        // them twice.
        silpScreen.pause().stop().destroy();
        settingsScreen.destroy();
        started.remove(silpScreen);
        started.remove(settingsScreen);
        // Restarting and resuming the main screen brings up the prompt that the download finished.
        mainScreen.restart().resume();
        idle();

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals(main.getString(R.string.silp_import_finished_message), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the prompt starts settings again, with the downloaded package's path in the
        // DownloadedProjectUri extra; the path must be an existing zip file.
        ShadowActivity.IntentForResult again = shadowOf(main).getNextStartedActivityForResult();
        String project = again.intent.getStringExtra("DownloadedProjectUri");
        assertTrue(project, new File(project).isFile() && project.endsWith(".zip"));
        // the data form names no forest range: the package holds all the district's ranges
        assertEquals(3, forestRangesIn(new File(project)));
        // Settings opened with that intent go straight on to the data import screen, with the
        // package path passed as selectedFile.
        ExtendedSettingsActivity withProject = settings(again.intent);
        ShadowActivity.IntentForResult importing = shadowOf(withProject).getNextStartedActivityForResult();
        assertEquals(ExtendedImportDataActivity.class.getName(), importing.intent.getComponent().getClassName());
        assertEquals(project, importing.intent.getStringExtra("selectedFile"));
    }

    /** The forest ranges in the SILP.db of a package zip. */
    private static int forestRangesIn(File zip) throws Exception {
        // Copies the zip's entry ending in SILP.db into a temporary file, replacing it if more
        // than one matches (REPLACE_EXISTING is needed because createTempFile already made the
        // file). It then counts the f_forest_range rows over sqlite JDBC. With no such entry, the
        // file stays empty and the query fails because the table is missing.
        File db = File.createTempFile("silp", ".db");
        try (java.util.zip.ZipFile archive = new java.util.zip.ZipFile(zip)) {
            java.util.Enumeration<? extends java.util.zip.ZipEntry> entries = archive.entries();
            while (entries.hasMoreElements()) {
                java.util.zip.ZipEntry entry = entries.nextElement();
                if (entry.getName().endsWith("SILP.db")) {
                    Files.copy(archive.getInputStream(entry), db.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
                java.sql.ResultSet r = c.createStatement().executeQuery("SELECT COUNT(*) FROM f_forest_range")) {
            return r.getInt(1);
        }
    }

    /**
     * Runs a single-row query on the AMLDatabase singleton and returns its first column as a long;
     * the statement is closed even when the assertion fails.
     */
    private static long count(String sql) throws Exception {
        Stmt stmt = AMLDatabase.getInstance().prepare(sql);
        try {
            assertTrue(stmt.step());
            return stmt.column_long(0);
        } finally {
            stmt.close();
        }
    }

    /**
     * Takes queued service starts one by one, discarding those of other services, until one of the
     * given class comes up; discarded intents are gone for later calls. Fails when the queue runs
     * out.
     */
    private static Intent started(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(service.getName(), intent);
        return intent;
    }

    /** The data import of the settings, as the main screen's menu reaches it. */
    private ActivityController<ExtendedImportDataActivity> importScreen() {
        MLasProMainActivity main = start(MLasProMainActivity.class, null);
        idle();
        shadowOf(main).clickMenuItem(R.id.map_menu_settings);
        ExtendedSettingsActivity settings = settings(shadowOf(main).getNextStartedActivityForResult().intent);

        ListView data = openDataDialog(settings);
        clickRow(data, rowTitled(data, settings.getString(R.string.data_import_title)));
        ShadowActivity.IntentForResult importing = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ExtendedImportDataActivity.class.getName(), importing.intent.getComponent().getClassName());
        return controller(ExtendedImportDataActivity.class, importing.intent);
    }

    /** Imports the stand-in's package of two forest ranges with plans of 2020-2022 through the settings' data import. */
    private void importPackage() throws Exception {
        // The package holds plan data only.
        importPackage("plany");
    }

    /** The package zip of two forest ranges with the given kinds of data of 2020-2022. */
    private static File packageZip(String... data) throws Exception {
        // Builds a package directory named n0123prod for the years 2020 to 2022 and the forest
        // ranges 01 and 02, with the given kinds of data, and zips it next to the directory in a
        // new temporary folder.
        File work = Files.createTempDirectory("pakiet").toFile();
        File pkg = new File(work, "n0123prod");
        SilpPackageBuilder.buildPackage(pkg, "n0123prod", 2020, 2022, false, java.util.Arrays.asList(data),
                java.util.Arrays.asList("01", "02"));
        File zip = new File(work, "n0123prod.zip");
        SilpPackageBuilder.zip(pkg, zip);
        return zip;
    }

    /**
     * Hands the screen the package as the file picker does, confirms it as a new base and runs the
     * import service the screen starts.
     */
    private void importAsNewBase(ExtendedImportDataActivity screen, File zip) throws Exception {
        // The same steps a person takes: pick the file, choose a new base, press OK and confirm
        // the dialog. The import service the screen started is then run synchronously through
        // handleIntent.
        screen.onFilePicked(zip);
        ((RadioButton) screen.findViewById(R.id.new_base)).setChecked(true);
        screen.findViewById(R.id.ok).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Robolectric.buildIntentService(ImportVectorDataService.class, started(ImportVectorDataService.class))
                .create().handleIntent().destroy();
    }

    /** Imports the stand-in's package with the given kinds of data as a new base. */
    private void importPackage(String... data) throws Exception {
        importAsNewBase(importScreen().get(), packageZip(data));
        idle();

        // The import result is read from a static of the service after the run.
        assertEquals(AMLDatabaseImportResult.SUCCESS, ImportVectorDataService.getImportResult());
    }

    @Test
    public void packagePickedInTheDataImportOfTheSettingsFillsTheProjectsDatabase() throws Exception {
        importPackage();
        // an extracted package without an underlay folder goes on to clear the underlay (OSM) layers
        assertEquals("cleanOsmLayersAction", started(ImportOSMDataService.class).getAction());
        // Four division polygons are joined to stand records by their internal address number
        // after the import.
        assertEquals(4, count("SELECT COUNT(*) FROM wydz_pol w JOIN f_arodes fa ON fa.arodes_int_num = w.id_adres"));
        assertEquals(2, count("SELECT COUNT(*) FROM les_pol"));
    }

    @Test
    public void packageWhoseSurveysMatchNoSurveyLayerEndsOnAnError() throws Exception {
        ExtendedImportDataActivity screen = importScreen().get();
        File zip = packageZip("plany");
        // a survey folder whose shapefile is of no survey layer of the project
        try (java.nio.file.FileSystem archive = java.nio.file.FileSystems.newFileSystem(zip.toPath())) {
            Files.createDirectories(archive.getPath("n0123prod", "pomiary"));
            Files.write(archive.getPath("n0123prod", "pomiary", "nieznana.shp"), new byte[0]);
        }
        importAsNewBase(screen, zip);
        // Waits for either end: the screen finishing or its error dialog appearing.
        idleUntil(() -> screen.isFinishing()
                || screen.getFragmentManager().findFragmentByTag(ImportErrorDialogFragment.TAG) != null);

        // The screen stays open and shows the error dialog instead of closing.
        assertFalse(screen.isFinishing());
        assertNotNull(screen.getFragmentManager().findFragmentByTag(ImportErrorDialogFragment.TAG));
    }

    /** The import's end: its underlay step, the import screen and the settings close back to the map. */
    private MLasProMainActivity backToTheMap() throws Exception {
        // Runs the underlay service the import started, waits for the import screen (index 2) to
        // finish, and then delivers the results back by hand. The import screen's result goes to
        // settings (index 1), and after settings' back press, the settings result goes to the main
        // screen (index 0). Screens started on the way are drained from the main screen's queue
        // before it is returned.
        Robolectric.buildIntentService(ImportOSMDataService.class, started(ImportOSMDataService.class))
                .create().handleIntent().destroy();
        Activity importing = started.get(2).get();
        idleUntil(importing::isFinishing);
        ExtendedSettingsActivity settings = (ExtendedSettingsActivity) started.get(1).get();
        shadowOf(settings).receiveResult(new Intent(settings, ExtendedImportDataActivity.class),
                shadowOf(importing).getResultCode(), shadowOf(importing).getResultIntent());
        settings.onBackPressed();
        MLasProMainActivity main = (MLasProMainActivity) started.get(0).get();
        shadowOf(main).receiveResult(new Intent(main, ExtendedSettingsActivity.class),
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the screens this test opened on the way
        }
        return main;
    }

    /** The forest tools' address search with the forest range 01 picked: its compartments, once listed. */
    private static Spinner compartmentsOfRange01(MLasProMainActivity main) throws InterruptedException {
        // Starts the address search tool from the forest tools and waits until its range spinner
        // lists more than one entry.
        for (ToolbarItem item : ToolbarItemListFactory.getInstance().getMapToolbarItems(0, ToolbarViewSection.FOREST_TOOLS, main)) {
            if (item.titleResId == R.string.adress_forest_search_title) {
                ((MapToolStarter) item).startMapTool(MapComponent.getInstance());
            }
        }
        idle();
        AdressForestSearchDialog search = (AdressForestSearchDialog) main.getFragmentManager().findFragmentByTag(AdressForestSearchDialog.TAG);
        Spinner ranges = search.getDialog().findViewById(R.id.adress_forest_search_forestRangeValue);
        idleUntil(() -> ranges.getCount() > 1);
        // the person picks the forest range 01
        for (int i = 0; i < ranges.getCount(); i++) {
            Object range = ranges.getItemAtPosition(i);
            // Selects the range whose address is 01-23-1-01, invoking the spinner's selection
            // listener by hand after setSelection; the compartment spinner then fills.
            if (range instanceof ForestRangeRecord && "01-23-1-01".equals(((ForestRangeRecord) range).adress)) {
                ranges.setSelection(i);
                ranges.getOnItemSelectedListener().onItemSelected(ranges, null, i, i);
            }
        }
        Spinner compartments = search.getDialog().findViewById(R.id.adress_forest_search_compartmentValue);
        idleUntil(() -> compartments.getCount() > 0);
        return compartments;
    }

    /** Pixels of the map buffer in one of the colours. */
    private static int pixelsOnTheMap(int... colours) {
        try {
            java.lang.reflect.Field field = MapComponent.class.getDeclaredField("mapBufferBmp");
            field.setAccessible(true);
            android.graphics.Bitmap buffer = (android.graphics.Bitmap) field.get(MapComponent.getInstance());
            int[] pixels = new int[buffer.getWidth() * buffer.getHeight()];
            buffer.getPixels(pixels, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
            int found = 0;
            for (int pixel : pixels) {
                for (int colour : colours) {
                    if (pixel == colour) {
                        found++;
                    }
                }
            }
            return found;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The host draws the screen on the display's frames until the map shows one of the colours. */
    private static int drawUntilTheMapShows(Activity activity, int... colours) throws InterruptedException {
        // Up to 200 rounds: advance the main looper by 50 ms, draw the whole window into a
        // throwaway bitmap so the map redraws its buffer, and sleep 10 ms. Returns the final
        // count, which is 0 if the colours never showed.
        android.view.View screen = activity.getWindow().getDecorView();
        for (int i = 0; i < 200 && pixelsOnTheMap(colours) == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            screen.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(screen.getWidth(),
                    screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
            Thread.sleep(10);
        }
        return pixelsOnTheMap(colours);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void importedPackageIsDrawnOnTheMapInTheStylesOfTheMapsForestLayers() throws Exception {
        importPackage();
        // the fills of the seed map's forest range and forest district styles
        assertTrue(drawUntilTheMapShows(backToTheMap(), 0xFFB00000, 0xFF7F0000) > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void compartmentFoundByTheAddressSearchIsSelectedOnTheMap() throws Exception {
        // After the import the address search picks range 01 and confirms, which draws the hit in
        // the search results' colour.
        importPackage();
        MLasProMainActivity main = backToTheMap();
        compartmentsOfRange01(main);
        AdressForestSearchDialog search = (AdressForestSearchDialog) main.getFragmentManager().findFragmentByTag(AdressForestSearchDialog.TAG);
        ((AlertDialog) search.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the search results' colour
        assertTrue(drawUntilTheMapShows(main, 0xFFFF1744) > 0);
    }

    @Test
    public void importedPackageOpensTheForestInformationOfAStandWithItsPlanAndFillsTheAddressSearch() throws Exception {
        // The stand's identification point is converted from map coordinates to screen
        // coordinates, the first forest tool is started, and the point is identified directly on
        // the running tool.
        importPackage();
        MLasProMainActivity main = backToTheMap();
        // the forest tool identifies the stand 01-23-1-01-001-a, where the map now shows the forest
        android.graphics.PointF stand = MapComponent.getInstance().getMapViewSettings().screenCoordsFromMapCoords(500250, 400250);
        ((MapToolStarter) ToolbarItemListFactory.getInstance().getMapToolbarItems(0, ToolbarViewSection.FOREST_TOOLS, main)
                .get(0)).startMapTool(MapComponent.getInstance());
        ((ObjectIdentificationTool) ((MapViewBase) main.findViewById(R.id.geo_main_mapView)).getMapToolExecutor()
                .getExecutingCustomTool()).identifyAt(stand.x, stand.y);
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The forest information screen is asked to open stand id 1000.
        assertEquals(1000, intent.getIntExtra(ForestInfoActivity.KEY_AROD_ID, 0));
        ForestInfoActivity info = start(ForestInfoActivity.class, intent);
        // the stand's descriptive tables the inventory tabs read, and the estimates' ac_* tables, are there
        assertEquals(20, count("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name IN ('f_arod_cue',"
                + " 'f_arod_prot_site', 'f_arod_stand_pec', 'f_arod_category', 'f_arod_goal', 'f_arod_phenomena', 'f_set',"
                + " 'f_arod_spec_area', 'f_species_sparea', 'f_lmp_object', 'f_lmp_loc_object', 'mli_measures',"
                + " 'mli_measures_goal', 'ac_dost', 'ac_masy2', 'ac_masy_prj', 'ac_opispow', 'ac_skl', 'ac_swsp', 'ac_udz_prj')"));
        idle();
        assertFalse(info.isFinishing());
        // the inventory's first tab shows the subarea with its protection categories and Natura 2000 sites
        TextView areaType = info.findViewById(R.id.forestinfo_inventory_subarea_area_type);
        idleUntil(() -> areaType.getText().length() > 0);
        assertEquals("D-STAN", areaType.getText().toString());
        ListView sections = info.findViewById(R.id.left_drawer);
        // The third drawer section opens the plan tab, whose table lists the stand's three
        // measures.
        sections.performItemClick(sections.getAdapter().getView(2, null, sections), 2, 2);
        idleUntil(() -> info.findViewById(R.id.forestinfo_plansystem_table) != null
                && ((ListView) info.findViewById(R.id.forestinfo_plansystem_table)).getCount() > 0);
        // the stand's measures of 2020-2022
        assertEquals(3, ((ListView) info.findViewById(R.id.forestinfo_plansystem_table)).getCount());

        // The address search is run again on the same main screen; range 01 lists a single
        // compartment.
        Spinner compartments = compartmentsOfRange01(main);
        // the forest range's one compartment, from its map and its description alike
        assertEquals(1, compartments.getCount());
        assertEquals("001   ", compartments.getItemAtPosition(0));
    }

    @Test
    public void mtaksToolOfTheToolbarHandsTheAddressOfTheTappedStandToMtaks() throws Exception {
        // the mTaks app is installed
        android.content.ComponentName mtaks = new android.content.ComponentName("pl.com.jaldetra.mtaks", "pl.com.jaldetra.mtaks.Main");
        // The target app's main activity is registered in the package manager with a launcher
        // filter, so an intent for it resolves.
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(mtaks);
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(mtaks, launcher);
        importPackage();
        MLasProMainActivity main = backToTheMap();
        // Starts the toolbar tool whose title is toolbar_mtaks_address; every matching item is
        // started.
        for (ToolbarItem item : ToolbarItemListFactory.getInstance().getMapToolbarItems(0, ToolbarViewSection.FOREST_TOOLS, main)) {
            if (item.titleResId == R.string.toolbar_mtaks_address) {
                ((MapToolStarter) item).startMapTool(MapComponent.getInstance());
            }
        }
        idle();
        // the person taps the stand 01-23-1-01-001-a
        android.graphics.PointF stand = MapComponent.getInstance().getMapViewSettings().screenCoordsFromMapCoords(500250, 400250);
        android.view.View map = main.findViewById(R.id.geo_main_mapView);
        // A down and an up 50 ms apart at the same point make a tap on the map view.
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, stand.x, stand.y, 0));
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, stand.x, stand.y, 0));
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The tool starts its activity through the application context, so the application's queue
        // is checked and not the main screen's.
        idleUntil(() -> app.peekNextStartedActivity() != null);
        Intent opened = app.getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(mtaks, opened.getComponent());
        assertEquals("OPEN_ADDRESS", opened.getAction());
        // The full address of the tapped stand goes in the intent's address extra.
        assertEquals("01-23-1-01-001   -a   -00", opened.getStringExtra("mtaks_address_extra"));
    }

    /** picks a file that is no archive and confirms its import as a new base */
    private void startImportOfBrokenArchive(ExtendedImportDataActivity screen) throws Exception {
        // A text file named as a zip, which the import cannot open as an archive.
        File zip = new File(Files.createTempDirectory("pakiet").toFile(), "uszkodzony.zip");
        Files.write(zip.toPath(), "to nie jest archiwum".getBytes("UTF-8"));
        screen.onFilePicked(zip);
        ((RadioButton) screen.findViewById(R.id.new_base)).setChecked(true);
        screen.findViewById(R.id.ok).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void brokenArchiveEndsTheImportWithItsErrorWhenThePersonComesBackToTheScreen() throws Exception {
        ActivityController<ExtendedImportDataActivity> controller = importScreen();
        ExtendedImportDataActivity screen = controller.get();
        startImportOfBrokenArchive(screen);
        // The screen is paused and stopped before the service runs, so the result comes in while
        // the screen is not in front.
        controller.pause().stop();

        Robolectric.buildIntentService(ImportVectorDataService.class, started(ImportVectorDataService.class))
                .create().handleIntent().destroy();
        // Back in front, the screen reads the stored failure and shows the error dialog.
        controller.restart().resume();
        idle();

        assertEquals(AMLDatabaseImportResult.FAILED_ON_INVALID_ZIP, ImportVectorDataService.getImportResult());
        assertNotNull(screen.getFragmentManager().findFragmentByTag(ImportErrorDialogFragment.TAG));
    }

    @Test
    public void brokenArchiveShowsItsErrorOnTheScreenInFront() throws Exception {
        ExtendedImportDataActivity screen = importScreen().get();
        startImportOfBrokenArchive(screen);

        // Here the screen stays in front while the service runs, so the error dialog shows without
        // a restart.
        Robolectric.buildIntentService(ImportVectorDataService.class, started(ImportVectorDataService.class))
                .create().handleIntent().destroy();
        idle();

        assertNotNull(screen.getFragmentManager().findFragmentByTag(ImportErrorDialogFragment.TAG));
    }

    /** Taps the row of the latest pick list that shows the label. */
    private static void pick(String label) {
        // Clicks the first row of the latest alert dialog's list whose item, as a string, equals
        // the label; fails when none does.
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(rows.getAdapter().getItem(i)))) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    /** Taps the first row of the hits' table the search left on the main screen: the screen it starts. */
    private static Intent openFirstHit(MLasProMainActivity main) throws Exception {
        // Waits for the hits table fragment and its rows, then clicks the first row; the intent it
        // starts is returned.
        idleUntil(() -> main.getFragmentManager().findFragmentByTag("forestSearchResultTable") != null);
        ResultTableFragment table = (ResultTableFragment) main.getFragmentManager().findFragmentByTag("forestSearchResultTable");
        ListView rows = table.getDialog().findViewById(R.id.forestinfo_search_result_table);
        idleUntil(() -> rows.getCount() > 0);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent browser = shadowOf(main).getNextStartedActivity();
        return browser;
    }

    /** The forest tools' search with the form picked (and, with hits on the map, how the new ones combine). */
    private static Intent forestSearch(MLasProMainActivity main, String form, String combination) {
        for (ToolbarItem item : ToolbarItemListFactory.getInstance().getMapToolbarItems(0, ToolbarViewSection.FOREST_TOOLS, main)) {
            if (item.titleResId == R.string.toolbar_forest_info_search) {
                ((MapToolStarter) item).startMapTool(MapComponent.getInstance());
            }
        }
        idle();
        pick(form);
        if (combination != null) {
            pick(combination);
        }
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** The search screen's search, run by its service; the screen's result goes back to the main screen. */
    private void search(MLasProMainActivity main, Intent intent) throws Exception {
        // Opens the search screen with the tool's intent, then runs the search.
        search(main, intent, start(ForestInfoSearchActivity.class, intent));
    }

    /** The search of the search screen already open (its form filled in). */
    private void search(MLasProMainActivity main, Intent intent, ForestInfoSearchActivity search) throws Exception {
        idle();
        // The search button starts ForestInfoSearchService, which runs synchronously here. Once
        // the screen finishes, its result is delivered to the main screen with the tool's intent.
        shadowOf(search).clickMenuItem(R.id.forestinfo_search_btn);
        Robolectric.buildIntentService(ForestInfoSearchService.class, started(ForestInfoSearchService.class)).create().handleIntent();
        idleUntil(search::isFinishing);
        shadowOf(main).receiveResult(intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        idle();
    }

    @Test
    public void searchFormPickedOnTheForestToolsShowsItsHitsWhoseRowOpensTheStandOnTheSearchedSection() throws Exception {
        importPackage("plany", "magazyn");
        MLasProMainActivity main = backToTheMap();
        // the wood of 2020-2022 lies on the stand 01-23-1-01-001-a
        Intent wood = forestSearch(main, main.getString(R.string.forestinfo_woodstock_title), null);
        // The woodstock form yields the SEARCH_WOODSTOCK search type.
        assertEquals("SEARCH_WOODSTOCK", wood.getStringExtra(ForestInfoSearchActivity.KEY_SEARCH_TYPE));
        search(main, wood);
        SelectionLayerManager selection = MapComponent.getInstance().getSelectionLayerManager();
        // One hit lands in the selection layer.
        assertEquals(Integer.valueOf(1), selection.getSelectionInfo().itemsCount);

        // a row of the hits' table opens the stand's wood stock with the search's filters
        Intent browser = openFirstHit(main);
        assertEquals(ForestInfoActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(1000, browser.getIntExtra(ForestInfoActivity.KEY_AROD_ID, 0));
        assertEquals("tab_forest_info_wood_stock", browser.getStringExtra(ForestInfoActivity.KEY_SEARCH_TYPE));
        // The hit opens the wood stock tab, carrying the search's single filter as a string list.
        assertEquals(Collections.singletonList("forestinfo_woodstock_checked_option=false"),
                browser.getStringArrayListExtra(ForestInfoActivity.KEY_SEARCH_FILTERS));
        ForestInfoActivity info = start(ForestInfoActivity.class, browser);
        idleUntil(() -> info.findViewById(R.id.forestinfo_woodstock_table) != null);
        assertNotNull(info.findViewById(R.id.forestinfo_woodstock_table));

        // with hits on the map the next search asks how its hits combine: the plan's stand taken away
        Intent plan = forestSearch(main, main.getString(R.string.forestinfo_plansystem_title),
                main.getResources().getStringArray(R.array.forest_info_search_results)[3]);
        assertEquals("SEARCH_PLANSYSTEM", plan.getStringExtra(ForestInfoSearchActivity.KEY_SEARCH_TYPE));
        assertEquals("SUBSTRACT", plan.getStringExtra(ForestInfoSearchActivity.KEY_SEARCH_RESULT));
        search(main, plan);
        assertEquals(Integer.valueOf(0), selection.getSelectionInfo().itemsCount);
    }

    @Test
    public void parcelSearchRowOpensTheParcelsOfItsStandAndProjectAndEstimateSearchesIntersectTheHits() throws Exception {
        importPackage("ewidencja", "planyProj", "szacunki");
        MLasProMainActivity main = backToTheMap();
        // a parcel lies under the first subarea of each forest range
        search(main, forestSearch(main, main.getString(R.string.forestinfo_inventory_parcel_title), null));
        SelectionLayerManager selection = MapComponent.getInstance().getSelectionLayerManager();
        // One parcel hit per forest range gives two selected items.
        assertEquals(Integer.valueOf(2), selection.getSelectionInfo().itemsCount);

        // a row holds a stand: it opens the stand's parcels, not a parcel alone
        Intent browser = openFirstHit(main);
        assertEquals(1000, browser.getIntExtra(ForestInfoActivity.KEY_AROD_ID, 0));
        assertEquals("tab_forest_info_evidence", browser.getStringExtra(ForestInfoActivity.KEY_SEARCH_TYPE));
        ForestInfoActivity info = start(ForestInfoActivity.class, browser);
        idleUntil(() -> info.findViewById(R.id.forestinfo_upper_table) != null
                && ((ListView) info.findViewById(R.id.forestinfo_upper_table)).getCount() > 0);
        // The parcel tab's upper table lists the stand's parcels, the first being 100/1.
        assertEquals("100/1", ((FParcel) ((ListView) info.findViewById(R.id.forestinfo_upper_table)).getItemAtPosition(0)).getParcelNr());

        // the plan project and the estimate lie on the stand 01-23-1-01-001-a alone
        String intersect = main.getResources().getStringArray(R.array.forest_info_search_results)[2];
        search(main, forestSearch(main, main.getString(R.string.forestinfo_planproject_title), intersect));
        search(main, forestSearch(main, main.getString(R.string.forestinfo_szac_title), intersect));
        assertEquals(Integer.valueOf(1), selection.getSelectionInfo().itemsCount);
    }

    @Test
    public void estimateSearchRowOpensTheStandsEstimatesOnTheSearchedYearAndType() throws Exception {
        importPackage("szacunki");
        MLasProMainActivity main = backToTheMap();
        // the mass estimates of 2020-2022 lie on the stand 01-23-1-01-001-a: the one of 2021 sought
        Intent szac = forestSearch(main, main.getString(R.string.forestinfo_szac_title), null);
        // The search screen is opened here so its year and type fields can be set before the
        // search runs.
        ForestInfoSearchActivity form = start(ForestInfoSearchActivity.class, szac);
        idle();
        ((TextView) form.findViewById(R.id.forestinfo_search_szac_year)).setText("2021");
        ((TextView) form.findViewById(R.id.forestinfo_search_szac_type)).setText(main.getString(R.string.forestinfo_szac_chk_mass));
        search(main, szac, form);

        ForestInfoActivity info = start(ForestInfoActivity.class, openFirstHit(main));
        idleUntil(() -> info.findViewById(R.id.forestinfo_szac_table) != null
                && ((ListView) info.findViewById(R.id.forestinfo_szac_table)).getCount() > 0);
        // The forest info screen opens on the searched year and type, and its first estimate row
        // is from 2021.
        assertEquals("2021", ((TextView) info.findViewById(R.id.forestinfo_szac_year)).getText().toString());
        assertEquals(main.getString(R.string.forestinfo_szac_chk_mass), ((TextView) info.findViewById(R.id.forestinfo_szac_type)).getText().toString());
        assertEquals(Integer.valueOf(2021), ((AcLok) ((ListView) info.findViewById(R.id.forestinfo_szac_table)).getItemAtPosition(0)).getRok());
    }

    @Test
    public void noteOnAPositionOfAnImportedCompilationOpensItsEditorWithThePlanPositionOfTheOrder() throws Exception {
        importPackage("plany", "zlecenia", "zestawienia");
        MLasProMainActivity main = backToTheMap();
        search(main, forestSearch(main, main.getString(R.string.forestinfo_ord_zest_title), null));
        idleUntil(() -> main.getFragmentManager().findFragmentByTag("forestSearchResultTable") != null);
        ListView rows = ((ResultTableFragment) main.getFragmentManager().findFragmentByTag("forestSearchResultTable"))
                .getDialog().findViewById(R.id.forestinfo_search_result_table);
        idleUntil(() -> rows.getCount() > 0);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ForestInfoActivity info = start(ForestInfoActivity.class, shadowOf(main).getNextStartedActivity());
        idle();
        // the stand's compilations, the first (1010, of the order 1007) picked: its position of the plan 1001
        android.support.v4.app.Fragment zest = null;
        for (android.support.v4.app.Fragment page : info.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().getFragments()) {
            zest = page instanceof OrdZestFragment ? page : zest;
        }
        ListView compilations = zest.getView().findViewById(R.id.forestinfo_upper_table);
        idleUntil(() -> compilations.getCount() > 0);
        // Clicking the first compilation fills the lower table with its positions.
        compilations.performItemClick(compilations.getAdapter().getView(0, null, compilations), 0, 0);
        ListView positions = zest.getView().findViewById(R.id.forestinfo_lower_table);
        idleUntil(() -> positions.getChildCount() > 0);

        // Drains the screens already started, so the next started activity is the note editor.
        while (shadowOf(info).getNextStartedActivity() != null) {
            // the screens this test opened on the way
        }

        // "Dodaj notatkę" of the position's context menu
        positions.showContextMenuForChild(positions.getChildAt(0));
        idle();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (info.getString(R.string.forestinfo_menu_add_note).equals(String.valueOf(menu.getItemAtPosition(i)))) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
        idleUntil(() -> shadowOf(info).peekNextStartedActivity() != null);
        CompilationNoteActivity editor = start(CompilationNoteActivity.class, shadowOf(info).getNextStartedActivity());
        // The editor is given the plan position, plan type and group of activities of the order's
        // position.
        assertEquals("1001", editor.getPlanPos());
        assertEquals("P", editor.getPlanType());
        assertEquals("CW", editor.getGroupOfActivities());
    }

    @Test
    public void woodOfAnImportedStandShowsItsPlanAndSkiddingAndSwitchesToRodNumbers() throws Exception {
        importPackage("plany", "magazyn");
        MLasProMainActivity main = backToTheMap();
        // the forest tool identifies the stand 01-23-1-01-001-a; the wood stock is the drawer's fourth section
        android.graphics.PointF stand = MapComponent.getInstance().getMapViewSettings().screenCoordsFromMapCoords(500250, 400250);
        ((MapToolStarter) ToolbarItemListFactory.getInstance().getMapToolbarItems(0, ToolbarViewSection.FOREST_TOOLS, main)
                .get(0)).startMapTool(MapComponent.getInstance());
        ((ObjectIdentificationTool) ((MapViewBase) main.findViewById(R.id.geo_main_mapView)).getMapToolExecutor()
                .getExecutingCustomTool()).identifyAt(stand.x, stand.y);
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        ForestInfoActivity info = start(ForestInfoActivity.class, shadowOf(main).getNextStartedActivity());
        ListView sections = info.findViewById(R.id.left_drawer);
        // The fourth drawer section (index 2 counting from zero would be the third) opens the wood
        // stock, which should list three receipts.
        sections.performItemClick(sections.getAdapter().getView(3, null, sections), 3, 3);
        idleUntil(() -> info.findViewById(R.id.forestinfo_woodstock_table) != null
                && ((ListView) info.findViewById(R.id.forestinfo_woodstock_table)).getCount() == 3);
        ListView wood = info.findViewById(R.id.forestinfo_woodstock_table);
        // numbers as in the package: the receipt 1004 of the plan position 1001
        assertEquals("1004", ((CWoodHead) wood.getItemAtPosition(0)).getStockNr());
        assertEquals("1001", ((CWoodHead) wood.getItemAtPosition(0)).getPlanPosToDisplay());
        // its position, skidded on 2020-06-15
        wood.performItemClick(wood.getAdapter().getView(0, null, wood), 0, 0);
        // the positions are read half a second after the last tap
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        ListView positions = info.findViewById(R.id.forestinfo_lower_tab_table);
        idleUntil(() -> positions.getCount() > 0);
        // The first receipt's position shows its skidding date.
        assertEquals("2020-06-15", ((CWoodPos) positions.getItemAtPosition(0)).getQuittDatZrywka());

        // the documents' numbering switched to ROD: the receipts are listed by their original documents
        shadowOf(info).clickMenuItem(R.id.forestinfo_woodstock_settings_action);
        idle();
        // Switching the documents' numbering to ROD makes the first cell read WD-1004, and the
        // header's first column takes the ROD number title.
        pick("ROD");
        idleUntil(() -> wood.getCount() == 3 && "WD-1004".equals(cell(wood, 0, 0)));
        assertEquals("WD-1004", cell(wood, 0, 0));
        android.view.ViewGroup header = info.findViewById(R.id.forestinfo_woodstock_table_header);
        assertEquals(info.getString(R.string.forestinfo_woodstock_nr_rod), ((TextView) header.getChildAt(0)).getText().toString());
    }

    /** The text of a cell of a table's row. */
    private static String cell(ListView table, int row, int column) {
        android.view.ViewGroup line = (android.view.ViewGroup) table.getAdapter().getView(row, null, table);
        return ((TextView) line.getChildAt(column)).getText().toString();
    }

    @Test
    public void packageAddedAgainToTheBaseIsRefusedOnTheImportScreen() throws Exception {
        importPackage();
        MLasProMainActivity main = backToTheMap();
        shadowOf(main).clickMenuItem(R.id.map_menu_settings);
        ExtendedSettingsActivity settings = settings(shadowOf(main).getNextStartedActivityForResult().intent);
        ListView data = openDataDialog(settings);
        clickRow(data, rowTitled(data, settings.getString(R.string.data_import_title)));
        ExtendedImportDataActivity screen = start(ExtendedImportDataActivity.class,
                shadowOf(settings).getNextStartedActivityForResult().intent);
        // The same package is offered again as an addition to the existing base; this path has no
        // confirmation dialog to click.
        screen.onFilePicked(packageZip("plany"));
        ((RadioButton) screen.findViewById(R.id.add_to_base)).setChecked(true);
        screen.findViewById(R.id.ok).performClick();
        idle();
        Robolectric.buildIntentService(ImportVectorDataService.class, started(ImportVectorDataService.class))
                .create().handleIntent().destroy();
        idle();

        // its forest ranges are in the project already: the screen shows the refusal
        assertEquals(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_DUPLICATES_CHECK, ImportVectorDataService.getImportResult());
        assertNotNull(screen.getFragmentManager().findFragmentByTag(ImportErrorDialogFragment.TAG));
        // The division count stays at the four rows of the first import, so nothing was added.
        assertEquals(4, count("SELECT COUNT(*) FROM wydz_pol"));
    }

    @Test
    public void showOnANoteOfTheNotesListShowsItsStandOnTheMap() throws Exception {
        importPackage();
        MLasProMainActivity main = backToTheMap();
        NotesDatabase notes = new NotesDatabase(main);
        notes.open();
        // A note on a stand of range 02, whose position the end of the test checks on the map.
        notes.addNoteToOpisTaksacyjny("01-23-1-02-001   -b   -00", "Złamany szlaban", "2026-12-01", "", false, null);
        notes.close();
        // main screen, settings, the notes row, its list
        shadowOf(main).clickMenuItem(R.id.map_menu_settings);
        Intent toSettings = shadowOf(main).getNextStartedActivityForResult().intent;
        ExtendedSettingsActivity settings = settings(toSettings);
        ListView rows = settings.findViewById(R.id.settings_list);
        // Clicks every settings row with the NOTES_SETTINGS id, then the first item of the dialog
        // it opens, which starts the notes list.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((SettingsAdapterItem) rows.getAdapter().getItem(i)).getId() == SettingsActivity.SettingsAdapterItemId.NOTES_SETTINGS) {
                clickRow(rows, i);
            }
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        ShadowActivity.IntentForResult toList = shadowOf(settings).getNextStartedActivityForResult();
        AllNotes list = start(AllNotes.class, toList.intent);
        idle();

        // "Pokaż" on the note
        ListView noteRows = list.getListView();
        // Long-clicking the first note opens a popup menu, and its show item is handed to the menu
        // listener directly.
        noteRows.getOnItemLongClickListener().onItemLongClick(noteRows, noteRows.getAdapter().getView(0, null, noteRows), 0, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuItemShowNote));
        // The notes list result goes to settings, which finishes and passes its own result on to
        // the main screen.
        shadowOf(settings).receiveResult(toList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();

        // the map shows the stand 01-23-1-02-001-b: the square of 500 m at (501500, 400000)
        SelectionLayerManager selection = MapComponent.getInstance().getSelectionLayerManager();
        // The selection sits on the division layer with one item, and the map centre matches the
        // stand's centre to within 1 map unit.
        assertEquals("wydz_pol", selection.getSelectionInfo().referencedTable);
        assertEquals(Integer.valueOf(1), selection.getSelectionInfo().itemsCount);
        MapPoint center = MapComponent.getInstance().getMapViewSettings().getMapCenter();
        assertEquals(501750, center.x, 1);
        assertEquals(400250, center.y, 1);
    }
}
