/*
 * Shows one WMS server's name and layers, lets the user pick layers, and either saves them into an
 * existing LayerWms or starts AddWMSLayerTask to create a new layer. The host AddWMSActivity first
 * hands over the server, optional layer and edit mode through the setters. When the server has no
 * stored layers, onAttach fetches GetCapabilities with a 1.3 URL and, if that fails, retries with
 * a 1.1 URL. A parsed reply is written to the database on a background thread, and then the server
 * is read back to rebuild the list. Only the server id and edit mode go into the saved state, and
 * onCreate reloads the server from them.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.sql.SQLException;

import org.apache.http.Header;

import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;
import pl.com.norveno.android.libs.mlas.dialogs.utils.AddWMSLayerTask;
import pl.com.norveno.android.libs.mlas.dialogs.utils.WMSLayerParams;
import pl.com.norveno.android.wms.GetCapabilitiesParser;
import pl.com.norveno.android.wms.WMSLayerListAdapter;
import pl.com.norveno.android.wms.WMSServerEditor;
import pl.com.norveno.android.wms.WmsServerDTO;

public class WMSDetailsFragment extends Fragment implements
        View.OnClickListener {

	private final static String TAG = WMSDetailsFragment.class.getSimpleName();
	private static final String SELECTED_WMS_ID_KEY = "selectedWmsId";
    private static final String IS_IN_EDIT_MODE = "isInEditMode";

    /**
     * Static, so all instances of this fragment share one HTTP client. Each request sets the
     * server's own credentials on it, or clears them for a server without any.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    private AddWMSActivity activity;

	private WmsServerDTO selectedWMS = null;
	private ProgressDialog progressDialog;

	private ProgressBar progressBar;
	private EditText wmsTitleText;
	private ListView wmsLayersList;
	private WMSLayerListAdapter wmsLayerListAdapter;
    private LayerWms layerWms;
    private boolean isInEditMode = false;

    public void setSelectedWMS(WmsServer selectedWMS, LayerWms layerWms) {
        // The DTO wraps the entity together with its layers and CRS list. The id is copied
        // separately so that onSaveInstanceState can store it.
        this.selectedWMS = new WmsServerDTO(selectedWMS, selectedWMS.getWmsLayers(), selectedWMS.getCrsList());
        this.selectedWMS.setWmsServerId(selectedWMS.getId());
        this.layerWms = layerWms;
    }

    /**
     * Edit mode only changes what Cancel does: it finishes the activity instead of calling
     * onCancel.
     */
    public void setInEditMode() {
        this.isInEditMode = true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The activity field is usable here because onAttach runs before onCreate and has already
        // set it.
        if (savedInstanceState != null) {
            // -1 marks a missing key, which happens when the saved server had no id; the fragment
            // then stays without a server.
            int selectedWmsId = savedInstanceState.getInt(SELECTED_WMS_ID_KEY, -1);
            isInEditMode = savedInstanceState.getBoolean(IS_IN_EDIT_MODE, false);
            if (-1 != selectedWmsId) {
                try {
                    Dao<WmsServer, Integer> dao = activity.getHelper().getDaoFor(WmsServer.class);
                    WmsServer wmsServer = dao.queryForId(selectedWmsId);
                    if (null != wmsServer) {
                        // layerWms is not kept in the bundle, so after a restore it is null and
                        // the adapter gets no layer.
                        setSelectedWMS(wmsServer, null);
                    }
                } catch (SQLException e) {
                    Log.w(TAG, "Error while recreating saved wms server");
                }

            }
        }
        super.onCreate(savedInstanceState);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = (AddWMSActivity) activity;
            // The orientation lock taken here is released in onDetach.
            ScreenOrientationHelper.lockScreenOrientation(activity);
            this.activity.invalidateOptionsMenu();

            // A fragment restored from saved state has no server yet; onCreate reloads it from
            // the database. A given server with no stored layers fetches GetCapabilities right away.
            if (selectedWMS != null && !hasSelectedWmsServerAnyLayers()) {
                reloadWmsServerLayers();
            }
        }
        catch (ClassCastException e) {
            throw new IllegalStateException(TAG + " must be attached to AddWMSActivity");
        }
    }

    public boolean hasSelectedWmsServerAnyLayers() {
        // A null layer list and an empty one both count as having no layers. selectedWMS must
        // already be set.
        return selectedWMS.getWmsLayers() != null && !selectedWMS.getWmsLayers().isEmpty();
    }

    @Override
    public void onDetach() {
        ScreenOrientationHelper.unlockScreenOrientation(activity);
        activity = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (selectedWMS != null && selectedWMS.getWmsServerId() != null) {
            outState.putInt(SELECTED_WMS_ID_KEY, selectedWMS.getWmsServerId());
        }
        outState.putBoolean(IS_IN_EDIT_MODE, isInEditMode);
        super.onSaveInstanceState(outState);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_wms_details, container, false);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		wmsTitleText = (EditText) rootView.findViewById(R.id.wms_title);
		wmsLayersList = (ListView) rootView.findViewById(android.R.id.list);
		rootView.findViewById(R.id.ok).setOnClickListener(this);
		rootView.findViewById(R.id.cancel).setOnClickListener(this);

		// With no server yet, only the spinner shows. showWMSDetails later hides it and fills the
		// title and list.
		if (selectedWMS == null) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			showWMSDetails(selectedWMS);
		}

		return rootView;
	}

	private void showWMSDetails(final WmsServerDTO wmsServer) {
        if (getActivity() != null) {
            // The view updates are posted to the UI thread; when this is already the UI thread
            // they run at once. Without an activity the views are left untouched, but the server
            // is still stored below.
            getActivity().runOnUiThread(new Runnable() {


                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    wmsTitleText.setText(wmsServer.getWmsServer().getName());
                    wmsTitleText.clearFocus();

                    // The adapter also serves as the item click listener, so it tracks which
                    // layers are selected.
                    wmsLayerListAdapter = new WMSLayerListAdapter(getActivity(), wmsServer.getWmsLayers(), layerWms);
                    wmsLayersList.setAdapter(wmsLayerListAdapter);
                    wmsLayersList.setOnItemClickListener(wmsLayerListAdapter);
                }
            });
        }
		this.selectedWMS = wmsServer;
	}

	@Override
	public void onClick(View v) {
		// Without an attached activity, both buttons do nothing.
		if (v.getId() == R.id.cancel) {
            if (activity != null) {
                if (isInEditMode) {
                    activity.finish();
                } else {
                    activity.onCancel();
                }
            }
		} else if (v.getId() == R.id.ok) {
            // No layers selected
            if (wmsLayerListAdapter != null && wmsLayerListAdapter.getSelectedLayers().isEmpty()){
               Toast.makeText(getActivity(), R.string.wms_no_layers_selected, Toast.LENGTH_SHORT).show();
           }
            // Edit mode using existing instance of layer
            else if (activity != null && layerWms != null) {
                try {
                    layerWms.setLayerAndStyleList(wmsLayerListAdapter.getSelectedLayers());
                    Dao<LayerWms, Integer> wmsLayerDao = activity.getHelper().getDaoFor(LayerWms.class);
                    // The chosen layers are stored on the existing row, the activity cache is
                    // cleared and the activity closes. On SQLException the trace is printed and
                    // the activity stays open.
                    wmsLayerDao.update(layerWms);
                    activity.clearCache();
                    activity.finish();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // Creating a totally new layer
            else if (activity != null && wmsLayerListAdapter != null && !wmsLayerListAdapter.getSelectedLayers().isEmpty() && selectedWMS != null){
				// The typed title, the selected layers and the server entity go to
				// AddWMSLayerTask, which runs with the activity.
				WMSLayerParams wmsLayerParams = new WMSLayerParams(wmsTitleText.getText().toString(), wmsLayerListAdapter.getSelectedLayers(), selectedWMS.getWmsServer());
				new AddWMSLayerTask(activity).execute(wmsLayerParams);
			}
		}
	}

	public void reloadWmsServerLayers() {
		// An invalid URL sends no request and only reports the error to the activity.
		if(WMSServerEditor.isUrlValid(selectedWMS.getWmsServer().getUrl())){
            // The prepared URLs have three parts: finalInputUrl is requested here, serverUrl is
            // handed to the parser, and baseInputUrl is the base for the 1.1 retry.
            final WMSServerEditor.WmsServerUrls urls = WMSServerEditor.prepareUrls13(selectedWMS.getWmsServer().getUrl());
			showProgressSpinner();

            if (isAutorizationRequired(selectedWMS)) {
                client.setBasicAuth(selectedWMS.getWmsServer().getUser(), selectedWMS.getWmsServer().getPassword());
            } else {
                client.clearCredentialsProvider();
            }
            // The handler is bound to the main looper, so both callbacks run on the UI thread and
            // may touch views and dialogs.
            client.get(urls.finalInputUrl, null, new AsyncHttpResponseHandler(activity.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    onResponseReceived(responseBody, urls.serverUrl);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(error != null && error.getMessage() != null)
                        Log.i(TAG, error.getMessage());
                    // Every failure of the 1.3 request goes to the 1.1 retry, whatever its status
                    // code. The progress dialog stays up across the retry.
                    onInvalidVersionWMS(urls.serverUrl, urls.baseInputUrl);
                }
            });
		}
		else
			activity.incorrectURL();
	}


	private void onResponseReceived(byte[] responseBody, String url) {
		try {
            // The parse has four outcomes: a null result shows the unsupported-version message,
            // NotWMSServerException the not-reachable message, TooManySubLayersException the
            // sub-layers message, and any other result goes on to the database update. Each
            // message closes the progress dialog only when it is dismissed.
            final WmsServerDTO parsedWmsServer = GetCapabilitiesParser.parseResponse(responseBody, url);
            if (parsedWmsServer == null) {
                showResponseMessage(getString(R.string.wms_version_not_supported));
            } else {
                updateWmsServerDefinition(parsedWmsServer);
            }
        } catch (GetCapabilitiesParser.NotWMSServerException e) {
            showResponseMessage();
        } catch (GetCapabilitiesParser.TooManySubLayersException e) {
            showUnsupportedServerMessage();
        }
	}

	private void updateWmsServerDefinition(final WmsServerDTO parsedWmsServer) {
        // onPreExecute and onPostExecute run on the UI thread and doInBackground does not, so the
        // database write stays off the UI thread while the dialog text and list changes stay on
        // it.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                showParsingCapabilitiesSpinner();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // The stored entity held in selectedWMS is updated from the freshly parsed DTO.
                WMSServerEditor.insertWmsLayersAndUpdateServer(WMSDetailsFragment.this.activity.getHelper(), selectedWMS.getWmsServer(), parsedWmsServer);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    // The server is read back from the database instead of using the parsed DTO,
                    // so the list shows what was actually stored.
                    reloadLayerList(selectedWMS.getWmsServer().getId());
                    activity.clearCache();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                activity.invalidateOptionsMenu();
            }
        }.execute();
	}

	private void reloadLayerList(Integer wmsServerId) throws SQLException {
		Dao<WmsServer, Integer> wmsServerDao = activity.getHelper().getDaoFor(WmsServer.class);
		// The current layerWms is kept, so a reload while editing still hands the existing layer
		// to the new adapter.
		setSelectedWMS(wmsServerDao.queryForId(wmsServerId), layerWms);
		showWMSDetails(selectedWMS);
		hideProgress();
	}

	private void showProgressSpinner() {
		showProgress(getString(R.string.wms_server_check));
	}

	private void showParsingCapabilitiesSpinner() {
		showProgress(getString(R.string.wms_parse_response));
	}

	private void onInvalidVersionWMS(final String serverUrl, String url) {
        // The 1.1 URL is built from baseInputUrl, while the parser still receives the serverUrl
        // from the 1.3 attempt.
        final String url11 = WMSServerEditor.prepareUrls11(url);
		showProgressSpinner();

        if (isAutorizationRequired(selectedWMS)) {
            client.setBasicAuth(selectedWMS.getWmsServer().getUser(), selectedWMS.getWmsServer().getPassword());
        } else {
            client.clearCredentialsProvider();
        }
        client.get(url11, null, new AsyncHttpResponseHandler(activity.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onResponseReceived(responseBody, serverUrl);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(error != null && error.getMessage() != null)
                    Log.i(TAG, error.getMessage());

                // Only a 401 on the 1.1 retry is reported as needing authentication. Every other
                // failure, including a timeout, shows the not-reachable message.
                if (statusCode == 401) {
                    onWmsAuthRequired();
                } else {
                    onUrlInvalid();
                }
            }
        });
	}


	private void onUrlInvalid() {
		showResponseMessage();
	}

	private void onWmsAuthRequired() {
		showResponseMessage(getString(R.string.wms_auth_required));
	}

	private void showUnsupportedServerMessage() {
		showResponseMessage(getString(R.string.wms_unsupported_too_many_sublayers));
	}

	private void showResponseMessage(String message) {
		// The progress dialog stays visible behind this alert until OK or Back closes both.
		AlertDialog alert = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.wms_setting_dialog)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
                                hideProgress();
                                dialog.dismiss();
                            }
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Back also dismisses the progress dialog, as OK does.
						hideProgress();
					}
				}).create();
		// Touching outside cannot close the alert, so it only closes through OK or Back, which
		// both hide the progress dialog.
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	private void showResponseMessage() {
		showResponseMessage(getString(R.string.wms_not_reachable));
	}

	private void showProgress(String message) {
        // One ProgressDialog is created lazily and then reused; each call replaces its message. It
        // cannot be cancelled, so only hideProgress closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
	}

	private void hideProgress() {
        // Calling this before any dialog exists does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
	}

    /**
     * The answer comes from the server entity, and the same check picks between setting basic auth
     * and clearing credentials before each request.
     */
    private boolean isAutorizationRequired(final WmsServerDTO selectedServer) {
        return selectedServer.getWmsServer().hasBasicAutorization();
    }
}
