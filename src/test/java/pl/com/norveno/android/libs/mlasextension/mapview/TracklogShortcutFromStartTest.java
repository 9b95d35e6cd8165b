/*
 * Checks on a fresh app start that the main screen's track log shortcut is shown once its setting
 * is enabled, and that a click on it starts the track log service. The setting, the fine location
 * permission and the enabled GPS provider are all put in place before the activity is built, so
 * they already hold while it is created. After each test the activity is closed again.
 */
package pl.com.norveno.android.libs.mlasextension.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.services.TrackLogService;

/** The track log toggle of the main screen, shown when the track log settings enable it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TracklogShortcutFromStartTest {

    private ActivityController<MLasProMainActivity> controller;

    @Before
    public void startApp() throws Exception {
        Application app = AppStart.freshStart();
        TrackLogSettingPersister.setTracklogShortcutEnabled(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setup() drives the activity through create, start, resume and visible, so its views
        // exist when the test looks them up.
        controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
    }

    @After
    public void closeApp() {
        // Takes the activity back down in lifecycle order after each test.
        controller.pause().stop().destroy();
    }

    @Test
    public void shortcutStartsTheTrackLog() {
        View shortcut = controller.get().findViewById(R.id.map_view_tracklogShortcut);
        assertEquals(View.VISIBLE, shortcut.getVisibility());

        shortcut.performClick();

        // Returns the oldest service intent started from this activity that no earlier call has
        // taken, or null if none was started.
        Intent started = shadowOf(controller.get()).getNextStartedService();
        assertNotNull(started);
        assertEquals(TrackLogService.class.getName(), started.getComponent().getClassName());
    }
}
