/*
 * Robolectric test that starts the app from a fresh state, opens the settings from the main
 * screen's menu and clicks the help row. The test completes the queued download by hand: it
 * fetches the bytes from a local server, writes them to the queued destination and sends the
 * completion broadcast. It then checks that the dialog is gone, the file holds the served bytes, a
 * PDF viewer was asked for and the source address was remembered.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.UserManualDownloadDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import standin.update.UpdateServerStandIn;

/**
 * The help row of the settings downloads the user manual from the manual's address, keeps it in
 * the app's folder and opens it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UserManualFromStartTest {

    /**
     * Main screen, set up in startApp for every test.
     */
    private ActivityController<MLasProMainActivity> main;
    /**
     * Settings screen, whose class is known only from the started intent.
     */
    private ActivityController<? extends Activity> settings;
    private UpdateServerStandIn server;

    /**
     * AppStart.freshStart runs before the main activity is built, and the idle lets its startup
     * posts run.
     */
    @Before
    public void startApp() throws Exception {
        AppStart.freshStart();
        main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Settings is destroyed before the main screen; the nullable fields are checked because
        // the test may fail before setting them.
        if (settings != null)
            settings.destroy();
        main.destroy();
        if (server != null)
            server.stop();
    }

    @Test
    public void helpRowDownloadsTheManualAndOpensIt() throws Exception {
        // 6000 bytes of '%', compared byte for byte with the saved file at the end.
        byte[] pdf = new byte[6000];
        Arrays.fill(pdf, (byte) '%');
        // the manual's host, at the address R.string.app_manual_source_url names
        server = new UpdateServerStandIn("ROOT").start(47212);
        server.setManual(pdf);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(main.get()).clickMenuItem(R.id.map_menu_settings);
        // The settings screen is started for a result and is not run by Robolectric, so it is
        // built here from the recorded intent.
        ShadowActivity.IntentForResult toSettings = shadowOf(main.get()).getNextStartedActivityForResult();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(toSettings.intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(type, toSettings.intent).setup();
        Activity screen = settings.get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) screen.findViewById(R.id.settings_list);
        // Clicks every row whose id is HELP; there is no break, so a second HELP row would be
        // clicked too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingsAdapterItem) list.getAdapter().getItem(i)).getId() == SettingsActivity.SettingsAdapterItemId.HELP) {
                shadowOf(list).performItemClick(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        // the system's download manager: it fetches the queued address into its destination and
        // tells the apps that the download is complete
        long id = ((android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag(UserManualDownloadDialog.TAG))
                .getArguments().getLong("downloadIdKey");
        DownloadManager.Request request = shadowOf((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        ShadowDownloadManager.ShadowRequest queued = shadowOf(request);
        // The shadow download manager only records the request, so its URI is read and the bytes
        // are copied to its destination here.
        try (InputStream in = new URL(queued.getUri().toString()).openStream()) {
            Files.copy(in, new File(queued.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        queued.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The status is set to successful first, so the broadcast for this id lets the screen
        // treat the download as done.
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(screen.getFragmentManager().findFragmentByTag(UserManualDownloadDialog.TAG));
        // The manual is kept beside the projects folder, under the name
        // R.string.app_manual_local_file_path.
        File manual = new File(new File(AppProperties.getInstance().getProjectsPath()).getParentFile(),
                screen.getString(R.string.app_manual_local_file_path));
        assertArrayEquals(pdf, Files.readAllBytes(manual.toPath()));
        Intent shown = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        assertEquals("application/pdf", shown.getType());
        assertEquals(screen.getString(R.string.app_manual_source_url), AppProperties.getInstance().getLastAppManualSourceUrl());
    }
}
