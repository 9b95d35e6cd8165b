/*
 * Drives ExtendedSettingsActivity under Robolectric against a real project database. It checks the
 * order of the map and measurement rows and the persistent-attributes checkbox, and the export,
 * import, clear and progress paths it shares with an open MeasureManagementDialog. setUp opens the
 * project and tearDown closes the database, but singletons such as MapComponent, AppProperties and
 * the ORMLite helper live on between tests. Work that ends off the main thread is awaited by loops
 * that idle the main looper and sleep, stopping after a fixed number of passes; the assertion
 * after each loop then reports any failure.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.apache.commons.io.IOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dataexport.ExportMeasurementService;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasureManagementDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasurementExportToServerDialog;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureProjectFixture;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsMeasurementMlasItemFactory;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;
import standin.monitoring.MonitoringServerStandIn;

/** The extended settings screen: its map and measurement rows and the rows it handles itself. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExtendedSettingsActivityTest {

    /**
     * Application context, set again in every setUp.
     */
    private Context context;

    /**
     * Runs before each test, so everything it opens, registers and binds is in place before a test
     * builds the activity.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SurveyLayerFixture.openProject(context);
        // MapComponent is a process-wide singleton that can survive earlier tests, so it is
        // created only when missing.
        if (MapComponent.getInstance() == null) {
            MapComponent.initInstance(context);
        }
        // The MLAS measurement item factory is registered globally, so every activity built in
        // these tests sees it.
        SettingsMeasurementItemFactory.registerInstance(SettingsMeasurementMlasItemFactory.INSTANCE);
        // the host binds the screen to the SILP download service
        Application app = RuntimeEnvironment.getApplication();
        SilpDownloadService silp = Robolectric.setupService(SilpDownloadService.class);
        // With this mapping, a bindService call for the SILP intent gets the binder of the
        // Robolectric-created service and does not fail to resolve.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SilpDownloadService.class),
                new ComponentName(app, SilpDownloadService.class), silp.onBind(null));
    }

    @After
    public void tearDown() {
        // Closing the database lets the next setUp open the project again.
        AMLDatabase.getInstance().closeDb();
    }

    @Test
    public void mapAndMeasurementRowsComeFirstAndPersistentAttributesAreKept() {
        // setup() runs create, start and resume; the idle then drains work the activity posted
        // during those steps.
        ExtendedSettingsActivity settings = Robolectric.buildActivity(ExtendedSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListAdapter adapter = ((ListView) settings.findViewById(R.id.settings_list)).getAdapter();
        List<Integer> ids = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // Only the first 14 rows are checked, ending at the separator after fire protection; later
        // rows are outside this test.
        for (int i = 0; i < 14; i++) {
            SettingsAdapterItem item = (SettingsAdapterItem) adapter.getItem(i);
            ids.add(item.getId());
            titles.add(item.getTitle());
        }
        // map separator, offline mode, magnifier, colour filter, cache; measurement separator,
        // localisation, measurement tool, GPS quality, GPS notifications, rangefinder, track log, fire protection
        assertEquals(Arrays.asList(-1, 0, 6, 7, 9, -1, 1, 10, 17, 18, 19, 20, 23, -1), ids);
        // Index 5 is the measurement separator and index 7 the measurement tool row in the id list
        // above.
        assertEquals(context.getString(R.string.settings_items_separator_measurements), titles.get(5));
        assertEquals(context.getString(R.string.settings_measurement_title), titles.get(7));

        // The checkbox is never in the list; it only carries tag 21, and the asserts below show
        // the listener mapping that tag to the persistent-attributes property, both on and off.
        CheckBox persistent = new CheckBox(settings);
        persistent.setTag(21);
        persistent.setChecked(true);
        settings.getSettingsOnCheckChangeListener().onCheckedChanged(persistent, true);
        assertTrue(AppProperties.getInstance().getPersistentAttributes());
        persistent.setChecked(false);
        settings.getSettingsOnCheckChangeListener().onCheckedChanged(persistent, false);
        assertFalse(AppProperties.getInstance().getPersistentAttributes());
    }

    @Test
    public void exportPicksNeedTheManagementDialog() {
        ExtendedSettingsActivity settings = Robolectric.buildActivity(ExtendedSettingsActivity.class).setup().get();
        try {
            // No MeasureManagementDialog is open, so the call must throw; fail() runs only if it
            // returns.
            settings.onExportLayersPicked(new String[]{SurveyLayerFixture.TABLE}, true, null);
            fail();
        } catch (IllegalStateException expected) {
            // nothing open to take the layers
        }
    }

    @Test
    public void exportPickedInTheDataManagementKeepsItsDateFilterAndOffersTheZip() throws Exception {
        // the export task takes the shared meta helper, which may still hold an earlier test's project
        OpenHelperManager.setHelper(null);
        // Creates the layer "pomiary_zip" in the shared project; the two rows below differ only in
        // name, add_date and a 100 shift along X.
        MeasureProjectFixture.createPointLayer(context, "pomiary_zip");
        AMLDatabase.getInstance().exec("INSERT INTO pomiary_zip (nazwa, add_date, Geometry) VALUES "
                + "('stary', '2020-01-01 10:00:00', MakePoint(500000, 400000, 2180)), "
                + "('nowy', '2024-06-01 10:00:00', MakePoint(500100, 400000, 2180))", null);
        ExtendedSettingsActivity settings = Robolectric.buildActivity(ExtendedSettingsActivity.class).setup().get();
        // Settings -> "Dane" -> measurement management, whose export dialog hands the settings the layers and its date
        new MeasureManagementDialog().show(settings.getFragmentManager(), "dialogFragment");
        shadowOf(Looper.getMainLooper()).idle();

        // The filter date 2024-01-01 falls between the add_dates 2020-01-01 and 2024-06-01, so
        // only "nowy" should reach the export.
        settings.onExportLayersPicked(new String[]{"pomiary_zip"}, false, new ExportFilterParameters("2024-01-01"));
        FragmentManager fm = settings.getFragmentManager();
        // Polls up to 400 × 25 ms, about 10 s, for the share picker, and stops early once the
        // fragment exists.
        for (int i = 0; i < 400 && fm.findFragmentByTag("filePickerDialogFragment") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One more idle lets the picker's dialog show after its fragment is added.
        shadowOf(Looper.getMainLooper()).idle();

        ShareIntentPicker picker = (ShareIntentPicker) fm.findFragmentByTag("filePickerDialogFragment");
        assertTrue(picker.getDialog().isShowing());
        // The file-URI argument is used directly as a path that ZipFile can open.
        ZipFile zip = new ZipFile(picker.getArguments().getString(ShareIntentPicker.FILE_URI_KEY));
        try {
            // The entry is named after the table with ".dbf"; byte 4 is the low byte of the 32-bit
            // little-endian record count, which is enough for counts under 256.
            byte[] dbf = IOUtils.toByteArray(zip.getInputStream(zip.getEntry("pomiary_zip.dbf")));
            // the record count of the DBF header: only the survey made after the date
            assertEquals(1, dbf[4]);
        } finally {
            zip.close();
        }
    }

    @Test
    public void serverExportDialogSendsThePickedLayersToTheMeasurementServer() throws Exception {
        // Clears the shared helper, as in the zip test, so the export reads this test's project.
        OpenHelperManager.setHelper(null);
        MeasureProjectFixture.createPointLayer(context, "pomiary_srv", "a");
        // Write permission is granted on the application shadow before any export runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These match the pair the server is built with below, and the single recorded upload
        // depends on that match.
        AppProperties.getInstance().setMeasurementServerLoginCredentials("jan");
        AppProperties.getInstance().setMeasurementServerPassCredentials("tajne");
        MonitoringServerStandIn server = new MonitoringServerStandIn("jan", "tajne");
        // The server listens on the port of the configured synchronization URL, so the export
        // reaches it without any URL change.
        server.start(Uri.parse(context.getString(R.string.synchronization_url)).getPort());
        try {
            ExtendedSettingsActivity settings = Robolectric.buildActivity(ExtendedSettingsActivity.class).setup().get();
            // the export dialog a data dialog given DATA_EXPORT_EXPORT_TO_SERVER_KEY opens
            MeasurementExportToServerDialog export = new MeasurementExportToServerDialog();
            export.show(settings.getFragmentManager(), "EXPORT DATA");
            shadowOf(Looper.getMainLooper()).idle();
            ListView layers = (ListView) export.getDialog().findViewById(R.id.measurement_export_dialog_layersList);
            // The layer list fills asynchronously; this waits up to about 10 s for at least one
            // layer before confirming.
            for (int i = 0; i < 400 && layers.getAdapter().getCount() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            ((AlertDialog) export.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent upload = null;
            for (int i = 0; i < 400 && upload == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                // getNextStartedService removes each intent it returns, so each pass sees the next
                // started service and others are skipped.
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (started != null && ExportMeasurementService.class.getName().equals(started.getComponent().getClassName())) {
                    upload = started;
                }
                Thread.sleep(25);
            }
            // Robolectric's IntentService controller runs the intent on this thread, so the upload
            // is done before the assertion.
            Robolectric.buildIntentService(ExportMeasurementService.class, upload).create().handleIntent().destroy();

            assertEquals(1, server.getUploads().size());
        } finally {
            // Stopped in finally so the port is free for later tests even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void progressReportedTwiceBeforeTheScreenDrawsShowsOneDialogThatTheTasksEndCloses() {
        ExtendedSettingsActivity settings = Robolectric.buildActivity(ExtendedSettingsActivity.class).setup().get();
        MeasureManagementDialog management = new MeasureManagementDialog();
        management.show(settings.getFragmentManager(), "dialogFragment");
        shadowOf(Looper.getMainLooper()).idle();

        // two reports of the packing handled in one turn of the main loop, as a fast task sends them
        management.onTaskProgressChange("Pakowanie plików: 10%");
        management.onTaskProgressChange("Pakowanie plików: 20%");
        shadowOf(Looper.getMainLooper()).idle();
        // A successful EXPORT_TASK finish must leave no "progressInfoDialog" fragment behind, even
        // after two reports in one loop turn.
        management.onTaskFinish(MeasureMngTaskTag.EXPORT_TASK, true, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(settings.getFragmentManager().findFragmentByTag("progressInfoDialog"));
    }

    @Test
    public void surveyPackageWithoutLayersIsRefusedWithTheProgressGone() throws Exception {
        ExtendedSettingsActivity settings = Robolectric.buildActivity(ExtendedSettingsActivity.class).setup().get();
        MeasureManagementDialog management = new MeasureManagementDialog();
        management.show(settings.getFragmentManager(), "dialogFragment");
        shadowOf(Looper.getMainLooper()).idle();
        // the import's file picker hands over a zip holding no shapefile
        File zip = new File(settings.getExternalCacheDir(), "pusty.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("notatka.txt"));
            out.write(1);
        }
        management.onFilePicked(zip);
        String refusal = context.getString(R.string.measurement_export_settings_no_measurement_layers);
        // Waits up to about 10 s until the latest alert carries the refusal text; an earlier alert
        // with other text keeps the loop going.
        for (int i = 0; i < 400 && (ShadowAlertDialog.getLatestAlertDialog() == null
                || !refusal.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        assertEquals(refusal, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The refusal must also have removed the progress dialog opened for the import.
        assertNull(settings.getFragmentManager().findFragmentByTag("progressInfoDialog"));
    }

    @Test
    public void layersPickedForClearingInTheDataManagementAreEmptied() throws Exception {
        // The fixture layer gets one point, so the clear has a row to remove.
        SurveyLayerFixture.createPointLayer(context);
        AMLDatabase.getInstance().exec("INSERT INTO " + SurveyLayerFixture.TABLE
                + " (nazwa, Geometry) VALUES ('a', GeomFromText('POINT(500000 400000)', 2180))", null);
        ExtendedSettingsActivity settings = Robolectric.buildActivity(ExtendedSettingsActivity.class).setup().get();
        // Settings -> "Dane" -> measurement management, whose remove item asks the settings for the layers
        new MeasureManagementDialog().show(settings.getFragmentManager(), "dialogFragment");
        shadowOf(Looper.getMainLooper()).idle();

        // Layers are passed by table name; emptying ends off the main thread, so the loop below
        // polls the row count for up to 200 × 25 ms, about 5 s.
        settings.onLayersToClearPicked(Collections.singletonList(SurveyLayerFixture.TABLE));
        for (int i = 0; i < 200 && SurveyLayerFixture.count("SELECT COUNT(*) FROM " + SurveyLayerFixture.TABLE) > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(0, SurveyLayerFixture.count("SELECT COUNT(*) FROM " + SurveyLayerFixture.TABLE));
    }
}
