package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarViewSection;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasureManagementDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.MtaksAddressIdentificationTool;
import pl.com.norveno.android.libs.mlasextension.maptools.ObjectIdentificationTool;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * Toolbars of the Pro edition: the base items plus object identification and the mTaks address
 * (forest tools), a new survey and the survey management (map tools).
 */
public class MLasProToolbarItemListFactory extends ToolbarItemListFactory {

    public static final MLasProToolbarItemListFactory INSTANCE = new MLasProToolbarItemListFactory();

    protected MLasProToolbarItemListFactory() {
    }

    @Override
    public List<ToolbarItem> getMapToolbarItems(int toolbarSet, ToolbarViewSection section, Context context) {
        List<ToolbarItem> items = super.getMapToolbarItems(toolbarSet, section, context);
        if (section == ToolbarViewSection.FOREST_TOOLS) {
            items.add(0, new IdentifyObjectsToolbarItem(context));
            items.add(1, new MtaksAddressToolbarItem(context));
        } else if (section == ToolbarViewSection.MAP_TOOLS) {
            items.add(0, new NewSurveyToolbarItem());
            items.add(1, new SurveyManagementToolbarItem(context));
        }
        return items;
    }

    /**
     * The map view of the activity showing the toolbar, or null.
     */
    static MapViewBase findMapView(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        return (MapViewBase) ((Activity) context).findViewById(R.id.geo_main_mapView);
    }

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

    static class NewSurveyToolbarItem extends ToolbarItem implements MapToolStarter {

        NewSurveyToolbarItem() {
            super(R.drawable.map_add_measurement, R.string.map_add_measurement);
        }

        @Override
        public void startMapTool(MapComponent mapComponent) {
            // Without a layer the map view offers the survey layers to choose from.
            mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:startLayerMeasurement"));
        }
    }

    static class SurveyManagementToolbarItem extends ToolbarItem implements MapToolStarter {
        private final Context context;

        SurveyManagementToolbarItem(Context context) {
            super(R.drawable.toolbar_survey_management, R.string.toolbar_survey_management);
            this.context = context;
        }

        @Override
        public void startMapTool(MapComponent mapComponent) {
            if (context instanceof Activity) {
                new MeasureManagementDialog().show(((Activity) context).getFragmentManager(), "dialogFragment");
            }
        }
    }

}
