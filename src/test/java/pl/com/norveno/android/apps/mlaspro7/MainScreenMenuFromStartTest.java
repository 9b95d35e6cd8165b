/*
 * Drives the main screen and the settings screen the way a person reaches them from the launcher.
 * openMain must run before openSettings, and openSettings before tapRow, rowDescription or
 * leaveSettings, because each works on the controller the previous one stored. openSettings builds
 * the screen that main requested, using the recorded intent, and steps main through the lifecycle
 * that Android would apply. leaveSettings hands the settings result back to main. tearDown
 * destroys both controllers, so the receivers they registered do not outlive the test.
 */
package pl.com.norveno.android.apps.mlaspro7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.ClearCacheDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewColorFilter;
import pl.com.norveno.android.settings.SettingsAdapterItem;

/**
 * The main screen's menu and the settings rows whose results come back to it, as a person reaches
 * them from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainScreenMenuFromStartTest {

    /**
     * Null until openMain runs. tearDown skips a controller that was never built.
     */
    private ActivityController<MLasProMainActivity> main;
    private ActivityController<? extends Activity> settings;

    @Before
    public void startApp() throws Exception {
        AppStart.freshStart();
    }

    @After
    public void tearDown() {
        // The later screen is destroyed first, the reverse of the order in which the screens were
        // created.
        if (settings != null) {
            settings.destroy();
        }
        if (main != null) {
            main.destroy();
        }
    }

    private MLasProMainActivity openMain() {
        main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
        // Idling lets work posted during start-up, such as the low-space warning, run before the
        // test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    private Activity openSettings() throws Exception {
        shadowOf(main.get()).clickMenuItem(R.id.map_menu_settings);
        // Robolectric does not launch the requested activity. The class name is read from the
        // recorded intent and the screen is built with that same intent.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
        // Pausing main, creating settings and only then stopping main follows the order in which
        // Android switches between two activities.
        main.pause();
        settings = Robolectric.buildActivity(type, started.intent).setup();
        main.stop();
        shadowOf(Looper.getMainLooper()).idle();
        return settings.get();
    }

    /**
     * Rows are found by their item id, not by position, so a list that has been redrawn or
     * reordered is still handled. A missing row fails the test with an AssertionError.
     */
    private void tapRow(int id) {
        ListView list = (ListView) settings.get().findViewById(R.id.settings_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingsAdapterItem) list.getAdapter().getItem(i)).getId() == id) {
                shadowOf(list).performItemClick(i);
                // Idling after the click lets the dialogs and list updates the row posted take
                // effect before the next step.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no settings row " + id);
    }

    /** Back on the settings screen; its result goes to the main screen as Android hands it. */
    private void leaveSettings() {
        settings.get().onBackPressed();
        settings.pause();
        // Main is restarted before receiveResult, so onActivityResult reaches a started activity,
        // as it does on a device. The request code is matched through the original intent.
        main.restart();
        shadowOf(main.get()).receiveResult(settings.getIntent(), shadowOf(settings.get()).getResultCode(),
                shadowOf(settings.get()).getResultIntent());
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bugReportItemWritesAnEmailToTheReportAddressWithTheDeviceDescription() {
        MLasProMainActivity activity = openMain();

        shadowOf(activity).clickMenuItem(R.id.map_menu_bug_report);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser, and EXTRA_INTENT carries the actual send intent.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(activity.getString(R.string.report_email_address), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));
    }

    @Test
    public void exitItemClosesTheMainScreenOnlyOnceConfirmed() {
        MLasProMainActivity activity = openMain();

        shadowOf(activity).clickMenuItem(R.id.map_menu_applicationExit);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Opening the confirmation alone must not finish the screen; only the positive button does
        // that.
        assertFalse(activity.isFinishing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void lowFreeSpaceIsWarnedAtStartUntilThePersonSilencesIt() {
        // about 400 MB free: above the minimum, below the recommended space
        ShadowStatFs.registerStats("/", 4000000, 100000, 100000);
        openMain();

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        ((CheckBox) warning.findViewById(R.id.common_info_not_show_again_doNotShowThisAgain)).setChecked(true);

        assertTrue(AppProperties.getInstance().getIgnoreLowDiscSpace());
    }

    @Test
    public void offlineRowTurnsTheMapOfflineAndStaysOnWhenAnotherRowIsPicked() throws Exception {
        openMain();
        openSettings();

        tapRow(SettingsActivity.SettingsAdapterItemId.OFFLINE_MODE);
        // the pick redraws the list
        tapRow(SettingsActivity.SettingsAdapterItemId.COLOR_FILTER);
        // The dialog's position is taken as the enum ordinal, which assumes the filters are listed
        // in enum order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(MapViewColorFilter.GRAY_SCALE.ordinal());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MapComponent.getInstance().isOfflineMode());
        assertTrue(AppProperties.getInstance().getOfflineMode());
    }

    @Test
    public void colourFilterPickedInTheSettingsIsAppliedByTheMainScreen() throws Exception {
        openMain();
        openSettings();

        tapRow(SettingsActivity.SettingsAdapterItemId.COLOR_FILTER);
        AlertDialog filters = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(filters.getListView()).performItemClick(MapViewColorFilter.GRAY_SCALE.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        // The test leaves settings before asserting, so the value is checked after the result has
        // passed back through the main screen.
        leaveSettings();

        assertEquals(MapViewColorFilter.GRAY_SCALE.filterId, AppProperties.getInstance().getColorFilter());
    }

    @Test
    public void cacheRowWithNothingCachedSaysSoInsteadOfOpeningTheCleaner() throws Exception {
        openMain();
        openSettings();
        // the sizes are counted in the background
        for (int i = 0; i < 100 && rowDescription(SettingsActivity.SettingsAdapterItemId.CLEAR_CACHE) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        tapRow(SettingsActivity.SettingsAdapterItemId.CLEAR_CACHE);

        assertEquals(settings.get().getString(R.string.clear_cache_no_cache_toast), ShadowToast.getTextOfLatestToast());
        assertNull(settings.get().getFragmentManager().findFragmentByTag(ClearCacheDialog.TAG));
    }

    /**
     * Returns null both for a missing row and for a row whose description has not been set yet.
     */
    private String rowDescription(int id) {
        ListView list = (ListView) settings.get().findViewById(R.id.settings_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SettingsAdapterItem item = (SettingsAdapterItem) list.getAdapter().getItem(i);
            if (item.getId() == id) {
                return item.getDescription();
            }
        }
        return null;
    }

    @Test
    public void projectDownloadedFromSilpWhileTheSettingsAreOpenIsOfferedThere() throws Exception {
        openMain();
        openSettings();

        // as SilpDownloadService tells of a finished download
        Intent downloaded = new Intent(SilpDownloadService.BROADCAST_MSG);
        downloaded.putExtra(SilpDownloadService.DOWNLOADED_PROJECT_URI, "/sdcard/projekt.zip");
        // Sent through the local broadcast manager, so only a receiver registered with it, here
        // the open settings screen, receives it.
        LocalBroadcastManager.getInstance(settings.get()).sendBroadcast(downloaded);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals(settings.get().getString(R.string.silp_import_finished_message), shadowOf(offer).getMessage().toString());
    }

    @Test
    public void loginCredentialsRowStoresTheMeasurementServerLogin() throws Exception {
        openMain();
        openSettings();

        tapRow(SettingsActivity.SettingsAdapterItemId.LOGIN_CREDENTIALS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.server_login_credentials_login_field)).setText("leśniczy");
        ((EditText) dialog.findViewById(R.id.server_login_credentials_password_field)).setText("tajne");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("leśniczy", AppProperties.getInstance().getMeasurementServerLoginCredentials());
        assertEquals("tajne", AppProperties.getInstance().getMeasurementServerPassCredentials());
    }
}
