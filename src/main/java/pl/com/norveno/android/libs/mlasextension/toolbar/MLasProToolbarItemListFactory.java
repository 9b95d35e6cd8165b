/*
 * Extends the base toolbar lists with this edition's map tools. The forest tools section gets
 * object identification and the mTaks address tool at the front and the forest search at the end,
 * and the map tools section gets a new survey and survey management at the front. Each item does
 * its work in startMapTool, and most need the Context given at creation to be an Activity,
 * returning quietly otherwise. The forest search chains two choice dialogs and then starts the
 * search screen for a result, passing the vector database path, the chosen form and how hits
 * combine with the selection already shown.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import java.util.List;

import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasureManagementDialog;
import pl.com.norveno.android.libs.mlasextension.fragments.BaseMeasurementListFragment;
import pl.com.norveno.android.libs.mlasextension.maptools.MtaksAddressIdentificationTool;
import pl.com.norveno.android.libs.mlasextension.maptools.ObjectIdentificationTool;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * Toolbars of the Pro edition: the base items plus object identification, the mTaks address and
 * the forest data search (forest tools), a new survey and the survey management (map tools).
 */
public class MLasProToolbarItemListFactory extends ToolbarItemListFactory {

    /**
     * Shared instance. The protected constructor limits new instances to subclasses and the
     * package.
     */
    public static final MLasProToolbarItemListFactory INSTANCE = new MLasProToolbarItemListFactory();

    /** Request code of the forest search screen; its result comes back to the main screen. */
    public static final int FOREST_INFO_SEARCH_REQUEST = 4811;

    protected MLasProToolbarItemListFactory() {
    }

    @Override
    public List<ToolbarItem> getMapToolbarItems(int toolbarSet, ToolbarViewSection section, Context context) {
        // Items are inserted into the base list, so it must be modifiable.
        List<ToolbarItem> items = super.getMapToolbarItems(toolbarSet, section, context);
        if (section == ToolbarViewSection.FOREST_TOOLS) {
            // Inserting at 0 and 1 moves the base items two places down, and the search goes last.
            // Example: base items A, B become identify, mTaks, A, B, search.
            items.add(0, new IdentifyObjectsToolbarItem(context));
            items.add(1, new MtaksAddressToolbarItem(context));
            items.add(new ForestInfoSearchToolbarItem(context));
        } else if (section == ToolbarViewSection.MAP_TOOLS) {
            // Other sections get the base list unchanged.
            items.add(0, new NewSurveyToolbarItem());
            items.add(1, new SurveyManagementToolbarItem(context));
        }
        return items;
    }

    /**
     * The map view of the activity showing the toolbar, or null.
     */
    static MapViewBase findMapView(Context context) {
        // Views are looked up through an activity. Null also comes back when its layout has no
        // view with that id.
        if (!(context instanceof Activity)) {
            return null;
        }
        return (MapViewBase) ((Activity) context).findViewById(R.id.geo_main_mapView);
    }

    /**
     * Starts object identification on the activity's map view. Nothing happens when no map view is
     * found.
     */
    static class IdentifyObjectsToolbarItem extends ToolbarItem implements MapToolStarter {
        private final Context context;

        IdentifyObjectsToolbarItem(Context context) {
            super(R.drawable.toolbar_identify_objects, R.string.toolbar_identify_objects);
            this.context = context;
        }

        @Override
        public void startMapTool(MapComponent mapComponent) {
            MapViewBase mapView = findMapView(context);
            if (mapView != null) {
                // A new tool instance is created for every start.
                mapView.executeCustomTool(new ObjectIdentificationTool());
            }
        }
    }

    static class MtaksAddressToolbarItem extends ToolbarItem implements MapToolStarter {
        private final Context context;

        MtaksAddressToolbarItem(Context context) {
            super(R.drawable.toolbar_mtaks_address, R.string.toolbar_mtaks_address);
            this.context = context;
        }

        @Override
        public void startMapTool(MapComponent mapComponent) {
            MapViewBase mapView = findMapView(context);
            if (mapView != null) {
                mapView.executeCustomTool(new MtaksAddressIdentificationTool(false));
            }
        }
    }

    /**
     * Opens a search of the project's forest data: the person picks one of the search screen's
     * forms and, while a search result is on the map, how the new hits combine with it; the hits
     * come back as the selection the map shows.
     */
    static class ForestInfoSearchToolbarItem extends ToolbarItem implements MapToolStarter {
        /** The forms' titles, in the order of ForestInfoSearchActivity.SearchType. */
        private static final int[] SEARCH_TYPE_TITLES = {R.string.forestinfo_inventory_title,
                R.string.forestinfo_inventory_parcel_title, R.string.forestinfo_plansystem_title,
                R.string.forestinfo_woodstock_title, R.string.forestinfo_planproject_title, R.string.forestinfo_work_title,
                R.string.forestinfo_ord_zlec_title, R.string.forestinfo_ord_zest_title, R.string.forestinfo_szac_title};

        private final Context context;

        ForestInfoSearchToolbarItem(Context context) {
            super(R.drawable.toolbar_forest_info_search, R.string.toolbar_forest_info_search);
            this.context = context;
        }

        @Override
        public void startMapTool(final MapComponent mapComponent) {
            if (!(context instanceof Activity)) {
                return;
            }
            // Titles are read from resources on each start, so they follow the current locale.
            String[] titles = new String[SEARCH_TYPE_TITLES.length];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = context.getString(SEARCH_TYPE_TITLES[i]);
            }
            new AlertDialog.Builder(context).setTitle(R.string.forestinfo_search_info_title)
                    .setItems(titles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index in titles and is used as the SearchType ordinal,
                            // so SEARCH_TYPE_TITLES and SearchType must keep the same order.
                            pickResult(mapComponent, ForestInfoSearchActivity.SearchType.values()[which]);
                        }
                    }).show();
        }

        /** A search result on the map: how the new hits combine with it; none: a new result. */
        private void pickResult(MapComponent mapComponent, final ForestInfoSearchActivity.SearchType type) {
            // The selection is read when a form is picked, not when the toolbar button was
            // pressed.
            final RecordSelectionInfo shown = mapComponent.getSelectionLayerManager().getSelectionInfo();
            // No selection, no ids, or an empty selection layer all count as nothing shown, so the
            // search starts as NEW with no selection id.
            if (shown == null || shown.selectionId == null || shown.selectionId.length == 0
                    || mapComponent.getSelectionLayerManager().isSelectionEmpty()) {
                startSearch(type, ForestInfoSearchActivity.SearchResult.NEW, null);
                return;
            }
            // which indexes SearchResult.values(), so the string array must list its entries in
            // the enum's order.
            new AlertDialog.Builder(context).setTitle(R.string.forest_info_search_result_title)
                    .setItems(R.array.forest_info_search_results, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the first id of the shown selection is passed on.
                            startSearch(type, ForestInfoSearchActivity.SearchResult.values()[which], shown.selectionId[0]);
                        }
                    }).show();
        }

        private void startSearch(ForestInfoSearchActivity.SearchType type, ForestInfoSearchActivity.SearchResult result,
                Long shownSelectionId) {
            // Enum values are sent as their names. The app type sent from here is always FULL.
            Intent intent = new Intent(context, ForestInfoSearchActivity.class);
            intent.putExtra(ForestInfoSearchActivity.KEY_DB_PATH, AppProperties.getInstance().getVectorDbPath());
            intent.putExtra(ForestInfoSearchActivity.KEY_SEARCH_TYPE, type.name());
            intent.putExtra(ForestInfoSearchActivity.KEY_SEARCH_RESULT, result.name());
            intent.putExtra(ForestInfoSearchActivity.KEY_APP_TYPE, ForestInfoSearchActivity.AppType.FULL.name());
            // The selection id is added only when a shown result was found, that is, not for the
            // NEW path above.
            if (shownSelectionId != null) {
                intent.putExtra(ForestInfoSearchActivity.LAST_SELECTION_ID_KEY, shownSelectionId.longValue());
            }
            ((Activity) context).startActivityForResult(intent, FOREST_INFO_SEARCH_REQUEST);
        }
    }

    /**
     * Needs no context. The command comes from whatever StartLayerMeasurementCommandFacotry is
     * registered in the container when the button is pressed.
     */
    static class NewSurveyToolbarItem extends ToolbarItem implements MapToolStarter {

        NewSurveyToolbarItem() {
            super(R.drawable.map_add_measurement, R.string.map_add_measurement);
        }

        @Override
        public void startMapTool(MapComponent mapComponent) {
            // The registered start-measurement command: without a layer the map view offers the
            // survey layers to choose from.
            CommandFactoryContainer.getInstance().getFactory(StartLayerMeasurementCommandFacotry.class)
                    .createCommand(mapComponent).executeCommand();
        }
    }

    static class SurveyManagementToolbarItem extends ToolbarItem implements MapToolStarter {
        private final Context context;

        SurveyManagementToolbarItem(Context context) {
            super(R.drawable.toolbar_survey_management, R.string.toolbar_survey_management);
            this.context = context;
        }

        /**
         * Opens the measurement layers drawer of a main screen that has one, with its layers read
         * again; elsewhere the survey management dialog.
         */
        @Override
        public void startMapTool(MapComponent mapComponent) {
            if (!(context instanceof Activity)) {
                return;
            }
            Activity activity = (Activity) context;
            // Both lookups give null on screens without the drawer, and the instanceof test also
            // rejects a null fragment.
            DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.main_drawer_layout);
            Fragment list = activity.getFragmentManager().findFragmentById(R.id.main_measurement_drawer);
            if (drawer != null && list instanceof BaseMeasurementListFragment) {
                ((BaseMeasurementListFragment) list).loadLayers();
                // Opens the drawer on the end edge, after its layers have been read again.
                drawer.openDrawer(Gravity.END);
            } else {
                // A new dialog is created each time and added under the tag dialogFragment.
                new MeasureManagementDialog().show(activity.getFragmentManager(), "dialogFragment");
            }
        }
    }

}
