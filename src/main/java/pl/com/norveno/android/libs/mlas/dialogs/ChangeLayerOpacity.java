/*
 * A dialog fragment that edits one map layer's opacity with a seek bar. The layer id comes from
 * the arguments or, after recreation, from saved state. The layer is loaded through the DAO of the
 * host MapLayerConfigActivity, which onAttach requires. The bar shows 100 minus the stored
 * opacity. OK writes the inverse back and marks the activity dirty, and the dialog closes whether
 * the update succeeds or not.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;

public class ChangeLayerOpacity extends DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Used when no id is supplied; the dialog then dismisses itself and creates no view.
	 */
	private static final int INVALID_MAP_ID = -1;
	private static final String TAG = ChangeLayerOpacity.class.getSimpleName();
	public static final String MAP_LAYER_ID_PARAM = "mapLayerId";

	private MapLayerConfigActivity activity;
	private SeekBar layerOpacityBar;
	private TextView layerOpacityLabel;
	private int mapLayerId;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.activity = (MapLayerConfigActivity) activity;
		} catch (ClassCastException e) {
			throw new IllegalStateException(TAG + " must be attached to " + MapLayerConfigActivity.class.getSimpleName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.edit_layer_opacity_title);

		// Saved state is preferred over the arguments once it exists.
		Bundle arguments = savedInstanceState == null ? getArguments() : savedInstanceState;
		mapLayerId = arguments.getInt(MAP_LAYER_ID_PARAM, INVALID_MAP_ID);
		if (INVALID_MAP_ID == mapLayerId) {
			dismiss();
			return null;
		}

		View view = inflater.inflate(R.layout.dialog_change_layer_opacity, container, false);

		view.findViewById(R.id.ok).setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);
		layerOpacityBar = (SeekBar) view.findViewById(R.id.layer_opacity);
		layerOpacityLabel = (TextView) view.findViewById(R.id.layer_opacity_label);
		try {
			final Dao<MapLayer, Integer> mapLayerDao = activity.getHelper().getDaoFor(MapLayer.class);
			final MapLayer mapLayer = mapLayerDao.queryForId(mapLayerId);
			// A stored opacity of 30 puts the bar and the label at 70%.
			int opacity = 100 - mapLayer.getOpacity();
			layerOpacityBar.setProgress(opacity);
			setLayerOpacityLabel(opacity);

			layerOpacityBar.setOnSeekBarChangeListener(this);
		} catch (SQLException ex) {
			Log.e(TAG, "Error loading map layer: " + mapLayerId);
			dismiss();
		}
		return view;
	}

	private void setLayerOpacityLabel(int progress) {
		layerOpacityLabel.setText(String.valueOf(progress) + "%");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(MAP_LAYER_ID_PARAM, mapLayerId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			dismiss();
		} else if (v.getId() == R.id.ok) {
			try {
				final Dao<MapLayer, Integer> mapLayerDao = activity.getHelper().getDaoFor(MapLayer.class);
				final MapLayer mapLayer = mapLayerDao.queryForId(mapLayerId);
				// Reverses the mapping used on load: a bar at 70 stores 30. SQL errors are only
				// logged.
				mapLayer.setOpacity(100 - layerOpacityBar.getProgress());
				mapLayerDao.update(mapLayer);
				activity.setDirty();
			} catch (SQLException ex) {
				Log.e(TAG, "Error updating map layer opacity");
			}
			dismiss();
		}
	}

	/**
	 * The label follows the bar; nothing is saved until OK is pressed.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		setLayerOpacityLabel(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
