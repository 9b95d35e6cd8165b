package pl.com.norveno.android.libs.mlasextension.maptools;

import android.content.Intent;
import android.os.Bundle;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.mapview.MapLoaderTask;

/**
 * The part of the main screen the map tools stand on: an ORMLite activity holding the Pro map
 * view, loading the selected map and handing activity results to the running tool.
 */
public class SurveyMapHostActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper>
        implements MapLoaderTask.MapLoaderListener {

    public MapViewExtended mapView;
    public boolean mapLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new MapViewExtended(this, null);
        setContentView(mapView);
        mapView.loadMapRenderer();
    }

    @Override
    public void initializeMapComponents() {
    }

    @Override
    public void onMapLoaded(boolean success) {
        mapLoaded = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mapView.getMapToolExecutor().getExecutingCustomTool() != null) {
            mapView.getMapToolExecutor().getExecutingCustomTool().onParentActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        mapView.recycle();
        super.onDestroy();
    }
}
