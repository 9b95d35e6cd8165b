package pl.com.norveno.android.libs.mlasextension.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;

/**
 * Base of the measurement layers list shown in the drawer of the main screen.
 */
public abstract class BaseMeasurementListFragment extends Fragment {

	protected TaxusOrmLiteActivity<MetaDatabaseHelper> activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (TaxusOrmLiteActivity<MetaDatabaseHelper>) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.activity = null;
	}

	/**
	 * Reads the measurement layers again and shows them.
	 */
	public abstract void loadLayers();

	/**
	 * Marks the layer of the given map layer id as the selected one.
	 */
	public abstract void setSelectedLayerId(Integer layerId);

	/**
	 * A layer style saved in the style screen (request 848235) is drawn once the map reads the
	 * styles again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 848235 && resultCode == Activity.RESULT_OK) {
			reloadMap();
		}
	}

	/**
	 * Reloads the measurement (top) layers of the map after their visibility or order changed.
	 */
	public void reloadMap() {
		if (activity instanceof MLasMainActivity) {
			((MLasMainActivity) activity).reloadTopLayers();
		}
	}
}
