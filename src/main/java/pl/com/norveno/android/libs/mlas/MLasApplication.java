/*
 * Application subclass that brings up the app's process-wide singletons in a fixed order before
 * any activity runs. onCreate first sets up features, extensions, the crash handler and the
 * preferences-backed AppProperties. It then starts the GPS helpers and registers extensions and
 * command factories through the overridable hooks below. Map, memory and bitmap components are
 * initialized only when external storage is mounted read-write. In that case a saved current
 * project may be reopened from the app's root directory.
 */
package pl.com.norveno.android.libs.mlas;

import android.content.Context;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.gps.commons.ConstellationHelper;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.commons.AppUncaughtExceptionHandler;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;

public class MLasApplication extends MultiDexApplication {

    private static final boolean  DEBUG            = false;
    private static final String   PREFERENCES_NAME = "mLas-android";
    static final String           TAG              = MLasApplication.class.getSimpleName();

    /**
     * The base context is wrapped by LocaleManager before it is attached, so the app's resources
     * follow the chosen language. MultiDex is installed right after attachment, before onCreate
     * runs any code that may live in secondary dex files.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.updateResources(base));
        MultiDex.install(this);
    }

    protected void initAppProperties() {
        AppProperties.initInstance(this, PREFERENCES_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "mLas application - start: " + getApplicationInfo().toString());

        AppFeatures.initInstance(getApplicationContext());

        earlyExtensionRegistration();
        // The new handler is given the previous default handler, so it can hand uncaught
        // exceptions on to it.
        Thread.setDefaultUncaughtExceptionHandler(new AppUncaughtExceptionHandler(this, Thread
                .getDefaultUncaughtExceptionHandler()));

        SRSTransformation.registerFileFinderIfNeeded(getApplicationContext());

        // AppProperties is only created when no instance exists yet. The area unit falls back to
        // the default string resource only on that first creation, and only when the stored unit
        // is null or empty.
        if (AppProperties.getInstance() == null) {
            initAppProperties();
            if (StringUtils.isNullOrEmpty(AppProperties.getInstance().getMeasurementAreaUnit())) {
                AppProperties.getInstance().setMeasurementAreaUnit(getString(R.string.default_area_unit));
            }
        }

        // This needs an AppProperties instance, which the block above ensures.
        AppProperties.getInstance().setAppPath(getFilesDir().getAbsolutePath());

        GpsComponentFactory.initInstance(getApplicationContext());
        ConstellationHelper.initInstance(getApplicationContext());
        registerExtensions();
        registerCommandFactories(CommandFactoryContainer.getInstance());
        // initializeComponents also calls AppProperties.initProperties. With storage missing or
        // read-only, none of DeviceMemoryClass, TemporaryBitmapPool or MapComponent is initialized
        // here.
        if (checkForStorageAvailability()) {
            initializeComponents(getApplicationContext());
            // All three must hold: the project is not in the default location, no project files
            // are found, and a current project name is stored. Then the storage path is reset to
            // the app's root directory and the same project name and EPSG are reopened, with the
            // restarted flag set.
            if (!StorageHelper.isProjectInDefaultLocation(getApplicationContext())
                    && !StorageHelper.areThereProjectFiles()
                    && !StringUtils.isNullOrEmpty(AppProperties.getInstance().getCurrentProjectName())) {
                AppProperties.getInstance().setExternalStoragePath(ContextFileHelper
                        .getRootDir(getApplicationContext(), true).getAbsolutePath());
                AppProperties.getInstance().changeProject(getApplicationContext(),
                        AppProperties.getInstance().getCurrentProjectName(),
                        AppProperties.getInstance().getProjectEpsg());
                AppProperties.getInstance().setProjectPathIsRestarted(true);
            }
        }
    }

    /**
     * Returns true only for MEDIA_MOUNTED. MEDIA_MOUNTED_READ_ONLY sets only the available flag,
     * so the result is still false. Every other state leaves both flags false.
     */
    private boolean checkForStorageAvailability() {
        String externalStorageState = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "mLas mini - start");

        super.onTerminate();
    }

    protected void registerCommandFactories(CommandFactoryContainer ff) {
        MLasExtensionManager.registerCommandFactories(ff);

    }

    /**
     * These three hooks are protected so a subclass can replace them. By default each one forwards
     * to MLasExtensionManager.
     */
    protected void earlyExtensionRegistration() {
        MLasExtensionManager.earlyExtensionRegistration();
    }


    protected void registerExtensions() {
        MLasExtensionManager.registerExtensions();
    }

    /**
     * Called only from onCreate once storage is writable, after AppProperties exists.
     */
    protected void initializeComponents(Context applicationContext) {
        DeviceMemoryClass.initInstance(applicationContext);
        AppProperties.getInstance().initProperties(applicationContext);

        TemporaryBitmapPool.initInstance();
        MapComponent.initInstance(applicationContext);
    }
}
