/*
 * Shows measurement layers in an expandable drawer list and starts the actions that create,
 * import, sync, style, reorder, zoom to and delete them. loadLayers reads the layers from the
 * database and splits them into ungrouped layers, shown first as rows without children, and named
 * groups taken from LayerVectorGroup; DrawerLayerListAdapter maps flat list positions onto these
 * two collections. The state field records whether the next picked file is an import (NEW,
 * NEW_READ_ONLY) or a sync package (SYNC), so a button action must set it before onFilePicked
 * runs; it is kept across recreation in the saved-instance bundle. Export, clear and sync work
 * goes through MeasureMngTasksHelper, which reports back through onTaskProgressChange and
 * onTaskFinish to drive a progress dialog and a map refresh.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.android.AppRelease;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.ViewColorHelper;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.activities.AddVectorFromFileActivity;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlas.fragments.DynamicListViewMeasurements;
import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigUnderlaysFragment;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.CopyMeasurementActivity;
import pl.com.norveno.android.libs.mlasextension.activities.ExtAttributeTableActivity;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.DeleteMeasurementLayerFragment;
import pl.com.norveno.android.libs.mlasextension.dialogs.RemoveMeasurementsDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.SurveyMonitoringSyncDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.SurveySyncDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorGroup;
import pl.com.norveno.android.libs.mlasextension.mapview.MeasurementAwareActivity;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngCommonTask;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTasksHelper;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Implements MeasureMngTaskFeedback so the task helper built in onAttach can report progress and
 * completion here, and OnLongClickListener so long-pressing a toolbar button shows its content
 * description.
 */
public class MeasurementListFragment extends BaseMeasurementListFragment
		implements MeasureMngTaskFeedback, OnLongClickListener {
	private static final boolean DEBUG = false;
	private static final String TAG = MeasurementListFragment.class.getSimpleName();
	/**
	 * Request code handed to FilePickerHelper when the system file picker is used, on API 19 and
	 * above.
	 */
	public static final Integer DOWNLOAD_FILE_REQUEST_CODE = 5545;
	/**
	 * Intent extra key under which onFilePicked passes the absolute path of the picked file to the
	 * import activity.
	 */
	private static final String SELECTED_FILE_NAME = "selected_File_Name";
	/**
	 * NEW and NEW_READ_ONLY make onFilePicked start a layer import, the latter with the read-only
	 * flag set; SYNC makes it validate the file and start a sync. While state is null a picked
	 * file is ignored.
	 */
	public enum SurveyManageState{NEW, NEW_READ_ONLY, SYNC}
	
	/**
	 * Lower-case extensions, used as filters for the file pickers and compared case-insensitively
	 * in isValidSyncPackage.
	 */
	private static final String SHP_FILE_EXT = "shp";
	private static final String ZIP_FILE_EXT = "zip";
	
	/**
	 * Bundle key that keeps state across fragment recreation, so a file picked after a
	 * configuration change is still routed.
	 */
	private static final String SURVEY_TASK_STATE_KEY = "surveyStateTaskKey";
	private static final String IS_FILE_IMPORTED_FROM_DROPBOX = "isFileImportedFromDropbox";
		
	/**
	 * Backs the expandable list; built in onCreateView, so it is null until the view exists.
	 */
	private DrawerLayerListAdapter mMeasuresAdapter;
	/**
	 * Initial empty collections given to the adapter and the list view; loadLayers later hands the
	 * adapter new collections through setLayers.
	 */
	ArrayList<MapLayer> mapMeasuresLayers = new ArrayList<MapLayer>();
	LinkedHashMap<String, List<MapLayer>> mGroupLayers = new LinkedHashMap<String, List<MapLayer>>();
	private ImageButton mMeasuresAdd;
	private DynamicListViewMeasurements mMeasuresListView;
	
	/**
	 * Progress dialog shown while a management task runs; updateMeasureMngProgressDialog creates
	 * it on demand and dismissMeasureMngProgressDialog sets it back to null.
	 */
	private ProgressInfoDialogFragment progressInfoDialog;

	/**
	 * Written by showSurveySyncDialog and addSurveyLayerFromFile and read by onFilePicked to pick
	 * between import and sync.
	 */
	protected SurveyManageState state;
	/**
	 * Created in onAttach and set to null in onDetach. getCurrentTask and setCurrentTask check for
	 * null, but exportMeasurement, clearMeasurement, onFilePicked and onTaskFinish call it
	 * directly, so those must run only while the fragment is attached.
	 */
	private MeasureMngTasksHelper measureManagementHelper;
	
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	    View view = inflater.inflate(R.layout.fragment_measurement_list, container, false);
	    
	    // Restores the file-picker purpose saved in onSaveInstanceState; a bundle without the key
	    // leaves state as it is.
	    if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(SURVEY_TASK_STATE_KEY)) {
				state = (SurveyManageState) savedInstanceState.getSerializable(SURVEY_TASK_STATE_KEY);
			}
		}
	    
		// The collections passed here are still empty; rows appear only once loadLayers fills the
		// adapter.
		mMeasuresAdapter = new DrawerLayerListAdapter(mapMeasuresLayers, mGroupLayers);
		mMeasuresListView = (DynamicListViewMeasurements) view.findViewById(R.id.measuresList);
		mMeasuresListView.setMapLayerList(mapMeasuresLayers);
		mMeasuresListView.setAdapter(mMeasuresAdapter);
		mMeasuresListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mMeasuresListView.updateMovingState();
		
		// One listener serves all three buttons and dispatches on the clicked view's id.
		View.OnClickListener buttonsListener = prepareButtonsClickListener();
		
		AppFeatureState surveyState = AppFeatures.getInstance().stateOfSurveys();
		
		mMeasuresAdd = (ImageButton) view.findViewById(R.id.measuresAdd);
		// The add-new button is wired only when surveys are ENABLED; any other feature state hides
		// it. The import and sync buttons below are wired in every state.
		if (surveyState.equals(AppFeatureState.ENABLED)) {
			mMeasuresAdd.setOnClickListener(buttonsListener);
			mMeasuresAdd.setOnLongClickListener(this);
		}
		else {
			mMeasuresAdd.setVisibility(View.GONE);
		}
		
		
		
		ImageButton addFromFileBtn = (ImageButton)view.findViewById(R.id.measuresAddFromFile);
		addFromFileBtn.setOnClickListener(buttonsListener);
		addFromFileBtn.setOnLongClickListener(this);
		
		ImageButton syncMeasuresBtn = (ImageButton)view.findViewById(R.id.measuresSync);
		syncMeasuresBtn.setOnClickListener(buttonsListener);
		syncMeasuresBtn.setOnLongClickListener(this);
		
		return view;
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Attaching to an activity that does not implement NewOnFilePickedListener throws before
		// the task helper is created.
		if (!(activity instanceof NewFilePickerDialog.NewOnFilePickedListener)){
			throw new IllegalStateException("Fragment must be attached to activity implementing NewOnFilePickedListener");
		}
		// The helper receives this fragment as its feedback target, so its progress and completion
		// callbacks arrive in onTaskProgressChange and onTaskFinish.
		this.measureManagementHelper = new MeasureMngTasksHelper(activity, this);
	}
	
	
	@Override
	public void onDetach() {
		this.measureManagementHelper = null;
		super.onDetach();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null state is not written, so after recreation the key is absent and onCreateView
		// leaves state null.
		if (state != null) {
			outState.putSerializable(SURVEY_TASK_STATE_KEY, state);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds the listener shared by the toolbar buttons. While the host reports a running
	 * measurement tool, every button only shows a warning dialog; a click on an unknown id does
	 * nothing.
	 */
	protected OnClickListener prepareButtonsClickListener() {
		return new OnClickListener(){

			public void onClick(View v) {
				if (!isMeasurementInProgress()) {
					if (v.getId() == R.id.measuresAdd){
						createNewSurveyLayer();
					}
					else if (v.getId() == R.id.measuresAddFromFile){
						addSurveyLayerFromFile();
					}
					else if (v.getId() == R.id.measuresSync){
						showSurveySyncDialog();
					}
				} else {
					showDuringSurveyDialog();
				}
			}
		};
	}
	/**
	 * Marks the next picked file as a sync package, then opens the monitoring sync dialog when
	 * monitoring surveys are ENABLED and the regular sync dialog in any other feature state.
	 */
	protected void showSurveySyncDialog() {
		state = SurveyManageState.SYNC;
		
		if (AppFeatures.getInstance().stateOfMoniotoringSurveys().equals(AppFeatureState.ENABLED)) {
			showMonitoringSurveySyncDialog();
		} else {
			showRegularSurveys();
		}
	}
	
	private void showRegularSurveys(){
		SurveySyncDialog dialog = new SurveySyncDialog();
		// Both sync dialogs are added under the same tag, "dialogFragment".
		getFragmentManager().beginTransaction().add(dialog, "dialogFragment").commit();
	}
	
	
	protected void showMonitoringSurveySyncDialog() {
		SurveyMonitoringSyncDialog dialog = new SurveyMonitoringSyncDialog();
		getFragmentManager().beginTransaction().add(dialog, "dialogFragment").commit();
	}


	/**
	 * Starts the layer editor without the edit-mode extras that editLayerDefinition adds; the
	 * result goes to the host activity under request code 456.
	 */
	protected void createNewSurveyLayer() {
		Intent intent = new Intent(getActivity(), LayerEditorActivity.class);
		getActivity().startActivityForResult(intent, 456);
	}
	
	
	/**
	 * Sets state to NEW before the choice dialog appears; only the read-only choice changes it to
	 * NEW_READ_ONLY, and the Dropbox and copy-from-project choices leave it at NEW.
	 */
	protected void addSurveyLayerFromFile() {
		state = SurveyManageState.NEW;

		AlertDialog.Builder addMeasurementBuilder = new AlertDialog.Builder(this.getActivity());
		addMeasurementBuilder.setTitle(R.string.map_menu_measures);
		addMeasurementBuilder.setNeutralButton(R.string.close, null);

		// Items are added conditionally, so a tapped position cannot name the action by itself;
		// the click handler reads the item's title resource instead. Without Dropbox support,
		// position 1 is the read-only import rather than the Dropbox import.
		final ArrayList<ActionItem> elements = new ArrayList<ActionItem>();

		elements.add(new ActionItem(R.drawable.ic_action_collection, R.string.measurement_drawer_add_new_from_file));

		if (AppFeatures.getInstance().stateOfDropboxSupport().equals(AppFeatureState.ENABLED)) {
			elements.add(new ActionItem(R.drawable.import_dropbox, R.string.load_from_dropbox));
		}
		
		// The read-only import is offered unless the release version's string form equals
		// "MLAS_LITE".
		if (!AppRelease.getVersion().toString().equals("MLAS_LITE")) {
			elements.add(new ActionItem(R.drawable.ic_action_collection, R.string.measurement_drawer_add_new_from_file_read_only));
		}
		elements.add(new ActionItem(R.drawable.ic_action_collection, R.string.measurement_drawer_copy_from_project));

		addMeasurementBuilder.setAdapter(new ActionItemAdapter(this.getActivity(), elements,
				R.dimen.map_button_size_forced_small, null), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int selectedTitleResource = elements.get(which).titleResource;
				
				if (selectedTitleResource == R.string.measurement_drawer_add_new_from_file) {
					showFilePicker(false);
				} else if (selectedTitleResource == R.string.measurement_drawer_add_new_from_file_read_only) {
					state = SurveyManageState.NEW_READ_ONLY;
					showFilePicker(true);
				} else if (selectedTitleResource == R.string.load_from_dropbox) {
					showDropboxExplorer();
				} else if (selectedTitleResource == R.string.measurement_drawer_copy_from_project) {
					showProjectPicker();
				} 
			}
		});

		addMeasurementBuilder.show();
		
	}
	
	
	/**
	 * On API 19 (KITKAT) and above the system picker is used and limited to ZIP whatever
	 * isReadOnly is. Below that the library picker dialog filters by extension: shp only for a
	 * read-only import, shp or zip otherwise.
	 */
	protected void showFilePicker(boolean isReadOnly) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			FilePickerHelper.selectFileToAutoDownload(activity, FilePickerTypes.ZIP, DOWNLOAD_FILE_REQUEST_CODE);
		}
		else {
			Bundle args = new Bundle(1);
			String[] exts;
			if (isReadOnly){
				exts = new String[] { SHP_FILE_EXT };
			} else {
				exts = new String[] { SHP_FILE_EXT, ZIP_FILE_EXT };
			}
			
			NewFilePickerDialog dialog = new NewFilePickerDialog();
			// The picker dialog reads these argument keys; the extension list decides which files
			// it offers.
			args.putBoolean("isEditable", true);
			args.putStringArray("filterExtensions", exts);
			dialog.setArguments(args);
			
			getFragmentManager().beginTransaction().add(dialog, "filePickerDialogFragment").commit();
		}
	}
	
	
	/**
	 * Offers shp and zip files. The dialog is added only when no fragment with its class-name tag
	 * exists, so repeated taps do not stack copies; commitAllowingStateLoss lets the add go
	 * through even after the activity has saved its state.
	 */
	protected void showDropboxExplorer() {
		Bundle bundle = new Bundle(1);
		String[] extensions = new String[] { SHP_FILE_EXT, ZIP_FILE_EXT };
		bundle.putStringArray("fileExtensions", extensions);
		GetFromDropboxDialog dialog = new GetFromDropboxDialog();
		dialog.setArguments(bundle);
		FragmentManager manager = this.getActivity().getFragmentManager();
		
		FragmentTransaction transaction = manager.beginTransaction();
		
		if (manager.findFragmentByTag(GetFromDropboxDialog.class.getSimpleName()) == null) {
			transaction.add(dialog, GetFromDropboxDialog.class.getSimpleName());
			transaction.commitAllowingStateLoss();
		}
	}
	
	
	
	/**
	 * Result goes to the host activity under CopyMeasurementActivity.MEASURE_LAYER_COPY_REQUEST.
	 */
	protected void showProjectPicker() {
		Intent debugIntent = new Intent(getActivity(), CopyMeasurementActivity.class);
		getActivity().startActivityForResult(debugIntent, CopyMeasurementActivity.MEASURE_LAYER_COPY_REQUEST);
	}
	
	
	protected void showDuringSurveyDialog() {
		new AlertDialog.Builder(getActivity())
		.setIcon(R.drawable.ic_action_warning)
		.setTitle(R.string.warning)
		.setMessage(R.string.layermeasurementtool_can_not_create_new_measure_layer)
		.setNeutralButton(R.string.ok, null)
		.show();
	}
	
	
	/**
	 * Reports false when the host is not a MeasurementAwareActivity, so every action is then
	 * allowed.
	 */
	protected boolean isMeasurementInProgress() {
		if (this.activity instanceof MeasurementAwareActivity) {
			MeasurementAwareActivity measuringActivity = (MeasurementAwareActivity) activity;
			return measuringActivity.isMeasurementToolExecuting();
		}
		return false;
	}
	
	
	/**
	 * Reads the measurement map layers, then for each one looks up the first LayerVectorGroup
	 * whose layer_vector_id equals the layer data's id. A layer with no group or an empty group
	 * name goes to the ungrouped list; any other layer is appended to its group's list, and
	 * LinkedHashMap keeps groups in first-seen order. Example: A (no group), B (group "X"), C
	 * (group "X") give [A] and {"X": [B, C]}, shown as row A followed by group X with two
	 * children.
	 */
	@Override
	public void loadLayers() {
		try {
			// Empties the ungrouped rows first; on SQLException only a log entry follows, so those
			// rows stay empty.
			mMeasuresAdapter.clear();
			List<MapLayer> measureLayers = QueryHelper.getMeasurementMapLayers(activity.getHelper(), false, true);
			// One query builder serves every layer; each iteration sets its condition again
			// through where().
			QueryBuilder<LayerVectorGroup, Integer> layerVectorGroup = activity.getHelper().<LayerVectorGroup, Integer>getDaoFor(LayerVectorGroup.class)
					.queryBuilder();
			LinkedHashMap<String, List<MapLayer>> groupLayers = new LinkedHashMap<String, List<MapLayer>>();
			List<MapLayer> layers = new ArrayList<MapLayer>();
			String layerGroupName;
			for (MapLayer item : measureLayers) {
				// One query per layer; when several group rows match, only the first returned is
				// used.
				LayerVectorGroup layer = layerVectorGroup.where().eq("layer_vector_id", item.getLayer().getData().getId()).queryForFirst();
				layerGroupName = null;
				if (layer != null) {
					layerGroupName = layer.getName();
				}
				
				if (StringUtils.isNullOrEmpty(layerGroupName)) {
					layers.add(item);
					continue;
				}
				if (groupLayers.containsKey(layerGroupName)) {
					List<MapLayer> list = groupLayers.get(layerGroupName);
					list.add(item);
					groupLayers.put(layerGroupName, list);
					continue;
				}
				
				List<MapLayer> list = new ArrayList<MapLayer>();
				list.add(item);
				groupLayers.put(layerGroupName, list);
			}
			
			// Hands both new collections to the adapter, which rebuilds its group-name snapshot
			// and refreshes the list.
			mMeasuresAdapter.setLayers(layers, groupLayers);
		} catch (SQLException e) {
			Log.e(TAG, "Unable to load layers: " + e.getMessage());
		}
	}

	
	@Override
	public void setSelectedLayerId(Integer layerId) {
		// Calls that arrive before onCreateView has built the adapter are ignored.
		if (this.mMeasuresAdapter != null)
			this.mMeasuresAdapter.setSelectedLayerId(layerId);
	}
	
	
	
	/**
	 * Opens the layer editor in edit mode for the given layer id; the result goes to the host
	 * activity under request code 456.
	 */
	protected void editLayerDefinition(Integer layerId){
		Intent layerEditIntent = new Intent(getActivity(), LayerEditorActivity.class);
		layerEditIntent.putExtra("layerEditModeKey", true);
		layerEditIntent.putExtra("layerId", layerId);
		getActivity().startActivityForResult(layerEditIntent, 456);
	}
	
	
	/**
	 * Maps flat group positions onto two collections: positions below mLayers.size() are ungrouped
	 * layers without children, and later positions index groups, the snapshot of mGroupLayers'
	 * keys. Example: 2 ungrouped layers and groups ["X", "Y"] give 4 positions, and position 3 is
	 * group groups[3 - 2] = "Y". groups must be rebuilt whenever mGroupLayers is replaced, as
	 * setLayers and the constructor do.
	 */
	public class DrawerLayerListAdapter extends BaseExpandableListAdapter {
		/**
		 * Row types returned by getGroupType; with getGroupTypeCount at 2, the list hands
		 * getGroupView only recycled views of the same type.
		 */
		private final int 	NO_GROUP = 0;
		private final int	GROUP = 1;
		
		private List<MapLayer> mLayers;
		/**
		 * Group names in map order; an index here is a flat position minus the number of ungrouped
		 * layers.
		 */
		private String[] groups;
		
		// FIXME better type
		private LinkedHashMap<String, List<MapLayer>> mGroupLayers;
		
		private LayoutInflater  mInflater;
		/**
		 * Id of the layer whose row gets the highlight background; null highlights no row.
		 */
		private Integer selectedLayerId = null;
		
		public DrawerLayerListAdapter(ArrayList<MapLayer> mapMeasuresLayers, LinkedHashMap<String,
				List<MapLayer>> mGroupLayers) {
			this.mLayers = mapMeasuresLayers;
			this.mGroupLayers = mGroupLayers;
			this.groups = mGroupLayers.keySet().toArray(new String[mGroupLayers.keySet().size()]);
			// Uses the enclosing fragment's getActivity, so the adapter can only be built while
			// the fragment is attached.
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setSelectedLayerId(Integer id) {
			this.selectedLayerId = id;
			this.notifyDataSetChanged();
		}

		/**
		 * add and clear touch only the ungrouped layers; groups are left as they are.
		 */
		public void add(MapLayer layer) {
			mLayers.add(layer);
			this.notifyDataSetChanged();
		}
		
		public void clear() {
			mLayers.clear();
			this.notifyDataSetChanged();
		}
		
		public List<MapLayer> getLayersList() {
			return mLayers;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Valid only for group positions; subtracting the ungrouped count turns the flat
			// position into an index into groups.
			return mGroupLayers.get(groups[groupPosition-mLayers.size()]).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Ungrouped rows are leaves; a group reports the size of its layer list.
			if (hasNoGroup(groupPosition)) {
				return 0;
			}
			else {
				return mGroupLayers.get(groups[groupPosition-mLayers.size()]).size();
			}
		}

		/**
		 * True for positions that belong to the ungrouped layers, which come before all groups.
		 */
		private boolean hasNoGroup(int groupPosition) {
			return groupPosition < mLayers.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			if (hasNoGroup(groupPosition)) {
				return mLayers.get(groupPosition);
			}
			else {
				return mGroupLayers.get(groups[groupPosition-mLayers.size()]);
			}
		}

		@Override
		public int getGroupCount() {
			// Ungrouped layers and groups share one position range, ungrouped first.
			return mLayers.size() + mGroupLayers.size();
		}
		
		@Override
		public int getGroupType(int groupPosition) {
			if (hasNoGroup(groupPosition)) {
				return NO_GROUP;
			}
			else {
				return GROUP;
			}
		}

		@Override
		public int getGroupTypeCount() {
			return 2;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		/**
		 * Cached views of one row, kept as the row view's tag. Layer rows fill text, chk,
		 * optionsButton, editButton and both colours; group rows fill only text and iv.
		 */
		private class ViewHolder {
			public TextView text;
			public CheckBox chk;
			public ImageButton optionsButton;
			public ImageView iv;	
			public ImageButton editButton;

			public int disabledColor;
			public int enabledColor;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			
			
			int type = getGroupType(groupPosition);
			
			ViewHolder holder;
			// A recycled view keeps its holder, and the row type decides which layout a newly
			// inflated view gets.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			}
			else {
				holder = new ViewHolder();
				
				switch (type) {
				case NO_GROUP:
					convertView = mInflater.inflate(R.layout.layer_list_editor_row_item, parent, false);
					holder.chk = (CheckBox)convertView.findViewById(R.id.layers_row_isSelected);
					holder.text = (TextView)convertView.findViewById(R.id.layers_row_isSelected_text);
					holder.optionsButton = (ImageButton)convertView.findViewById(R.id.layers_row_options_button);
					holder.editButton = (ImageButton)convertView.findViewById(R.id.layers_row_attributes_button);
					
					// Colours are read once per inflated row and later used to grey out layers
					// that cannot be edited.
					holder.disabledColor = ViewColorHelper.determineDisabledColour(holder.text);
					holder.enabledColor = ViewColorHelper.determineEnabledColour(holder.text);
					break;
					
				case GROUP:
					convertView = mInflater.inflate(R.layout.layer_list_editor_group_row_item, parent, false);
					holder.text = (TextView)convertView.findViewById(R.id.layers_group_row_title);
					holder.iv = (ImageView)convertView.findViewById(R.id.layers_group_row_expand);
					break;

				default:
					break;
	
				}
				convertView.setTag(holder);
			}
			
			switch (type) {
			case NO_GROUP:
			    // A null child position tells prepareLayerItem to read the layer through getGroup.
			    prepareLayerItem((ViewGroup) convertView, holder, groupPosition, null);
				break;
				
			case GROUP:
				prepareGroupItem(holder, isExpanded, groupPosition);
				break;
			}
			
			return convertView;
		}
		
		/**
		 * Child rows are layers inside a group and use the same layer layout and holder pattern as
		 * ungrouped rows.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			}
			else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.layer_list_editor_row_item, parent, false);
				holder.chk = (CheckBox)convertView.findViewById(R.id.layers_row_isSelected);
				holder.text = (TextView)convertView.findViewById(R.id.layers_row_isSelected_text);
				holder.optionsButton = (ImageButton)convertView.findViewById(R.id.layers_row_options_button);
				holder.editButton = (ImageButton)convertView.findViewById(R.id.layers_row_attributes_button);

				holder.disabledColor = ViewColorHelper.determineDisabledColour(holder.text);
				holder.enabledColor = ViewColorHelper.determineEnabledColour(holder.text);
				convertView.setTag(holder);
			}
			prepareLayerItem((ViewGroup) convertView, holder, groupPosition, childPosition);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// All ids are reported as 0, so the ids are declared unstable.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows are not selectable; actions go through the row's check box and buttons.
			return false;
		}
		
		/**
		 * Sets the group title from the flat position; the expand image is shown only when the
		 * group has children and swaps between collapse and expand icons with isExpanded.
		 */
		private void prepareGroupItem(ViewHolder holder, boolean isExpanded, int index) {
			holder.text.setText( groups[index-mLayers.size()] );
			if (getChildrenCount(index) > 0) {
				holder.iv.setVisibility(View.VISIBLE);
				holder.iv.setImageResource( isExpanded ? R.drawable.ic_action_collapse : R.drawable.ic_action_expand );
			}
			else {
				holder.iv.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Binds one layer row: text colour by editability, a visibility check box stored in the
		 * database, the options popup, the attribute table button and the selection highlight. A
		 * null childPosition means the parent row is an ungrouped top-level item.
		 */
		private void prepareLayerItem(ViewGroup parent, ViewHolder holder, int groupPosition, Integer childPosition) {
			MapLayer newItem = null;
			if (childPosition != null){
				newItem = (MapLayer) this.getChild(groupPosition, childPosition);
			}
			else{
				newItem = (MapLayer) this.getGroup(groupPosition);
			}
			// Final copy so the anonymous listeners below capture the layer bound at this moment.
			final MapLayer newItemLocal = newItem;
			
			LayerVector layerVector = (LayerVector) newItem.getLayer().getData();
			if (layerVector.canBeEdited(layerVector.getSurveyWriteMode())){
				holder.text.setTextColor(holder.enabledColor);
			} else {
				holder.text.setTextColor(holder.disabledColor);
			}
			
			// The layer id is stored on the options button and read back from the clicked view in
			// its listener.
			holder.optionsButton.setTag(newItem.getId());
			
			holder.text.setText(newItem.getName());
			holder.chk.setChecked(newItem.isVisible());
			// A tap writes the new visibility to the MapLayer row and reloads the map; on
			// SQLException only a log entry is written.
			holder.chk.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final CheckBox cb = (CheckBox) v;
					newItemLocal.setVisible(cb.isChecked());
					try {
						activity.getHelper().getDaoFor(MapLayer.class).update(newItemLocal);
						MeasurementListFragment.this.reloadMap();
					} catch (SQLException e) {
						Log.e(TAG, "Cannot update layer visibility in the database: " + e.getMessage());
					}
				}
			});
			holder.optionsButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(final View v) {
					PopupMenu popup = new PopupMenu(MeasurementListFragment.this.getActivity(), v);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.layer_menu, popup.getMenu());
					// Hides or shows the delete, edit and style items by feature states and the
					// layer's properties before the menu opens.
					prepareMeasureWhileInMeasureMode(newItemLocal, popup.getMenu());
					final Integer layerId = (Integer)v.getTag();
					//	FORCE POPUP MENU TO SHOW ICONS
					try {
					    // Searches PopupMenu's declared fields for mPopup and calls
					    // setForceShowIcon(true) on its helper object by reflection; if the field
					    // or method is absent, the exception is caught and printed and the menu
					    // opens without icons.
					    for (Field field : popup.getClass().getDeclaredFields()) {
					        if ("mPopup".equals(field.getName())) {
					            field.setAccessible(true);
					            Object menuPopupHelper = field.get(popup);
					            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
					            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
					            setForceIcons.invoke(menuPopupHelper, true);
					            break;
					        }
					    }
					} catch (Exception e) {
					    e.printStackTrace();
					}
					
					// Style and zoom report the click as consumed by returning true; delete, edit,
					// up and down act and then fall through to return false.
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							if (item.getItemId() == R.id.layer_menu_style) {
								Intent styleIntent = new Intent(getActivity(), LayerStyleActivity.class);
								styleIntent.putExtra("mapLayerId", layerId );
								styleIntent.putExtra("stylerState", AppFeatures.getInstance().stateOfSurveyLayerStyles());
								// Started through the fragment's own startActivityForResult, so
								// the result comes back to this fragment, while the other launches
								// here go through getActivity().
								startActivityForResult(styleIntent, 848235);
								return true;
							}
							if (item.getItemId() == R.id.layer_menu_zoom) {
								try {
									// A null extent gets the empty-extent toast, an
									// InvalidExtentException from zooming gets the invalid-extent
									// toast, and a SQLException is logged and toasted. The zoom
									// casts the host to MLasMainActivity.
									MapExtent extent = LayerUtils.getLayerExtent(activity.getHelper(), newItemLocal);
									if (extent == null) {
										Toast.makeText(MeasurementListFragment.this.getActivity(), R.string.empty_extent, Toast.LENGTH_SHORT).show();
									} else {
										try {
											((MLasMainActivity) MeasurementListFragment.this.getActivity()).getMapComponent().zoomToExtent(extent);
										} catch (InvalidExtentException e) {
											Toast.makeText(MeasurementListFragment.this.getActivity(), MeasurementListFragment.this.getString(R.string.invalid_extent), Toast.LENGTH_SHORT).show();
										}
									}
								} catch (SQLException e) {
									Log.e(TAG, "Error while retrieving layer extent: " + e.getMessage());
									Toast.makeText(MeasurementListFragment.this.getActivity(), R.string.error_retrieving_extent, Toast.LENGTH_SHORT).show();
								}
								return true;
							}

							if (item.getItemId() == R.id.layer_menu_delete) {
								// Deletion is blocked while a measurement is running; otherwise a
								// dialog that cannot be cancelled receives the map layer id.
								if (isMeasurementInProgress()) {
									Toast.makeText(MeasurementListFragment.this.getActivity(), R.string.attribute_table_cannot_remove_gemeotry, Toast.LENGTH_SHORT).show();
								} else {
									Bundle bundle = new Bundle();
									bundle.putInt("mapLayerId", newItemLocal.getId());
									DialogFragment deleteLayerFragment = new DeleteMeasurementLayerFragment();
									deleteLayerFragment.setArguments(bundle);
									deleteLayerFragment.setCancelable(false);
									deleteLayerFragment.show(getFragmentManager(), "deleteMeasurementFragment");
								}
							} else if (item.getItemId() == R.id.layer_menu_edit) {
								if (isMeasurementInProgress()) {
									Toast.makeText(MeasurementListFragment.this.getActivity(), R.string.attribute_table_cannot_modify_definition, Toast.LENGTH_SHORT).show();
								} else {
									editLayerDefinition(layerId);
								}
							} else if (item.getItemId() == R.id.layer_menu_up) {
								// Moving stops at the ends judged by isFirst and isLast; after a
								// move both the map and the list are reloaded so the new order
								// shows.
								if (!isFirst(newItemLocal)) {
									moveLayerUp(newItemLocal);
									reloadMap();
									loadLayers();
								}
							} else if (item.getItemId() == R.id.layer_menu_down) {
								if (!isLast(newItemLocal)) {
									moveLayerDown(newItemLocal);
									reloadMap();
									loadLayers();
								}
							}
							return false;
						}
					});
					popup.show();
				}
			});		
			// The attribute table button is hidden only when the attributes feature is DISABLED;
			// every other state wires it.
			if (AppFeatures.getInstance().stateOfSurveyLayerAttributes().equals(AppFeatureState.DISABLED)){
				holder.editButton.setVisibility(View.GONE);
			}
			else {
				holder.editButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Opens the attribute table on the layer's data table, titled with the
						// layer name; the result goes to the host activity under
						// ATTRIBUTE_TABLE_ACTIVITY_REQUEST.
						Intent attrIntent = new Intent(getActivity(), ExtAttributeTableActivity.class);
						attrIntent.putExtra("attr_table_title", newItemLocal.getLayer().getName());
						attrIntent.putExtra("attr_table_name", ((LayerVector) newItemLocal.getLayer().getData()).getDataTableName());
						attrIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						getActivity().startActivityForResult(attrIntent, MLasMainActivity.ATTRIBUTE_TABLE_ACTIVITY_REQUEST);
					}
				});
			}
			
			// d stays null unless this row's layer id equals selectedLayerId, so a recycled row
			// loses an earlier highlight. API 16 and above use setBackground, older versions
			// setBackgroundDrawable, with the same result.
			Drawable d = null; 
			if(Build.VERSION.SDK_INT >= 16){
				if (selectedLayerId != null) {
					if (newItem.getId().intValue() == selectedLayerId.intValue()) {
						d = getResources().getDrawable(R.drawable.selected_background_colordrawable);
					}
				}
				parent.setBackground(d);
			}
			else{
				if (selectedLayerId != null) {
					if (newItem.getId().intValue() == selectedLayerId.intValue()) {
						d = getResources().getDrawable(R.drawable.selected_background_colordrawable);
					}
				}
				parent.setBackgroundDrawable(d);
			}
		}
		
		/**
		 * Replaces both collections and rebuilds the group-name snapshot before notifying, so
		 * position mapping matches the new data.
		 */
		public void setLayers(List<MapLayer> layers, LinkedHashMap<String, List<MapLayer>> groupLayers) {
			mLayers = layers;
			mGroupLayers = groupLayers;
			groups = mGroupLayers.keySet().toArray(new String[groupLayers.keySet().size()]);
			this.notifyDataSetChanged();
		}

		private boolean isFirst(MapLayer layer) {
			// Order key 1 counts as the top position.
			if (layer.getOrderKey() == 1) return true;
			return false;
		}

		/**
		 * Compares the order key with the highest order key among layers of the same type.
		 */
		private boolean isLast(MapLayer layer) {
			// The layer counts as last when its key is at least nextOrderKey - 1; a next key of 6
			// makes key 5 last. On any exception the error is logged and false is returned.
			try {
				int nextOrderKey = QueryHelper.getNextOrderKey(activity.getHelper(), null, layer.getLayer().getType());
				if (layer.getOrderKey() >= nextOrderKey - 1) return true;
			} catch (Exception e) {
				Log.e(TAG, "Cannot read next order key: " + e.getMessage());
			}
			return false;
		}

		/**
		 * Finds the layer of the same type, with a null map_id, whose order key is the largest one
		 * below this layer's key. That neighbour takes this layer's key and this layer's key drops
		 * by one; with keys 2 and 3 the two layers end with 3 and 2. Key 1 or lower returns at
		 * once.
		 */
		private void moveLayerUp(MapLayer layer) {
			if (layer.getOrderKey() <= 1) return;
			String layerType = layer.getLayer().getType();
			try {
				QueryBuilder<Layer, Integer> layerQueryBuilder = activity.getHelper().<Layer, Integer>getDaoFor(Layer.class).queryBuilder();
				layerQueryBuilder.where().eq("type", layerType);
				Dao<MapLayer, Integer> dao = activity.getHelper().getDaoFor(MapLayer.class);
				// Joins Layer filtered by type; descending order with lt picks the closest smaller
				// key.
				MapLayer prevLayer = dao.queryBuilder().join(layerQueryBuilder).orderBy("order_key", false).where().isNull("map_id").and()
						.lt("order_key", layer.getOrderKey()).queryForFirst();
				prevLayer.setOrderKey(layer.getOrderKey());
				layer.setOrderKey(layer.getOrderKey() - 1);
				dao.update(prevLayer);
				dao.update(layer);
			} catch (SQLException e) {
        		Log.e(TAG, "Cannot move layer up due to error: " + e.getMessage());
			}
		}
		
		/**
		 * Mirror of moveLayerUp: the neighbour with the smallest larger key, same type and null
		 * map_id, takes this layer's key, and this key rises by one, so keys 3 and 4 become 4 and
		 * 3. It returns early by the same nextOrderKey test as isLast.
		 */
		private void moveLayerDown(MapLayer layer) {
			try {
				String layerType = layer.getLayer().getType();
				int nextOrderKey = QueryHelper.getNextOrderKey(activity.getHelper(), null, layerType);
				if (layer.getOrderKey() >= nextOrderKey - 1) return;
				QueryBuilder<Layer, Integer> layerQueryBuilder = activity.getHelper().<Layer, Integer>getDaoFor(Layer.class).queryBuilder();
				layerQueryBuilder.where().eq("type", layerType);
				Dao<MapLayer, Integer> dao = activity.getHelper().getDaoFor(MapLayer.class);
				MapLayer nextLayer = dao.queryBuilder().join(layerQueryBuilder).orderBy("order_key", true).where().isNull("map_id").and()
						.gt("order_key", layer.getOrderKey()).queryForFirst();
				nextLayer.setOrderKey(layer.getOrderKey());
				layer.setOrderKey(layer.getOrderKey() + 1);
				dao.update(nextLayer);
				dao.update(layer);
			} catch (SQLException e) {
        		Log.e(TAG, "Cannot move layer up due to error: " + e.getMessage());
			}
		
		}
		
		/**
		 * Delete shows for alterable layers unless surveys are DISABLED; edit needs an alterable
		 * layer, exportable data and surveys ENABLED; style shows unless layer styles are
		 * DISABLED.
		 */
		private void prepareMeasureWhileInMeasureMode(MapLayer currentLayer, Menu menuHolder) {
			AppFeatureState surveyState = AppFeatures.getInstance().stateOfSurveys();
			menuHolder.findItem(R.id.layer_menu_delete).setVisible(currentLayer.getLayer().isAlterable() && !surveyState.equals(AppFeatureState.DISABLED));
			menuHolder.findItem(R.id.layer_menu_edit).setVisible(currentLayer.getLayer().isAlterable() && (((LayerVector)currentLayer.getLayer().getData()).canBeExported())
					&& surveyState.equals(AppFeatureState.ENABLED));
			menuHolder.findItem(R.id.layer_menu_style).setVisible(!AppFeatures.getInstance().stateOfSurveyLayerStyles().equals(AppFeatureState.DISABLED));
		}
	}	

	
	
	
	@Override
	public boolean onLongClick(View v) {
		// An empty or null content description returns false, so the long click is not consumed
		// and no toast appears.
		if (StringUtils.isNullOrEmpty(v.getContentDescription())) {
			return false;
		}
		Toast.makeText(getActivity(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * The first call after a dismissal removes any fragment left under the dialog tag, for example
	 * one restored after recreation, and adds a fresh dialog that cannot be cancelled; later calls
	 * only update its text.
	 */
	private void updateMeasureMngProgressDialog(String message){
		if (progressInfoDialog == null) {
			FragmentManager manager = getFragmentManager();
			Fragment fragment = manager.findFragmentByTag(ProgressInfoDialogFragment.TAG + "fragmentx");
			if (fragment != null) {
				manager.beginTransaction().remove(fragment).commit();
			}
			progressInfoDialog = new ProgressInfoDialogFragment();
			progressInfoDialog.setCancelable(false);
			manager.beginTransaction().add(progressInfoDialog, ProgressInfoDialogFragment.TAG + "fragmentx").commit();
		}
		progressInfoDialog.setProgressInfo(message);
	}
	
	
	/**
	 * Removes the dialog by tag and clears the reference, so the next progress update builds a new
	 * dialog.
	 */
	private void dismissMeasureMngProgressDialog(){
		FragmentManager manager = getFragmentManager();
		Fragment fragment = manager.findFragmentByTag(ProgressInfoDialogFragment.TAG + "fragmentx");
		if (fragment != null) {
			manager.beginTransaction().remove(fragment).commit();
		}
        progressInfoDialog = null;
	}
	
	/**
	 * Returns null while the fragment is detached.
	 */
	public MeasureMngCommonTask getCurrentTask(){
		if (measureManagementHelper != null) {
			return measureManagementHelper.getCurrentTask();
		}
		else{
			return null;
		}
	}
	/**
	 * Gives the helper a task recovered elsewhere; calls while detached are ignored.
	 */
	public void setCurrentTask(MeasureMngCommonTask task) {
		if (measureManagementHelper != null) {
			measureManagementHelper.setRecoveredTask(task);
		}
	}
	
	
	/**
	 * Delegates to the task helper, whose progress and completion arrive in this fragment's
	 * feedback methods.
	 */
	public void exportMeasurement(String[] layerIds, boolean orientation, ExportFilterParameters exportFilterParameters) {
		measureManagementHelper.exportMeasurement(layerIds, orientation, exportFilterParameters);
	}
	public void clearMeasurement(List<String> ids) {
		measureManagementHelper.clearMeasurement(ids);
	}

	@Override
	public void onTaskProgressChange(String progressInfo) {
		updateMeasureMngProgressDialog(progressInfo);
		
	}

	/**
	 * A file picked this way is marked as not coming from Dropbox.
	 */
	public void onFilePicked(final File filePath) {
	    onFilePicked(filePath, false);
	}
	
	/**
	 * Routes the picked file by state. For NEW and NEW_READ_ONLY it starts
	 * AddVectorFromFileActivity with the path, the editable flag, a read-only flag that is true
	 * only for NEW_READ_ONLY and the Dropbox flag. For SYNC it syncs a valid package, telling the
	 * helper whether the file sits in the app cache; an invalid package gets an error dialog and
	 * is deleted if cached.
	 */
	public void onFilePicked(final File filePath, final boolean isFileImportedFromDropbox) {
		if (SurveyManageState.NEW.equals(state) || SurveyManageState.NEW_READ_ONLY.equals(state)) {
			Intent importShpIntent = new Intent(getActivity(), AddVectorFromFileActivity.class);
			importShpIntent.putExtra(SELECTED_FILE_NAME, filePath.getAbsolutePath());
			importShpIntent.putExtra("isEditable", true);
			importShpIntent.putExtra("isReadOnly", SurveyManageState.NEW_READ_ONLY.equals(state));
			importShpIntent.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, isFileImportedFromDropbox);
			getActivity().startActivityForResult(importShpIntent, MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST);
			
		}else	if (SurveyManageState.SYNC.equals(state)){
			if (isValidSyncPackage(filePath)){
				measureManagementHelper.syncMeasurement(filePath, FileHelper.isThisFileInCache(getActivity(), filePath));
			}
			else{
				showErrorMessage(getString(R.string.measurement_export_settings_no_measurement_layers));
				if (FileHelper.isThisFileInCache(getActivity(), filePath)){
					FileHelper.justDeleteItProperly(filePath);					
				}	
			}
		}
	}
	
	/**
	 * Returns true when at least one shp name in the package, with its extension removed and case
	 * ignored, equals the data table name of a layer in the adapter's ungrouped list. Example: a
	 * zip holding "roads.SHP" matches a layer whose data table is "ROADS". An empty layer list, a
	 * zip read error or a file that is neither zip, folder nor shp returns false.
	 */
	private boolean isValidSyncPackage(File filePath){
		List<MapLayer> layers = mMeasuresAdapter.getLayersList();
		if (layers.isEmpty()) return false;
		
		List<String> measureMangementLayerNamesToFind = new ArrayList<String>();
		if (MeasureMngTasksHelper.isZip(filePath)){
			ZipFile zipFile = null;
			try{
			    zipFile = new ZipFile(filePath);
		        Enumeration<? extends ZipEntry> entries = zipFile.entries();  
		        while(entries.hasMoreElements()) {  
		          ZipEntry entry = entries.nextElement();  
		          String entryName = entry.getName().toLowerCase();
		          if(entryName.endsWith(SHP_FILE_EXT.toLowerCase())) {  
		        	  // The original-case entry name is kept; the later comparison ignores case.
		        	  measureMangementLayerNamesToFind.add(entry.getName());
		          }
		        }  
		        zipFile.close();
			} catch (IOException e){  
				  e.printStackTrace();
				  // A read error clears any names found so far, so a partly read zip is rejected.
				  measureMangementLayerNamesToFind.clear();
			} finally {
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else if (filePath.isDirectory()){
			FilenameFilter filter = new FilenameFilter() {			
				@Override
				public boolean accept(File dir, String filename) {
					return filename.toLowerCase().endsWith(SHP_FILE_EXT.toLowerCase());
				}
			};
			// Only the folder's direct shp files are listed, not those in subfolders.
			measureMangementLayerNamesToFind.addAll(Arrays.asList(filePath.list(filter)));
		}
		else if (filePath.getName().toLowerCase().endsWith(SHP_FILE_EXT.toLowerCase())) {
			measureMangementLayerNamesToFind.add(filePath.getName());
		}
		
		
		boolean measureLayerIsFound = false;
		//loop over all layers to find a matching source file
		for (String measureMapLayerName : measureMangementLayerNamesToFind) {
			for (MapLayer mapLayer : layers){
				String datatablename = ((LayerVector)mapLayer.getLayer().getData()).getDataTableName();
				if (datatablename.equalsIgnoreCase(FileHelper.getFileWithoutExtension(new File( measureMapLayerName)).getName())){
					measureLayerIsFound = true;
					break;
				}
			}
			// Stops the outer loop at the first match.
			if (measureLayerIsFound){
				break;
			}
		}
		return measureLayerIsFound;
	}
	
	
	@Override
	public void onTaskFinish(MeasureMngTaskTag taskTag, boolean finishedWithSuccess, String feedback) {
		if (finishedWithSuccess){
			if (MeasureMngTaskTag.UNZIP_TASK.equals(taskTag)){
				measureManagementHelper.syncMeasurement( new File(feedback), FileHelper.isThisFileInCache(getActivity(), new File(feedback)));
			}
			else {
				//	RemoveMeasurementDialog message handling
				if (MeasureMngTaskTag.CLEAR_LAYER_TASK.equals(taskTag)) {
					Fragment f = getFragmentManager().findFragmentByTag(RemoveMeasurementsDialog.TAG);
					if (f != null) {
						((RemoveMeasurementsDialog)f).reLoadLayers();
					}
				}
				
				if (!StringUtils.isNullOrEmpty(feedback)) {
					Toast.makeText(getActivity(), feedback, Toast.LENGTH_SHORT).show();
				}
				if (! MeasureMngTaskTag.EXPORT_TASK.equals(taskTag)){
					this.refreshMap();
				}
				
				dismissMeasureMngProgressDialog();
			}
		}			
		else{
			dismissMeasureMngProgressDialog();
			showErrorMessage(feedback);
		}
		
	}
	
	/**
	 * Warning dialog with a single OK button that only closes it.
	 */
	private void showErrorMessage(String feedback) {
		new AlertDialog.Builder(getActivity())
    	.setIcon(R.drawable.ic_action_warning)
    	.setTitle(R.string.warning)
    	.setMessage(feedback)
    	.setNeutralButton(R.string.ok, null)
    	.show();
	}
	/**
	 * Runs only when the host is an MLasMainActivity whose map component is initialized; clears
	 * the measurement and memory caches, then sends a local broadcast asking the map view to
	 * redraw.
	 */
	private void refreshMap() {
		if (this.activity instanceof MLasMainActivity) {
			MapComponent mapComp = ((MLasMainActivity) activity).getMapComponent();
			if (mapComp.isInitialized()) {
				mapComp.clearMeasurementCache(true);
				mapComp.clearMemoryCache(true);
				mapComp.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:refreshView"));
			}
		}
	}
}
