/*
 * Renames a stored MapLayer record through the shared layer-name dialog. The layer id comes from
 * the arguments on first creation and from the saved state after recreation. The host activity
 * supplies the database helper and is told once the new name has been written. onAttach must run
 * before onCreateView and onClick, since both reach the database through the listener stored
 * there.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;

public class ChangeMapLayerNameDialog extends ChangeLayerNameDialog {

	/**
	 * Host activities implement this so the dialog can reach the metadata database and report a
	 * finished rename.
	 */
	public static interface OnLayerNameChangeListener {
		MetaDatabaseHelper getHelper();
		void onLayerNameChanged();
	}
	
	
	/**
	 * Returned by getInt when no id was bundled, so it marks a dialog started without a layer.
	 */
	private static final int INVALID_MAP_ID = -1;
	
	public static final String MAP_LAYER_ID_PARAM = "mapLayerId";
	
	private int mapLayerId;
	private OnLayerNameChangeListener activity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.activity = (OnLayerNameChangeListener) activity;
		} catch (ClassCastException e) {
			throw new IllegalStateException(TAG + " must be attached to " + OnLayerNameChangeListener.class.getSimpleName());
		}
	}
	
	@Override
	public void onDetach() {
		activity = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Saved state takes precedence so the id survives recreation; on first show it comes from
		// the arguments.
		Bundle restoreFrom = savedInstanceState == null ? getArguments() : savedInstanceState;
		mapLayerId = restoreFrom.getInt(MAP_LAYER_ID_PARAM, INVALID_MAP_ID);
		// Without an id there is no record to edit, so the dialog closes without building a view.
		if (INVALID_MAP_ID == mapLayerId) {
			dismiss();
			return null;
		}
		
		View result = super.onCreateView(inflater, container, savedInstanceState);

		try {
			Dao<MapLayer, Integer> layerDao = activity.getHelper().getDaoFor(MapLayer.class); 
			MapLayer layer = layerDao.queryForId(mapLayerId);
			layerNameEdit.setText(layer.getName());
			// Puts the cursor after the last character, e.g. a five-letter name places it at
			// position 5.
			layerNameEdit.setSelection(layer.getName().length());
		} catch (SQLException e) {
			Log.e(TAG, "Error loading map layer: " + mapLayerId);
			dismiss();
		}

		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Storing the id here is what lets onCreateView find the same layer after the dialog is
		// recreated.
		outState.putInt(MAP_LAYER_ID_PARAM, mapLayerId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			try {
				// The record is read again here, so the update writes the current row with only
				// its name changed.
				Dao<MapLayer, Integer> layerDao = activity.getHelper().getDaoFor(MapLayer.class); 
				MapLayer mapLayer = layerDao.queryForId(mapLayerId);
				mapLayer.setName(layerNameEdit.getText().toString());
				layerDao.update(mapLayer);
				activity.onLayerNameChanged();
			} catch (SQLException e) {
				Log.e(TAG, "Error updating map layer name");
			}
			// Dismisses even when the update failed, so a failure shows only in the log.
			dismiss();
		} else {
			super.onClick(v);
		}
	}

}
