/*
 * Asks for a new name for a layer known only by a string identifier and hands the result to the
 * host activity instead of storing it. The identifier and current text come in the arguments on
 * first show and in saved state afterwards. The OK button checks the text and calls the listener
 * only when the check passes; other clicks go to the parent dialog.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.com.norveno.android.libs.mlas.R;

public class ChangeStringLayerNameDialog extends ChangeLayerNameDialog {

	public static final String LAYER_IDENTIFIER_PARAM = "layerIdentifier";
	public static final String OLD_LAYER_NAME_PARAM = "oldLayerName";
	private String layerIdentifier;
	private OnLayerNameChangeListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);

		// Saved state wins over the arguments, so values from before recreation are used when
		// present.
		Bundle restoreFrom = savedInstanceState == null ? getArguments() : savedInstanceState;

		this.layerIdentifier = restoreFrom.getString(LAYER_IDENTIFIER_PARAM);
		String oldName = restoreFrom.getString(OLD_LAYER_NAME_PARAM);
		
		if (oldName != null) {
			layerNameEdit.setText(oldName);
			layerNameEdit.setSelection(oldName.length());
		}

		return result;
	}

	/**
	 * Unlike the map-layer variant, this listener receives both the identifier and the new name
	 * and does the saving itself.
	 */
	public static interface OnLayerNameChangeListener {
		void onLayerNameChanged(String identifier, String newName);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnLayerNameChangeListener) {
			listener = (OnLayerNameChangeListener) activity;
		} else {
			throw new IllegalStateException(TAG + " must be attached to instance of " + OnLayerNameChangeListener.class.getSimpleName());
		}
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(LAYER_IDENTIFIER_PARAM, layerIdentifier);
		// Saves the text as typed under the old-name key, so after recreation the edit box shows
		// what the user had entered rather than the original name.
		outState.putString(OLD_LAYER_NAME_PARAM, layerNameEdit.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			if (listener != null) {
				// A failed check leaves the dialog open with an error shown on the edit box.
				if (validateInputs()) {
					listener.onLayerNameChanged(layerIdentifier, layerNameEdit.getText().toString());
					dismiss();
				}
			}
		} else {
			super.onClick(v);
		}

	}

	/**
	 * Both checks always run, and when both fail the later setError wins. An empty string matches
	 * the pattern because * allows zero characters, so empty input shows only the empty-value
	 * error, while "my layer" fails the pattern and shows the invalid-name error.
	 */
	private boolean validateInputs() {
		boolean noError = true;
		String layerIdString = layerNameEdit.getText().toString();
		if (!isValidName(layerIdString)) {
			noError = false;
			layerNameEdit.setError(getString(R.string.invalid_layer_name_value));
		}
		if (layerIdString.isEmpty() == true) {
			noError = false;
			layerNameEdit.setError(getString(R.string.empty_value_error));
		}
		return noError;
	}

	/**
	 * Accepts letters, digits and underscores only, e.g. "roads_2" passes and "roads-2" does not.
	 */
	private boolean isValidName(String layerName) {
		String regex = "^[a-zA-Z0-9_]*$";
		return layerName.matches(regex);
	}
}
