/*
 * Robolectric tests of group vector import, driven from a fresh app start. The first test goes
 * from the main screen through the layer screen's add-from-cloud menu, the preview's area picker
 * and overwrite warning, and the layer selection against a local tCloud server, to
 * AddVectorGroupActivity. It then runs the importer service and checks for one map layer and one
 * table per downloaded layer. The second test imports a folder holding a good and a broken
 * shapefile, then imports it again without the broken one. Activities are opened through open() so
 * that tearDown can destroy them.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dorvoza.Constants;
import dorvoza.VectorDatabase;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.DoNotAskAgainWarningDialog;
import pl.com.norveno.android.mapview.PreviewMapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.services.VectorGroupImporterService;
import standin.tcloud.TCloudServerStandIn;

/**
 * Layers downloaded from tCloud through the layer screen's "add vector" become one layer each,
 * through the group-import screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VectorGroupImportFromStartTest {

    /**
     * Every controller that open() built; tearDown destroys them in reverse order, so later
     * screens go before the ones that started them.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private TCloudServerStandIn server;

    @Before
    public void startApp() throws Exception {
        AppStart.freshStart();
    }

    @After
    public void tearDown() {
        for (int i = opened.size() - 1; i >= 0; i--)
            opened.get(i).destroy();
        if (server != null)
            server.stop();
    }

    /**
     * Builds the activity through setup(), records its controller and idles the main looper so
     * that work posted during start has run.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Takes the next activity the given screen started for a result, fails if it is not the
     * expected class, and opens it with that intent.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T openStarted(Activity from, Class<T> expected) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        return open(expected, started.intent);
    }

    @Test
    public void layersDownloadedFromTCloudAreImportedAsOneLayerEach() throws Exception {
        // tCloud, at the address R.string.tcloud_url names, with one service of two layers there
        server = new TCloudServerStandIn(RuntimeEnvironment.getApplication().getString(R.string.tcloud_get_services_path))
                .start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.tcloud_url)).getPort());
        // Two layers of one service; the test picks both rows, so both layers are downloaded.
        server.addService("bdl", "Bank Danych o Lasach", 2180, 600000, 450000, 700000, 500000, Arrays.asList(
                new TCloudServerStandIn.Layer("oddzialy", "Oddziały", "", 2048, "vector", "POLYGON"),
                new TCloudServerStandIn.Layer("drogi", "Drogi", "", 1024, "vector", "LINE")));
        final MLasProMainActivity main = open(MLasProMainActivity.class, null);
        // The map view must be initialized and the AMLDatabase instance must exist before the
        // menus are used.
        LayerUiFixture.idleUntil(() -> ((MapViewBase) main.findViewById(pl.com.norveno.android.apps.mlaspro7.R.id.geo_main_mapView)).isInitialized()
                && AMLDatabase.getInstance() != null);
        shadowOf(main).clickMenuItem(R.id.map_menu_layers);
        Activity layers = openStarted(main, MapLayerConfigActivity.class);
        layers.findViewById(R.id.vectorsAdd).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the add-from-cloud item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.vector_menu_add_from_cloud));
        TCloudMapPreviewActivity preview = openStarted(layers, TCloudMapPreviewActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the area drawn, as the extent picker tool hands it on, and the overwrite warning accepted
        ((PreviewMapView) preview.findViewById(R.id.preview_map_view)).getExtentPickerDelegate()
                .handleExtentPicked("POLYGON((610000 460000, 620000 460000, 620000 470000, 610000 470000, 610000 460000))", 2180);
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) preview.getFragmentManager().findFragmentByTag(DoNotAskAgainWarningDialog.TAG)).getView()
                .findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The preview starts selection as a plain activity, so its intent comes from
        // getNextStartedActivity.
        final TCloudLayerSelectionActivity selection = open(TCloudLayerSelectionActivity.class, shadowOf(preview).getNextStartedActivity());
        // Waits until the list exists and holds the service's two layers.
        LayerUiFixture.idleUntil(() -> selection.findViewById(R.id.tcloud_layers_list) != null
                && ((ListView) selection.findViewById(R.id.tcloud_layers_list)).getAdapter().getCount() == 2);
        ListView list = (ListView) selection.findViewById(R.id.tcloud_layers_list);
        // Measures and lays out the list at 480 by 800, so its rows exist as child views for
        // performItemClick.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        selection.findViewById(R.id.tcloud_download).performClick();
        // Download finishes the selection screen, and the asserts below expect it to have started
        // the group import.
        LayerUiFixture.idleUntil(selection::isFinishing);

        Intent toGroup = shadowOf(selection).getNextStartedActivity();
        assertEquals(AddVectorGroupActivity.class.getName(), toGroup.getComponent().getClassName());
        final AddVectorGroupActivity group = open(AddVectorGroupActivity.class, toGroup);
        // Close stays disabled until the import ends.
        assertFalse(group.findViewById(R.id.close).isEnabled());
        runStartedImport(group);

        assertEquals(group.getString(R.string.vector_group_import_success),
                ((TextView) group.findViewById(R.id.progress_text)).getText().toString());
        assertTrue(group.findViewById(R.id.close).isEnabled());
        group.findViewById(R.id.close).performClick();
        assertTrue(group.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(group).getResultCode());
        MetaDatabaseHelper meta = main.getHelper();
        // Each downloaded layer must give exactly one MapLayer row by name and one table in
        // AMLDatabase.
        assertEquals(1, meta.getDaoFor(MapLayer.class).queryForEq("name", "drogi").size());
        assertEquals(1, meta.getDaoFor(MapLayer.class).queryForEq("name", "oddzialy").size());
        assertTrue(AMLDatabase.getInstance().table_exists("drogi"));
        assertTrue(AMLDatabase.getInstance().table_exists("oddzialy"));
    }

    /** Runs the import service the group-import screen started, as Android runs it, until the screen can be closed. */
    private static void runStartedImport(final AddVectorGroupActivity group) throws Exception {
        Intent request;
        // Other services the app started are skipped until the importer's request comes up.
        do {
            request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!VectorGroupImporterService.class.getName().equals(request.getComponent().getClassName()));
        // startCommand(0, 1) delivers the request as the first start, and the wait ends when the
        // screen enables close.
        ServiceController<VectorGroupImporterService> service = Robolectric.buildService(VectorGroupImporterService.class, request)
                .create().startCommand(0, 1);
        LayerUiFixture.idleUntil(() -> group.findViewById(R.id.close).isEnabled());
        // The service is destroyed only after the screen reports the end.
        service.destroy();
    }

    /** The group-import screen started on a folder, and the import service it starts run as Android runs it. */
    private String importFolder(File dir) throws Exception {
        // The folder reaches the screen through the SELECTED_FOLDER extra.
        final AddVectorGroupActivity group = open(AddVectorGroupActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddVectorGroupActivity.class).putExtra(AddVectorGroupActivity.SELECTED_FOLDER, dir.getPath()));
        runStartedImport(group);
        // The progress text tells whether the import succeeded or failed.
        return ((TextView) group.findViewById(R.id.progress_text)).getText().toString();
    }

    @Test
    public void aLayerOfAFailedGroupImportsAgainWithoutTheFailingOne() throws Exception {
        final MLasProMainActivity main = open(MLasProMainActivity.class, null);
        LayerUiFixture.idleUntil(() -> ((MapViewBase) main.findViewById(pl.com.norveno.android.apps.mlaspro7.R.id.geo_main_mapView)).isInitialized()
                && AMLDatabase.getInstance() != null);
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "grupa");
        dir.mkdirs();
        // A spatialite database holding table pnie, with one point at 637000, 461000 in srid 2180,
        // dumped as shapefile a.
        VectorDatabase source = new VectorDatabase();
        source.openOrCreate(new File(dir, "source.sqlite").getPath(), Constants.SQLITE_OPEN_READWRITE);
        source.spatialite_create();
        source.exec("CREATE TABLE pnie (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, nazwa TEXT)", null);
        source.exec("SELECT AddGeometryColumn('pnie', 'Geometry', 2180, 'POINT', 'XY')", null);
        source.exec("INSERT INTO pnie (nazwa, Geometry) VALUES ('dab', MakePoint(637000, 461000, 2180))", null);
        source.dumpShp("pnie", "Geometry", new File(dir, "a").getPath(), "UTF-8", "NULL", null);
        source.close();
        // b.shp, b.shx and b.dbf hold no shapefile
        for (String ext : new String[]{".shp", ".shx", ".dbf"})
            Files.write(new File(dir, "b" + ext).toPath(), new byte[]{1, 2, 3});
        // One broken member makes the whole group report failure.
        assertEquals(main.getString(R.string.vector_group_import_failed), importFolder(dir));

        for (String ext : new String[]{".shp", ".shx", ".dbf"})
            new File(dir, "b" + ext).delete();
        // With b removed, the same folder imports, and a exists as exactly one layer rather than
        // one per run.
        assertEquals(main.getString(R.string.vector_group_import_success), importFolder(dir));
        assertEquals(1, main.getHelper().getDaoFor(MapLayer.class).queryForEq("name", "a").size());
    }
}
