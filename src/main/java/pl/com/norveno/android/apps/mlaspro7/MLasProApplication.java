/*
 * Android application subclass that layers the Pro edition's setup onto the base MLasApplication
 * lifecycle hooks and hands the registrations to MLasProExtensionManager. Each hook calls the
 * manager and the base class in a fixed order. initializeComponents then installs the database
 * converter pool, the symbol picker extension, the default map project, and the license and
 * multimedia singletons.
 */
package pl.com.norveno.android.apps.mlaspro7;

import android.content.Context;

import pl.com.norveno.android.apps.mlaspro7.db.MLasProDbConverterPool;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.MLasApplication;
import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlasextension.activities.utils.SymbolPickerFontExtension;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

public class MLasProApplication extends MLasApplication {

    /**
     * EPSG code passed to MapProjectManager.openProject, together with the project name, when the
     * default project is opened at startup.
     */
    private static final int DEFAULT_PROJECT_EPSG = 2180;
    private static final String DEFAULT_PROJECT_NAME = "main";

    @Override
    protected void earlyExtensionRegistration() {
        MLasProExtensionManager.earlyExtensionRegistration();
        super.earlyExtensionRegistration();
    }

    @Override
    protected void registerExtensions() {
        MLasProExtensionManager.registerExtensions();
        super.registerExtensions();
        // Runs only after the base class has finished its own registrations, so late extensions
        // are added last.
        MLasProExtensionManager.registerLateExtensions();
    }

    @Override
    protected void initializeComponents(Context appContext) {
        // Base components are initialized first, and the Pro-specific instances below are
        // installed afterwards.
        super.initializeComponents(appContext);
        DbConverterPoolHelper.initInstance(new MLasProDbConverterPool());

        SymbolPickerActivity.setSymbolPickerExtension(new SymbolPickerFontExtension());

        MapProjectManager.openProject(DEFAULT_PROJECT_NAME, DEFAULT_PROJECT_EPSG, getApplicationContext(), MapProjectManager.NO_LISTENER);

        AppLicenseRegistrationModule.registerInstance(appContext);
        MultimediaStorage.registerInstance(appContext);
    }

    @Override
    protected void registerCommandFactories(CommandFactoryContainer factoryContainer) {
        MLasProExtensionManager.registerCommandFactories(factoryContainer);
        super.registerCommandFactories(factoryContainer);
    }
}
