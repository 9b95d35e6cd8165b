/*
 * Form for one survey layer attribute that reports the result to its host activity. onCreateView
 * fills the type spinner, reads the attribute to edit from the arguments and loads its values into
 * the fields. The dictionary values live in currentValues, which AttributeDictionaryDialog
 * replaces through onAttributeValuesChange and which onSaveInstanceState keeps across recreation.
 * OK checks the fields in readForm and sends the new and old AttributeData to the listener; Cancel
 * sends the old data back marked as cancelled.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Edits one attribute of a survey layer: its name, type, maximum length, whether it is required
 * and, for a dictionary, its values. The host activity must implement OnAttributeChangeListener;
 * arguments: "attributeValuesKey" (the AttributeData to edit, absent for a new one) and
 * "dictOnlyModeKey" (only the dictionary values may change). It must be shown under its simple
 * class name as tag, so that AttributeDictionaryDialog finds it.
 */
public class AttributeEditorDialog extends DialogFragment implements View.OnClickListener,
		AttributeDictionaryDialog.OnAttributeValuesChangeListener {

	public static final String ATTRIBUTE_VALUES_KEY = "attributeValuesKey";
	public static final String DICT_ONLY_MODE_KEY = "dictOnlyModeKey";
	private static final String CURRENT_VALUES_KEY = "currentValuesKey";
	/**
	 * Used as the length of a new attribute, and wherever the typed length cannot be read as a
	 * positive number.
	 */
	public static final int DEFAULT_LENGTH = 255;

	/** Types a user may give an attribute. */
	private static final LayerVectorAttributeType[] USER_TYPES = {
			LayerVectorAttributeType.STRING, LayerVectorAttributeType.INTEGER, LayerVectorAttributeType.DOUBLE,
			LayerVectorAttributeType.DATE, LayerVectorAttributeType.TIME, LayerVectorAttributeType.DICTIONARY,
			LayerVectorAttributeType.AUTONUMBER, LayerVectorAttributeType.PHOTO, LayerVectorAttributeType.MOVIE,
			LayerVectorAttributeType.RECORD };

	/**
	 * OK sends (new, old, false), passing the new data as the old one too when an attribute is
	 * being created; Cancel sends (old, old, true) only when an existing attribute was being
	 * edited.
	 */
	public interface OnAttributeChangeListener {
		/**
		 * @param cancel true when the user left without changes (data then equals oldData)
		 */
		void onAttributeChange(AttributeData data, AttributeData oldData, boolean cancel);
	}

	/**
	 * An attribute type with the name it is shown under.
	 */
	public static class LayerVectorAttributeTypeData implements Serializable, Parcelable {
		private static final long serialVersionUID = 1L;
		public final LayerVectorAttributeType layerVectorAttributeType;
		public final String name;

		public LayerVectorAttributeTypeData(LayerVectorAttributeType layerVectorAttributeType, String name) {
			this.layerVectorAttributeType = layerVectorAttributeType;
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The type goes first as its enum name, then the display name; createFromParcel must
			// read them in the same order.
			dest.writeString(layerVectorAttributeType.name());
			dest.writeString(name);
		}

		public static final Creator<LayerVectorAttributeTypeData> CREATOR = new Creator<LayerVectorAttributeTypeData>() {
			@Override
			public LayerVectorAttributeTypeData createFromParcel(Parcel in) {
				// Java evaluates arguments left to right, so the first readString gives the type
				// name and the second gives the display name.
				return new LayerVectorAttributeTypeData(LayerVectorAttributeType.valueOf(in.readString()), in.readString());
			}

			@Override
			public LayerVectorAttributeTypeData[] newArray(int size) {
				return new LayerVectorAttributeTypeData[size];
			}
		};
	}

	/**
	 * One attribute: its shown name, its column name (alias), type, maximum length, dictionary
	 * values and whether a value is required.
	 */
	public static class AttributeData implements Serializable, Parcelable {
		private static final long serialVersionUID = 1L;
		public final String name;
		public final String alias;
		public final LayerVectorAttributeTypeData type;
		public final int length;
		public final List<String> values;
		public final boolean required;

		public AttributeData(String name, String alias, LayerVectorAttributeTypeData type, int length,
				List<String> values, boolean required) {
			this.name = name;
			this.alias = alias;
			this.type = type;
			this.length = length;
			// The list is copied, so the caller can change its own list afterwards without
			// changing this attribute; null becomes an empty list.
			this.values = values == null ? new ArrayList<String>() : new ArrayList<String>(values);
			this.required = required;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			dest.writeString(alias);
			// The nested type is written as a Parcelable and read back with its own class's
			// loader.
			dest.writeParcelable(type, flags);
			dest.writeInt(length);
			dest.writeStringList(values);
			// The boolean is stored as 1 or 0, and it reads back as true only for 1.
			dest.writeInt(required ? 1 : 0);
		}

		public static final Creator<AttributeData> CREATOR = new Creator<AttributeData>() {
			@Override
			public AttributeData createFromParcel(Parcel in) {
				String name = in.readString();
				String alias = in.readString();
				LayerVectorAttributeTypeData type = in.readParcelable(LayerVectorAttributeTypeData.class.getClassLoader());
				int length = in.readInt();
				List<String> values = new ArrayList<String>();
				// readStringList fills the list it is given, so the list is created first.
				in.readStringList(values);
				boolean required = in.readInt() == 1;
				return new AttributeData(name, alias, type, length, values, required);
			}

			@Override
			public AttributeData[] newArray(int size) {
				return new AttributeData[size];
			}
		};
	}

	/**
	 * Set in onAttach and cleared in onDetach; while it is null, OK and Cancel report to no one.
	 */
	private OnAttributeChangeListener listener;
	/**
	 * The attribute being edited, taken from the arguments; null while a new one is created.
	 */
	private AttributeData oldData;
	private boolean dictOnlyMode;
	/**
	 * Working copy of the dictionary values, replaced only by the dictionary dialog or on restore,
	 * and saved across recreation.
	 */
	private ArrayList<String> currentValues = new ArrayList<String>();
	private EditText nameEdit;
	private Spinner typeSpinner;
	private EditText lengthEdit;
	private CheckBox requiredCheck;
	private Button dictionaryButton;
	private TextView valuesText;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host is checked on attach, so a wrong host fails before any view is built.
		if (activity instanceof OnAttributeChangeListener) {
			listener = (OnAttributeChangeListener) activity;
		} else {
			throw new IllegalStateException(activity + " must implement " + OnAttributeChangeListener.class.getSimpleName());
		}
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getDialog is null when the fragment is shown embedded, so the title is set only when it
		// runs as a dialog.
		if (getDialog() != null) {
			getDialog().setTitle(R.string.attribute_editor_title);
		}
		View view = inflater.inflate(R.layout.dialog_attribute_editor, container, false);
		nameEdit = (EditText) view.findViewById(R.id.attribute_editor_name);
		typeSpinner = (Spinner) view.findViewById(R.id.attribute_editor_type);
		lengthEdit = (EditText) view.findViewById(R.id.attribute_editor_length);
		requiredCheck = (CheckBox) view.findViewById(R.id.attribute_editor_required);
		dictionaryButton = (Button) view.findViewById(R.id.attribute_editor_dictionary);
		valuesText = (TextView) view.findViewById(R.id.attribute_editor_values);
		view.findViewById(R.id.ok).setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);
		dictionaryButton.setOnClickListener(this);

		// Display names are looked up each time the view is built, so they follow the current
		// locale.
		final List<LayerVectorAttributeTypeData> types = new ArrayList<LayerVectorAttributeTypeData>();
		for (LayerVectorAttributeType t : USER_TYPES) {
			types.add(new LayerVectorAttributeTypeData(t, typeName(t)));
		}
		Bundle args = getArguments();
		oldData = args == null ? null : (AttributeData) args.getParcelable(ATTRIBUTE_VALUES_KEY);
		dictOnlyMode = args != null && args.getBoolean(DICT_ONLY_MODE_KEY, false);
		// When the edited attribute has a type a user may not pick, that type is appended so the
		// spinner can still show and keep it; indexOfType would otherwise return -1.
		if (oldData != null && indexOfType(types, oldData.type.layerVectorAttributeType) < 0) {
			types.add(oldData.type);
		}
		ArrayAdapter<LayerVectorAttributeTypeData> typeAdapter = new ArrayAdapter<LayerVectorAttributeTypeData>(
				getActivity(), android.R.layout.simple_spinner_item, types);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				updateDictionaryViews();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Values come from the saved state first, then from the edited attribute; a new attribute
		// starts with an empty list.
		if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_VALUES_KEY)) {
			currentValues = savedInstanceState.getStringArrayList(CURRENT_VALUES_KEY);
		} else if (oldData != null) {
			currentValues = new ArrayList<String>(oldData.values);
		}
		// Fields are filled only on first creation; after recreation the widgets keep the state
		// they restore themselves.
		if (oldData != null && savedInstanceState == null) {
			nameEdit.setText(oldData.name);
			typeSpinner.setSelection(indexOfType(types, oldData.type.layerVectorAttributeType));
			lengthEdit.setText(String.valueOf(oldData.length));
			requiredCheck.setChecked(oldData.required);
		} else if (savedInstanceState == null) {
			// For a new attribute the length field starts at 255 and the other fields stay empty.
			lengthEdit.setText(String.valueOf(DEFAULT_LENGTH));
		}
		// Dictionary-only mode locks the other fields, and readForm then keeps the old alias.
		if (dictOnlyMode) {
			nameEdit.setEnabled(false);
			typeSpinner.setEnabled(false);
			lengthEdit.setEnabled(false);
			requiredCheck.setEnabled(false);
		}
		// Sets the dictionary views right away instead of waiting for the spinner callback.
		updateDictionaryViews();
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved every time, so after recreation even an empty list takes precedence over
		// oldData.values.
		outState.putStringArrayList(CURRENT_VALUES_KEY, currentValues);
	}

	/**
	 * Linear search by enum value; returns -1 when the type is not in the list.
	 */
	private static int indexOfType(List<LayerVectorAttributeTypeData> types, LayerVectorAttributeType type) {
		for (int i = 0; i < types.size(); i++) {
			if (types.get(i).layerVectorAttributeType == type) {
				return i;
			}
		}
		return -1;
	}

	private String typeName(LayerVectorAttributeType type) {
		// For DICTIONARY this looks up the string "attribute_type_dictionary"; Locale.ENGLISH
		// keeps the lower-casing the same in every device language, and a missing string shows the
		// enum name.
		String key = "attribute_type_" + type.name().toLowerCase(java.util.Locale.ENGLISH);
		int id = getResources().getIdentifier(key, "string", getActivity().getPackageName());
		return id == 0 ? type.name() : getString(id);
	}

	private LayerVectorAttributeTypeData selectedType() {
		// Null when the spinner has no selection, which updateDictionaryViews checks for.
		return (LayerVectorAttributeTypeData) typeSpinner.getSelectedItem();
	}

	private void updateDictionaryViews() {
		// The button and the value list show only for the DICTIONARY type; the text is the values
		// joined with ", ", so ["oak", "pine"] reads "oak, pine".
		boolean isDictionary = selectedType() != null
				&& selectedType().layerVectorAttributeType == LayerVectorAttributeType.DICTIONARY;
		dictionaryButton.setVisibility(isDictionary ? View.VISIBLE : View.GONE);
		valuesText.setVisibility(isDictionary ? View.VISIBLE : View.GONE);
		valuesText.setText(TextUtils.join(", ", currentValues));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			AttributeData data = readForm();
			// A form that fails the checks gives null, so the dialog stays open with the error
			// shown.
			if (data != null && listener != null) {
				listener.onAttributeChange(data, oldData == null ? data : oldData, false);
				dismiss();
			}
		} else if (v.getId() == R.id.cancel) {
			if (listener != null && oldData != null) {
				listener.onAttributeChange(oldData, oldData, true);
			}
			// Cancel always closes the dialog; for a new attribute it closes without any callback.
			dismiss();
		} else if (v.getId() == R.id.attribute_editor_dictionary) {
			showDictionary();
		}
	}

	private void showDictionary() {
		AttributeDictionaryDialog dialog = new AttributeDictionaryDialog();
		Bundle args = new Bundle();
		// Passes the typed length when it is readable and positive, otherwise 255.
		args.putInt(AttributeDictionaryDialog.ATTRIBUTE_LENGTH_KEY, readLength());
		args.putBoolean(AttributeDictionaryDialog.ATTRIBUTE_TYPE_DICTIONARY, true);
		dialog.setArguments(args);
		// Passes the current list; the edited list comes back through onAttributeValuesChange.
		dialog.setDictionaryList(currentValues);
		dialog.show(getFragmentManager(), AttributeDictionaryDialog.class.getSimpleName());
	}

	private int readLength() {
		try {
			int length = Integer.parseInt(lengthEdit.getText().toString().trim());
			// "abc", "0" and "-5" all give 255 here, while readForm rejects the same input.
			return length > 0 ? length : DEFAULT_LENGTH;
		} catch (NumberFormatException e) {
			return DEFAULT_LENGTH;
		}
	}

	/**
	 * The attribute as entered, or null (with the error shown) when the form is not valid.
	 */
	private AttributeData readForm() {
		String name = nameEdit.getText().toString().trim();
		// The name is trimmed first, so a name of only spaces counts as empty.
		if (name.isEmpty()) {
			nameEdit.setError(getString(R.string.empty_value_error));
			return null;
		}
		int length;
		try {
			length = Integer.parseInt(lengthEdit.getText().toString().trim());
		} catch (NumberFormatException e) {
			// Unparsable text becomes -1, so it fails the same positive check as 0.
			length = -1;
		}
		if (length <= 0) {
			lengthEdit.setError(getString(R.string.attribute_editor_invalid_length));
			return null;
		}
		LayerVectorAttributeTypeData type = selectedType();
		// Only a dictionary keeps its values; any other type gets an empty list, so switching away
		// from DICTIONARY drops the values on save.
		List<String> values = type.layerVectorAttributeType == LayerVectorAttributeType.DICTIONARY
				? currentValues : new ArrayList<String>();
		// In dictionary-only mode an existing attribute keeps its alias; otherwise the alias is
		// the new name, so a rename changes it too.
		String alias = oldData != null && dictOnlyMode ? oldData.alias : name;
		// The constructor copies currentValues, so later dictionary edits do not change the
		// returned data.
		return new AttributeData(name, alias, type, length, values, requiredCheck.isChecked());
	}

	@Override
	public void onAttributeValuesChange(ArrayList<String> attributeValues) {
		// The incoming list is copied, so the dictionary dialog's own list is not shared.
		currentValues = new ArrayList<String>(attributeValues);
		// valuesText is null before the view is created, and the views are updated only once they
		// exist.
		if (valuesText != null) {
			updateDictionaryViews();
		}
	}
}
