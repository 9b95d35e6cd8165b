/*
 * Walks a SILP download end to end through the real screens: main screen, its settings, the data
 * dialog, the SILP connection form, then SilpImportActivity with the update box ticked. Before
 * that, the test writes a minimal project into the main screen's AMLDatabase: one stand with one
 * order on it. It then expects the data tab to pick exactly the kinds the project holds. After the
 * download, the main screen is brought back; its prompt must lead to settings flagged
 * DownloadedProjectIsUpdate, which start the import with onlyUpdate. Robolectric records but does
 * not launch started activities, so each next screen is built from the recorded intent.
 */
package pl.com.norveno.android.amldata.silp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.SilpConnectionDialog;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedSettingsActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import standin.silp.SilpServerStandIn;

/**
 * The SILP download as an update of the project on the device, from the main screen's settings.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SilpUpdateFromStartTest {

    private SilpServerStandIn server;
    /**
     * Controllers in launch order; tearDown destroys them in reverse. Screens destroyed during the
     * test are removed first so they are not destroyed twice.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppStart.freshStart();
    }

    @After
    public void tearDown() {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        // The server stays null if the test fails before creating it.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds and sets up the screen, registers it for tearDown, then runs pending main-thread
     * work.
     */
    private <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 500 rounds of idle plus a 20 ms sleep, about ten seconds, then one more idle. It
     * returns even if done never holds, leaving the assertions that follow to fail.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /**
     * Inflates each row through the adapter to read its title and clicks the first match. No match
     * throws.
     */
    private static void tapRow(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.data_dialog_list_row_title);
            if (title.contentEquals(row.getText())) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void projectWithStandsIsUpdatedWithTheKindsOfDataItHolds() throws Exception {
        server = new SilpServerStandIn("jan", "tajne");
        int port = server.start();
        AMLDatabase earlier = AMLDatabase.getInstance();
        ActivityController<MLasProMainActivity> mainScreen = controller(MLasProMainActivity.class, null);
        MLasProMainActivity main = mainScreen.get();
        // Compares with the instance from before launch, so the wait ends only once the main
        // screen has opened its own database.
        idleUntil(() -> AMLDatabase.getInstance() != null && AMLDatabase.getInstance() != earlier);
        // the project on the device: one stand of district 01-23 with an order (zlecenie) on it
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
                "INSERT INTO f_arodes VALUES (7, '01-23-1-05-101   -a   -00')",
                "INSERT INTO rn_zlc_odb VALUES (1, '2021-03-01')",
                "INSERT INTO rn_zlc_poz_odb VALUES (1, 7)"}) {
            // Runs each statement directly on the project database. The tables are created with
            // only the columns the update reads, and all but f_arodes and the two order tables
            // stay empty.
            AMLDatabase.getInstance().exec(sql, null);
        }

        shadowOf(main).clickMenuItem(R.id.map_menu_settings);
        // The menu starts settings for a result; that intent is what the settings screen is built
        // from. The main screen is paused and stopped as it would be behind settings.
        Intent toSettings = shadowOf(main).getNextStartedActivityForResult().intent;
        mainScreen.pause().stop();
        ActivityController<ExtendedSettingsActivity> settingsScreen = controller(ExtendedSettingsActivity.class, toSettings);
        ExtendedSettingsActivity settings = settingsScreen.get();
        ListView rows = settings.findViewById(R.id.settings_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Clicks every row whose id is DATA, which opens the data dialog.
            if (((SettingsAdapterItem) rows.getAdapter().getItem(i)).getId() == SettingsActivity.SettingsAdapterItemId.DATA) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                idle();
            }
        }
        DialogFragment data = (DialogFragment) settings.getFragmentManager().findFragmentByTag(DataDialog.TAG);
        // The SILP row is found by the same string resource the dialog shows.
        tapRow(data.getDialog().findViewById(R.id.data_dialog_list), settings.getString(R.string.silp_config_dialog_title));
        AlertDialog form = (AlertDialog) ((DialogFragment) settings.getFragmentManager()
                .findFragmentByTag(SilpConnectionDialog.TAG)).getDialog();
        ((EditText) form.findViewById(R.id.silp_config_address)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.silp_config_port)).setText(String.valueOf(port));
        ((EditText) form.findViewById(R.id.silp_config_login)).setText("jan");
        ((EditText) form.findViewById(R.id.silp_config_pass)).setText("tajne");
        ((EditText) form.findViewById(R.id.silp_config_base_nr_rdlp)).setText("01");
        ((EditText) form.findViewById(R.id.silp_config_base_nr_inspectorate)).setText("23");
        // OK on the filled form starts SilpImportActivity, taken below as the next started
        // activity.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent scope = shadowOf(settings).getNextStartedActivity();
        settingsScreen.pause().stop();
        ActivityController<SilpImportActivity> silpScreen = controller(SilpImportActivity.class, scope);
        SilpImportActivity silp = silpScreen.get();
        CheckBox update = silp.findViewById(R.id.silp_data_tab_update);
        // The update box must be enabled before it can be ticked.
        assertTrue(update.isEnabled());
        update.performClick();
        SilpDataTab tab = (SilpDataTab) silp.getFragmentManager().findFragmentById(R.id.silp_import_container);
        // the kinds of data the project holds for the district are picked for the update
        idleUntil(() -> tab.getSelectedOptions().contains(SilpImportOptions.ZLECENIA));
        assertTrue(silp.isUpdate());
        assertTrue(tab.getSelectedOptions().contains(SilpImportOptions.TAKSACYJNY));
        assertTrue(tab.getSelectedOptions().contains(SilpImportOptions.ZLECENIA));
        // Exactly two kinds are picked.
        assertEquals(2, tab.getSelectedOptions().size());

        shadowOf(silp).clickMenuItem(R.id.silp_import_download);
        // The download is done once the properties name the last imported project; that project
        // must be marked as an update.
        idleUntil(() -> !AppProperties.getInstance().getSilpLastImportedProject().isEmpty());
        assertTrue(AppProperties.getInstance().getSilpLastImportedProjectIsUpdate());
        silpScreen.pause().stop().destroy();
        settingsScreen.destroy();
        // Both screens are already destroyed here, so they leave the list.
        started.remove(silpScreen);
        started.remove(settingsScreen);
        // Restarting and resuming the main screen, as after returning to it, is what brings up the
        // prompt for the downloaded package.
        mainScreen.restart().resume();
        idle();

        // the map offers the downloaded package, and its import is the update of the project
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The prompt's OK opens settings for a result, carrying the update flag.
        Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(again.getBooleanExtra("DownloadedProjectIsUpdate", false));
        // The settings screen built from that intent starts the import screen itself, and passes
        // onlyUpdate to it.
        ExtendedSettingsActivity withProject = controller(ExtendedSettingsActivity.class, again).get();
        Intent importing = shadowOf(withProject).getNextStartedActivityForResult().intent;
        assertTrue(importing.getBooleanExtra("onlyUpdate", false));
    }
}
