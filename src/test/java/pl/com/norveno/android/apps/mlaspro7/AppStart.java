package pl.com.norveno.android.apps.mlaspro7;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import pl.com.norveno.android.amldata.PreviousTests;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The app as a new process starts it, for tests that begin at the main screen (with
 * {@code @LazyApplication(LazyApplication.LazyLoad.ON)}): the singletons and the shared database
 * helper another test left behind go, the storage is mounted, then MLasProApplication is created.
 */
public final class AppStart {

    private AppStart() {
    }

    public static Application freshStart() throws Exception {
        // a map load an earlier test left running would open its databases under this start's
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 400 && (background.getActiveCount() > 0 || !background.getQueue().isEmpty()); i++) {
            Thread.sleep(25);
        }
        for (Class<?> single : new Class<?>[]{MapComponent.class, RecordSelectionServiceFactory.class,
                AppProperties.class, MultimediaStorage.class, GpsComponentFactory.class, GpsProperties.class}) {
            Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // the database helper screens share is opened anew on this start's project, and the
        // receivers of screens earlier tests never destroyed go
        PreviousTests.forget();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        if (AppProperties.getInstance() == null) {
            // something an earlier test left running created this test's app before the reset
            app.onCreate();
        }
        // the startup help dialogs would cover the main screen of every test that starts afresh
        AppProperties.getInstance().setStartupNoDataDoNotShowHelpDialog(true);
        AppProperties.getInstance().setRecommendationStartupHelp(true);
        // the host binds the settings screen to the SILP download service
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SilpDownloadService.class),
                new ComponentName(app, SilpDownloadService.class), Robolectric.setupService(SilpDownloadService.class).onBind(null));
        ShadowStatFs.registerStats("/", 4000000, 3000000, 3000000);
        return app;
    }
}
