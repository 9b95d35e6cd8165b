/*
 * Provides a form for defining a new vector measurement layer, or for editing an existing one. The
 * form covers a name, a lowercase table alias, a geometry type, a group, a coordinate system code
 * and a list of attributes. In create mode, saving runs CreateTableTask. It inserts the layer
 * vector, its attributes and dictionary entries, a layer and a styled map layer, and then creates
 * the geometry table. In edit mode, AlterTableTask renames the layer and writes only the
 * attributes that AttributeAdapter marked as changed. The attribute rows and changed-row indexes
 * survive recreation through the instance state bundle, and a running task is handed back through
 * the retained non-configuration instance.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.lang.LowercaseInputFilter;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.commons.views.EmptyTextWatcher;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.MarqueeTextView;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeDictionaryDialog;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.AttributeData;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.LayerVectorAttributeTypeData;
import pl.com.norveno.android.libs.mlas.dialogs.MapEPSGPickerDialog;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.SldHelper;

/**
 * The activity is its own listener for clicks, list items, EPSG picks, attribute-editor replies
 * and picked files, so each callback tells its sources apart by view id, parent id or request
 * code.
 */
public class LayerEditorActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper>
		implements View.OnClickListener, AdapterView.OnItemClickListener, BaseEPSGPickerDialog.OnEPSGPickedHandler,
		AttributeEditorDialog.OnAttributeChangeListener, NewFilePickerDialog.NewOnFilePickedListener {

	/**
	 * Intent extra holding the map layer id to load in edit mode; when the extra is absent,
	 * fillFields receives -1.
	 */
	public static final String LAYER_ID = "layerId";

	/** Use this key in Activity Intent to set up that layer will be edited */
	public static final String LAYER_EDIT_MODE_KEY = "layerEditModeKey";
	/** Instance state key for the attribute edit mode */
	public static final String ATTRIBUTE_EDIT_MODE_KEY = "attributeEditModeKey";
	/**
	 * Bundle key for the full list of attribute rows shown in the adapter.
	 */
	private static final String ATTRIBUTE_LIST_KEY = "attributeListKey";
	/**
	 * Bundle key for the attributes loaded from the existing layer, which may not be removed.
	 */
	private static final String ATTRIBUTE_LIST_KEY_UNDELETABLE = "attributeListKey_undeletable";
	/**
	 * Bundle key for the adapter's changed-row indexes; these are positions in the attribute list,
	 * not database ids.
	 */
	private static final String CHANGED_ATTRIBUTE_IDS_KEY = "newAttributeListKey";
	public static final String SRS_KEY = "srsKey";
	public static final String LAYER_TYPE_KEY = "layerTypeKey";
	private static final String TAG = LayerEditorActivity.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Row actions offered for an attribute. prepareActionItems leaves out the remove entry by
	 * matching its title resource, and showActionDialog dispatches on that same resource, so the
	 * order of this array does not matter.
	 */
	private static final ActionItem[] actionItemsAttribute = new ActionItem[] { //
			new ActionItem(R.drawable.common_pencil, R.string.edit), //
			new ActionItem(R.drawable.common_trashcan, R.string.remove), //
	};

	/**
	 * Prefix written on the EPSG button by onEPSGPicked; validateInputs treats button text without
	 * it as no coordinate system chosen.
	 */
	public static final String EPSG_PREFIX = "EPSG:";

	private InstantAutoComplete mLayerType;
	private InstantAutoComplete mLayerGroup;
	private EditText mLayerName;
	private EditText mLayerAlias;
	private Button mLayerEpsg;

	private AttributeAdapter mAttrListAdapter;
	private ListView mAttrList;
	private ImageButton mAddButton;
	private Dao<LayerVector, Integer> layerVectorDao;
	private ArrayAdapter<String> mLayerGroupAdapter;
	private LayerTypeAdapter mLayerTypeAdapter;
	/**
	 * Geometry type picked from the dropdown, or set by fillFields or by restored state; null
	 * until one of these runs. showAttributeEditor and validateInputs check it for null before
	 * use.
	 */
	private LayerTypeData mSelectedLayerType;
	/**
	 * Set by showAttributeEditor each time the editor opens, so that onAttributeChange can tell a
	 * modification from an addition when the dialog reports back.
	 */
	private boolean attributeEditMode;
	/**
	 * True when the intent asked to edit an existing layer. It locks the alias, type, group and
	 * EPSG fields, and it routes saving to AlterTableTask instead of CreateTableTask.
	 */
	private boolean layerEditMode = false;
	private int layerId;
	/**
	 * EPSG code most recently passed to onEPSGPicked; it stays 0 until a default, a loaded layer
	 * or saved state sets it.
	 */
	private int mSelectedEpsg = 0;
	/**
	 * The running create or alter task, handed over across configuration changes by
	 * onRetainNonConfigurationInstance.
	 */
	private AsyncTaskConfigChange asyncTask = null;
	/**
	 * Attributes loaded from the existing layer. onItemClick hides the remove action for any row
	 * whose alias matches one of these; in create mode the list stays empty.
	 */
	List<AttributeData> mAttributesUndeletable = new ArrayList<>();

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so that every resource read later resolves in the locale chosen
		// by LocaleManager.
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the views are wired, because the name watcher, setEditMode and the attribute
		// adapter all depend on this flag.
		layerEditMode = getIntent().getBooleanExtra(LAYER_EDIT_MODE_KEY, false);

		try {
			// Without this DAO the group query cannot run, so the checked SQL error is turned into
			// an unchecked crash during creation.
			layerVectorDao = getHelper().getDaoFor(LayerVector.class);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}

		setContentView(R.layout.activity_layer_editor);
		setTitle(R.string.edit_measurement_layer_title);

		mLayerName = (EditText) findViewById(R.id.layer_editor_layer_name);
		mLayerName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the error only on non-empty text lets validateInputs' empty-value error
				// stay visible until the user types.
				if (!s.toString().isEmpty()) {
					mLayerName.setError(null);
				}
				// In create mode, every change to the name rewrites the alias with the normalized
				// name, which overwrites any alias typed by hand. In edit mode the stored table
				// name is left alone.
				if (!layerEditMode) {
					mLayerAlias.setText(StringUtils.normalizeStringForDb(s.toString()));
				}
			}

		});
		mLayerAlias = (EditText) findViewById(R.id.layer_editor_layer_alias);
		// Keeps the alias lowercase while it is typed; the alias later becomes the data table name
		// and the duplicate check compares it exactly.
		mLayerAlias.setFilters(new InputFilter[] { new LowercaseInputFilter() });
		mLayerAlias.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!s.toString().isEmpty()) {
					mLayerAlias.setError(null);
				}
			}

		});

		// The three geometry types offered in the dropdown; fillFields and onRestoreInstanceState
		// rebuild the same type and label pairs from these string resources.
		List<LayerTypeData> types = new ArrayList<>();
		types.add(new LayerTypeData(LayerVectorType.POINT, getText(R.string.layer_editor_layer_type_point)));
		types.add(new LayerTypeData(LayerVectorType.LINE, getText(R.string.layer_editor_layer_type_line)));
		types.add(new LayerTypeData(LayerVectorType.POLYGON, getText(R.string.layer_editor_layer_type_polygon)));

		mLayerTypeAdapter = new LayerTypeAdapter();
		mLayerTypeAdapter.setLayerTypes(types);

		mLayerType = (InstantAutoComplete) findViewById(R.id.layer_editor_layer_type);
		mLayerType.setAdapter(mLayerTypeAdapter);
		mLayerType.setOnItemClickListener(this);
		// Shows the empty-value error whenever the type field is cleared.
		mLayerType.addTextChangedListener(new EmptyTextWatcher(mLayerType, getString(R.string.empty_value_error)));

		mLayerGroupAdapter = new ArrayAdapter<>(this, R.layout.autocomplete_dropdown_item, new ArrayList<String>());
		mLayerGroup = (InstantAutoComplete) findViewById(R.id.layer_editor_layer_group);
		mLayerGroup.setAdapter(mLayerGroupAdapter);
		// Fills the group suggestions asynchronously from the distinct, non-empty groups already
		// stored, so the adapter starts empty.
		requestLayerGroups();

		mLayerEpsg = (Button) findViewById(R.id.layer_editor_layer_epsg);
		mLayerEpsg.setOnClickListener(this);
		// Disabled here because isEpsgChangePossible returns false in this class; setEditMode
		// applies the same check again together with the edit flag.
		mLayerEpsg.setEnabled(isEpsgChangePossible());

		// Group
		boolean showGroup = Boolean.valueOf(getString(R.string.layer_editor_activity_config_group_visible));
		if (!showGroup) {
			findViewById(R.id.layer_editor_layer_group_layout).setVisibility(View.GONE);
		}

		// Attributes
		mAddButton = (ImageButton) findViewById(R.id.layer_attribute_add_button);
		mAddButton.setOnClickListener(this);

		// The adapter receives the edit flag once; the flag decides how strictly modAttribute
		// accepts edits.
		mAttrListAdapter = new AttributeAdapter(layerEditMode);
		mAttrList = (ListView) findViewById(R.id.layer_attribute_table);
		mAttrList.setAdapter(mAttrListAdapter);
		mAttrList.setOnItemClickListener(this);

		((Button) findViewById(R.id.cancel)).setOnClickListener(this);
		((Button) findViewById(R.id.save)).setOnClickListener(this);

		// Must run after every field has been found, because it enables or disables each of them.
		setEditMode();

		if (layerEditMode) {
			// Loads the layer only after the adapter exists, so its attributes can be listed; a
			// missing id is passed as -1.
			fillFields(getIntent().getIntExtra(LAYER_ID, -1));
		}

		// Defaults are applied only on a fresh start in create mode. After recreation,
		// onRestoreInstanceState restores the EPSG from SRS_KEY.
		if (savedInstanceState == null && !layerEditMode) {
			setDefaultFormInputs();
		}

		// A task kept from before recreation is reattached here, so its progress and result
		// callbacks reach this instance and not the destroyed one.
		Object retained = getLastNonConfigurationInstance();
		if (retained != null) {
			asyncTask = (AsyncTaskConfigChange) retained;
			asyncTask.setActivity(this);
		}

	}

	/**
	 * Applies the project EPSG as the default. The default_epsg resource is used only if
	 * getLastPickedEPSGCode returns null. A non-numeric code is logged and leaves the button with
	 * its layout text.
	 */
	private void setDefaultFormInputs() {
		String defaultEpsg = getLastPickedEPSGCode();
		if (defaultEpsg == null) {
			defaultEpsg = getString(R.string.default_epsg);
		}
		if (!StringUtils.isNullOrEmpty(defaultEpsg)) {
			try {
				int selectedEpsg = Integer.valueOf(defaultEpsg);
				// The code is saved as the map's last choice before it is applied to the button
				// and to mSelectedEpsg.
				EPSGLastChoicePersister.setLastPickedCodeForMap(this, defaultEpsg);
				onEPSGPicked(selectedEpsg);
			} catch (NumberFormatException e) {
				Log.w(TAG, "Default crs is wrong!");
			}
		}
	}

	/**
	 * Protected so that a subclass can supply another source; here the project EPSG from
	 * AppProperties is formatted as a decimal string, e.g. 4326 gives "4326".
	 */
	protected String getLastPickedEPSGCode() {
		return String.valueOf(AppProperties.getInstance().getProjectEpsg());
	}

	/**
	 * In edit mode only the name and the attribute list stay editable. The alias, type, group and
	 * EPSG are fixed once the table exists.
	 */
	private void setEditMode() {
		mLayerAlias.setEnabled(!layerEditMode);
		mLayerType.setEnabled(!layerEditMode);
		mLayerGroup.setEnabled(!layerEditMode);
		mLayerEpsg.setEnabled(!layerEditMode && isEpsgChangePossible());
	}

	/**
	 * Fill fields with layer data
	 * 
	 * @param layerId Layer ID
	 */
	private void fillFields(int layerId) {
		// The id is kept so that AlterTableTask later addresses the same map layer.
		this.layerId = layerId;

		try {
			Dao<MapLayer, Integer> mapLayerDao = getHelper().getDaoFor(MapLayer.class);
			// The id is a map layer id; its layer and the layer's vector data are then loaded
			// through QueryHelper before the cast below.
			MapLayer mapLayer = mapLayerDao.queryForId(layerId);
			Layer layer = mapLayer.getLayer();
			QueryHelper.getLayerData(getHelper(), layer);
			LayerVector layerVector = (LayerVector) layer.getData();
			// An IllegalArgumentException thrown here or in any later step is caught below, and
			// the screen is closed with an error toast.
			LayerVectorType type = LayerVectorType.fromGeneralLayerType(layerVector.getType());

			// Query attributes
			List<LayerVectorAttribute> attributes = new ArrayList<>(layerVector.getAttributes());
			List<AttributeData> attrData = new ArrayList<AttributeData>();

			for (LayerVectorAttribute attribute : attributes) {

				// Hidden attributes are left out of the form, so editing never lists them or sends
				// them to AlterTableTask.
				if (!attribute.isVisible()) {
					continue;
				}

				// Prepare attribute type and dictionary values
				LayerVectorAttributeTypeData attrType = new LayerVectorAttributeTypeData(attribute.getTypeEnum(),
						prepareAttributeTypeName(attribute.getTypeEnum()));
				// Dictionary entries are copied as plain strings, in the order the collection
				// iterates them.
				List<String> values = new ArrayList<>();
				for (LayerVectorAttributeDict dataDict : attribute.getDictionary()) {
					values.add(dataDict.getValue());
				}

				// Add to the list
				attrData.add(
						new AttributeData(attribute.getName(), attribute.getColumnName(), attrType, attribute.getLength(),
								values, attribute.isRequired()));
			}

			// Set up fields
			mLayerName.setText(layer.getName());
			// The stored data table name fills the alias field; the alias field is disabled in
			// edit mode, so this value is the one compared against the table.
			mLayerAlias.setText(layerVector.getDataTableName());

			// Fill layer type
			switch (type) {
			case POINT:
				mSelectedLayerType = new LayerTypeData(LayerVectorType.POINT, getText(R.string.layer_editor_layer_type_point));
				break;
			case LINE:
				mSelectedLayerType = new LayerTypeData(LayerVectorType.LINE, getText(R.string.layer_editor_layer_type_line));
				break;
			case POLYGON:
				mSelectedLayerType = new LayerTypeData(LayerVectorType.POLYGON,
						getText(R.string.layer_editor_layer_type_polygon));
				break;
			default:
				break;
			}
			// The dropdown shows the localized type label, not the enum value.
			mLayerType.setText(mSelectedLayerType.name);

			mLayerGroup.setText(layerVector.getMeasureGroup());
			// The stored CRS goes through onEPSGPicked so that the button text and mSelectedEpsg
			// stay in step.
			onEPSGPicked(layerVector.getCrs());
			// The undeletable list is a separate list holding the same AttributeData objects that
			// the adapter receives next.
			mAttributesUndeletable = new ArrayList<>();
			mAttributesUndeletable.addAll(attrData);
			mAttrListAdapter.setAttributes(attrData);

		} catch (SQLException sqlException) {
			// Both failures close the editor after a toast, because no form can be shown without
			// the layer.
			Log.e(TAG, "Unable to load layer: " + sqlException.getMessage());
			Toast.makeText(this, R.string.error_loading_style_to_edit, Toast.LENGTH_SHORT).show();
			finish();
			return;
		} catch (IllegalArgumentException iarg) {
			Log.e(TAG, "Unable to read layer type: " + iarg.getMessage());
			Toast.makeText(this, R.string.error_loading_style_to_edit, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

	}

	/**
	 * Maps each attribute type to its localized label; any type not listed, such as the geometry
	 * types, falls back to the enum's defaultName.
	 */
	private String prepareAttributeTypeName(LayerVectorAttributeType attributeType) {
		switch (attributeType) {

		case STRING:
			return getString(R.string.layer_editor_attribute_type_string);

		case INTEGER:
			return getString(R.string.layer_editor_attribute_type_integer);

		case DOUBLE:
			return getString(R.string.layer_editor_attribute_type_double);

		case DATE:
			return getString(R.string.layer_editor_attribute_type_date);

		case TIME:
			return getString(R.string.layer_editor_attribute_type_time);

		case PHOTO:
			return getString(R.string.layer_editor_attribute_type_photo);

		case MOVIE:
			return getString(R.string.layer_editor_attribute_type_movie);

		case RECORD:
			return getString(R.string.layer_editor_attribute_type_record);

		case DICTIONARY:
			return getString(R.string.layer_editor_attribute_type_dictionary);

		case HEIGHT_ABOVE_SEA_LEVEL:
			return getString(R.string.layer_editor_attribute_type_height_above_sea_level);

		case HEIGHT_OF_GEOID:
			return getString(R.string.layer_editor_attribute_type_height_of_geoid);

		case X_PROJECT:
			return getString(R.string.layer_editor_attribute_type_x_project);

		case Y_PROJECT:
			return getString(R.string.layer_editor_attribute_type_y_project);

		case LONGITUDE:
			return getString(R.string.layer_editor_attribute_type_longitude);

		case LATITUDE:
			return getString(R.string.layer_editor_attribute_type_latitude);

		case PDOP:
			return getString(R.string.layer_editor_attribute_type_pdop);

		case HRMS:
			return getString(R.string.layer_editor_attribute_type_hrms);

		case VRMS:
			return getString(R.string.layer_editor_attribute_type_vrms);

		case FIXED_SATS:
			return getString(R.string.layer_editor_attribute_type_fixed_sats);

		default:
			return attributeType.defaultName;
		}
	}

	/**
	 * Saves the attribute lists, the changed-row indexes, the EPSG code, the geometry type and the
	 * mode flags. The geometry type is stored as its enum, and its label is rebuilt from resources
	 * on restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		if (mAttributesUndeletable != null) {
			// The casts rely on both lists being ArrayLists of Parcelable AttributeData, as every
			// list that this class assigns to them is.
			outState.putParcelableArrayList(ATTRIBUTE_LIST_KEY_UNDELETABLE,
					(ArrayList<? extends Parcelable>) mAttributesUndeletable);
		}
		if (mAttrListAdapter.getAttributes() != null) {
			outState.putParcelableArrayList(ATTRIBUTE_LIST_KEY,
					(ArrayList<? extends Parcelable>) mAttrListAdapter.getAttributes());
		}
		if (mAttrListAdapter.getChangedIds() != null) {
			outState.putIntegerArrayList(CHANGED_ATTRIBUTE_IDS_KEY, mAttrListAdapter.getChangedIds());
		}
		// Written even when the value is 0, so the restore step always has a value to pass to
		// onEPSGPicked.
		outState.putInt(SRS_KEY, mSelectedEpsg);
		if (mSelectedLayerType != null) {
			outState.putSerializable(LAYER_TYPE_KEY, mSelectedLayerType.type);
		}
		outState.putBoolean(ATTRIBUTE_EDIT_MODE_KEY, layerEditMode);
		outState.putBoolean(ATTRIBUTE_EDIT_MODE_KEY, attributeEditMode);

		// At the end call super method
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs after onCreate, so the values restored here replace the defaults and the loaded-layer
	 * values set there.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey(ATTRIBUTE_LIST_KEY_UNDELETABLE)) {
			mAttributesUndeletable = (List<AttributeData>) savedInstanceState
					.getSerializable(ATTRIBUTE_LIST_KEY_UNDELETABLE);
		}
		if (savedInstanceState.containsKey(ATTRIBUTE_LIST_KEY)) {
			// Replaces the adapter's list wholesale with the saved one, including rows that were
			// added before recreation.
			mAttrListAdapter.setAttributes((List<AttributeData>) savedInstanceState.getSerializable(ATTRIBUTE_LIST_KEY));
		}
		if (savedInstanceState.containsKey(CHANGED_ATTRIBUTE_IDS_KEY)) {
			// The saved indexes are appended to the recreated adapter's index list, which starts
			// empty.
			mAttrListAdapter.setChangedIds(savedInstanceState.getIntegerArrayList(CHANGED_ATTRIBUTE_IDS_KEY));
		}
		if (savedInstanceState.containsKey(LAYER_EDIT_MODE_KEY)) {
			layerEditMode = savedInstanceState.getBoolean(LAYER_EDIT_MODE_KEY);
		}
		if (savedInstanceState.containsKey(ATTRIBUTE_EDIT_MODE_KEY)) {
			attributeEditMode = savedInstanceState.getBoolean(ATTRIBUTE_EDIT_MODE_KEY);
		}
		// The label is rebuilt from resources so it follows the current locale; the enum alone is
		// what was saved.
		if (savedInstanceState.containsKey(LAYER_TYPE_KEY)) {
			LayerVectorType type = (LayerVectorType) savedInstanceState.getSerializable(LAYER_TYPE_KEY);
			switch (type) {
			case POINT:
				mSelectedLayerType = new LayerTypeData(LayerVectorType.POINT, getText(R.string.layer_editor_layer_type_point));
				break;
			case LINE:
				mSelectedLayerType = new LayerTypeData(LayerVectorType.LINE, getText(R.string.layer_editor_layer_type_line));
				break;
			case POLYGON:
				mSelectedLayerType = new LayerTypeData(LayerVectorType.POLYGON,
						getText(R.string.layer_editor_layer_type_polygon));
				break;
			default:
				break;
			}
		}
		// getInt returns 0 when the key is absent, and the button then reads EPSG:0.
		onEPSGPicked(savedInstanceState.getInt(SRS_KEY));

		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Hands the running task to the next instance; onCreate reads it back with
	 * getLastNonConfigurationInstance and calls setActivity on it.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return asyncTask;
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the id of the clicked view: EPSG button, add-attribute button, cancel or
		// save.
		if (v.getId() == R.id.layer_editor_layer_epsg) {
			MapEPSGPickerDialog mapEpsgPicker = new MapEPSGPickerDialog();

			// An EPSG list file name is passed to the picker only when the resource is non-empty;
			// otherwise the picker gets no arguments.
			String epsgFile = getString(R.string.vector_import_epsg_file);
			if (!TextUtils.isEmpty(epsgFile)) {
				Bundle bundle = new Bundle(1);
				bundle.putString("epsgFileName", epsgFile);
				mapEpsgPicker.setArguments(bundle);
			}
			mapEpsgPicker.show(getFragmentManager(), MapEPSGPickerDialog.class.getSimpleName());
		} else if (v.getId() == R.id.layer_attribute_add_button) {
			// A null attribute opens an empty editor, and false marks the reply as an addition,
			// not a modification.
			showAttributeEditor(null, false, false);
		} else if (v.getId() == R.id.cancel) {
			finish();
		} else if (v.getId() == R.id.save) {
			saveDefinition();
		}
	}

	/**
	 * Save current definition (called on save click or when user ignores type mismatch)
	 */
	private void saveDefinition() {
		// validateInputs may itself open a dialog that removes disallowed attributes and then
		// calls this method again.
		if (validateInputs()) {
			if (!layerEditMode) {

				// Kept in asyncTask so that a configuration change can hand it over. The alias
				// becomes the data table name, and addGeneralAttributes extends the user's
				// attributes with the general and geometry attributes.
				asyncTask = new CreateTableTask(this);
				((CreateTableTask) asyncTask).execute(
						new LayerDef(mLayerName.getText().toString(), mLayerAlias.getText().toString(),
								mLayerGroup.getText().toString(), mSelectedEpsg,
								addGeneralAttributes(mAttrListAdapter.getAttributes()), mSelectedLayerType.type));

			} else {
				// Only rows marked as changed in the adapter are sent, so unchanged attributes are
				// not rewritten.
				asyncTask = new AlterTableTask(this);
				((AlterTableTask) asyncTask).execute(
						new AlterDefParams(layerId, mLayerName.getText().toString(), mAttrListAdapter.getNewAttributes()));
			}
		}
	}

	/**
	 * Records attributeEditMode so that onAttributeChange knows whether to modify or add. The
	 * layer type is passed only once mSelectedLayerType is set.
	 */
	private void showAttributeEditor(AttributeData attributeData, boolean attributeEditMode, boolean dictOnlyMode) {
		// An existing attribute is sent as a parcelable together with the dictionary-only flag. A
		// new one gets only the layer type, and with no type selected the dialog gets no arguments
		// at all.
		AttributeEditorDialog editor = new AttributeEditorDialog();
		if (attributeData != null) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("attributeValuesKey", attributeData);
			bundle.putBoolean("dictOnlyModeKey", dictOnlyMode);
			if (mSelectedLayerType != null) {
				bundle.putSerializable(LAYER_TYPE_KEY, mSelectedLayerType.type);
			}
			editor.setArguments(bundle);
		} else if (mSelectedLayerType != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable(LAYER_TYPE_KEY, mSelectedLayerType.type);
			editor.setArguments(bundle);
		}
		// Set before the dialog is shown, so onAttributeChange, which fires when the dialog
		// reports back, reads the mode of this opening.
		this.attributeEditMode = attributeEditMode;
		editor.show(getFragmentManager(), AttributeEditorDialog.class.getSimpleName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result for the dictionary file request is handled; a missing data URI
		// ends the handling with no message.
		if (requestCode == AttributeDictionaryDialog.ATTR_DIC_FILE_RESULT_KEY && resultCode == Activity.RESULT_OK) {
			if (data == null || data.getData() == null) {
				return;
			}
			// When the helper returns false, reading waits for the permission result, which
			// onRequestPermissionsResult then handles.
			if (FilePickerHelper.checkFileAccessPermissionAndAskForItIfRequired(this, data.getData(),
					AttributeDictionaryDialog.ATTR_DIC_FILE_RESULT_KEY)) {
				readAttrDictFile(data.getData());
			}

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// A cancelled request (no results) or a single denied permission aborts the read.
		// Otherwise the URI stored before asking is read and then cleared.
		if (AttributeDictionaryDialog.ATTR_DIC_FILE_RESULT_KEY == requestCode) {
			if (grantResults.length == 0) {
				Toast.makeText(this, R.string.pick_file_permission_denied, Toast.LENGTH_SHORT).show();
				return;
			}
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, R.string.pick_file_permission_denied, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			readAttrDictFile(getPersistedFileUri());
			clearPersistedFileUri();
		}
	}

	/**
	 * Reads a dictionary text file line by line in the measurement charset, skips empty lines, and
	 * hands the values to the dictionary dialog found by its class-name tag. For example, lines
	 * "a", "", "b" yield [a, b]. The dialog must be showing, otherwise an IllegalStateException is
	 * thrown before the file is opened.
	 */
	private void readAttrDictFile(Uri fileUri) {
		AttributeDictionaryDialog dialog = (AttributeDictionaryDialog) getFragmentManager()
				.findFragmentByTag(AttributeDictionaryDialog.class.getSimpleName());
		BufferedReader reader = null;
		ArrayList<String> dictValues = new ArrayList<>();

		if (dialog == null) {
			throw new IllegalStateException("Failed to retrieve dictionary data");
		}

		try {
			InputStream inputStream = getContentResolver().openInputStream(fileUri);
			reader = new BufferedReader(new InputStreamReader(inputStream,
					Charset.forName(AppProperties.getInstance().getMeasurementCharset())));

			String mLine;
			while ((mLine = reader.readLine()) != null) {
				if (!mLine.isEmpty()) {
					dictValues.add(mLine);
				}
			}

			// A false return from the dialog is reported with the too-long-values warning, which
			// closes with a single OK button.
			if (!dialog.addDictionaryEntryFromFile(dictValues)) {
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(getString(R.string.warning));
				adb.setMessage(getString(R.string.too_long_values_in_file)).setNeutralButton(R.string.ok,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				adb.show();
			}

		} catch (IOException e) {
			// Read and close failures are raised as an unchecked IllegalStateException, not shown
			// as a message.
			e.printStackTrace();
			throw new IllegalStateException("Failed to retrieve dictionary data");
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new IllegalStateException("Failed to retrieve dictionary data");
				}
			}
		}
	}

	/**
	 * Does the same reading as readAttrDictFile, but for a file chosen in the in-app picker and
	 * opened directly by path.
	 */
	@Override
	public void onFilePicked(File picked) {
		AttributeDictionaryDialog dialog = (AttributeDictionaryDialog) getFragmentManager()
				.findFragmentByTag(AttributeDictionaryDialog.class.getSimpleName());

		BufferedReader reader = null;
		FileInputStream fileInputStream = null;
		ArrayList<String> dictValues = new ArrayList<>();

		if (dialog == null) {
			throw new IllegalStateException("Failed to retrieve dictionary data");
		}

		try {
			fileInputStream = new FileInputStream(picked);
			reader = new BufferedReader(new InputStreamReader(fileInputStream,
					Charset.forName(AppProperties.getInstance().getMeasurementCharset())));

			String mLine;
			while ((mLine = reader.readLine()) != null) {
				if (!mLine.isEmpty()) {
					dictValues.add(mLine);
				}
			}

			if (!dialog.addDictionaryEntryFromFile(dictValues)) {
				Builder adb = new Builder(this);
				adb.setTitle(getString(R.string.warning));
				adb.setMessage(getString(R.string.too_long_values_in_file)).setNeutralButton(R.string.ok,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				adb.show();
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException("Failed to retrieve dictionary data");
		} finally {
			try {
				// Closing the reader also closes the stream it wraps, so the stream is closed
				// directly only when the reader was never built.
				if (reader != null) {
					reader.close();
				} else if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns a new list and leaves the adapter's list untouched. It holds the user attributes,
	 * then one required entry for each general attribute type with its default length, then one
	 * required geometry attribute of length 0. For a point layer with two user attributes, the
	 * result has 2 entries, plus the number of general types, plus 1.
	 */
	private ArrayList<AttributeData> addGeneralAttributes(List<AttributeData> attributes) {

		ArrayList<AttributeData> attr;
		if (attributes == null) {
			attr = new ArrayList<>();
		} else {
			attr = new ArrayList<>(attributes);
		}
		for (LayerVectorAttributeType type : LayerVectorAttributeType.getGeneralAttributes()) {
			attr.add(new AttributeData(type.defaultName, type.defaultName, //
					new LayerVectorAttributeTypeData(type, type.defaultName), //
					LayerVectorAttributeValue.getAttributeDefaultLength(type), null, true));
		}
		// Points get a POINT column, lines a MULTILINESTRING column and polygons a MULTIPOLYGON
		// column; the enum default name serves as both name and alias.
		switch (mSelectedLayerType.type) {
		case POINT:
			attr.add(new AttributeData(LayerVectorAttributeType.POINT.defaultName,//
					LayerVectorAttributeType.POINT.defaultName, //
					new LayerVectorAttributeTypeData(LayerVectorAttributeType.POINT, LayerVectorAttributeType.POINT.defaultName), //
					0, null, true));
			break;
		case LINE:
			attr.add(new AttributeData(LayerVectorAttributeType.MULTILINESTRING.defaultName, //
					LayerVectorAttributeType.MULTILINESTRING.defaultName, //
					new LayerVectorAttributeTypeData(LayerVectorAttributeType.MULTILINESTRING,
							LayerVectorAttributeType.MULTILINESTRING.defaultName), //
					0, null, true));
			break;
		case POLYGON:
			attr.add(new AttributeData(LayerVectorAttributeType.MULTIPOLYGON.defaultName,//
					LayerVectorAttributeType.MULTIPOLYGON.defaultName, //
					new LayerVectorAttributeTypeData(LayerVectorAttributeType.MULTIPOLYGON,
							LayerVectorAttributeType.MULTIPOLYGON.defaultName), //
					0, null, true));
			break;
		default:
			break;
		}
		return attr;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
		// Serves both the attribute list and the type dropdown, which are told apart by the
		// parent's id.
		if (parent.getId() == R.id.layer_attribute_table) {
			boolean editOnly = false;
			// A string or dictionary row that was not added or changed in this session may be
			// edited but not removed.
			if (!mAttrListAdapter.isNewItem(position) && mAttrListAdapter.isStringAttribute(position)) {
				editOnly = true;
			}
			// Any row whose alias matches an attribute loaded from the layer also loses the remove
			// action; the match is case-sensitive.
			for (AttributeData data : mAttributesUndeletable) {
				if (((AttributeData) mAttrListAdapter.getItem(position)).alias.toString().equals(data.alias)) {
					editOnly = true;
				}
			}
			showActionDialog(prepareActionItems(editOnly), position);
		} else {
			// Only a pick from the dropdown sets the type; typing text into the field does not
			// change mSelectedLayerType.
			mSelectedLayerType = mLayerTypeAdapter.getLayerTypeData(position);
		}

	}

	/**
	 * With editOnly, the remove item is filtered out by its title resource; otherwise the shared
	 * array itself is returned.
	 */
	private ActionItem[] prepareActionItems(boolean editOnly) {
		if (editOnly) {
			List<ActionItem> itemList = new ArrayList<>();
			for (ActionItem item : actionItemsAttribute) {
				if (item.titleResource != R.string.remove) {
					itemList.add(item);
				}
			}
			return itemList.toArray(new ActionItem[itemList.size()]);
		} else {
			return actionItemsAttribute;
		}
	}

	/**
	 * Defers to StringUtils to decide whether the alias may be used as a name in the database.
	 */
	private boolean isValidName(String name) {
		return StringUtils.isStringEligibleForDb(name);
	}

	/**
	 * Flags every failing field instead of stopping at the first one, and returns true only when
	 * all checks pass.
	 */
	private boolean validateInputs() {
		boolean error = false;
		if (mLayerName.getText().toString().isEmpty()) {
			mLayerName.setError(getString(R.string.empty_value_error));
			error = true;
		}
		if (mLayerAlias.getText().toString().isEmpty()) {
			mLayerAlias.setError(getString(R.string.empty_value_error));
			error = true;
		} else if (!isValidName(mLayerAlias.getText().toString())) {
			mLayerAlias.setError(getString(R.string.invalid_layer_name_value));
			error = true;
		} else {
			mLayerAlias.setError(null);
		}
		if (mLayerType.getText().toString().isEmpty()) {
			mLayerType.setError(getString(R.string.empty_value_error));
			error = true;
		} else {
			mLayerType.setError(null);
		}
		// The EPSG button text must start with the prefix that onEPSGPicked writes; the empty
		// error string flags the button without any message text.
		if (!mLayerEpsg.getText().toString().startsWith(EPSG_PREFIX)) {
			mLayerEpsg.setError("");
			error = true;
		}
		// For line and polygon layers, attributes of point-only types are collected into a
		// comma-separated list, e.g. "A, B" once the trailing separator is cut, and shown in a
		// dialog that blocks this save attempt.
		if (mSelectedLayerType != null && !LayerVectorType.POINT.equals(mSelectedLayerType.type)) {
			StringBuilder b = new StringBuilder();
			for (AttributeData attrData : mAttrListAdapter.getAttributes()) {
				if (LayerVectorAttributeType.isPointAttribute(attrData.type.layerVectorAttributeType)) {
					b.append(attrData.name).append(", ");
				}
			}
			if (b.length() > 0) {
				// Drops the final ", " that was appended after the last name.
				b.setLength(b.length() - 2);
				Builder builder = new Builder(this);
				builder.setMessage(
						String.format(getString(R.string.layer_editor_attribute_type_illegal), mSelectedLayerType.name, b.toString()));
				// Choosing save deletes the listed attributes and tries again; the error flag set
				// below still stops the current attempt.
				builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Save without the attributes not allowed for this layer type

						List<Integer> indexesToDelete = new ArrayList<>();
						int index = 0;
						for (AttributeData data : mAttrListAdapter.getAttributes()) {
							if (LayerVectorAttributeType.isPointAttribute(data.type.layerVectorAttributeType)) {
								indexesToDelete.add(index);
							}
							index++;
						}
						// Delete from the end so the remaining indexes stay valid
						for (int i = indexesToDelete.size() - 1; i >= 0; i--) {
							mAttrListAdapter.deleteItem(indexesToDelete.get(i).intValue());
						}

						// The retry runs validation again, and this check now passes because no
						// point-only attributes remain.
						saveDefinition();

					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				android.app.AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.show();
				error = true;
			}
		}
		return !error;
	}

	/**
	 * Queries the distinct, non-null, non-empty measure_group values in ascending order off the
	 * main thread. It then replaces the group suggestions with the first column of each row.
	 */
	public void requestLayerGroups() {

		// Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
		// default serial executor.
		new AsyncTask<Void, Void, List<String[]>>() {
			@Override
			protected java.util.List<String[]> doInBackground(Void... params) {
				try {
					GenericRawResults<String[]> results = layerVectorDao.queryBuilder().selectColumns("measure_group")
							.orderBy("measure_group", true).groupBy("measure_group").where().isNotNull("measure_group").and()
							.ne("measure_group", "").queryRaw();
					return results.getResults();
				} catch (SQLException e) {
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<String[]> result) {
				// The adapter is cleared first, so a repeated request never leaves duplicate
				// suggestions.
				mLayerGroupAdapter.clear();
				if (result != null) {
					for (int i = 0; i < result.size(); i++) {
						mLayerGroupAdapter.add(result.get(i)[0]);
					}
				}

			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Lists the given actions for one row. Edit reopens the attribute editor in modify mode, with
	 * the dictionary-only flag equal to layerEditMode. Remove asks for confirmation before
	 * deleting the row at position.
	 */
	private void showActionDialog(final ActionItem[] actionItems, final int position) {
		Builder builder = new Builder(this);

		ActionItemAdapter adapter = new ActionItemAdapter(this, Arrays.asList(actionItems), R.dimen.map_button_size_forced_small,
				null);

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Actions are matched by title resource rather than by index, because the filtered
				// array may lack the remove item.
				if (actionItems[which].titleResource == R.string.edit) {
					showAttributeEditor(mAttrListAdapter.getAttributeData(position), true, layerEditMode);
				} else if (actionItems[which].titleResource == R.string.remove) {
					new Builder(LayerEditorActivity.this).setIcon(R.drawable.ic_action_warning).setTitle(R.string.common_warning)
							.setMessage(R.string.layer_editor_attribute_remove_message)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mAttrListAdapter.deleteItem(position);

						}
					}).setNegativeButton(R.string.no, null).show();
				}
			}
		});

		android.app.AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.show();
	}

	/**
	 * Keeps the button text and mSelectedEpsg in step; e.g. 4326 is shown as EPSG:4326.
	 */
	@Override
	public void onEPSGPicked(int epsgId) {
		mLayerEpsg.setText(EPSG_PREFIX + String.valueOf(epsgId));
		this.mSelectedEpsg = epsgId;
	}

	@Override
	public void onAttributeChange(AttributeData data, AttributeData oldData, boolean cancel) {

		// On a duplicate alias or a refused change, a toast is shown and the editor reopens with
		// the user's entry so it is not lost. The reopened editor is never in dictionary-only
		// mode.
		if (attributeEditMode) {
			if (!mAttrListAdapter.modAttribute(oldData, data, cancel)) {
				Toast.makeText(this, R.string.layer_editor_attribute_duplicate_message, Toast.LENGTH_LONG).show();
				showAttributeEditor(data, attributeEditMode, false);
			}
		} else {

			if (!mAttrListAdapter.addAttribute(data)) {
				Toast.makeText(this, R.string.layer_editor_attribute_duplicate_message, Toast.LENGTH_LONG).show();
				showAttributeEditor(data, attributeEditMode, false);
			}
		}
	}

	/**
	 * Pairs a geometry type with its localized label. toString returns the label, so any text
	 * conversion of an item shows the label.
	 */
	private class LayerTypeData implements Serializable {
		public LayerVectorType type;
		public CharSequence name;

		public LayerTypeData(LayerVectorType type, CharSequence name) {
			this.type = type;
			this.name = name;
		}

		@Override
		public String toString() {
			return name.toString();
		}
	}

	/**
	 * Caches the single TextView of a dropdown row.
	 */
	public static class LayerTypeViewHolder {
		public TextView title;
	}

	/**
	 * Dropdown adapter for the fixed geometry types. Its filter returns no results and only
	 * refreshes the list, so every type stays listed whatever is typed.
	 */
	private class LayerTypeAdapter extends BaseAdapter implements Filterable {
		private List<LayerTypeData> mLayerTypes = null;
		private LayoutInflater mInflater;

		public LayerTypeAdapter() {
			mInflater = (LayoutInflater) LayerEditorActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		public void setLayerTypes(List<LayerTypeData> layerTypes) {
			this.mLayerTypes = layerTypes;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			if (mLayerTypes == null)
				return 0;
			return mLayerTypes.size();
		}

		public LayerTypeData getLayerTypeData(int position) {
			return mLayerTypes.get(position);
		}

		@Override
		public Object getItem(int position) {
			return mLayerTypes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayerTypeViewHolder holder;

			View view = convertView;

			// Rows are inflated once and then reused; the inflated root is itself the TextView
			// kept in the holder.
			if (view == null) {
				holder = new LayerTypeViewHolder();
				view = mInflater.inflate(R.layout.autocomplete_dropdown_item, null);
				holder.title = (TextView) view;
				view.setTag(holder);
			} else {
				holder = (LayerTypeViewHolder) view.getTag();
			}

			LayerTypeData module = getLayerTypeData(position);
			holder.title.setText(module.name);
			return view;
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Don't filter
					return null;
				}
			};
		}
	}

	/**
	 * Cancelling the file picker needs no action here.
	 */
	@Override
	public void onFilePickerCancel() {
	}

	/**
	 * Holds the attribute rows shown in the list, plus changedAttributes, the indexes of rows
	 * added or modified in this session. Those indexes decide what AlterTableTask writes and which
	 * rows isNewItem reports. Each mutation keeps the indexes pointing at the same rows and
	 * refreshes the list.
	 */
	private class AttributeAdapter extends BaseAdapter {
		private List<AttributeData> mAttributes = new ArrayList<>();
		private ArrayList<Integer> changedAttributes = new ArrayList<>();
		private LayoutInflater mInflater;
		/**
		 * Fixed at construction from layerEditMode; it makes modAttribute stricter.
		 */
		private final boolean editMode;

		public AttributeAdapter(boolean editMode) {
			super();
			mInflater = (LayoutInflater) LayerEditorActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			this.editMode = editMode;
		}

		public List<AttributeData> getAttributes() {
			return mAttributes;
		}

		/**
		 * Builds the rows to write by looking up each stored index, in the order in which the rows
		 * were changed.
		 */
		private List<AttributeData> getNewAttributes() {
			List<AttributeData> newAttributes = new ArrayList<>();
			for (Integer index : changedAttributes) {
				newAttributes.add(mAttributes.get(index));
			}
			return newAttributes;
		}

		public ArrayList<Integer> getChangedIds() {
			return changedAttributes;
		}

		/**
		 * Removes the row and its index, then shifts every later index down by one. For example,
		 * with changed [1, 3, 4], deleting position 3 leaves [1, 3].
		 */
		public void deleteItem(int position) {
			mAttributes.remove(position);
			// Integer.valueOf makes this remove the matching value, not the element at that
			// position.
			changedAttributes.remove(Integer.valueOf(position));
			for (int i = 0; i < changedAttributes.size(); i++) {
				int index = changedAttributes.get(i);
				if (index > position) {
					changedAttributes.set(i, index - 1);
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Adopts the caller's list itself, so later edits change that same list object.
		 */
		public void setAttributes(List<AttributeData> attributes) {
			this.mAttributes = attributes;
			notifyDataSetChanged();
		}

		/**
		 * Appends to the current indexes rather than replacing them.
		 */
		public void setChangedIds(List<Integer> changedIds) {
			changedAttributes.addAll(changedIds);
			notifyDataSetChanged();
		}

		/**
		 * Refuses an alias that is already present, ignoring case, e.g. Height against height.
		 * Otherwise it appends the row and records its new last index.
		 */
		public boolean addAttribute(AttributeData data) {
			String alias = data.alias.toString();
			for (int i = 0; i < mAttributes.size(); i++) {
				if (mAttributes.get(i).alias.toString().equalsIgnoreCase(alias)) {
					return false;
				}
			}
			mAttributes.add(data);
			changedAttributes.add(mAttributes.size() - 1);
			notifyDataSetChanged();
			return true;
		}

		/**
		 * Finds the rows whose aliases match the old and the new alias, ignoring case; when
		 * several rows match, the last one wins.
		 */
		public boolean modAttribute(AttributeData olddata, AttributeData data, boolean cancel) {
			String oldAlias = olddata.alias.toString();
			String newAlias = data.alias.toString();
			int oldIdx = -1;
			int newIdx = -1;
			for (int i = 0; i < mAttributes.size(); i++) {
				if (mAttributes.get(i).alias.toString().equalsIgnoreCase(oldAlias)) {
					oldIdx = i;
				}
				if (mAttributes.get(i).alias.toString().equalsIgnoreCase(newAlias)) {
					newIdx = i;
				}
			}
			// In edit mode the alias must stay the same, meaning both indexes are equal, and
			// cancel must be true; otherwise the change is refused.
			if (editMode) {
				if (oldIdx != newIdx || !cancel) {
					return false;
				}
				mAttributes.remove(oldIdx);
				mAttributes.add(oldIdx, data);
				changedAttributes.add(Integer.valueOf(oldIdx));
			} else {
				// In create mode a change is refused only when the new alias lands on another
				// existing row or the old row is missing. For example, renaming a to b with b
				// absent gives oldIdx 0 and newIdx -1, and the change is accepted.
				if (oldIdx != newIdx && (oldIdx == -1 || newIdx != -1)) {
					return false;
				}
				mAttributes.remove(oldIdx);
				mAttributes.add(oldIdx, data);
				// The replaced row's index is recorded, so the modification counts as a change
				// when saving.
				changedAttributes.add(Integer.valueOf(oldIdx));
			}
			notifyDataSetChanged();
			return true;
		}

		@Override
		public int getCount() {
			return mAttributes.size();
		}

		public AttributeData getAttributeData(int position) {
			return (AttributeData) getItem(position);
		}

		@Override
		public Object getItem(int position) {
			return mAttributes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A row counts as new when its index is listed as changed, which includes modified rows
		 * that were loaded from the layer.
		 */
		public boolean isNewItem(int position) {
			for (Integer idx : changedAttributes) {
				if (position == idx) {
					return true;
				}
			}
			return false;
		}

		/**
		 * String and dictionary rows are the ones that onItemClick keeps from removal when they
		 * already existed.
		 */
		public boolean isStringAttribute(int position) {
			return LayerVectorAttributeType.STRING.equals(getAttributeData(position).type.layerVectorAttributeType)
					|| LayerVectorAttributeType.DICTIONARY.equals(getAttributeData(position).type.layerVectorAttributeType);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AttributeViewHolder holder;

			View view = convertView;

			if (view == null) {
				holder = new AttributeViewHolder();
				view = mInflater.inflate(R.layout.activity_layer_editor_attributes_row, null);
				holder.name = ((TextView) view.findViewById(R.id.layer_editor_attribute_name));
				holder.alias = ((TextView) view.findViewById(R.id.layer_editor_attribute_alias));
				holder.type = ((MarqueeTextView) view.findViewById(R.id.layer_editor_attribute_type));
				holder.length = ((TextView) view.findViewById(R.id.layer_editor_attribute_length));
				holder.required = ((TextView) view.findViewById(R.id.layer_editor_attribute_required));
				holder.values = (MarqueeTextView) view.findViewById(R.id.layer_editor_attribute_values);

				view.setTag(holder);
			} else {
				holder = (AttributeViewHolder) convertView.getTag();
			}

			AttributeData data = getAttributeData(position);
			StringBuilder builder = new StringBuilder();
			// The values cell shows at most the first 100 dictionary values joined by ", ". For
			// example, three values a, b and c give "a, b, c", with no trailing separator.
			if (data.values != null) {
				int length = data.values.size();
				if (length > 100) {
					length = 100;
				}

				for (int i = 0; i < length; i++) {

					builder.append(data.values.get(i));
					if (i < length - 1) {
						builder.append(", ");
					}
				}
			}

			holder.name.setText(data.name);
			holder.alias.setText(data.alias);
			holder.type.setText(data.type.name);
			// A length of 0, as used for geometry attributes, leaves the cell blank.
			holder.length.setText((data.length != 0 ? String.valueOf(data.length) : null));
			holder.required.setText(getString(data.required ? R.string.yes : R.string.no));
			holder.values.setText(builder.toString());

			return view;
		}

	}

	/**
	 * Caches the six cells of an attribute row, so reuse skips the findViewById lookups.
	 */
	private static class AttributeViewHolder {

		public TextView name;
		public TextView alias;
		public MarqueeTextView type;
		public TextView length;
		public TextView required;
		public MarqueeTextView values;
	}

	/**
	 * Snapshot of the create form passed to CreateTableTask, so the background work never reads
	 * views.
	 */
	private class LayerDef {

		public final String layerName;
		public final String dataTableName;
		public final String groupName;
		public final LayerVectorType layerType;
		/**
		 * EPSG code passed unchanged to setCrs and to createGeometryTable.
		 */
		public final Integer mSelectedEpsg;
		public final List<AttributeData> attributesData;

		public LayerDef(String layerName, String dataTableName, String groupName, Integer selectedEpsg,
				List<AttributeData> attributesData, LayerVectorType layerType) {
			super();
			this.layerName = layerName;
			this.dataTableName = dataTableName;
			this.groupName = groupName;
			mSelectedEpsg = selectedEpsg;
			this.attributesData = attributesData;
			this.layerType = layerType;
		}

	}

	/**
	 * Snapshot for AlterTableTask: the map layer id, the possibly renamed name, and only the
	 * changed attribute rows.
	 */
	private class AlterDefParams {

		public final int layerId;
		public final String layerName;
		public final List<AttributeData> newAttributes;

		public AlterDefParams(int layerId, String layerName, List<AttributeData> newAttributes) {
			super();
			this.layerId = layerId;
			this.newAttributes = newAttributes;
			this.layerName = layerName;
		}
	}

	/**
	 * Outcome shared by both tasks; each onPostExecute maps it to closing the screen, a toast or a
	 * warning dialog.
	 */
	private enum CreateTableResult {
		SUCCESS, TABLE_ALREADY_EXISTS, FAILED, NO_CHANGES;
	}

	/**
	 * Static, with an activity field that setActivity replaces after recreation. onPreExecute
	 * shows a non-cancelable progress fragment, doInBackground writes the layer, and onPostExecute
	 * removes the progress and closes the screen on success.
	 */
	private static class CreateTableTask extends AsyncTask<LayerDef, Void, CreateTableResult>
			implements AsyncTaskConfigChange {

		private LayerEditorActivity activity;

		public CreateTableTask(LayerEditorActivity activity) {
			this.activity = activity;
		}

		@Override
		protected CreateTableResult doInBackground(final LayerDef... params) {

			final LayerDef layerDef = params[0];
			// Orientation is locked while the write runs, and onPostExecute unlocks it.
			ScreenOrientationHelper.lockScreenOrientation(activity);
			CreateTableResult result = CreateTableResult.SUCCESS;
			try {
				final Dao<LayerVector, Integer> layerVectorDao = activity.getHelper()
						.getDaoFor(LayerVector.class);
				final Dao<LayerVectorAttribute, Integer> layerVectorAttrDao = activity.getHelper()
						.getDaoFor(LayerVectorAttribute.class);
				final Dao<MapLayer, Integer> mapLayerDao = activity.getHelper().getDaoFor(MapLayer.class);
				QueryBuilder<LayerVector, Integer> queryBuilder = layerVectorDao.queryBuilder();

				// An existing layer vector with exactly the same data table name blocks creation,
				// and the task reports TABLE_ALREADY_EXISTS without writing anything.
				LayerVector lv = queryBuilder.where()
						.eq("data_table_name", layerDef.dataTableName).queryForFirst();
				if (lv != null) {
					result = CreateTableResult.TABLE_ALREADY_EXISTS;
				} else {
					// All inserts are grouped in one ORMLite callBatchTasks call, which covers the
					// layer vector, the attributes, the dictionary, the layer and the map layer.
					mapLayerDao.callBatchTasks(new Callable<Boolean>() {

						@Override
						public Boolean call() throws Exception {
							try {
								LayerVector layerVector = new LayerVector();
								layerVector.setDataTableName(layerDef.dataTableName);
								layerVector.setEditable(true);
								layerVector.setMeasureGroup(layerDef.groupName);
								layerVector.setCrs(layerDef.mSelectedEpsg);
								switch (layerDef.layerType) {
								case POINT:
									layerVector.setType(LayerVectorType.POINT.toString());
									break;
								case LINE:
									layerVector.setType(LayerVectorType.LINE.toString());
									break;
								case POLYGON:
									layerVector.setType(LayerVectorType.POLYGON.toString());
									break;
								default:
									break;
								}

								// The layer vector is created first, so its id exists before the
								// attributes and the corresponding layer refer to it.
								layerVectorDao.create(layerVector);

								Layer layer = layerVector.createCorespondingLayer(activity.getHelper(),
										layerDef.layerName);

								if (layerDef.attributesData != null && layerDef.attributesData.size() > 0) {
									// Order keys start at 1 and follow the list order, so user
									// attributes come before the general and geometry entries
									// added by addGeneralAttributes.
									int orderKey = 1;

									for (AttributeData data : layerDef.attributesData) {
										// General data
										String name = data.name.toString();
										String alias = data.alias.toString();

										LayerVectorAttribute attr = new LayerVectorAttribute();
										attr.setLayerVector(layerVector);
										attr.setName(name);

										// Types with a constant default type take their default
										// length instead of the form value.
										if (data.type.layerVectorAttributeType.hasConstansDefaultType()) {
											attr.setLength(LayerVectorAttributeValue
													.getAttributeDefaultLength(data.type.layerVectorAttributeType));
										} else {
											attr.setLength(data.length);
										}

										// The alias typed in the form becomes the column name, and
										// the display name is stored separately.
										attr.setColumnName(alias);
										attr.setType(data.type.layerVectorAttributeType.toString());

										attr.setOrderKey(orderKey++);
										attr.setRequired(data.required);
										attr.setVisible(data.type.layerVectorAttributeType.visible);

										// String and dictionary attributes keep the form's length,
										// replacing the value set above. The attribute row is
										// created before its dictionary collection is assigned,
										// and the entries are numbered from 1.
										if (data.type.layerVectorAttributeType == LayerVectorAttributeType.STRING
												|| data.type.layerVectorAttributeType == LayerVectorAttributeType.DICTIONARY) { // DICTIONARY + STRING
											attr.setLength(data.length);
											layerVectorAttrDao.create(attr);
											if (data.values != null && data.values.size() > 0) {
												layerVectorAttrDao.assignEmptyForeignCollection(attr, "dictionary");
												ForeignCollection<LayerVectorAttributeDict> dictionary = attr.getDictionary();
												int dictOrder = 1;
												for (String value : data.values) {
													LayerVectorAttributeDict dict = new LayerVectorAttributeDict();
													dict.setLayerVectorAttribute(attr);
													dict.setValue(value);
													dict.setOrderKey(dictOrder++);
													dictionary.add(dict);
												}
											}
										} else {
											layerVectorAttrDao.create(attr);
										}
									}
								}
								// create MapLayer with Style
								Style style = SldHelper.createSimpleStyleForLayer(layerDef.layerType,
										activity.getHelper());
								MapLayer mapLayer = new MapLayer();
								mapLayer.setLayer(layer);
								mapLayer.setName(layerDef.layerName);
								mapLayer.setStyle(style);
								mapLayer.setOpacity(100);// default 100%
								mapLayer.setVisible(true);// default visible
								// QueryHelper prepares the measurement order keys before the new
								// map layer is given order key 1.
								QueryHelper.prepareFirstOrderKeyForMeasurements(activity.getHelper());
								mapLayer.setOrderKey(1);

								mapLayerDao.create(mapLayer);

								// The geometry table is created last, after every metadata row,
								// from the table name, the EPSG code and the full attribute list.
								AMLDatabase.getInstance().createGeometryTable(layerDef.dataTableName, layerDef.mSelectedEpsg,
										layerDef.attributesData);

							} catch (SQLException e) {
								throw new RuntimeException("Database query error", e);
							}
							return true;
						}
					});
				}
			} catch (Exception e) {
				throw new RuntimeException("Callable call error", e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(LayerEditorActivity.CreateTableResult result) {

			// Removes the progress fragment by tag; commitAllowingStateLoss does not throw if the
			// activity state has already been saved.
			FragmentManager fragmentManager = activity.getFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			DialogFragment alertDialog = (DialogFragment) fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
			if (alertDialog != null) {
				ft.remove(alertDialog);//remove old progress
			}
			ft.commitAllowingStateLoss();
			ScreenOrientationHelper.unlockScreenOrientation(activity);

			// Success returns RESULT_OK and closes the screen, while a duplicate table name shows
			// a toast and keeps the form open for another alias.
			if (CreateTableResult.SUCCESS.equals(result)) {
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			} else if (CreateTableResult.TABLE_ALREADY_EXISTS.equals(result)) {
				Toast.makeText(activity, R.string.layer_editor_create_layer_name_duplicate, Toast.LENGTH_LONG).show();
			} else if (CreateTableResult.FAILED.equals(result)) {
				Toast.makeText(activity, R.string.layer_editor_create_layer_failed, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {

			// Replaces any earlier progress fragment under the same tag, so repeated saves show
			// only one dialog.
			ProgressInfoDialogFragment progress = new ProgressInfoDialogFragment();
			progress.setCancelable(false);
			progress.setProgressInfo(activity.getString(R.string.layer_editor_create_layer_in_progress));
			FragmentManager fragmentManager = activity.getFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			Fragment alertDialog = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
			if (alertDialog != null) {
				ft.remove(alertDialog);//remove old progress
			}
			ft.add(progress, ProgressInfoDialogFragment.TAG);
			ft.commitAllowingStateLoss();

			super.onPreExecute();
		}

		@Override
		public void setActivity(LayerEditorActivity activity) {
			this.activity = activity;

		}
	}

	/**
	 * Applies edits to an existing layer. It renames the map layer and the layer if the name
	 * changed. Then, for each changed attribute, it replaces any stored attribute with the same
	 * column name, adds a data column if one is missing, and recreates the dictionary entries.
	 */
	private static class AlterTableTask extends AsyncTask<AlterDefParams, Void, CreateTableResult>
			implements AsyncTaskConfigChange {

		private LayerEditorActivity activity;

		public AlterTableTask(LayerEditorActivity activity) {
			this.activity = activity;
		}

		@Override
		protected CreateTableResult doInBackground(AlterDefParams... params) {
			final AlterDefParams alterDefParams = params[0];
			ScreenOrientationHelper.lockScreenOrientation(activity);
			CreateTableResult result = CreateTableResult.SUCCESS;
			try {
				final Dao<LayerVectorAttribute, Integer> layerVectorAttrDao = activity.getHelper()
						.getDaoFor(LayerVectorAttribute.class);
				Dao<MapLayer, Integer> mapLayerDao = activity.getHelper().getDaoFor(MapLayer.class);
				MapLayer mapLayer = mapLayerDao.queryForId(alterDefParams.layerId);

				// Both the map_layer row and the layer row are renamed with raw updates, keyed by
				// the map layer id and by the layer's own id.
				if (!mapLayer.getName().equals(alterDefParams.layerName)) {
					mapLayerDao.updateRaw("UPDATE map_layer SET name = ? WHERE id = ?", alterDefParams.layerName,
							String.valueOf(alterDefParams.layerId));
					mapLayerDao.updateRaw("UPDATE layer SET name = ? WHERE id = ?", alterDefParams.layerName,
							String.valueOf(mapLayer.getLayer().getId()));
				}
				// With no changed attributes, the result depends only on the name. mapLayer still
				// holds the name read before the update, so a match means NO_CHANGES and a rename
				// means SUCCESS.
				if (alterDefParams.newAttributes == null || alterDefParams.newAttributes.size() == 0) {

					if (mapLayer.getName().equals(alterDefParams.layerName)) {
						return CreateTableResult.NO_CHANGES;
					} else {
						return CreateTableResult.SUCCESS;
					}
				}

				Layer layer = mapLayer.getLayer();

				QueryHelper.getLayerData(activity.getHelper(), layer);

				final LayerVector layerVector = (LayerVector) layer.getData();

				// Finds the highest order key among the layer's attributes; new attributes are
				// numbered after it. For example, with a maximum of 7, two new attributes get 8
				// and 9.
				LayerVectorAttribute lastAttr = layerVectorAttrDao.queryBuilder().orderBy("order_key", false)
						.where().eq("layer_vector_id", layerVector.getId()).queryForFirst();

				int oldOrderNum = lastAttr.getOrderKey();
				for (AttributeData data : alterDefParams.newAttributes) {
					// Looks up an existing attribute by column name, ignoring case, through a raw
					// query whose columns are mapped by position into a LayerVectorAttribute.
					LayerVectorAttribute attr = layerVectorAttrDao.queryRaw(
							"SELECT id, layer_vector_id, name, column_name, type, length, order_key, visible, required, searchable FROM layer_vector_attribute WHERE layer_vector_id =? AND column_name =? COLLATE NOCASE",
							new RawRowMapper<LayerVectorAttribute>() {
								@Override
								public LayerVectorAttribute mapRow(String columnNames[], String resultColumns[]) {
									LayerVectorAttribute attr = new LayerVectorAttribute();
									attr.setId(ParseHelper.parseInt(resultColumns[0]));
									attr.setLayerVector(layerVector);
									attr.setName(resultColumns[2]);
									attr.setColumnName(resultColumns[3]);
									attr.setType(resultColumns[4]);
									attr.setLength(ParseHelper.parseInt(resultColumns[5]));
									attr.setOrderKey(ParseHelper.parseInt(resultColumns[6]));
									attr.setVisible(ParseHelper.parseBoolean(resultColumns[7]));
									attr.setRequired(ParseHelper.parseBoolean(resultColumns[8]));
									attr.setSearchable(ParseHelper.parseBoolean(resultColumns[9]));
									return attr;
								}
							}, String.valueOf(layerVector.getId()), data.alias.toString()).getFirstResult();
					int orderNum = -1;
					// A matched attribute keeps its order key; its dictionary rows and the
					// attribute row itself are deleted here and written again below.
					if (attr != null) {
						orderNum = attr.getOrderKey();

						Dao<LayerVectorAttributeDict, Integer> layerVectorAttrDictDao = activity.getHelper()
								.getDaoFor(LayerVectorAttributeDict.class);
						List<LayerVectorAttributeDict> attrList = layerVectorAttrDictDao.queryBuilder().where()
								.eq("layer_vector_attribute_id", attr.getId()).query();
						if (attrList != null) {
							layerVectorAttrDictDao.delete(attrList);
						}
						layerVectorAttrDao.delete(attr);
					}

					LayerVectorAttribute newAttr = new LayerVectorAttribute();
					newAttr.setLayerVector(layerVector);

					newAttr.setName(data.name.toString());
					newAttr.setColumnName(data.alias.toString());
					newAttr.setType(data.type.layerVectorAttributeType.toString());
					newAttr.setRequired(data.required);

					// Only attributes that were not found above take the next number after the
					// running maximum.
					if (orderNum == -1) {
						orderNum = oldOrderNum + 1;
						oldOrderNum = orderNum;
					}
					newAttr.setOrderKey(orderNum);
					// Every attribute written here is made visible.
					newAttr.setVisible(true);
					AMLDatabase instance = AMLDatabase.getInstance();

					// The data table column is added only when it is absent, so a modified
					// attribute keeps its existing column and stored values.
					if (!instance.column_exists_in_table(layerVector.getDataTableName(), newAttr.getColumnName())) {
						instance.add_column_to_table(layerVector.getDataTableName(), newAttr.getColumnName(),
								LayerVectorAttributeValue.getAttributeDbType(data.type.layerVectorAttributeType, false));
					}

					// Length follows the same rule as in creation: the default for constant-type
					// attributes, otherwise the form value.
					if (data.type.layerVectorAttributeType.hasConstansDefaultType()) {
						newAttr.setLength(LayerVectorAttributeValue.getAttributeDefaultLength(data.type.layerVectorAttributeType));
					} else {
						newAttr.setLength(data.length);
					}

					// Dictionary entries are renumbered from 1 in the order given by the form.
					if (data.type.layerVectorAttributeType == LayerVectorAttributeType.STRING
							|| data.type.layerVectorAttributeType == LayerVectorAttributeType.DICTIONARY) {
						layerVectorAttrDao.create(newAttr);
						if (data.values != null && data.values.size() > 0) {
							layerVectorAttrDao.assignEmptyForeignCollection(newAttr, "dictionary");
							ForeignCollection<LayerVectorAttributeDict> dictionary = newAttr.getDictionary();
							int dictOrder = 1;
							for (String value : data.values) {
								LayerVectorAttributeDict dict = new LayerVectorAttributeDict();
								dict.setLayerVectorAttribute(newAttr);
								dict.setValue(value);
								dict.setOrderKey(dictOrder++);
								dictionary.add(dict);
							}
						}
					} else {
						layerVectorAttrDao.create(newAttr);
					}
				}

			} catch (SQLException e) {
				e.printStackTrace();
				// A database error becomes FAILED, which onPostExecute shows in a warning dialog
				// while the form stays open.
				result = CreateTableResult.FAILED;
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
				result = CreateTableResult.FAILED;
			}
			return result;
		}

		@Override
		protected void onPostExecute(LayerEditorActivity.CreateTableResult result) {
			FragmentManager fragmentManager = activity.getFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			Fragment alertDialog = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
			if (alertDialog != null) {
				ft.remove(alertDialog);//remove old progress
			}
			ft.commitAllowingStateLoss();
			ScreenOrientationHelper.unlockScreenOrientation(activity);

			// Unlike creation, NO_CHANGES also returns RESULT_OK and closes the screen, after a
			// short toast.
			if (CreateTableResult.SUCCESS.equals(result)) {
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			} else if (CreateTableResult.FAILED.equals(result)) {
				new Builder(activity).setTitle(R.string.common_warning).setIcon(R.drawable.ic_action_warning)//
						.setMessage(activity.getString(R.string.layer_editor_create_layer_failed))//
						.setNeutralButton(android.R.string.ok, null)
						.show();
			} else if (CreateTableResult.NO_CHANGES.equals(result)) {
				Toast.makeText(activity, R.string.layer_editor_alter_layer_no_changes, Toast.LENGTH_SHORT).show();
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {

			// Uses the same progress handling as CreateTableTask, with the update message.
			ProgressInfoDialogFragment progress = new ProgressInfoDialogFragment();
			progress.setCancelable(false);
			progress.setProgressInfo(activity.getString(R.string.layer_editor_update_layer_in_progress));
			FragmentManager fragmentManager = activity.getFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			Fragment alertDialog = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
			if (alertDialog != null) {
				ft.remove(alertDialog);//remove old progress
			}
			ft.add(progress, ProgressInfoDialogFragment.TAG);
			ft.commitAllowingStateLoss();
			super.onPreExecute();
		}

		@Override
		public void setActivity(LayerEditorActivity activity) {
			this.activity = activity;

		}

	}

	/**
	 * Indicates that class is used by Layer editor activity and manage it's own creation / destruction / configuration change in LayerEditorActivity
	 */
	public interface AsyncTaskConfigChange {
		/**
		 * Called with the recreated activity, so the later progress and result callbacks use a
		 * live instance.
		 */
		void setActivity(LayerEditorActivity activity);
	}

	/**
	 * Returns false in this class, so the EPSG button stays disabled; a subclass can override this
	 * to allow picking a code.
	 */
	protected boolean isEpsgChangePossible() {
		return false;
	}
}
