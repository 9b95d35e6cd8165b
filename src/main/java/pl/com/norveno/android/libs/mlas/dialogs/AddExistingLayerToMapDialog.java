/*
 * Dialog that, when created, queries the layers of the requested type that are missing from the
 * selected map and shows them as a checklist. The host activity is the handler: it supplies the
 * database helper and receives the AddExistingMapLayersTask, which runs with the checked layers
 * when Add is pressed. The checked states survive recreation through the saved instance state.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.utils.AddExistingMapLayersTask;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Lists the layers of one kind (argument "layerType": RASTER, VECTOR or WMS) that are stored in
 * the database but not shown on the current map; the checked ones are added to it. The host
 * activity must implement AddExistingMapLayersTask.AddExistingMapLayersHandler.
 */
public class AddExistingLayerToMapDialog extends DialogFragment {

	private static final String TAG = AddExistingLayerToMapDialog.class.getSimpleName();
	public static final String LAYER_TYPE_PARAM = "layerType";
	private static final String CHECKED_PARAM = "checked";

	private List<Layer> layers = new ArrayList<Layer>();
	private boolean[] checked;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Checked before anything else, so a wrong host fails at once with a clear message rather
		// than a ClassCastException.
		if (!(getActivity() instanceof AddExistingMapLayersTask.AddExistingMapLayersHandler)) {
			throw new IllegalStateException(TAG + " must be attached to "
					+ AddExistingMapLayersTask.AddExistingMapLayersHandler.class.getSimpleName());
		}
		final AddExistingMapLayersTask.AddExistingMapLayersHandler handler =
				(AddExistingMapLayersTask.AddExistingMapLayersHandler) getActivity();
		final String layerType = getArguments().getString(LAYER_TYPE_PARAM);
		try {
			// If the query throws, layers stays the empty list and the dialog shows the "none"
			// message.
			layers = AddExistingMapLayersTask.findLayersNotOnMap(handler.getHelper(), layerType,
					AppProperties.getInstance().getSelectedMapId());
		} catch (SQLException e) {
			Log.e(TAG, "Cannot read layers: " + e.getMessage());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.add_existing_layer_title);
		if (layers.isEmpty()) {
			return builder.setMessage(R.string.add_existing_layer_none)
					.setPositiveButton(R.string.ok, null).create();
		}
		// A saved array is reused only when its length matches the layer count just read; if the
		// list changed in between, for example from 3 layers to 4, all boxes start unchecked.
		checked = savedInstanceState != null && savedInstanceState.getBooleanArray(CHECKED_PARAM) != null
				&& savedInstanceState.getBooleanArray(CHECKED_PARAM).length == layers.size()
				? savedInstanceState.getBooleanArray(CHECKED_PARAM) : new boolean[layers.size()];
		String[] names = new String[layers.size()];
		for (int i = 0; i < layers.size(); i++) {
			names[i] = layers.get(i).getName();
		}
		// The dialog shows checked as the initial states, and the listener writes every tap back
		// into the same array, which onSaveInstanceState stores.
		return builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Layers are collected in list order, matching the indexes of checked.
						List<Layer> selected = new ArrayList<Layer>();
						for (int i = 0; i < layers.size(); i++) {
							if (checked[i]) {
								selected.add(layers.get(i));
							}
						}
						// When nothing is checked, no task is started.
						if (!selected.isEmpty()) {
							new AddExistingMapLayersTask(handler, layerType)
									.execute(selected.toArray(new Layer[selected.size()]));
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// checked stays null after the "none" message was shown, so nothing is saved then.
		if (checked != null) {
			outState.putBooleanArray(CHECKED_PARAM, checked);
		}
	}
}
