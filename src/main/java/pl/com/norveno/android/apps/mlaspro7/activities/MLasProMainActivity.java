package pl.com.norveno.android.apps.mlaspro7.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.com.jaldetra.android.libs.fireprotectionsupport.component.FirePositionsMapComponent;
import pl.com.norveno.android.apps.mlaspro7.R;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedSettingsActivity;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtendedEvent;
import pl.com.norveno.android.libs.mlasextension.mapview.MeasurementAwareActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Main map screen of this edition (the launcher): the base main screen with the extended map
 * view, the extended settings, the survey events posted on the EventBus, and the fire and user
 * positions overlay.
 */
public class MLasProMainActivity extends MLasMainActivity implements MeasurementAwareActivity {

    private FirePositionsMapComponent firePositionsMapComponent;

    /**
     * A tapped fire notification sends the fire's WGS84 point; the map centres on it.
     */
    private final BroadcastReceiver fireExtendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Point point = (Point) intent.getSerializableExtra("mapView:zoomToFireExtend");
            if (point == null || getMapView() == null) {
                return;
            }
            Coordinate center = new SRSTransformation(SpatialReferenceSystem.WGS84.srid,
                    AppProperties.getInstance().getSelectedMapCrs())
                    .transform(point.getCoordinate());
            getMapComponent().centerMapTo(center.x, center.y);
            getMapView().invalidate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firePositionsMapComponent = new FirePositionsMapComponent(getMapView(), getMapComponent(),
                savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(fireExtendReceiver,
                new IntentFilter("mapView:fireExtend"));
    }

    @Override
    public void onMapLoaded(boolean reloadLayers) {
        super.onMapLoaded(reloadLayers);
        if (firePositionsMapComponent != null) {
            firePositionsMapComponent.mapLoaded(AppProperties.getInstance().getSelectedMapCrs());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (firePositionsMapComponent != null) {
            firePositionsMapComponent.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fireExtendReceiver);
        if (firePositionsMapComponent != null) {
            firePositionsMapComponent.recycle();
            firePositionsMapComponent = null;
        }
        super.onDestroy();
    }

    @Override
    protected int getMainLayoutResourceId() {
        return R.layout.geo_main_extended;
    }

    @Override
    protected void showSettings(String projectUri, boolean isUpdate) {
        Intent intent = new Intent(this, ExtendedSettingsActivity.class);
        if (!StringUtils.isNullOrEmpty(projectUri)) {
            intent.putExtra("DownloadedProjectUri", projectUri);
        }
        intent.putExtra("DownloadedProjectIsUpdate", isUpdate);
        startActivityForResult(intent, SETTINGS_ACTIVITY_REQUEST);
    }

    /**
     * Survey events come from the survey tool and its dialogs; the map view applies them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapViewExtendedEvent(MapViewExtendedEvent event) {
        MapViewExtended mapViewExtended = getMapViewExtended();
        if (mapViewExtended != null) {
            mapViewExtended.onMapViewExtendedEvent(event);
        }
    }

    @Override
    public boolean isMeasurementToolExecuting() {
        MapViewExtended mapViewExtended = getMapViewExtended();
        return mapViewExtended != null && mapViewExtended.getExecutingSurveyTool() != null;
    }

    private MapViewExtended getMapViewExtended() {
        return getMapView() instanceof MapViewExtended ? (MapViewExtended) getMapView() : null;
    }
}
