/*
 * Lets the user name a new map and pick either a TMS or WMTS base layer from the database or, with
 * no base layer, a coordinate system from a bundled EPSG list, then hands the choice to the host
 * activity. onAttach binds the host as the listener, which also supplies the database helper.
 * onCreateView pre-fills a default map name, wires the two drop-downs and starts two background
 * loads that fill their adapters. selectedBaseMapPosition is the shared state: 0 is a placeholder
 * meaning no base layer and enables the coordinate picker, while any other value points at a real
 * layer and fixes the coordinate to that layer's CRS. The Next button validates the input and
 * calls one of the two listener methods.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.epsg.EPSGDefinition;
import pl.com.norveno.android.libs.commons.epsg.EPSGFileReader;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mlas.R;

/*
    klasa, która jest wyświetlana przy tworzeniu nowej mapy
 */
public class MapLayerConfigTmsWmtsFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = MapLayerConfigTmsWmtsFragment.class.getSimpleName();
	/**
	 * Set in onAttach and needed by onCreateView and GetTmsAndWmtsLayersTask, which both reach the
	 * database through it, so the fragment must be attached before its view is built.
	 */
	private MapLayerConfigTmsSelectedListener listener;

	private EditText mapNameInput;

	GetTmsAndWmtsLayersTask basemapAsyncTask;
	TmsWmtsListAdapter mBaseMapAdapter;
	DropDownInstantAutoComplete mBaseMap;
	EPSGListAdapter mCoordinateAdapter;
	/**
	 * Index into mBaseMapAdapter of the chosen base layer, where 0 is the placeholder for no base
	 * layer; the adapter also reads it to highlight the chosen row.
	 */
	int selectedBaseMapPosition = 0;
	DropDownInstantAutoComplete mCoordinate;
	LoadEPSGTask coordinateAsynckTask;
	/**
	 * Bundle key under which selectedBaseMapPosition survives recreation; onCreateView reads it
	 * back.
	 */
	private static final String SELECTED_BASEMAP_POSITION = " selected_basemap_position";

	public interface MapLayerConfigTmsSelectedListener {
		/**
		 * @param layer
		 *            - warstwa tła mapowego
		 * @param mapName
		 *            - nazwa mapy
		 */
		void onTmsOrWmtsSelected(Layer layer, String mapName);

		/**
		 * @param coordinateID
		 *            - identyfikator współrzędnej
		 * @param mapName
		 *            - nazwa mapy
		 */
		void onNoTmsSelected(int coordinateID, String mapName);
		
		/**
		 * @return handle do bazy danych, z której wybieramy dane do mapy
		 */
		MetaDatabaseHelper getHelper();
		
		
	}


	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Only the base-map index is saved; the coordinate choice comes back through
		// EPSGLastChoicePersister when LoadEPSGTask runs again.
		outState.putInt(SELECTED_BASEMAP_POSITION, selectedBaseMapPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_map_layer_config_tms, container, false);

		v.findViewById(R.id.next).setOnClickListener(this);
		this.getActivity().setTitle(R.string.new_map_layer_config);

		mapNameInput = (EditText) v.findViewById(R.id.map_name);
		// clears the map name error as soon as a name is entered
		mapNameInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				//nothing to do
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				//nothing to do
			}

			@Override
			public void afterTextChanged(final Editable s) {
				if (!mapNameInput.getText().toString().isEmpty()) {
					mapNameInput.setError(null);
				}
				
			}
		});		
			
		// The default name is read from the database through the listener, and the cursor is put
		// after it so typing appends to the suggested name.
		String nextDefaultMapName = QueryHelper.getNextDefaultMapName(listener.getHelper(), getResources());
		mapNameInput.setText(nextDefaultMapName);
		mapNameInput.setSelection(nextDefaultMapName.length());

		mBaseMap = (DropDownInstantAutoComplete) v.findViewById(R.id.basemap);
		mCoordinate = (DropDownInstantAutoComplete) v.findViewById(R.id.coordinate);
		
		mBaseMap.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				
				// Stored first so the adapter's highlight and the Next button both see the new
				// choice.
				selectedBaseMapPosition = position;
				mBaseMap.setText(mBaseMapAdapter.getItem(selectedBaseMapPosition).getName());
				
				// A real base layer fixes the CRS, so the coordinate drop-down is disabled and
				// shows that layer's CRS instead of the EPSG pick.
				if(position != 0) {
					mCoordinate.setEnabled(false);
					Layer baseMapLayer = mBaseMapAdapter.getItem(selectedBaseMapPosition);
					
					try {
						if(getActivity() != null) {
							// Loads the type-specific data that getData() returns below; this is
							// skipped when the fragment is detached, and a SQL failure is only
							// printed.
							QueryHelper.getLayerData(listener.getHelper(), baseMapLayer);
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
					// The list query admits only TMS and WMTS types, so any other type throws.
					if(Layer.LayerType.TMS.toString().equals(baseMapLayer.getType())) {
						LayerTms layer = (LayerTms) baseMapLayer.getData();
						mCoordinate.setText(getString(R.string.current_epsg_prefix) + " " + layer.getCrs());
					} else if(Layer.LayerType.WMTS.toString().equals(baseMapLayer.getType())) {
						LayerWmts layer = (LayerWmts) baseMapLayer.getData();
						mCoordinate.setText(getString(R.string.current_epsg_prefix) + " " + layer.getCrs());
					} else {
						throw new IllegalStateException("Selected base layer is neither TMS not WMTS");
					}
					
				} else {
					// Back on the placeholder, the drop-down shows again the EPSG choice kept in
					// mCoordinateAdapter.
					mCoordinate.setEnabled(true);
					
					mCoordinate.setText(getString(R.string.current_epsg_prefix) + " " + mCoordinateAdapter.getSelectedSrid());
				}
			}
		});
		
		mCoordinate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				
				// Records the pick in the adapter, shows it, and persists it so the next
				// LoadEPSGTask preselects it.
				mCoordinateAdapter.setSelectedEPSGPosition(position);
				mCoordinate.setText(getString(R.string.current_epsg_prefix) + " " + mCoordinateAdapter.getSelectedSrid());
				EPSGLastChoicePersister.setLastPickedCodeForMap(getActivity(), mCoordinateAdapter.getSelectedSrid());
				
			}
		});

		// Restores the index and the picker's enabled state; the texts are filled in later by the
		// tasks started below.
		if(savedInstanceState != null) {
			selectedBaseMapPosition = savedInstanceState.getInt(SELECTED_BASEMAP_POSITION);
				mCoordinate.setEnabled(selectedBaseMapPosition == 0);
		}
		
		// Both loads run on each view creation, and each helper starts a new task only when there
		// is none yet or the last one has finished.
		requestBaseMapData();
		requestCoordinateData();
		
		return v;
	}


	private void requestBaseMapData() {
		if(basemapAsyncTask == null 
				|| basemapAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			
			basemapAsyncTask = new GetTmsAndWmtsLayersTask();
			// From Honeycomb on, execute() runs tasks one at a time on a single thread, so the
			// pool executor lets both loads run in parallel.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				basemapAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				basemapAsyncTask.execute();
			}
			
		}
	}
	
	private void requestCoordinateData() {
		if(coordinateAsynckTask == null 
				|| coordinateAsynckTask.getStatus() == AsyncTask.Status.FINISHED) {
			
			coordinateAsynckTask = new LoadEPSGTask();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				 coordinateAsynckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				 coordinateAsynckTask.execute();
			}
			
		}
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here, at attach time, rather than
			// on first use.
			listener = (MapLayerConfigTmsSelectedListener) activity;
		} catch (final ClassCastException e) {
			throw new IllegalStateException(activity.toString()
					+ " must implement MapLayerConfigTmsSelectedListener");
		}
	}

	@Override
	public void onDestroy() {
		// Cancels both loads with interruption; a cancelled task does not get onPostExecute, so it
		// no longer touches the views.
		if(basemapAsyncTask != null) {
			basemapAsyncTask.cancel(true);
		}
		if(coordinateAsynckTask != null) {
			coordinateAsynckTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.next) {
			if (selectedBaseMapPosition == -1) {
				Toast.makeText(getActivity(), getString(R.string.error_select_tms), Toast.LENGTH_SHORT).show();
			} else if(mapNameInput.getText().toString().isEmpty()){

				// The error stays on the field until the TextWatcher sees non-empty text.
				mapNameInput.setError(getString(R.string.map_name_error));

			} else {
				getActivity().setTitle(R.string.map_layer_config);
				
				// The SRID string is parsed to an int, e.g. "2180" gives 2180; a non-numeric code
				// throws NumberFormatException.
				if(selectedBaseMapPosition == 0) { // No TMS or WMTS
					listener.onNoTmsSelected(Integer.valueOf(mCoordinateAdapter.getSelectedSrid()), mapNameInput.getText().toString());
				} else if (mBaseMapAdapter != null){
					Layer layer = mBaseMapAdapter.getItem(selectedBaseMapPosition);
					listener.onTmsOrWmtsSelected(layer, mapNameInput.getText().toString());
				}
				
			}
		}
	}

	/**
	 * Shows the base-map choices; every row is selectable and the row at selectedBaseMapPosition
	 * gets a highlight background.
	 */
	private class TmsWmtsListAdapter extends ArrayAdapter<Layer> {

		public TmsWmtsListAdapter(final Context context, final List<Layer> layers) {
			super(context, R.layout.list_item_tms, R.id.tms_name);
			this.addAll(layers);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// A new row is inflated on each call instead of reusing convertView, so the background
			// is set fresh for every row.
			final View v = LayoutInflater.from(getContext()).inflate(R.layout.list_item_tms, parent, false);
			((TextView) v.findViewById(R.id.tms_name)).setText(this.getItem(position).getName());
			
			
			//in order to update BackgroundColor of last item, picked For Map
			if(selectedBaseMapPosition == position) {
				v.setBackgroundColor(getContext().getResources().getColor(R.color.last_picked_item_background));
			}
			else {
				v.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
			}
			return v;
		}

		@Override
		public int getCount() {
			return super.getCount();
		}
		
		@Override
	    public boolean isEnabled(final int position) {
	        return true;
	    }
	}

	private class GetTmsAndWmtsLayersTask extends AsyncTask<Void, Void, List<Layer>> {
		@Override
		protected List<Layer> doInBackground(final Void... params) {
			try {
				// Runs on a worker thread; the placeholder goes in first so it is always position
				// 0 and real layers start at 1.
				final Dao<Layer, Integer> layerDao = listener.getHelper().getDaoFor(Layer.class);
				List<Layer> layersList = new ArrayList<>();

				// Adding fake first item meaning that map should be created without TMS or WMTS layer
				Layer noTmsInputLayerItem = new Layer();
				noTmsInputLayerItem.setName(getString(R.string.no_tms));
				layersList.add(noTmsInputLayerItem);

				// Selects layers whose type is TMS or WMTS, sorted by name ascending.
				layersList.addAll(layerDao.queryBuilder().orderBy("name", true).where()
						.eq("type", Layer.LayerType.TMS.toString())
						.or().eq("type", Layer.LayerType.WMTS.toString())
						.query());



				return layersList;
			} catch (final SQLException e) {
				Log.e(TAG,"Cannot retrieve TMS and WMTS list: "+e.getMessage());
				// Null tells onPostExecute to leave the drop-down without an adapter.
				return null;
			}
		}
		@Override
		protected void onPostExecute(final List<Layer> allLayers) {
			// The result is dropped if the fragment is no longer attached.
			if (allLayers != null && getActivity() != null) {
				mBaseMapAdapter = new TmsWmtsListAdapter(getActivity(), allLayers);
				mBaseMap.setAdapter(mBaseMapAdapter);
				
				// The saved index is shown only if it still fits, e.g. a saved 3 with two layers
				// loaded gives a count of 3, so no text is set.
				if(!allLayers.isEmpty() && mBaseMapAdapter.getCount() > selectedBaseMapPosition) {
					mBaseMap.setText(
							mBaseMapAdapter.getItem(selectedBaseMapPosition).getName());
				}
			}
		}
	}

	/**
	 * Carries the loaded list and the index to preselect from the worker thread to onPostExecute.
	 */
	private class EpsgLoaderResult {
		public final List<EPSGDefinition> epsgs;
		public final int selectedEpsg;
		public EpsgLoaderResult(final List<EPSGDefinition> epsgs, final int selectedEpsg) {
			this.epsgs = epsgs;
			this.selectedEpsg = selectedEpsg;
		}
	}

	private class LoadEPSGTask extends AsyncTask<String, Void, EpsgLoaderResult> {

		private String lastEpsg;

		@Override
		protected void onPreExecute() {
			// Read on the UI thread before loading, with the default code string resource used
			// when nothing was stored.
			lastEpsg = EPSGLastChoicePersister.getLastPickedEPSGCodeForMap(getActivity());

			if (StringUtils.isNullOrEmpty(lastEpsg)) {
				lastEpsg = getString(R.string.default_epsg);
			}
			super.onPreExecute();
		}

		@Override
		protected EpsgLoaderResult doInBackground(final String... params) {
		final EPSGFileReader r;

			// An optional first argument is passed to EPSGFileReader; requestCoordinateData passes
			// none, so the no-argument reader is used.
			if (params.length != 0 && params[0] != null) {
				r = new EPSGFileReader(params[0]);
			} else {
				r = new EPSGFileReader();
			}
			final List<EPSGDefinition> epsgDefinitions = r.getEPSGDefinitionsFromAssets(getActivity());
			// Index 0 is kept when the list is null or no code matches lastEpsg; the match ignores
			// case.
			int selectedEpsg = 0;

			if(epsgDefinitions != null) {
				for(int i = 0; i < epsgDefinitions.size(); i++) {
					if(epsgDefinitions.get(i).getCode().equalsIgnoreCase(lastEpsg)) {
						selectedEpsg = i;
						break;
					}
				}
			}

			return new EpsgLoaderResult(epsgDefinitions, selectedEpsg);
		}

		@Override
		protected void onPostExecute(final EpsgLoaderResult epsgs) {
			// A null list leaves the coordinate drop-down without an adapter.
			if (epsgs.epsgs != null){
				mCoordinateAdapter = new EPSGListAdapter(getActivity(),
						new ArrayList<>(epsgs.epsgs), epsgs.selectedEpsg);

				mCoordinate.setAdapter(mCoordinateAdapter);
				// Shows the preselected code with the same prefix the click handlers use.
				if(!epsgs.epsgs.isEmpty() && mCoordinateAdapter.getCount() >= epsgs.selectedEpsg) {
					mCoordinate.setText(
							getString(R.string.current_epsg_prefix) + " " +
							mCoordinateAdapter.getSelectedSrid());
				}
			}
		}
	}
}
