/*
 * Confirmation dialog that deletes a measurement map layer together with its multimedia, switching
 * to a progress view while a background task does the work. The layer id arrives as a fragment
 * argument or, after recreation, from saved state, and the layer is loaded from the database in
 * onCreate. Clicking OK sets isDuringDelete and starts DeleteLayerTask; the flag is saved so a
 * recreated dialog reopens on the progress view. The task, not the fragment, finishes the flow: it
 * removes the dialog by its tag, unlocks orientation and tells the activity to refresh its layers.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerRemover;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaRemover;

public class DeleteMeasurementLayerFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Argument key for the layer id; a value of -1 is treated as missing.
     */
    public static final String MAP_LAYER_ID_PARAM = "mapLayerId";
    private static final String IS_DURING_DELETE_PARAM = "isDuringDelete";
    /**
     * The dialog must be shown under this tag, because DeleteLayerTask finds and removes it by
     * this tag when it finishes.
     */
    public static final String DIALOG_TAG = "deleteMeasurementFragment";

    private MapLayer mapLayer;
    private View progressFrame;
    private View confirmationFrame;
    /**
     * True from the OK click onward; saved in the instance state so the progress view survives
     * recreation.
     */
    private boolean isDuringDelete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int mapLayerId;
        // On first creation the id must come from the arguments; missing arguments or an id of -1
        // throw.
        if (savedInstanceState == null) {
        	if (getArguments() == null || -1 == getArguments().getInt(MAP_LAYER_ID_PARAM, -1)) {
        		throw new IllegalStateException("Map layer id param is required");
        	}

        	mapLayerId = getArguments().getInt(MAP_LAYER_ID_PARAM, -1);
        } else {
            // After recreation onSaveInstanceState has stored the id, so the arguments are not
            // checked again.
            mapLayerId = savedInstanceState.getInt(MAP_LAYER_ID_PARAM);
            isDuringDelete = savedInstanceState.getBoolean(IS_DURING_DELETE_PARAM, false);
        }

        try {
            // The host activity must be an MLasMainActivity, or the cast throws
            // ClassCastException.
            mapLayer = ((MLasMainActivity) getActivity()).getHelper().getDaoFor(MapLayer.class).queryForId(mapLayerId);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot access database to retrieve map layer");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(MAP_LAYER_ID_PARAM, mapLayer.getId());
        outState.putBoolean(IS_DURING_DELETE_PARAM, isDuringDelete);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_delete_measurement_layer, container, false);

        getDialog().setTitle(getString(R.string.remove_measurement_title));

        confirmationFrame = view.findViewById(R.id.confirmation_frame);
        progressFrame = view.findViewById(R.id.progress_frame);

        // Rebuilds the view directly in progress mode when the dialog is recreated mid-delete.
        if (isDuringDelete) {
            showDeleteProgress();
        }

        TextView deletingLayerText = (TextView) view.findViewById(R.id.deleting_layer_text);
        deletingLayerText.setText(getString(R.string.removing_layer_msg) + ' ' + mapLayer.getName());

        String confirmationMsg = String.format(getString(R.string.confirm_measurement_delete), mapLayer.getName());
        TextView confirmationText = (TextView) view.findViewById(R.id.confirmation_msg);
        // The layer name is inserted into the format string and the result is rendered as HTML, so
        // markup in the string resource takes effect.
        confirmationText.setText(Html.fromHtml(confirmationMsg));

        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        return view;
    }

    private void showDeleteProgress() {
        confirmationFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            dismiss();
        } else if (v.getId() == R.id.ok) {
            isDuringDelete = true;
            showDeleteProgress();
            // The task gets the activity rather than this fragment, so it can complete and clean
            // up even after the fragment is gone.
            new DeleteLayerTask((MLasMainActivity) getActivity()).execute(mapLayer);
        }
    }

    /**
     * Static, so it holds no reference to the fragment and acts only through the activity it was
     * given.
     */
    private static class DeleteLayerTask extends AsyncTask<MapLayer, Void, Boolean> {
        private final MLasMainActivity activity;

        public DeleteLayerTask(MLasMainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(MapLayer... params) {
            MapLayer mapLayerToDelete = params[0];

            // Orientation stays locked until onPostExecute unlocks it, which happens on success
            // and on SQLException alike.
            ScreenOrientationHelper.lockScreenOrientation(activity);

            LayerRemover layerRemover = new LayerRemover();

            try {

                final Layer layer = mapLayerToDelete.getLayer();
                // Loads the layer's data so getData() can be cast to LayerVector for its table
                // name; multimedia tied to that table is removed before the layer itself.
                QueryHelper.getLayerData(activity.getHelper(), layer);
                MultimediaRemover.removeAllMultimedia(AMLDatabase.getInstance(), activity.getHelper(), ((LayerVector) layer.getData()).getDataTableName());
                layerRemover.removeVectorLayer(activity.getHelper(), mapLayerToDelete, true);
                return true;
            } catch (SQLException e) {
                // A SQLException becomes false and is reported with a toast; other exceptions are
                // not caught here.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                Toast.makeText(activity, R.string.error_removing_layer, Toast.LENGTH_SHORT).show();
            }


            // Remove the dialog fragment if it is still attached
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG);
            if (fragment != null) {
                // commitAllowingStateLoss lets the removal go through even if the activity has
                // already saved its state.
                activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }

            ScreenOrientationHelper.unlockScreenOrientation(activity);

            // The layer list is reloaded and the activity notified in both outcomes, not only on
            // success.
            activity.reloadTopLayers();
            activity.onLayerDeleted();
        }
    }
}
