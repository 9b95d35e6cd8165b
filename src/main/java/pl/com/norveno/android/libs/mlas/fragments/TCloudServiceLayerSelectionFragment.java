/*
 * Shows the layers of one tCloud service, lets the user tick them, and downloads the ticked ones
 * as a zip for the group import. onCreateView builds the views, restores the ticks saved by
 * onSaveInstanceState and calls loadLayers, whose JSON reply fills the adapter. The adapter
 * reports each tick change back through onSelectionChanged, which enables the download button and
 * shows the summed size. The button's click runs downloadSelected, which posts the area and the
 * ticked layers. On success it opens AddVectorGroupActivity on the saved file and finishes the
 * host activity. Both requests go through one static client, so its timeout is shared by every
 * instance.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddVectorGroupActivity;
import pl.com.norveno.android.libs.mlas.fragments.utils.TCloudLayerAdapter;
import pl.com.norveno.android.tcloud.TCloudServiceLayer;
import pl.com.norveno.android.tcloud.TCloudServiceParser;

/**
 * One tCloud service: its layers (read from "layersListUrl") to tick, their total size, and the
 * download of the ticked layers for the area ("geometryWkt", "srid") from "dataDownloadUrl". The
 * downloaded package (a shapefile a layer) goes to the group import, which adds one layer each.
 */
public class TCloudServiceLayerSelectionFragment extends Fragment implements
		TCloudLayerAdapter.TCloudLayerSelectionChangeListener, View.OnClickListener {

	private static final String SELECTED_LAYERS_KEY = "selectedLayers";
	/**
	 * Milliseconds, the unit AsyncHttpClient.setTimeout takes, so two minutes. It is set in
	 * loadLayers, which always runs before a download can be started, so the download uses it too.
	 */
	private static final int TIMEOUT = 120000;
	private static final AsyncHttpClient client = new AsyncHttpClient();

	private TCloudLayerAdapter adapter;
	private ProgressBar progress;
	private TextView summary;
	private Button download;
	/**
	 * Values from getSelectedLayersAsArray saved before the fragment was recreated. They are
	 * applied only when the layer list arrives, because the adapter is empty until then.
	 */
	private String[] previouslySelected;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tcloud_layer_selection, container, false);
		TextView title = (TextView) view.findViewById(R.id.tcloud_service_name);
		title.setText(getArguments().getString("serviceName"));
		progress = (ProgressBar) view.findViewById(R.id.tcloud_layers_progress);
		summary = (TextView) view.findViewById(R.id.tcloud_selected_size);
		download = (Button) view.findViewById(R.id.tcloud_download);
		download.setOnClickListener(this);
		// Stays disabled until the list has loaded and at least one layer is ticked.
		download.setEnabled(false);
		ListView list = (ListView) view.findViewById(R.id.tcloud_layers_list);
		adapter = new TCloudLayerAdapter(getActivity(), this);
		list.setAdapter(adapter);
		// The adapter handles row clicks as well as supplying rows, and it tells this fragment of
		// tick changes through onSelectionChanged.
		list.setOnItemClickListener(adapter);
		if (savedInstanceState != null) {
			previouslySelected = savedInstanceState.getStringArray(SELECTED_LAYERS_KEY);
		}
		loadLayers();
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// adapter is null if the state is saved before onCreateView has run.
		if (adapter != null) {
			outState.putStringArray(SELECTED_LAYERS_KEY, adapter.getSelectedLayersAsArray());
		}
	}

	private void loadLayers() {
		progress.setVisibility(View.VISIBLE);
		client.setTimeout(TIMEOUT);
		client.get(getActivity(), getArguments().getString("layersListUrl"), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The reply can arrive after the fragment was removed, when getActivity() is null
				// and the views are gone, so it is dropped.
				if (!isAdded()) {
					return;
				}
				progress.setVisibility(View.GONE);
				try {
					List<TCloudServiceLayer> layers = new TCloudServiceParser().parseLayers(response);
					adapter.addAll(layers, previouslySelected);
					// Called directly so that ticks restored from previouslySelected enable the
					// button and show their size at once.
					onSelectionChanged(adapter.isAnyLayerSelected());
				} catch (JSONException e) {
					// A reply that does not parse leaves the list empty and the button disabled.
					summary.setText(R.string.tcloud_layers_error);
				}
			}

			// There are two failure overloads because the handler reports a failure with a JSON
			// body or with a plain text body separately. Both end in the same message.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				showLoadError();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				showLoadError();
			}
		});
	}

	private void showLoadError() {
		if (isAdded()) {
			progress.setVisibility(View.GONE);
			summary.setText(R.string.tcloud_layers_error);
		}
	}

	@Override
	public void onSelectionChanged(boolean anyLayerSelected) {
		download.setEnabled(anyLayerSelected);
		// The summed size of the ticked layers, in a readable unit. It also updates when the last
		// tick is removed, showing the size of nothing ticked.
		summary.setText(getString(R.string.tcloud_selected_size, SizePresenter.humanReadableByteCount(adapter.getSelectedLayersSumSize())));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tcloud_download) {
			downloadSelected();
		}
	}

	private void downloadSelected() {
		JSONObject request = new JSONObject();
		StringEntity entity;
		try {
			request.put("geometry", getArguments().getString("geometryWkt"));
			request.put("srid", getArguments().getInt("srid"));
			// The body becomes {"geometry": WKT, "srid": number, "layers": [ticked values]}, sent
			// as UTF-8 JSON.
			request.put("layers", new JSONArray(Arrays.asList(adapter.getSelectedLayersAsArray())));
			entity = new StringEntity(request.toString(), "UTF-8");
		} catch (JSONException e) {
			return;
		}
		// Files go to a "tcloud" folder in the app's external cache. mkdirs leaves an existing
		// folder as it is.
		File dir = new File(getActivity().getExternalCacheDir(), "tcloud");
		dir.mkdirs();
		// Every character other than a letter, digit, underscore or hyphen becomes "_", so "Las
		// 1/2" gives "Las_1_2.zip". Downloading the same service again writes to the same file.
		final File target = new File(dir, getArguments().getString("serviceName").replaceAll("[^A-Za-z0-9_-]", "_") + ".zip");
		progress.setVisibility(View.VISIBLE);
		// Disabled while posting so that a second tap cannot start another download. It is enabled
		// again only on failure.
		download.setEnabled(false);
		client.post(getActivity(), getArguments().getString("dataDownloadUrl"), entity, "application/json",
				new FileAsyncHttpResponseHandler(target) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, File file) {
						if (!isAdded()) {
							return;
						}
						progress.setVisibility(View.GONE);
						Intent intent = new Intent(getActivity(), AddVectorGroupActivity.class);
						intent.putExtra(AddVectorGroupActivity.SELECTED_FOLDER, file.getAbsolutePath());
						getActivity().startActivity(intent);
						// Finishing the host activity closes the selection once the import screen
						// has the folder path.
						getActivity().finish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
						if (!isAdded()) {
							return;
						}
						progress.setVisibility(View.GONE);
						// The ticks are kept, so pressing again repeats the same request.
						download.setEnabled(true);
						Toast.makeText(getActivity(), R.string.tcloud_download_error, Toast.LENGTH_LONG).show();
					}
				});
	}
}
