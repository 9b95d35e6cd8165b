/*
 * Posts a geometry in WKT with its SRID to the tCloud service-listing endpoint, then shows one
 * layer-selection page per usable service in a swipeable pager. onCreate reads the geometry from
 * saved state or intent extras, wires up the loading view and immediately calls requestServices.
 * The shared client sends the request, and responseHandler either builds a ViewAdapter and reveals
 * the pager or leaves an error message on the loading view. onSaveInstanceState writes the same
 * two keys that onCreate reads, so a recreated activity repeats the request for the same geometry.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.osm.remote.RequestServicesJsonCreator;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.fragments.TCloudServiceLayerSelectionFragment;
import pl.com.norveno.android.tcloud.TCloudServiceParser;
import pl.com.norveno.android.tcloud.TCloudServiceResponse;
import pl.com.norveno.android.tcloud.TCloudServiceResponse.TCloudService;
import pl.com.norveno.android.view.LoadingScreenView;

/**
 * Activity for selecting services and layers from tCloud services<br> <br> Uses {@link
 * TCloudServiceLayerSelectionFragment} internally on each provided tCloud service.<br>
 */
public class TCloudLayerSelectionActivity extends Activity implements OnClickListener {

  private static final String TAG = "TCloudLayerSelectionActivity";

  /**
   * Milliseconds for AsyncHttpClient.setTimeout, so 120_000 is two minutes.
   */
  private static final int CONNECT_TIMEOUT = 120_000;

  private LoadingScreenView loadingView;

  private ViewPager viewPager;

  private String geometryWkt;

  private int wktSrid;

  /**
   * Static, so every instance shares one client and the timeout set in requestServices. Requests
   * are tagged with the activity context, so onDestroy cancels only this activity's requests.
   */
  private static AsyncHttpClient client = new AsyncHttpClient();

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(
        LocaleManager.updateResources(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tcloud_layer_selection);
    setTitle(R.string.tcloud_activity_title);

    if (savedInstanceState == null) {
      // With no saved state, the intent extras are read under the same keys. If both are null,
      // geometryWkt stays null, wktSrid stays 0, and the request is still sent.
      savedInstanceState = getIntent().getExtras();
    }
    if (savedInstanceState != null) {
      geometryWkt = savedInstanceState.getString("geometryWkt");
      wktSrid = savedInstanceState.getInt("srid");
    }
    viewPager = (ViewPager) findViewById(R.id.service_layers_pager);
    loadingView = (LoadingScreenView) findViewById(R.id.loading_services_view);
    // The listener is set before the request starts, so a tap closes the screen while loading or
    // after an error.
    loadingView.setOnClickListener(this);
    requestServices();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putString("geometryWkt", geometryWkt);
    outState.putInt("srid", wktSrid);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onDestroy() {
    // Cancelling these requests, even if running, stops responseHandler from updating views of a
    // destroyed activity.
    client.cancelRequests(this, true);
    super.onDestroy();
  }

  private void requestServices() {
    loadingView.setMessage(getString(R.string.tcloud_loading_services));
    // This runs after the loading message is set. If tCloud access is not ENABLED, the exception
    // leaves onCreate and no request is sent.
    if (!AppFeatures.getInstance().stateOfTCloudAccess().equals(AppFeatureState.ENABLED)) {
      throw new IllegalStateException("tCloud is not available in this app");
    }
    try {
      client.setTimeout(CONNECT_TIMEOUT);
      String requestJson = RequestServicesJsonCreator.createRequest(geometryWkt, wktSrid);
      // Any IOException from building the JSON or the entity lands in the catch below. The error
      // is then shown without progress, and nothing is posted.
      StringEntity entity = new StringEntity(requestJson);
      // The same tcloud_url base is prefixed to each service's paths in ViewAdapter.
      String url = getString(R.string.tcloud_url) + getString(R.string.tcloud_get_services_path);
      client.post(this, url, entity, "application/json", responseHandler);
    } catch (IOException e) {
      loadingView
          .setMessageNoProgress(getString(R.string.tcloud_services_error));
    }
  }

  /**
   * A static nested class, so it holds no activity reference. All fragments are built eagerly in
   * the constructor.
   */
  private static class ViewAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public ViewAdapter(FragmentManager fm, String geometryWkt, int srid, String tcloudBaseServiceUrl,
        List<TCloudService> parsedServices) {
      super(fm);
      fragments = new ArrayList<>(parsedServices.size());
      for (TCloudService ser : parsedServices) {
        // A service missing either path is skipped, so getCount can be smaller than the parsed
        // list, and pager positions index only the kept services.
        if (ser.getGetCapabilitiesPath() == null || ser.getGetDataPath() == null) {
          Log.w(TAG,
              "Invalid service, null capabilities or data path");
          continue;
        }
        //fill fragment arguments
        Bundle fragmentArguments = new Bundle(4);
        fragmentArguments.putString("serviceName",
            ser.getName());
        // The fragment gets absolute URLs: the tCloud base plus each service's relative data or
        // capabilities path.
        fragmentArguments.putString("dataDownloadUrl",
            tcloudBaseServiceUrl + ser.getGetDataPath());
        fragmentArguments.putString("geometryWkt",
            geometryWkt);
        fragmentArguments.putInt("srid", srid);
        //url used for obtaining layers list from tCloud service
        fragmentArguments
            .putString("layersListUrl",
                tcloudBaseServiceUrl + ser.getGetCapabilitiesPath());

        Fragment f = new TCloudServiceLayerSelectionFragment();
        f.setArguments(fragmentArguments);

        fragments.add(f);
      }
    }

    @Override
    public Fragment getItem(int position) {
      // Returns the prebuilt instance for that position.
      return fragments.get(position);
    }

    @Override
    public int getCount() {
      return fragments.size();
    }
  }

  private JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
      TCloudServiceParser parser = new TCloudServiceParser();
      try {
        TCloudServiceResponse serviceResponse = parser.parseResponse(response);
        // The emptiness check counts services left after ViewAdapter drops those with a null
        // path.
        ViewAdapter viewAdapter = new ViewAdapter(getFragmentManager(), geometryWkt, wktSrid,
            getString(R.string.tcloud_url), serviceResponse.getServiceList());
        // Example: three services, one without a data path, give a count of 2 and a two-page
        // pager. If all three lack a path, the no-services message is shown instead.
        if (viewAdapter.getCount() == 0) {
          // response correctly parsed but no services available
          loadingView
              .setMessageNoProgress(getString(R.string.tcloud_no_services_available));
        } else {
          viewPager.setAdapter(viewAdapter);

          loadingView.setVisibility(View.GONE);
          viewPager.setVisibility(View.VISIBLE);
        }

      } catch (JSONException e) {
        // A response that cannot be parsed shows the same error as a network failure.
        loadingView.setMessageNoProgress(getString(R.string.tcloud_services_error));
      }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
        JSONObject errorResponse) {
      // Both failure overloads, one for a JSON error body and one for a plain-text body, leave the
      // loading view visible with an error, so a tap finishes the activity.
      loadingView.setMessageNoProgress(getString(R.string.tcloud_services_error));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString,
        Throwable throwable) {
      loadingView.setMessageNoProgress(getString(R.string.tcloud_services_error));
    }
  };

  /**
   * Closes the activity when the user clicks on the loading view.
   *
   * @param v View passed by callback.
   */
  @Override
  public void onClick(View v) {
    finish();
  }

}
