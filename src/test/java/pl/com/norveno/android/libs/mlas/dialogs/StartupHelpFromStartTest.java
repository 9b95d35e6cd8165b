/*
 * Starts the main screen from a fresh app state, waits for the dialog fragment tagged startupHelp,
 * then checks which help it is and what its controls do. The first test uses a project without
 * forest data and expects the no-data help, whose do-not-show checkbox writes straight to
 * AppProperties, and which must not come back when the map reloads on return from the layer
 * editor. The second test lets a first start create the forest database, adds a forest polygon
 * table to it, starts again and expects the recommendations help, whose positive button opens the
 * recommendations list. Each test sets its help property before the main screen starts.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import pl.com.jalrovia.RecommendationsActivity;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.RecommendationsStartupHelpDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * The help the main screen offers at start: "no data" on a project without forest data, the
 * recommendations on one with it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartupHelpFromStartTest {

    /**
     * The application freshStart returns, used for string lookups in assertions.
     */
    private Application app;
    /**
     * Controller of the current main screen; the second test replaces it after closing the first,
     * and closeApp winds down whichever is current.
     */
    private ActivityController<MLasProMainActivity> controller;

    @Before
    public void startApp() throws Exception {
        app = AppStart.freshStart();
    }

    @After
    public void closeApp() {
        if (controller != null) {
            // pause, stop, then destroy, so the activity leaves through the lifecycle in order
            // rather than being destroyed while resumed.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Polls for up to 30 seconds of wall-clock time: each round advances the paused main looper by
     * 50 ms of simulated time and sleeps 20 ms so background threads can post results. The final
     * assertion fails the test if the deadline passed with the condition still false.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Fragment startMainAndWaitForHelp() throws InterruptedException {
        controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
        final MLasProMainActivity main = controller.get();
        // The help is added asynchronously after start, so the tag is polled rather than read once
        // after setup.
        idleUntil(() -> main.getFragmentManager().findFragmentByTag("startupHelp") != null);
        return main.getFragmentManager().findFragmentByTag("startupHelp");
    }

    @Test
    public void projectWithoutForestDataShowsTheNoDataHelpUntilTicked() throws Exception {
        // Setting false means the no-data help is allowed to show.
        AppProperties.getInstance().setStartupNoDataDoNotShowHelpDialog(false);

        Fragment help = startMainAndWaitForHelp();

        assertTrue(help instanceof StartupHelpDialog);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) help).getDialog();
        assertEquals(app.getString(R.string.startup_no_data_help_title), shadowOf(dialog).getTitle().toString());
        CheckBox doNotShow = (CheckBox) dialog.findViewById(R.id.common_info_not_show_again_doNotShowThisAgain);
        // Ticking is expected to save the preference at once without closing the dialog; unticking
        // again means a missing second help later cannot come from the saved flag.
        doNotShow.setChecked(true);
        assertTrue(AppProperties.getInstance().getStartupNoDataDoNotShowHelpDialog());
        doNotShow.setChecked(false);
        // shown once: after one "Zamknij", the map reloaded as the screen comes back from the survey
        // drawer's layer editor (its request 456) offers no second help
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The result with request 456 is delivered between restart and resume, in the order
        // Android uses when a started activity returns.
        controller.pause().stop().restart();
        shadowOf(controller.get()).callOnActivityResult(456, Activity.RESULT_OK, null);
        controller.resume();
        MapViewBase map = (MapViewBase) controller.get().findViewById(R.id.geo_main_mapView);
        // The result is expected to start a map reload; the wait ends when it finishes, and the
        // idle runs anything the reload posted.
        assertTrue(map.isReloading());
        idleUntil(() -> !map.isReloading());
        shadowOf(Looper.getMainLooper()).idle();
        // After the reload there must be neither a startupHelp fragment nor any dialog still
        // showing.
        assertNull(controller.get().getFragmentManager().findFragmentByTag("startupHelp"));
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
    }

    @Test
    public void projectWithForestDataShowsTheRecommendationsHelpWhoseButtonOpensTheList() throws Exception {
        AppProperties.getInstance().setRecommendationStartupHelp(false);
        // the first start creates the project's forest database; a forest range is added to it, as
        // a data import would
        final AMLDatabase earlier = AMLDatabase.getInstance();
        controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
        // Waiting for an AMLDatabase instance other than the one captured above means the first
        // start has opened the project's database before tables are added.
        idleUntil(() -> AMLDatabase.getInstance() != null && AMLDatabase.getInstance() != earlier);
        // Creates les_pol with one multipolygon in SRID 2180, the forest data the second start is
        // expected to find.
        AMLDatabase.getInstance().exec("CREATE TABLE les_pol (PK_UID INTEGER PRIMARY KEY, Geometry BLOB)", null);
        AMLDatabase.getInstance().exec("INSERT INTO les_pol (Geometry) VALUES (GeomFromText("
                + "'MULTIPOLYGON(((637000 461000, 638000 461000, 638000 462000, 637000 461000)))', 2180))", null);
        // The first screen is closed so the second start reads the database with the table in it.
        controller.pause().stop().destroy();

        Fragment help = startMainAndWaitForHelp();

        assertTrue(help instanceof RecommendationsStartupHelpDialog);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) help).getDialog();
        // The positive button is expected to set the recommendation help property and start
        // RecommendationsActivity with a non-empty dbPath extra.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppProperties.getInstance().getRecommendationStartupHelp());
        Intent list = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(RecommendationsActivity.class.getName(), list.getComponent().getClassName());
        assertFalse(list.getStringExtra("dbPath").isEmpty());
    }
}
