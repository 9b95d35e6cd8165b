package pl.com.norveno.android.apps.mlaspro7.activities;

import android.content.Intent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.com.norveno.android.apps.mlaspro7.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedSettingsActivity;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtendedEvent;
import pl.com.norveno.android.libs.mlasextension.mapview.MeasurementAwareActivity;

/**
 * Main map screen of this edition (the launcher): the base main screen with the extended map
 * view, the extended settings, and the survey events posted on the EventBus.
 */
public class MLasProMainActivity extends MLasMainActivity implements MeasurementAwareActivity {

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
