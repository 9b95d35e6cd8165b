/*
 * Shows a preview map where the user picks an area, then passes that area's WKT and SRID to
 * TCloudLayerSelectionActivity. While resumed, it swaps the app's selected map for the tCloud
 * preview map and listens for two local broadcasts. onPause restores the previous map id and flags
 * a reload. A picked extent goes through a storage-permission check and then, unless the user
 * opted out, a warning dialog. The confirmation comes back as a broadcast carrying the geometry.
 * If permission has to be requested first, the geometry waits in tmpGeometryString and tmpEPSG
 * until onRequestPermissionsResult.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.DoNotAskAgainWarningDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.libs.properties.TCloudProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.PreviewMapView;
import pl.com.norveno.android.mapview.maptools.ExtentPickerTool;
import pl.com.norveno.android.mapview.maptools.FreeshapeExtentPickerTool;

public class TCloudMapPreviewActivity
    extends
    TaxusOrmLiteActivity<MetaDatabaseHelper> {

  private static final String TAG = "TCloudMapPreviewActivity";
  /**
   * Passed to requestPermissions and matched in onRequestPermissionsResult to resume a pending
   * pick.
   */
  public static final int PICKER_REQUEST_STORAGE_PERMISSION = 12349;
  /**
   * The user's map id, captured in onResume before it is overwritten and written back in onPause.
   */
  private int realMapId;
  private int showMapId;
  private PreviewMapView mapView;
  /**
   * One receiver instance serves both intent filters registered in onResume.
   */
  private ExtentPickerReceiver receiver = new ExtentPickerReceiver();
  /**
   * Preference key that the dialog uses both to decide whether to show and to store the
   * do-not-ask-again choice.
   */
  private static final String SHOW_OVERWRITE_WARNING_PREF = "showTCloudOverwriteWarning";
  /**
   * Together with tmpGeometryString, holds a pick made while permission was missing, so it can be
   * replayed once permission is granted.
   */
  private int tmpEPSG;
  private String tmpGeometryString = null;

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(
        LocaleManager.updateResources(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    //below feature request must be called
    //before super.onCreate()
    requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

    super.onCreate(savedInstanceState);

    // Read once here and applied to the app settings on every resume.
    showMapId = TCloudProperties.getOSMMapId(getApplicationContext());

    setContentView(R.layout.activity_osm_preview);
    setTitle(R.string.tcloud_activity_title);

    getActionBar().setDisplayHomeAsUpEnabled(true);

    mapView = (PreviewMapView) findViewById(R.id.preview_map_view);
    mapView.setExtentPickerDelegate(new ExtentPickerDelegate());
    TextView t = (TextView) mapView.findViewById(R.id.map_preview_text);
    t.setText(R.string.tcloud_preview_text);

    // A restored map view keeps its own state. Only a fresh start launches the free-shape picker
    // tool.
    if (savedInstanceState != null) {
      mapView.onRestoreInstanceState(savedInstanceState);
    } else {
      mapView.executeCustomTool(new FreeshapeExtentPickerTool());
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    mapView.onSaveInstanceState(outState);
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        this.finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);

    }
  }

  private class ExtentPickerDelegate
      extends
      PreviewMapView.ExtentPickerDelegate {

    @Override
    public void startExtentPickerTool() {
      mapView.executeCustomTool(new ExtentPickerTool());
    }

    @Override
    public void startExtentPickerToolFor(MapPoint geoPoint) {
      mapView.executeCustomTool(new ExtentPickerTool(
          geoPoint));
    }

    @Override
    public void handleExtentPicked(String wkt, int srid) {
      // When this returns false on API 23+, permission has already been requested, so the pick is
      // stored rather than dropped.
      if (isStoragePermissionGranted()) {
        showWarningAndSelection(wkt, srid);
      } else {
        tmpGeometryString = wkt;
        tmpEPSG = srid;
      }
    }
  }

  @Override
  protected void onPause() {
    mapView.pause();
    MapComponent.getInstance().getLocalBroadcastManager().unregisterReceiver(receiver);
    //return to previous map
    AppProperties.getInstance().setSelectedMapId(realMapId);
    AppProperties.getInstance().setMapNeedsReload(true);
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    //set preview map
    realMapId = AppProperties.getInstance().getSelectedMapId();
    AppProperties.getInstance().setSelectedMapId(showMapId);

    // The same receiver is registered under two filters. The single unregisterReceiver call in
    // onPause removes both.
    MapComponent.getInstance().getLocalBroadcastManager().registerReceiver(receiver,
        new IntentFilter("doNotAskAgainDialogKey"));
    MapComponent.getInstance().getLocalBroadcastManager().registerReceiver(receiver,
        new IntentFilter("extentPicker:finishPreview"));

    mapView.resume();
  }

  @Override
  protected void onDestroy() {
    mapView.recycle();
    super.onDestroy();
  }

  private class ExtentPickerReceiver
      extends
      BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // The bundle is read under "extraData", the key used in showWarningAndSelection. Without it,
      // the broadcast is ignored.
      if ("doNotAskAgainDialogKey".equals(intent.getAction())) {
        Bundle extraData = intent.getBundleExtra("extraData");
        if (extraData != null) {
          String wkt = extraData.getString("geometryWkt");
          int srid = extraData.getInt("srid");
          goToSelectionActivity(wkt, srid);
        }
      } else if ("extentPicker:finishPreview".equals(intent.getAction())) {
        // Another component can end the preview through this broadcast.
        finish();

      }
    }
  }

  private void goToSelectionActivity(String wkt, int srid) {
    Intent intent = new Intent(this, TCloudLayerSelectionActivity.class);
    intent.putExtra("geometryWkt", wkt);
    intent.putExtra("srid", srid);
    startActivity(intent);
  }

  public boolean isStoragePermissionGranted() {
    // Below API 23, storage permissions are granted at install, so no runtime check is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
          == PackageManager.PERMISSION_GRANTED
          && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
          == PackageManager.PERMISSION_GRANTED) {
        Log.v(TAG, "Permission is granted");
        return true;
      } else {

        Log.v(TAG, "Permission is revoked");
        // The answer arrives asynchronously in onRequestPermissionsResult, so the caller gets
        // false now.
        requestPermissions(
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE},
            PICKER_REQUEST_STORAGE_PERMISSION);
        return false;
      }
    } else { //permission is automatically granted on sdk<23 upon installation
      Log.v(TAG, "Permission is granted");
      return true;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    // Only grantResults[0], the write-storage permission requested first, decides whether to
    // continue.
    if (requestCode == PICKER_REQUEST_STORAGE_PERMISSION && grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      // The stored pick is replayed only if a geometry was saved with a positive SRID. A denial
      // leaves it unused.
      if (tmpGeometryString != null && tmpEPSG > 0) {
        showWarningAndSelection(tmpGeometryString, tmpEPSG);
      }
    }
  }

  private void showWarningAndSelection(String wkt, int srid) {
    // If the saved choice under this key says not to warn, the dialog is skipped and the selection
    // screen opens directly.
    if (DoNotAskAgainWarningDialog.shouldBeShown(this,
        SHOW_OVERWRITE_WARNING_PREF)) {
      DoNotAskAgainWarningDialog warningDialog = new DoNotAskAgainWarningDialog();
      Bundle extraData = new Bundle(2);
      extraData.putString("geometryWkt", wkt);
      extraData.putInt("srid", srid);

      Bundle args = new Bundle(5);
      args.putBoolean("showCancelButton", true);
      args.putString("saveChoiceKey", SHOW_OVERWRITE_WARNING_PREF);
      // The geometry rides in this bundle so the receiver can rebuild the selection intent after
      // the user confirms.
      args.putBundle("extraData", extraData);
      args.putString("dialogTitle",
          getString(R.string.data_overwrite_title));
      args.putString("warningMsg",
          getString(R.string.tcloud_overwrite_data_warning_message));

      //have to set arguments before calling show
      warningDialog.setArguments(args);
      warningDialog.show(getFragmentManager(), DoNotAskAgainWarningDialog.TAG);
    } else {
      // Pauses the map before leaving directly. onPause will also run as the new activity covers
      // this one.
      mapView.pause();
      goToSelectionActivity(wkt, srid);
    }
  }
}
