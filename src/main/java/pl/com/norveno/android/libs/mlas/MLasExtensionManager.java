/*
 * Holds the base edition's start-up registrations: its release version, a default record-selection
 * service, and factories for four shared commands (about screen, data management, crash report,
 * login credentials). Nothing here keeps state of its own. Everything goes into AppRelease,
 * RecordSelectionServiceFactory and the container passed in.
 */
package pl.com.norveno.android.libs.mlas;

import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.libs.commons.android.AppRelease;
import pl.com.norveno.android.libs.commons.android.AppReleaseVersion;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommandFactory;

/**
 * The base registrations. An edition registers its own before these run, so every step here only
 * fills what is still empty and never replaces the edition's choice.
 */
final class MLasExtensionManager {

    /**
     * Version record for this edition, handed to AppRelease as it stands.
     */
    private static final AppReleaseVersion MLAS = new AppReleaseVersion("MLAS", "mLas", "regular", "release");

    private MLasExtensionManager() {
    }

    static void earlyExtensionRegistration() {
        // AppRelease keeps the first version registered.
        AppRelease.registerVersion(MLAS);
    }

    static void registerExtensions() {
        // The default service is installed only when getInstance returns null, so a service
        // registered earlier stays in place.
        if (RecordSelectionServiceFactory.getInstance() == null) {
            RecordSelectionServiceFactory.registerInstance(RecordSelectionServiceFactory.DEFAULT_INSTANCE);
        }
    }

    /**
     * Each factory is registered under its factory interface class, so an entry an edition already
     * made for the same class is left as it is.
     */
    static void registerCommandFactories(CommandFactoryContainer factoryContainer) {
        factoryContainer.registerFactoryIfAbsent(StartAppAboutActivityCommandFactory.class, StartAppAboutActivityCommand.FACTORY);
        factoryContainer.registerFactoryIfAbsent(ShowDataManagementDialogCommandFactory.class, ShowDataManagementDialogCommand.FACTORY);
        factoryContainer.registerFactoryIfAbsent(ShowCrashReportDialogCommandFactory.class, ShowCrashReportDialogCommand.FACTORY);
        factoryContainer.registerFactoryIfAbsent(ShowLoginCredentialsDialogCommandFactory.class, ShowLoginCredentialsDialogCommand.FACTORY);
    }
}
