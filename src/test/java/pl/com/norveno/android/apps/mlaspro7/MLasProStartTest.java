/*
 * Checks what a freshly started app sets up and where its main screen leads. Each test first gets
 * a clean start from AppStart.freshStart. It then inspects the command registry or the properties,
 * or builds a screen with Robolectric and looks at the intents that screen started. Robolectric
 * records started intents but never launches them, so the tests assert on the recorded intent
 * rather than on a running screen.
 */
package pl.com.norveno.android.apps.mlaspro7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProAboutActivity;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.apps.mlaspro7.activities.commands.StartMLasProAboutActivityCommand;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.CrashReportDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedSettingsActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowMlasProCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.settings.SettingsAdapterItem;

/** The app as it starts: its registrations, the launcher and what the main screen opens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MLasProStartTest {

    /**
     * Every test needs the reset, because the singletons and the shared database helper would
     * otherwise carry the previous test's project and properties into this one.
     */
    @Before
    public void startApp() throws Exception {
        AppStart.freshStart();
    }

    @Test
    public void proRegistrationsStayInForceAndBaseFillsTheGaps() {
        CommandFactoryContainer container = CommandFactoryContainer.getInstance();

        // assertSame compares identity, so the registry must hold the edition's own FACTORY
        // constants and not a base-library factory registered under the same key.
        assertSame(StartMLasProAboutActivityCommand.FACTORY, container.getFactory(StartAppAboutActivityCommandFactory.class));
        assertSame(ShowMlasProCrashReportDialogCommand.FACTORY, container.getFactory(ShowCrashReportDialogCommandFactory.class));
        assertNotNull(RecordSelectionServiceFactory.getInstance());
        // A fresh start with no saved settings falls back to the default project, named "main".
        assertEquals("main", AppProperties.getInstance().getCurrentProjectName());
        assertEquals(2180, AppProperties.getInstance().getProjectEpsg());
    }

    @Test
    public void launcherOpensTheMainMapScreen() {
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(query, 0);
        // Only the first launcher entry is checked. An empty list would throw
        // IndexOutOfBoundsException rather than fail the assertion.
        assertEquals(MLasProMainActivity.class.getName(), launchers.get(0).activityInfo.name);

        // setup() drives create, start, post-create, resume and making the window visible, so the
        // menu and views exist before the test uses them.
        MLasProMainActivity main = Robolectric.buildActivity(MLasProMainActivity.class).setup().get();

        assertTrue(main.findViewById(R.id.geo_main_mapView) instanceof MapViewExtended);
    }

    @Test
    public void settingsItemOpensTheExtendedSettingsAndHomeOpensProAbout() {
        MLasProMainActivity main = Robolectric.buildActivity(MLasProMainActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.map_menu_settings);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        // Request code 1 is the one the main screen later uses to recognise the settings result in
        // onActivityResult.
        assertEquals(ExtendedSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(1, settings.requestCode);

        // The action bar's home item opens the edition's about screen here rather than navigating
        // up.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(MLasProAboutActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsListTheRowsOfThisEdition() {
        Activity settings = Robolectric.buildActivity(ExtendedSettingsActivity.class).setup().get();
        // Runs the work posted to the main thread, so the adapter holds its rows before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = ((ListView) settings.findViewById(R.id.settings_list)).getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((SettingsAdapterItem) adapter.getItem(i)).getId());
        }
        // Only membership is asserted, so the order of the ids and any extra rows do not matter.
        for (int id : new int[]{0, 6, 7, 9, 1, 10, 2, 14, 13, 5, 12, 11, 8}) {
            assertTrue("row " + id + " in " + ids, ids.contains(id));
        }
    }

    @Test
    public void mainScreenOffersToSendAnUnsentCrashLog() throws Exception {
        AppProperties properties = AppProperties.getInstance();
        File logs = new File(new File(properties.getProjectsPath(), properties.getCurrentProjectName()), "logs");
        // createNewFile does not create parent directories, so the logs folder is made first.
        logs.mkdirs();
        // A file with the mlasLog suffix under the current project's logs folder stands for a
        // crash log not yet sent.
        new File(logs, "2026-12-17_03.00.00.000.mlasLog").createNewFile();

        MLasProMainActivity main = Robolectric.buildActivity(MLasProMainActivity.class).setup().get();
        // The dialog fragment is added through a posted transaction, so it is found by its tag
        // only after the looper has idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(main.getFragmentManager().findFragmentByTag(CrashReportDialog.TAG));
    }
}
