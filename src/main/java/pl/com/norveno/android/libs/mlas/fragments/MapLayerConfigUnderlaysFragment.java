/*
 * Lists the layers of the selected map in up to three tabs (raster, vector, online) and starts the
 * flows that add or import layers. It works only inside MapLayerConfigActivity. On every resume,
 * LoadMapLayersTask reads all map layers off the UI thread, loads each layer's data and sorts the
 * layers into three lists. Each list is shared by an adapter and a DynamicListView. Feature states
 * from AppFeatures decide which tabs, buttons and menu items exist. A vector delete-selection mode
 * (selectedToDelete) is shared by click handling, the options menu, tab changes and saved instance
 * state. Import actions hand off to file picker dialogs, the Dropbox dialog or other activities,
 * after telling the host activity which kind of data it should expect.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;
import pl.com.norveno.android.libs.mlas.activities.AttributeTableActivity;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.OfflineMapPreviewActivity;
import pl.com.norveno.android.libs.mlas.activities.TCloudMapPreviewActivity;
import pl.com.norveno.android.libs.mlas.dialogs.AddExistingLayerToMapDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DeleteMapLayersDialog;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlas.dialogs.LayerOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.fragments.utils.LastLayerTabPersister;
import pl.com.norveno.android.libs.mlas.fragments.utils.MapLayerListAdapter;
import pl.com.norveno.android.libs.mlas.fragments.utils.OnlineLayerListAdaper;
import pl.com.norveno.android.libs.mlas.fragments.utils.RasterLayerListAdapter;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Fragment showing the raster, vector and online layers of the current map
 * in separate tabs.
 */
public class MapLayerConfigUnderlaysFragment extends Fragment implements View.OnClickListener, MapLayerListAdapter.MapLayerListEventListener, TabHost.OnTabChangeListener {

	/**
	 * Switches vector delete-selection mode on or off. In both directions the selection is reset
	 * to an empty list and the save button is relabelled. The options menu is then rebuilt so that
	 * onCreateOptionsMenu can work out again whether delete_visible is shown.
	 */
	public void setSelectedToDelete(boolean b) {
		this.selectedToDelete = b;
		vectorAdapter.setSelectedItems(new ArrayList<MapLayer>());
		vectorAdapter.setSelectToDeleteMode(b);
		vectorAdapter.notifyDataSetChanged();
		getActivity().invalidateOptionsMenu();
		save.setText(R.string.close);
	}
	/**
	 * True only when the state is exactly ENABLED. It decides whether raster file picker bundles
	 * get the pickerType argument.
	 */
	protected boolean isImportGroupOfRastersAviable() {
		AppFeatureState importGroupOfRastersState = AppFeatures.getInstance().stateOfGroupRasterImport();
		return importGroupOfRastersState.equals(AppFeatureState.ENABLED);
	}

	/**
	 * True only when the state is exactly ENABLED. It decides whether "dxf" is added to the vector
	 * extension filters, both here and in onActivityResult.
	 */
	protected boolean isImportDXFAvailable() {
		AppFeatureState importDXFState = AppFeatures.getInstance().stateOfDXFImport();
		return importDXFState.equals(AppFeatureState.ENABLED);
	}

	
	/**
	 * ADD_LAYER_REQUEST is used when AddWMSActivity is opened, ADD_VECTOR_LAYER_REQUEST when the
	 * cloud preview activity is opened, and FILE_PICKER_REQUEST_CODE when the system picker is
	 * used on KitKat and later. Each of these is started through the host activity.
	 */
	public static final int ADD_LAYER_REQUEST = 1337; // used in
														// onActivityResult
	public static final int ADD_VECTOR_LAYER_REQUEST = 1339;
	public static final int FILE_PICKER_REQUEST_CODE = 9926;
	private static final String TAG = MapLayerConfigUnderlaysFragment.class
			.getSimpleName();
	private static final String SHP_FILE_EXT = "shp";
	private static final String DXF_FILE_EXT = "dxf";
	private static final String TIF_FILE_EXT = "tif";
	private static final String TIFF_FILE_EXT = "tiff";
	private static final String GPKG_FILE_EXT = "gpkg";
	/**
	 * Bundle key for the current tab index, which is written in onSaveInstanceState and read back
	 * in onCreateView.
	 */
	private static final String KEY_CURRENT_TAB = "currentTab";
	/**
	 * Tags given to newTabSpec. onCreateOptionsMenu and onTabChanged compare the current tab tag
	 * against these same constants, so they must stay in step.
	 */
	private static final String RASTER_TAB_ID = "rastersTab";
	private static final String VECTOR_TAB_ID = "vectorsTab";
	private static final String ONLINE_TAB_ID = "onlineTab";
	/**
	 * One tag is shared by every dialog this fragment shows through dialog.show.
	 */
	private static final String DIALOG_TAG = "dialog";
	/**
	 * Checked in onPostExecute so that a load finishing after onDestroy does not touch the
	 * adapters or views.
	 */
	private boolean isDestroyed = false; // set when the fragment
											// is destroyed
	private LoadMapLayersTask loadLayersTask = null;

	/**
	 * Each list view is given the same list object that backs its adapter, so both work on one
	 * shared collection.
	 */
	DynamicListView rasterListView;
	DynamicListView vectorListView;
	DynamicListView onlineListView;
	private TextView epsgInfoView;

	private MapLayerConfigActivity activity;
	/**
	 * Backing lists for the three tabs. The adapters and list views keep references to these
	 * instances, so a reload clears and refills them instead of replacing them.
	 */
	ArrayList<MapLayer> mapRasterLayers = new ArrayList<MapLayer>();
	ArrayList<MapLayer> mapVectorLayers = new ArrayList<MapLayer>();
	ArrayList<MapLayer> mapOsmLayers = new ArrayList<MapLayer>();
	private MapLayerListAdapter rasterAdapter;
	private MapLayerListAdapter vectorAdapter;
	private MapLayerListAdapter onlineAdapter;

	private TabHost tabHost;

	/**
	 * Set when delete mode comes back from saved state. It stops the tab changes fired while the
	 * tabs are rebuilt from ending that mode. It is cleared once the vector tab is selected.
	 */
	boolean restoreAfterSaveInstance = false;
	boolean selectedToDelete = false;
	
	/**
	 * Any host that is not a MapLayerConfigActivity makes the attach fail at once with an
	 * IllegalStateException.
	 */
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		try {
			this.activity = (MapLayerConfigActivity) a;
		} catch (ClassCastException e) {
			throw new IllegalStateException(TAG
					+ " may only be attached to MapLayerConfigActivity");
		}
	}

	@Override
	public void onDetach() {
		// Drops the host reference. The code here that reads activity (import popups, visibility
		// changes, onActivityResult) expects to run while the fragment is attached.
		this.activity = null;
		super.onDetach();
	}

	/**
	 * In delete mode this button is relabelled, but a click on it always calls onBackPressed on
	 * the host.
	 */
	Button save;
	/**
	 * Key for the parcelable list of selected vector layers. It is used both in saved state and in
	 * the arguments given to DeleteMapLayersDialog.
	 */
	private static final String SELECTED_ITEMS = "selectedItems";
	/**
	 * Builds the three adapters and lists, wires up the add buttons by feature state, restores
	 * delete mode, then creates the tabs and selects one. Delete mode is restored before any tab
	 * is added, so the flags are already set when the first onTabChanged call arrives.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(
				R.layout.fragment_map_layer_config_underlays, container, false);
		save = (Button) result.findViewById(R.id.save);
		save.setOnClickListener(this);
		rasterAdapter = new RasterLayerListAdapter(getActivity(), this,
				mapRasterLayers);
		rasterListView = ((DynamicListView) result
				.findViewById(R.id.rastersList));
		rasterListView.setMapLayerList(mapRasterLayers);
		rasterListView.setAdapter(rasterAdapter);
		rasterListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Add buttons get click handlers only for ENABLED. Any other state hides them, while the
		// tab itself is dropped only for DISABLED further down. So a READ_ONLY raster state shows
		// the tab with no add buttons.
		AppFeatureState rasterLayersState = AppFeatures.getInstance()
				.stateOfRasterLayers();

		if (rasterLayersState.equals(AppFeatureState.ENABLED)) {
			result.findViewById(R.id.rastersAdd).setOnClickListener(this);
			result.findViewById(R.id.rastersAddExisting).setOnClickListener(
					this);
		} else {
			result.findViewById(R.id.rastersAdd).setVisibility(View.GONE);
			result.findViewById(R.id.rastersAddExisting).setVisibility(
					View.GONE);
		}

		vectorAdapter = new MapLayerListAdapter(getActivity(), this, true,
				mapVectorLayers, false);
		vectorListView = ((DynamicListView) result
				.findViewById(R.id.vectorsList));
		vectorListView.setMapLayerList(mapVectorLayers);
		vectorListView.setAdapter(vectorAdapter);
		vectorListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		AppFeatureState vectorAddState = AppFeatures.getInstance()
				.stateOfVectorLayers();

		if (vectorAddState.equals(AppFeatureState.ENABLED)) {
			result.findViewById(R.id.vectorsAdd).setOnClickListener(this);
			result.findViewById(R.id.vectorsAddExisting).setOnClickListener(
					this);
		} else {
			result.findViewById(R.id.vectorsAdd).setVisibility(View.GONE);
			result.findViewById(R.id.vectorsAddExisting).setVisibility(
					View.GONE);
		}

		// Only a bundle written while delete mode was on contains this key, so its presence alone
		// turns delete mode back on, with the saved selection.
		if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_TO_DELETE)) {
			selectedToDelete = true;
			vectorAdapter.setSelectToDeleteMode(true);
			vectorAdapter.setSelectedItems(savedInstanceState.<MapLayer>getParcelableArrayList(SELECTED_ITEMS));
			save.setText(getString(R.string.cancel));
			// The stored value is always true when present, so this sets restoreAfterSaveInstance.
			restoreAfterSaveInstance  = savedInstanceState.getBoolean(SELECTED_TO_DELETE);
		}

		onlineAdapter = new OnlineLayerListAdaper(getActivity(), this,
				mapOsmLayers);
		onlineListView = ((DynamicListView) result
				.findViewById(R.id.onlineList));
		onlineListView.setMapLayerList(mapOsmLayers);
		onlineListView.setAdapter(onlineAdapter);
		onlineListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		AppFeatureState onlineLayersState = AppFeatures.getInstance()
				.stateOfOnlineLayers();

		// ENABLED keeps both online buttons. READ_ONLY keeps only "add new", which opens
		// AddWMSActivity. Any other state hides both buttons.
		if (onlineLayersState.equals(AppFeatureState.ENABLED)) {
			result.findViewById(R.id.onlineAdd).setOnClickListener(this);
			result.findViewById(R.id.onlineAddExisting).setOnClickListener(
					this);
		} else if (onlineLayersState.equals(AppFeatureState.READ_ONLY)) {
			result.findViewById(R.id.onlineAdd).setOnClickListener(this);
			result.findViewById(R.id.onlineAddExisting)
					.setVisibility(View.GONE);
		} else {
			result.findViewById(R.id.onlineAdd).setVisibility(View.GONE);
			result.findViewById(R.id.onlineAddExisting).setVisibility(
					View.GONE);
		}

		// The listener is set before any tab is added. Adding the first tab makes TabHost select
		// it, and that selection already reaches onTabChanged.
		tabHost = (TabHost) result.findViewById(android.R.id.tabhost);
		tabHost.setOnTabChangedListener(this);
		tabHost.setup();

		// Tabs are addressed by position when saved and restored. With the raster tab omitted,
		// index 0 is the vector tab and index 1 the online tab.
		if (AppFeatures.getInstance().stateOfRasterLayers()
				.equals(AppFeatureState.DISABLED)) {
			result.findViewById(R.id.rastersTab).setVisibility(View.GONE);
		} else {
			TabHost.TabSpec spec = tabHost.newTabSpec(RASTER_TAB_ID);
			spec.setIndicator(getString(R.string.map_menu_rasters));
			spec.setContent(R.id.rastersTab);
			tabHost.addTab(spec);
		}

		// vectors tab is always shown
		TabHost.TabSpec spec = tabHost.newTabSpec(VECTOR_TAB_ID);
		spec.setIndicator(getString(R.string.map_menu_vectors));
		spec.setContent(R.id.vectorsTab);
		tabHost.addTab(spec);

		if (AppFeatures.getInstance().stateOfOnlineLayers()
				.equals(AppFeatureState.DISABLED)) {
			result.findViewById(R.id.onlineTab).setVisibility(View.GONE);
		} else {
			TabHost.TabSpec onlineSpec = tabHost.newTabSpec(ONLINE_TAB_ID);
			onlineSpec.setIndicator(getString(R.string.map_menu_online));
			onlineSpec.setContent(R.id.onlineTab);
			tabHost.addTab(onlineSpec);
		}

		// A saved tab index from a recreation takes priority. Otherwise the index that onStop
		// stored through LastLayerTabPersister is used.
		if (savedInstanceState != null) {
			tabHost.setCurrentTab(savedInstanceState.getInt(KEY_CURRENT_TAB));
		} else {
			tabHost.setCurrentTab(LastLayerTabPersister.getLastTab(getActivity()));
		}

		epsgInfoView = (TextView) result.findViewById(R.id.map_tms_layer);

		// Hides the soft keyboard. It uses the activity set in onAttach, which is already assigned
		// by the time the view is created.
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(result.getWindowToken(), 0);

		return result;
	}

	@Override
	public void onDestroy() {
		// Stops a load still in progress. isDestroyed is set as well, so onPostExecute leaves the
		// views alone even if the result arrives.
		if (loadLayersTask != null) {
			loadLayersTask.cancel(true);
		}
		this.isDestroyed = true;
		super.onDestroy();
	}

	/**
	 * Loads the selected map's layers in the background. A null result, used when the query throws
	 * SQLException, leaves the current lists untouched.
	 */
	private class LoadMapLayersTask extends
			AsyncTask<Void, Void, List<MapLayer>> {

		@Override
		protected List<MapLayer> doInBackground(Void... arg0) {
			try {
				AMLDatabase amldb = AMLDatabase.getInstance();
				AppProperties appProperties = AppProperties.getInstance();
				int mapId = appProperties.getSelectedMapId();

				// Runs on the worker thread and reaches the host's database helper through
				// getActivity, together with the map id from AppProperties.
				List<MapLayer> layers = QueryHelper
						.getAllMapLayersWithLayers(
								((MapLayerConfigActivity) getActivity())
										.getHelper(), amldb.getRdlps(), mapId);
				return layers;
			} catch (SQLException e) {
				Log.e(TAG, "Cannot retrieve map layer list for current map");
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<MapLayer> result) {
			if (isDestroyed == false) {
				if (result != null) {
					rasterAdapter.clear();
					vectorAdapter.clear();
					onlineAdapter.clear();
					mapRasterLayers.clear();
					mapVectorLayers.clear();
					mapOsmLayers.clear();

					// Each layer's data is loaded before its type is checked, because the vector
					// branch reads LayerVector.isEditable from that data. Sorting works like this:
					// RASTER and GP_RASTER go to rasters; VECTOR goes to vectors only when it is
					// not editable; WMS, TMS and WMTS go to online; any other type is dropped. For
					// example, a map holding one raster, one editable vector and one TMS layer
					// gives tabs of sizes 1, 0 and 1.
					for (MapLayer ml : result) {
						try {
							QueryHelper.getLayerData(
									activity.getHelper(),
									ml.getLayer());
							// sort layers into the tab lists by type
							if (Layer.LayerType.RASTER.toString().equals(
									ml.getLayer().getType())
									|| Layer.LayerType.GP_RASTER.toString()
											.equals(ml.getLayer().getType())) {
								mapRasterLayers.add(ml);
							} else if (Layer.LayerType.VECTOR.toString()
									.equals(ml.getLayer().getType())) {
								if (!((LayerVector) ml.getLayer().getData())
										.isEditable()) {
									mapVectorLayers.add(ml);
								}
							} else if (Layer.LayerType.WMS.toString().equals(
									ml.getLayer().getType())) {
								mapOsmLayers.add(ml);
							} else if (Layer.LayerType.TMS.toString().equals(
									ml.getLayer().getType())) {
								mapOsmLayers.add(ml);
							} else if (Layer.LayerType.WMTS.toString().equals(
									ml.getLayer().getType())) {
								mapOsmLayers.add(ml);
							}
						} catch (SQLException e) {
							// A layer whose data cannot be loaded is logged and shown in no tab,
							// and the loop goes on with the next layer.
							Log.w(TAG,
									"Cannot retrieve layer data for "
											+ ml.getName() + ": "
											+ e.getMessage() + ", skipping");
						}

					}
					// The menu depends on the freshly loaded lists, for example on whether any
					// online layer is visible, so it is rebuilt here.
					getActivity().invalidateOptionsMenu();

					rasterAdapter.notifyDataSetChanged();
					vectorAdapter.notifyDataSetChanged();
					onlineAdapter.notifyDataSetChanged();
					rasterListView.updateMovingState();
					vectorListView.updateMovingState();
					onlineListView.updateMovingState();

					// Shows the map CRS as the prefix string, a space and the number. An srid of
					// 2180, for example, is shown as the prefix followed by " 2180".
					int srid = AppProperties.getInstance().getSelectedMapCrs();
					epsgInfoView.setText(getString(R.string.current_epsg_prefix)
							+ " " + srid);
				}
			}
			// Cleared whatever the outcome, so a later reloadLayers or onDestroy does not cancel a
			// task that has already finished.
			loadLayersTask = null;
		}

		/**
		 * Reads the raster_tab_enabled string resource as a boolean. When it is false, or the srid
		 * equals SpatialReferenceSystem.WGS84.srid, the raster add buttons are disabled and the
		 * list is replaced by the "unsupported" panel. The panel's text is swapped only when the
		 * resource flag is false.
		 */
		private void showUnsupportedRastersInfo(int srid) {
			boolean rasterTabVisible = Boolean.valueOf(getString(R.string.raster_tab_enabled));

			if (!rasterTabVisible || (rasterTabVisible && srid == SpatialReferenceSystem.WGS84.srid)) {

				getView().findViewById(R.id.rastersAdd).setEnabled(false);
				getView().findViewById(R.id.rastersAddExisting).setEnabled(false);
				getView().findViewById(R.id.rastersList).setVisibility(View.GONE);
				getView().findViewById(R.id.rastersUnsupported).setVisibility(View.VISIBLE);

			}

			if (!rasterTabVisible) {
				((TextView) getView().findViewById(R.id.rastersUnsupported_msg_textView)).setText(R.string.rasters_unsupported_in_this_app_version);
			}


		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves nothing while no view exists. Delete mode and its selection are saved only while
		// that mode is on, and the missing key on restore means the mode was off.
		if (tabHost != null) {
			outState.putInt(KEY_CURRENT_TAB, tabHost.getCurrentTab());
			if (selectedToDelete) {
				outState.putBoolean(SELECTED_TO_DELETE, selectedToDelete);
				outState.putParcelableArrayList(SELECTED_ITEMS, vectorAdapter.getSelectedItems());
				outState.putBoolean(SELECTED_TO_DELETE, true);
			}
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds the raster import menu. The Dropbox item shows only when Dropbox support is ENABLED.
	 * "Open from file" is hidden on KitKat and later when GeoPackage is not ENABLED, but stays
	 * visible on older versions.
	 */
	private void showRasterPopup(View v) {
		PopupMenu popup = new PopupMenu(getActivity(), v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.add_raster, popup.getMenu());

		boolean isDropboxEnabled = AppFeatures.getInstance().stateOfDropboxSupport().equals(AppFeatureState.ENABLED);
		popup.getMenu().findItem(R.id.raster_menu_add_from_dropbox).setVisible(isDropboxEnabled);

		boolean isGeoPackageEnabled = AppFeatures.getInstance().stateOfGeoPackage().equals(AppFeatureState.ENABLED);
		if (!isGeoPackageEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)  {
			popup.getMenu().findItem(R.id.raster_menu_open_from_file).setVisible(false);
		}

		// Uses reflection to reach PopupMenu's private mPopup helper and call
		// setForceShowIcon(true) so that menu icons are drawn. Any failure is printed and the
		// popup is shown without icons.
		try {
			Field[] fields = popup.getClass().getDeclaredFields();
			for (Field field : fields) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object menuPopupHelper = field.get(popup);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper
							.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod(
							"setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				String[] rastersExtensions;

				Bundle bundle = new Bundle(2);

				// Rasters can be tif or tiff. gpkg is added only when GeoPackage is ENABLED.
				if (!AppFeatures.getInstance().stateOfGeoPackage().equals(AppFeatureState.ENABLED)) {
					rastersExtensions = new String[]{TIF_FILE_EXT, TIFF_FILE_EXT};
				} else {
					rastersExtensions = new String[]{TIF_FILE_EXT, TIFF_FILE_EXT, GPKG_FILE_EXT};
				}
				// Tells the host to expect RASTER data. KitKat and later use the system picker
				// with FILE_PICKER_REQUEST_CODE. Older versions get NewFilePickerDialog with the
				// extension filter, plus pickerType only when group raster import is available.
				if (item.getItemId() == R.id.raster_menu_add_from_file) {
					activity.setWaitingForDataType(MapLayerConfigActivity.WaitingForDataType.RASTER);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						FilePickerHelper.selectFileToAutoDownload(getActivity(), FilePickerTypes.ALL, FILE_PICKER_REQUEST_CODE);
					} else {
						NewFilePickerDialog fp = new NewFilePickerDialog();
						bundle.putStringArray(
								"filterExtensions",
								rastersExtensions);
						if (isImportGroupOfRastersAviable()) {
							bundle.putInt(
									"pickerType",
									8);
						}
						fp.setArguments(bundle);
						getFragmentManager().beginTransaction()
								.add(fp, "filePickerDialogFragment")
								.commit();
					}
					popup.dismiss();
				}
				else if (item.getItemId() == R.id.raster_menu_open_from_file) {
					String[] openExtensions = new String[]{GPKG_FILE_EXT};
					NewFilePickerDialog fp = new NewFilePickerDialog();
					activity.setWaitingForDataType(MapLayerConfigActivity.WaitingForDataType.OPEN_RASTER);
					bundle.putStringArray(
							"filterExtensions",
							openExtensions);
					if (isImportGroupOfRastersAviable()) {
						bundle.putInt(
								"pickerType",
								8);
					}
					fp.setArguments(bundle);
					getFragmentManager().beginTransaction()
							.add(fp, "filePickerDialogFragment")
							.commit();
					popup.dismiss();
				} else if (item.getItemId() == R.id.raster_menu_add_from_dropbox) {
					bundle.putStringArray(
							"fileExtensions",
							rastersExtensions);

					DialogFragment getFromDropbox = new GetFromDropboxDialog();
					getFromDropbox.setArguments(bundle);

					FragmentManager fm = getActivity().getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					// A second Dropbox dialog is not added while one with the same tag exists.
					// commitAllowingStateLoss lets the commit go through even after state has been
					// saved.
					if (fm.findFragmentByTag(GetFromDropboxDialog.class.getSimpleName()) == null) {
						ft.add(getFromDropbox, GetFromDropboxDialog.class.getSimpleName());
						ft.commitAllowingStateLoss();
					}
					popup.dismiss();
				} else {
					Toast.makeText(getActivity(), getString(R.string.import_option_not_available), Toast.LENGTH_LONG).show();
				}
				// Returns false for every item, including those handled above.
				return false;
			}
		});

		popup.show();
	}

	/**
	 * Builds the vector import menu. The cloud item and the Dropbox item each show only when their
	 * feature state is ENABLED. Icons are forced the same way as in showRasterPopup.
	 */
	void showVectorImportPopup(View v) {
		PopupMenu popup = new PopupMenu(getActivity(), v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.add_vector, popup.getMenu());

		boolean isTCloudEnabled = AppFeatures.getInstance().stateOfTCloudAccess().equals(AppFeatureState.ENABLED);
		popup.getMenu().findItem(R.id.vector_menu_add_from_cloud).setVisible(isTCloudEnabled);

		boolean isDropboxEnabled = AppFeatures.getInstance().stateOfDropboxSupport().equals(AppFeatureState.ENABLED);
		popup.getMenu().findItem(R.id.vector_menu_add_from_dropbox).setVisible(isDropboxEnabled);

		try {
			Field[] fields = popup.getClass().getDeclaredFields();
			for (Field field : fields) {
				if ("mPopup".equals(field.getName())) {
					field.setAccessible(true);
					Object menuPopupHelper = field.get(popup);
					Class<?> classPopupHelper = Class.forName(menuPopupHelper
							.getClass().getName());
					Method setForceIcons = classPopupHelper.getMethod(
							"setForceShowIcon", boolean.class);
					setForceIcons.invoke(menuPopupHelper, true);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Tells the host to expect VECTOR data. KitKat and later open the system picker
				// filtered to ZIP. Older versions use NewFilePickerDialog on shp, or shp and dxf,
				// and always set pickerType.
				if (item.getItemId() == R.id.vector_menu_add_from_file) {
					activity.setWaitingForDataType(MapLayerConfigActivity.WaitingForDataType.VECTOR);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						FilePickerHelper.selectFileToAutoDownload(getActivity(), FilePickerTypes.ZIP, FILE_PICKER_REQUEST_CODE);
					} else {
						Bundle bundle = new Bundle(2);
						String[] vectorExtensions;
						if (isImportDXFAvailable()) {
							vectorExtensions = new String[] { SHP_FILE_EXT,
									DXF_FILE_EXT };
						} else {
							vectorExtensions = new String[] { SHP_FILE_EXT };
						}

						NewFilePickerDialog fp = new NewFilePickerDialog();
						bundle.putStringArray(
								"filterExtensions",
								vectorExtensions);
						bundle.putInt(
								"pickerType",
								8);
						fp.setArguments(bundle);
						getFragmentManager().beginTransaction()
								.add(fp, "filePickerDialogFragment")
								.commit();
					}
					popup.dismiss();
				} else if (item.getItemId() == R.id.vector_menu_add_from_dropbox) {
					Bundle bundle = new Bundle(1);
					String[] vectorExtensions;
					if (isImportDXFAvailable()) {
						vectorExtensions = new String[] { SHP_FILE_EXT,
								DXF_FILE_EXT };
					} else {
						vectorExtensions = new String[] { SHP_FILE_EXT };
					}
					bundle.putStringArray(
							"fileExtensions",
							vectorExtensions);

					DialogFragment getFromDropbox = new GetFromDropboxDialog();
					getFromDropbox.setArguments(bundle);

					FragmentManager fm = getActivity().getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					if (fm.findFragmentByTag(GetFromDropboxDialog.class.getSimpleName()) == null) {
						ft.add(getFromDropbox, GetFromDropboxDialog.class.getSimpleName());
						ft.commitAllowingStateLoss();
					}
					popup.dismiss();
				} else if (item.getItemId() == R.id.vector_menu_add_from_cloud) {
					// Opened through the host activity with ADD_VECTOR_LAYER_REQUEST, so the
					// result goes back to that activity.
					Intent intent = new Intent(getActivity(),
							TCloudMapPreviewActivity.class);
					getActivity().startActivityForResult(intent,
							ADD_VECTOR_LAYER_REQUEST);
					popup.dismiss();
				} else {
					Toast.makeText(getActivity(), getString(R.string.import_option_not_available), Toast.LENGTH_LONG).show();
				}
				return false;
			}
		});

		popup.show();
	}
	@Override
	public void onClick(View view) {
		// Raster import is offered only when the selected map CRS is 3857, 2180 or 4326. Any other
		// CRS shows a toast and stops here.
		if (R.id.rastersAdd == view.getId()) {
			if(AppProperties.getInstance().getSelectedMapCrs() != 3857
					&& AppProperties.getInstance().getSelectedMapCrs() != 2180
					&& AppProperties.getInstance().getSelectedMapCrs() != 4326){
				Toast.makeText(getActivity(), getString(R.string.add_raster_in_3857_and_2180), Toast.LENGTH_LONG).show();
				return;
			} else {

				showRasterPopup(view);


			}

		} else if (R.id.rastersAddExisting == view.getId()) {
			// Create an instance of the dialog fragment and show it
			DialogFragment dialog = new AddExistingLayerToMapDialog();
			Bundle bundle = new Bundle();
			bundle.putString("layerType",
					Layer.LayerType.RASTER.toString());
			dialog.setArguments(bundle);
			dialog.show(this.getFragmentManager(), DIALOG_TAG);
		}

		else if (R.id.vectorsAdd == view.getId() && !selectedToDelete) {
			showVectorImportPopup(view);

		}

		else if (R.id.vectorsAddExisting == view.getId() && !selectedToDelete) {
			// Create an instance of the dialog fragment and show it
			DialogFragment dialog = new AddExistingLayerToMapDialog();
			Bundle bundle = new Bundle();
			bundle.putString("layerType",
					Layer.LayerType.VECTOR.toString());
			dialog.setArguments(bundle);	
			dialog.show(this.getFragmentManager(), DIALOG_TAG);
		} else if (R.id.onlineAdd == view.getId()) {
			Intent intent = new Intent(getActivity(), AddWMSActivity.class);
			getActivity().startActivityForResult(intent, ADD_LAYER_REQUEST);
		} else if (R.id.onlineAddExisting == view.getId()) {
			// Create an instance of the dialog fragment and show it
			DialogFragment dialog = new AddExistingLayerToMapDialog();
			Bundle bundle = new Bundle();
			bundle.putString("layerType",
					Layer.LayerType.WMS.toString());
			dialog.setArguments(bundle);
			dialog.show(this.getFragmentManager(), DIALOG_TAG);

		} else if (R.id.save == view.getId()) {
			// Leaves the screen in every mode. setSelectedToDelete sets the "close" label but does
			// not change this behaviour.
			getActivity().onBackPressed();
		} else if(selectedToDelete && (view.getId() == R.id.vectorsAdd || view.getId() == R.id.vectorsAddExisting)){
			Toast.makeText(getActivity(), getString(R.string.option_unaviable_on_remote_mode), Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume starts a fresh load, so layers added through the activities or dialogs
		// started here show up once the fragment comes back.
		loadLayersTask = new LoadMapLayersTask();
		loadLayersTask.execute();
	}

	@Override
	public void onStop() {
		// Persists the current tab index. onCreateView uses it when there is no saved instance
		// state, and onActivityResult uses it to choose Dropbox extensions.
		if (tabHost != null && getActivity() != null) {
			LastLayerTabPersister.saveLastTab(getActivity(), tabHost.getCurrentTab());
		}
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful add only logs here. The lists are refreshed by the load that onResume
		// starts.
		if (requestCode == ADD_LAYER_REQUEST && resultCode == Activity.RESULT_OK) {
			Log.i(TAG, "Added layer");
		} else if (requestCode == MLasMainActivity.ATTRIBUTE_TABLE_ACTIVITY_REQUEST) {
			// A zoom result from the attribute table is forwarded to the host only when it carries
			// a "zoomExtent".
			if (resultCode == AttributeTableActivity.RESULT_ZOOM_TO_EXTENT) {
				MapExtent zoomExtent = data
						.getParcelableExtra("zoomExtent");
				if (zoomExtent != null) {
					activity.onZoomToLayer(zoomExtent);
				}
			}
		} else if (resultCode == MapLayerConfigActivity.CHANGE_DPORBOX_FILE) {
			Bundle bundle = new Bundle(1);
			String[] extensions;
			if(LastLayerTabPersister.getLastTab(getActivity()) == 0) {
				extensions = new String[]{
						TIF_FILE_EXT, TIFF_FILE_EXT
				};
			} else {
				if(isImportDXFAvailable()) {
					extensions = new String[] { SHP_FILE_EXT,
							DXF_FILE_EXT };
				}
				else {
					extensions = new String[] { SHP_FILE_EXT };
				}
			}
			bundle.putStringArray("fileExtensions", extensions);

			DialogFragment getFromDropbox = new GetFromDropboxDialog();
			getFromDropbox.setArguments(bundle);

			FragmentManager fm = getActivity().getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			if (fm.findFragmentByTag(GetFromDropboxDialog.class.getSimpleName()) == null) {
				ft.add(getFromDropbox, GetFromDropboxDialog.class.getSimpleName());
				ft.commitAllowingStateLoss();
			}
		} else if (resultCode == MapLayerConfigActivity.CHANGE_FILE && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Bundle bundle = new Bundle(2);
			String[] vectorExtensions;
			if (MapLayerConfigActivity.WaitingForDataType.RASTER.equals(activity.getWaitingForDataType())) {
				vectorExtensions = new String[] { TIF_FILE_EXT,
						TIFF_FILE_EXT };
				if (isImportGroupOfRastersAviable()) {
					bundle.putInt(
							"pickerType",
							8);
				}
			}
			else {
				if (isImportDXFAvailable()) {
					vectorExtensions = new String[] { SHP_FILE_EXT,
							DXF_FILE_EXT };
				} else {
					vectorExtensions = new String[] { SHP_FILE_EXT };
				}
				bundle.putInt(
						"pickerType",
						8);
			}


			NewFilePickerDialog fp = new NewFilePickerDialog();
			bundle.putStringArray(
					"filterExtensions",
					vectorExtensions);
			fp.setArguments(bundle);
			getFragmentManager().beginTransaction()
					.add(fp, "filePickerDialogFragment")
					.commit();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// Any tab change ends delete mode unless it is being restored. During a restore with a
		// raster tab present, the automatic switch to the raster tab keeps the mode. Selecting the
		// saved vector tab then clears restoreAfterSaveInstance, so a later switch to another tab
		// ends the mode.
		if (selectedToDelete && !restoreAfterSaveInstance) {
			setSelectedToDelete(false);
		}
		if (tabId.equals(VECTOR_TAB_ID)) {
			restoreAfterSaveInstance = false;
		}

		getActivity().invalidateOptionsMenu();
	}

	/**
	 * True as soon as one online layer is visible; an empty list gives false. This gates the
	 * online options menu.
	 */
	private boolean getVisibleNonVectorNonRasterLayers() {
		if(mapOsmLayers.size() > 0){
			for(MapLayer ml : mapOsmLayers){
				if(ml.isVisible()){
					return true;
				}
			}
		}
		return false;
	}

	private static final String RESTORE_AFTER_SAVE_INSTANTE_STATE = "selectedToDelete";
	/**
	 * Its presence in saved state is what onCreateView checks to restore delete mode.
	 */
	private static final String SELECTED_TO_DELETE = "selectedToDelete";

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates at most one menu, chosen by the current tab tag. The online menu also needs
		// cache download ENABLED and a visible online layer. The raster menu needs group raster
		// import ENABLED. The vector menu needs vector layers ENABLED.
		if ((ONLINE_TAB_ID).equals(tabHost.getCurrentTabTag())
				&& AppFeatures.getInstance().stateOfCacheDownload()
						.equals(AppFeatureState.ENABLED) && getVisibleNonVectorNonRasterLayers()) {
			inflater.inflate(R.menu.online_config_menu, menu);

		} else if(RASTER_TAB_ID.equals(tabHost.getCurrentTabTag())
				&& AppFeatures.getInstance().stateOfGroupRasterImport()
				.equals(AppFeatureState.ENABLED)){
			inflater.inflate(R.menu.raster_config_menu, menu);
		} else if(VECTOR_TAB_ID.equals(tabHost.getCurrentTabTag())
				&& AppFeatures.getInstance().stateOfVectorLayers()
				.equals(AppFeatureState.ENABLED)){
			inflater.inflate(R.menu.vector_config_menu, menu);

			MenuItem deleteVisibleButton = menu.findItem(R.id.delete_visible);
			// In delete mode the delete item stays hidden until at least one vector layer is
			// selected. Outside that mode it is always shown, so it can be used to enter the mode.
			if(selectedToDelete) {
				if(vectorAdapter.getSelectedItems().size()  > 0) {
					deleteVisibleButton.setVisible(true);
				} else{
					deleteVisibleButton.setVisible(false);
				}
			}
			else
				deleteVisibleButton.setVisible(true);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (R.id.download_online == item.getItemId()) {
			Intent intent = new Intent(getActivity(),
					OfflineMapPreviewActivity.class);
			activity.startActivity(intent);
			return true;
		}
		if(R.id.remove_rasters == item.getItemId()){
			removeAllSelectedRasters();
			return true;
		}
		// The first tap turns delete mode on. With no selection yet, the rebuilt menu hides the
		// item until onSelectedToDelateChanged brings it back. A later tap with selected layers
		// opens DeleteMapLayersDialog with that list.
		if(R.id.delete_visible == item.getItemId()){
			save.setText(R.string.cancel);
			selectedToDelete = true;
			vectorAdapter.setSelectToDeleteMode(true);
			vectorAdapter.notifyDataSetChanged();
			if(vectorAdapter.getSelectedItems().size() > 0) {
				DialogFragment layerRem = new DeleteMapLayersDialog();
				Bundle args = new Bundle(1);
				args.putParcelableArrayList(SELECTED_ITEMS, vectorAdapter.getSelectedItems());
				layerRem.setArguments(args);
				layerRem.show(getFragmentManager(), DIALOG_TAG);
			}
			getActivity().invalidateOptionsMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Here a raster counts as selected when it is visible. The dialog receives only the RASTER
	 * type, not the layers, and when no raster is visible a toast is shown instead.
	 */
	private void removeAllSelectedRasters(){
		boolean hasSelectedLayers = false;
		for(int i = 0; i < rasterAdapter.getCount(); i++){
			if(rasterAdapter.getItem(i).isVisible()){
				hasSelectedLayers = true;
				break;
			}
		}
		if(hasSelectedLayers) {
			Bundle args = new Bundle(1);
			args.putString("allVisibleType", Layer.LayerType.RASTER.toString());
			DialogFragment layerRemDial = new DeleteMapLayersDialog();
			layerRemDial.setArguments(args);
			layerRemDial.show(getActivity().getFragmentManager(), DIALOG_TAG);
		} else {
			Toast.makeText(getActivity(), R.string.delete_all_selected_raster_layers_no_selected_layers, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag the framework never calls onCreateOptionsMenu or onOptionsItemSelected
		// on this fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * Cancels any load in progress before starting a new one, so only the newest result normally
	 * fills the lists.
	 */
	public void reloadLayers() {
		if (this.loadLayersTask != null) {
			this.loadLayersTask.cancel(true);
		}
		this.loadLayersTask = new LoadMapLayersTask();
		this.loadLayersTask.execute();
	}

	@Override
	public void onMapLayerVisibilityChanged(MapLayer ml, Layer.LayerType layerType) {
		getActivity().invalidateOptionsMenu();
		ml.setVisible(!ml.isVisible());
		try {
			activity.getHelper().getDaoFor(MapLayer.class).update(ml);
		} catch (SQLException e) {
			Log.e(TAG, "Cannot update layer " + ml.getName() + ": "
					+ e.getMessage());
		}
		if (Layer.LayerType.VECTOR.equals(layerType)) {
			// clear the vector cache when a vector layer's visibility changes
			new CacheManager.ClearVectorCacheTask().execute();
		}
		((MapLayerConfigActivity) getActivity()).setDirty();

	}

	@Override
	public void onMapLayerOptionsClicked(MapLayer ml) {
		Bundle bundle = new Bundle();
		bundle.putInt("mapLayerId", ml.getId());
		DialogFragment layerOptionsDialog = new LayerOptionsDialogFragment();
		layerOptionsDialog.setArguments(bundle);
		layerOptionsDialog.show(getFragmentManager(),
				DIALOG_TAG);

	}

	@Override
	public void onMapLayerEditClicked(MapLayer ml) {
		Intent intent = new Intent(getActivity(), AttributeTableActivity.class);
		intent.putExtra("attr_table_title", ml
				.getLayer().getName());
		intent.putExtra("attr_table_name",
				((LayerVector) ml.getLayer().getData()).getDataTableName());
		getActivity().startActivityForResult(intent,
				MLasMainActivity.ATTRIBUTE_TABLE_ACTIVITY_REQUEST);

	}

	@Override
	public void onSelectedToDelateChanged() {
		getActivity().invalidateOptionsMenu();
	}
}
