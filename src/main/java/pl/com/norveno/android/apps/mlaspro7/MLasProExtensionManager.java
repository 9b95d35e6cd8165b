/*
 * Static registry of the Pro edition's customizations, called by MLasProApplication from its
 * lifecycle hooks. earlyExtensionRegistration records the release version. registerExtensions
 * swaps Pro factory instances into the shared singletons for settings, dialogs, toolbar, map
 * components and SHP import. registerLateExtensions adds an RTK GPS reader, and
 * registerCommandFactories maps base command-factory types to Pro command factories. The
 * notes-exchange and advanced-GPS feature states read from AppFeatures decide whether the notes
 * settings item, the notes settings command and the RTK reader are registered at all.
 */
package pl.com.norveno.android.apps.mlaspro7;

import pl.com.norveno.android.amldata.dataimport.ShpFileImportTaskFactory;
import pl.com.norveno.android.apps.mlaspro7.activities.commands.StartMLasProAboutActivityCommand;
import pl.com.norveno.android.apps.mlaspro7.activities.commands.StartMLasProUpdateActivityCommand;
import pl.com.norveno.android.apps.mlaspro7.config.FlavorConfig;
import pl.com.norveno.android.libs.commons.android.AppRelease;
import pl.com.norveno.android.libs.commons.android.AppReleaseVersion;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialogFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommandFactory;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.mlasextension.amldataimport.ShpFileImportExtendedTask;
import pl.com.norveno.android.libs.mlasextension.components.GotoObjectExtendedMapComponentFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.DataExtendedDialogFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowExtLoginCredentialsDialogCommand;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowMlasProCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowMlasProDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.StartExtLayerMeasurementCommand;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.StartMlasProNotesSettingsCommand;
import pl.com.norveno.android.libs.mlasextension.mapview.SearchStyleHelper;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsDataMlasLiteItemFactory;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsMeasurementMlasItemFactory;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsNotesMlasProItemFactory;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsUpdateMlasLiteItemFactory;
import pl.com.norveno.android.libs.mlasextension.toolbar.MLasProToolbarItemListFactory;
import pl.com.norveno.android.libs.rtk.RtkGpsReader;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponentFactory;
import pl.com.norveno.android.settings.SettingsDataItemFactory;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;
import pl.com.norveno.android.settings.SettingsNotesItemFactory;
import pl.com.norveno.android.settings.SettingsUpdateItemFactory;
import pl.com.norveno.android.tileproviders.TopLayerVectorProvider;

public final class MLasProExtensionManager {


    /**
     * Release descriptor registered with AppRelease in the early phase, before the base class's
     * own early registration runs.
     */
    private static final AppReleaseVersion MLAS_PRO = new AppReleaseVersion("MLAS_PRO", "mLas Inżynier Pro", "regular", "release");

    public static void earlyExtensionRegistration() {
        AppRelease.registerVersion(MLAS_PRO);
    }

    /**
     * Each registerInstance call installs one Pro factory into a base-library singleton, and
     * MLasProApplication runs this before the base class's own registerExtensions.
     */
    public static void registerExtensions() {
        ToolbarItemListFactory.registerInstance(MLasProToolbarItemListFactory.INSTANCE);
        GotoObjectMapComponentFactory.registerInstance(new GotoObjectExtendedMapComponentFactory());
        DataDialogFactory.registerInstance(DataExtendedDialogFactory.INSTANCE);
        SettingsDataItemFactory.registerInstance(SettingsDataMlasLiteItemFactory.INSTANCE);
        SettingsMeasurementItemFactory.registerInstance(SettingsMeasurementMlasItemFactory.INSTANCE);
        // When notes exchange is not enabled, no notes settings factory is registered here, which
        // matches registerCommandFactories also skipping the notes settings command.
        if (isNotesExchangeAviable()) {
            SettingsNotesItemFactory.registerInstance(SettingsNotesMlasProItemFactory.INSTANCE);
        }
        // The updates flag picks between the two update item factories: with updates disabled
        // DEFAULT_INSTANCE is registered, otherwise INSTANCE.
        if (FlavorConfig.DISABLE_UPDATES){
            SettingsUpdateItemFactory.registerInstance(SettingsUpdateMlasLiteItemFactory.DEFAULT_INSTANCE);
        } else {
            SettingsUpdateItemFactory.registerInstance(SettingsUpdateMlasLiteItemFactory.INSTANCE);
        }
        ShpFileImportTaskFactory.registerInstance(ShpFileImportExtendedTask.DEFAULT_FACTORY);
        // Turns on the GPS info panel in every case, independent of the advanced-receiver feature
        // checked in registerLateExtensions.
        GpsComponentFactory.getInstance().setAvailabilityOfGpsInfoPanel(true);
        TopLayerVectorProvider.registerSelectionStyles(SearchStyleHelper.generateSelectionRules());
    }

    /**
     * Called after the base class's registerExtensions, so the RTK reader is added only once the
     * base registration has already run against GpsComponentFactory.
     */
    public static void registerLateExtensions() {
        // The RTK reader is registered only when the advanced GPS receiver feature state equals
        // ENABLED; any other state leaves the GPS components unchanged.
        if(AppFeatures.getInstance().stateOfAdvancedGpsReceiver().equals(AppFeatureState.ENABLED)) {
            GpsComponentFactory.getInstance().registerGpsComponent(new RtkGpsReader());
        }
    }

    /**
     * Maps each base command-factory class key to its Pro factory in the shared container; these
     * entries are registered before MLasProApplication calls the base registerCommandFactories.
     */
    public static void registerCommandFactories(CommandFactoryContainer factoryContainer) {

        factoryContainer.registerFactory(StartAppAboutActivityCommandFactory.class, StartMLasProAboutActivityCommand.FACTORY);
        factoryContainer.registerFactory(StartUpdateActivityCommandFactory.class, StartMLasProUpdateActivityCommand.FACTORY);
        factoryContainer.registerFactory(ShowDataManagementDialogCommandFactory.class, ShowMlasProDataManagementDialogCommand.FACTORY);
        factoryContainer.registerFactory(ShowCrashReportDialogCommandFactory.class, ShowMlasProCrashReportDialogCommand.FACTORY);
        factoryContainer.registerFactory(StartLayerMeasurementCommandFacotry.class, StartExtLayerMeasurementCommand.FACTORY);
        factoryContainer.registerFactory(ShowLoginCredentialsDialogCommandFactory.class, ShowExtLoginCredentialsDialogCommand.FACTORY);
        if (isNotesExchangeAviable()) {
            factoryContainer.registerFactory(StartNotesSettingsCommandFactory.class, StartMlasProNotesSettingsCommand.FACTORY);
        }
    }

    /**
     * Both the notes settings item and the notes settings command depend on this one check, so
     * they stay in step as long as the feature state does not change between the two registration
     * calls.
     */
    private static boolean isNotesExchangeAviable() {
        return AppFeatures.getInstance().stateOfNotesExchange().equals(AppFeatureState.ENABLED);
    }

}
