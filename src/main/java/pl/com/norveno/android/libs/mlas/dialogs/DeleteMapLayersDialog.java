/*
 * Lets the user confirm deletion of map layers, then removes them on a background task that runs
 * against the host activity's database helper. The layers to remove come from one of three
 * sources, in order of priority: a parcelled list of map layers, a single map layer id, or every
 * visible layer of one type on the selected map. Two radio buttons decide whether layers are
 * removed from the database or only from the map. The host activity must be a
 * TaxusOrmLiteActivity. If it also implements DeleteVectorListener, it receives begin, progress
 * and end callbacks.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.LayerRemover;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class DeleteMapLayersDialog extends DialogFragment implements View.OnClickListener {
    public static final String MAP_LAYER_NAME = "mapLayerName";

    /**
     * When non-null, this list is removed as given, and the single id and the type are ignored. It
     * survives recreation under SELECTED_ITEMS.
     */
    ArrayList<MapLayer> selectedItems = null;
    private static final String SELECTED_ITEMS = "selectedItems";

    public static final String MAP_LAYER_ID = "mapLayerId";
    public static final String ALL_VISIBLE_TYPE = "allVisibleType";
    public static final String IS_GEO_EXTERNAL = "isGeopackageExternalFile";

    private String allVisibleType;

    private String singleLayerName = null;
    private Integer singleLayerId = null;

    private RadioButton fromDbRadio;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.dialog_delete_vector, container, false);

        // The title feature is dropped here because requestFeature has to be called before the
        // dialog's content view is installed.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        result.findViewById(R.id.confirm_delete).setOnClickListener(this);
        result.findViewById(R.id.cancel).setOnClickListener(this);

        // Default target type, used when the state holds neither a single layer nor
        // ALL_VISIBLE_TYPE.
        allVisibleType = Layer.LayerType.VECTOR.toString();

        TextView tv = (TextView) result.findViewById(R.id.delete_vector_label);

        // Saved state wins over arguments. onSaveInstanceState writes the same keys, so a
        // recreated dialog takes the same branch it took the first time.
        Bundle data = savedInstanceState;
        if (data == null) {
            data = getArguments();
        }

        // Both id and name are needed for single-layer mode. In that mode any ALL_VISIBLE_TYPE
        // value is not read, and the label shows the layer name.
        if (data != null && data.containsKey(MAP_LAYER_ID) && data.containsKey(MAP_LAYER_NAME)) {
            singleLayerId = data.getInt(MAP_LAYER_ID);
            singleLayerName = data.getString(MAP_LAYER_NAME);
            final String template = getString(R.string.delete_vector_template);
            tv.setText(String.format(Locale.getDefault(), template, singleLayerName));
        } else if (data != null && data.containsKey(ALL_VISIBLE_TYPE)) {
            allVisibleType = data.getString(ALL_VISIBLE_TYPE);
        }

        if (data != null && data.containsKey(SELECTED_ITEMS)) {
            selectedItems = data.getParcelableArrayList(SELECTED_ITEMS);
        }

        fromDbRadio = (RadioButton) result.findViewById(R.id.radio_from_db);
        // Map-only removal is preselected for external GeoPackage files and when online layers are
        // read-only. Otherwise database removal is the default.
        if ((data != null && data.containsKey(IS_GEO_EXTERNAL)) || AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.READ_ONLY)) {
            final RadioButton radioFromMap = (RadioButton) result.findViewById(R.id.radio_from_map);
            radioFromMap.setChecked(true);
        } else {
            fromDbRadio.setChecked(true);
        }

        // With read-only online layers, database removal cannot be chosen at all.
        if (AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.READ_ONLY)) {
            final RadioButton radioFromDb = (RadioButton) result.findViewById(R.id.radio_from_db);
            radioFromDb.setEnabled(false);
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only fields that were set are written, so a missing key after restore means the same
        // mode as before.
        if (singleLayerName != null) {
            outState.putString(MAP_LAYER_NAME, singleLayerName);
        }
        if (singleLayerId != null) {
            outState.putInt(MAP_LAYER_ID, singleLayerId);
        }
        if (selectedItems != null) {
            outState.putParcelableArrayList(SELECTED_ITEMS, selectedItems);
        }
        if (allVisibleType != null) {
            outState.putString(ALL_VISIBLE_TYPE, allVisibleType);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel) {
            dismiss();
        } else if (view.getId() == R.id.confirm_delete) {
            // The dialog is dismissed first, but fromDbRadio still holds its view, so the choice
            // can be read afterwards.
            dismiss();
            final boolean fromDb = fromDbRadio.isChecked();
            final DeleteVectorListener listener;
            // The listener is optional, and a null listener just means no callbacks are made.
            if (getActivity() instanceof DeleteVectorListener) {
                listener = (DeleteVectorListener) getActivity();
            } else {
                listener = null;
            }
            if (getActivity() instanceof TaxusOrmLiteActivity) {
                // singleLayerId may be null here. The task then falls back to querying by
                // allVisibleType, unless selectedItems is set.
                new RemoveLayerTask((TaxusOrmLiteActivity<MetaDatabaseHelper>) getActivity(), listener, allVisibleType, fromDb, selectedItems).execute(singleLayerId);
            } else {
                throw new IllegalStateException("Cannot perform delete while attached to non OrmLiteBaseActivity");
            }
        }

    }

    /**
     * A static class, so the task holds the activity and not the fragment, which is already
     * dismissed when the task starts.
     */
    private static class RemoveLayerTask extends AsyncTask<Integer, Void, Boolean> {

        private static final String TAG = DeleteMapLayersDialog.class.getSimpleName()+"$"+RemoveLayerTask.class.getSimpleName();

        private final DeleteVectorListener listener;
        private final TaxusOrmLiteActivity<MetaDatabaseHelper> context;

        private final String allVisibleType;
        private final boolean removeFromDatabase;


        List<MapLayer> toRemove;

        public RemoveLayerTask(TaxusOrmLiteActivity<MetaDatabaseHelper> context, DeleteVectorListener listener, String allVisibleType, boolean removeFromDatabase, List<MapLayer> toRemove) {
            this.listener = listener;
            this.context = context;
            this.allVisibleType = allVisibleType;
            this.removeFromDatabase = removeFromDatabase;
            this.toRemove = toRemove;
        }

        @Override
        protected void onPreExecute() {
            // Locking orientation keeps a rotation from recreating the activity while the task
            // uses it. The lock is released in onPostExecute.
            ScreenOrientationHelper.lockScreenOrientation(context);
            if (listener != null) {
                listener.onBeginDelete();
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // success is false only when an SQLException was caught in doInBackground.
            ScreenOrientationHelper.unlockScreenOrientation(context);

            if (listener != null) {
                listener.onEndDelete(success);
            }
        }

        @Override
        protected Boolean doInBackground(final Integer... layerId) {
            try {
                // A list passed to the constructor is used as is, so the id and type lookups run
                // only when no list was given.
                if (toRemove == null) {
                    if (layerId.length == 1 && layerId[0] != null) {
                        toRemove = Collections.singletonList(context.getHelper().getDaoFor(MapLayer.class).queryForId(layerId[0]));

                    } else {
                        // Collects every visible layer of allVisibleType on the map id held in
                        // AppProperties.
                        toRemove = QueryHelper.getVisibleMapLayersByType(context.getHelper(), AppProperties.getInstance().getSelectedMapId(), Layer.LayerType.valueOf(allVisibleType));
                    }
                }

                /**
                 * Skips duplicated map layers (same layer, map and name) in the toRemove list.
                 */
                if (removeFromDatabase) {
                    // Pairwise check, keeping the first of each group. For example, two entries
                    // with layer id 5, map id 2 and names "Roads" and "roads" count as duplicates,
                    // so only the first one is removed.
                    List<MapLayer> tempToRemove = new ArrayList<>();
                    for (MapLayer currentMapLayer : toRemove) {
                        boolean add = true;
                        for (MapLayer previousMapLayer : tempToRemove) {
                            if (previousMapLayer.getLayer().getId() == currentMapLayer.getLayer().getId() &&
                                    previousMapLayer.getMap().getId() == currentMapLayer.getMap().getId() &&
                                    previousMapLayer.getName().equalsIgnoreCase(currentMapLayer.getName())) {
                                add = false;
                                break;
                            }
                        }
                        if (add) {
                            tempToRemove.add(currentMapLayer);
                        }
                    }
                    // A new list replaces toRemove, so the caller's list is never changed.
                    toRemove = tempToRemove;
                }

                for (final MapLayer mapLayer : toRemove) {
                    final Layer layer = mapLayer.getLayer();
                    final LayerRemover layerRemover = new LayerRemover();
                    if (listener != null) {
                        final String removingMapTemplate = context.getString(R.string.removing_map);
                        final String removingMsg = String.format(Locale.getDefault(), removingMapTemplate, mapLayer.getName());
                        // This runs on the worker thread, so the listener receives progress
                        // messages off the UI thread.
                        listener.onDeleteUpdate(removingMsg);
                    }
                    // Dispatch is by the layer's type string. A layer of any other type is skipped
                    // and still counts as a success.
                    if (Layer.LayerType.RASTER.toString().equals(layer.getType())) {
                        layerRemover.removeRasterLayer(context.getHelper(), mapLayer, removeFromDatabase);
                    } else if (Layer.LayerType.GP_RASTER.toString().equals(layer.getType())) {
                        layerRemover.removeGeoPackageRasterLayer(context.getHelper(), mapLayer, removeFromDatabase);
                    } else if (Layer.LayerType.VECTOR.toString().equals(layer.getType())) {
                        // Only alterable vector layers are removed from the database.
                        final boolean fromDb = mapLayer.getLayer().isAlterable() ? removeFromDatabase : false;
                        layerRemover.removeVectorLayer(context.getHelper(), mapLayer, fromDb);
                    } else if (Layer.LayerType.WMS.toString().equals(layer.getType())) {
                        layerRemover.removeWMSLayer(context.getHelper(), mapLayer, removeFromDatabase);
                    } else if (Layer.LayerType.TMS.toString().equals(layer.getType()) || Layer.LayerType.WMTS.toString().equals(layer.getType())) {
                        layerRemover.removeTmsWmtsLayer(context.getHelper(), mapLayer, removeFromDatabase);
                    }
                }

            } catch (final SQLException ex) {
                // Only the message is logged. The false result reaches onEndDelete through
                // onPostExecute.
                Log.e(TAG, "Error performing remove layer task: "+ ex.getMessage());
                return false;
            }

            return true;
        }
    }

    /**
     * onBeginDelete and onEndDelete run on the UI thread. onDeleteUpdate runs once per layer on
     * the task's worker thread.
     */
    public interface DeleteVectorListener {
        void onBeginDelete();
        void onDeleteUpdate(String message);
        void onEndDelete(boolean success);
    }

}
