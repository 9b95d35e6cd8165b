/*
 * Shows an options dialog for one map layer, whose integer id comes from the fragment arguments
 * and is kept in saved state when the fragment is recreated. Building the dialog loads the layer
 * through the host configuration activity's database helper. Buttons are then hidden or relabelled
 * by layer type, visibility, map membership, alterability and feature state. Each click runs one
 * action and then dismisses this dialog: swapping order keys with a neighbour, zooming, opening
 * the name, style, opacity, details or WMS screens, or showing a delete dialog. Reordering and
 * zoom results go back through the host activity's callbacks.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Layer.LayerType;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;
import pl.com.norveno.android.libs.mlas.activities.LayerDetailsActivity;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;

public class LayerOptionsDialogFragment extends DialogFragment implements View.OnClickListener {
    
    /**
     * Key for the map layer id in the arguments and in saved state; the same "mapLayerId" literal
     * is also used in the bundles and extras handed to the child screens.
     */
    public static final String MAP_LAYER_ID_PARAM = "mapLayerId";
    /**
     * Extras keys read by the WMS editing activities; the first carries the linked server id, the
     * second the layer's LayerWms data.
     */
    private static final String SELECTED_WMS_ID_KEY        = "selectedWmsId";
    private static final String SELECTED_WMS_LAYERS        = "selectedWmsLayers";
    private static final String TAG = LayerOptionsDialogFragment.class.getSimpleName();
    /**
     * Every child dialog shown from here uses this one fragment tag.
     */
    private static final String DIALOG_TAG = "dialog";
    /**
     * mapLayerId is set in onCreate, but mapLayer is only loaded in onCreateDialog, so every click
     * action and isStylerAvailable depend on the dialog having been built first.
     */
    private int mapLayerId;
    /**
     * Set in onAttach and used for the database helper, the fragment manager that child dialogs
     * are shown on, and the onLayerListUpdated / onZoomToLayer callbacks.
     */
    private MapLayerConfigActivity mapLayerConfigActivity;
    private MapLayer mapLayer;
    
    /**
     * Callbacks carrying the type string of a reordered layer, so that list can be refreshed, and
     * the extent to zoom the map to.
     */
    public interface LayerListChangedListener {
        void onLayerListUpdated(String layerType);
        void onZoomToLayer(MapExtent layerExtent);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must be a MapLayerConfigActivity; any other activity makes attaching fail
            // with an IllegalStateException instead of a ClassCastException.
            mapLayerConfigActivity = (MapLayerConfigActivity) activity;
        } catch (ClassCastException ex) {
            throw new IllegalStateException(activity.toString() + " must implement LayerListChangedListener");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // On first creation the id must come from the arguments, and a fragment created without
        // arguments fails here. On recreation it is read back from the value written in
        // onSaveInstanceState. If the key is absent, getInt yields 0.
        if (savedInstanceState == null) {
            if (getArguments() == null) {
                throw new IllegalStateException("Map layer id must be provided for this fragment");
            }
            mapLayerId = getArguments().getInt(MAP_LAYER_ID_PARAM);
        } else {
            mapLayerId = savedInstanceState.getInt(MAP_LAYER_ID_PARAM);
        }
    }
    
    /**
     * Layers with no map use the survey-layer style feature state, vector layers on a map use the
     * map-layer style state, and every other type on a map is always ENABLED. LayerType.valueOf
     * throws IllegalArgumentException for a type string that names no constant.
     */
    private AppFeatureState isStylerAvailable() {
        if (mapLayer.getMap() == null) {
            return AppFeatures.getInstance().stateOfSurveyLayerStyles();
        } else {
            if (LayerType.valueOf(mapLayer.getLayer().getType()).equals(LayerType.VECTOR)) {
                return AppFeatures.getInstance().stateOfMapLayersStyles();
            } else {
                return AppFeatureState.ENABLED;
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the id is saved; the MapLayer object is queried again when the dialog is rebuilt.
        savedInstanceState.putInt(MAP_LAYER_ID_PARAM, mapLayerId);
        super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // Inflated with no parent because the AlertDialog takes ownership of the view through
        // setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_layer_options, null, false);
        
        view.findViewById(R.id.move_layer_up_btn).setOnClickListener(this);
        view.findViewById(R.id.move_layer_down_btn).setOnClickListener(this);
        view.findViewById(R.id.zoom_to_layer_btn).setOnClickListener(this);
        view.findViewById(R.id.edit_name_btn).setOnClickListener(this);
        view.findViewById(R.id.edit_style_btn).setOnClickListener(this);
        view.findViewById(R.id.delete_layer_btn).setOnClickListener(this);
        view.findViewById(R.id.edit_details_btn).setOnClickListener(this);
        try {
            // A database error here aborts dialog creation with an IllegalStateException, since
            // every later visibility rule reads this layer.
            mapLayer = mapLayerConfigActivity.getHelper().getDaoFor(MapLayer.class).queryForId(mapLayerId);
        } catch (SQLException ex) {
            Log.e(TAG, "Cannot retrieve map layer with id " + mapLayerId + ": " + ex.getMessage());
            throw new IllegalStateException("Cannot initialize dialog without map layer");
        }
        
        // The two WMS buttons get a click listener only for WMS layers, so their onClick branches,
        // and the LayerWms casts behind them, are reached only for WMS layers.
        if (LayerType.WMS.toString().equals(mapLayer.getLayer().getType())){
            view.findViewById(R.id.edit_wms_server_btn).setVisibility(View.VISIBLE);
            view.findViewById(R.id.edit_wms_layers_btn).setVisibility(View.VISIBLE);
            
            view.findViewById(R.id.edit_wms_server_btn).setOnClickListener(this);
            view.findViewById(R.id.edit_wms_layers_btn).setOnClickListener(this);
        }
        // WMS and RASTER layers never show details, and hide zoom while the layer is not visible;
        // GP_RASTER keeps details and hides zoom only when not visible.
        if (LayerType.WMS.toString().equals(mapLayer.getLayer().getType())) {
            view.findViewById(R.id.edit_details_btn).setVisibility(View.GONE);
            if (!mapLayer.isVisible()) {
                view.findViewById(R.id.zoom_to_layer_btn).setVisibility(View.GONE);
            }
        }
        if (LayerType.RASTER.toString().equals(mapLayer.getLayer().getType())) {
            view.findViewById(R.id.edit_details_btn).setVisibility(View.GONE);
            if (!mapLayer.isVisible()) {
                view.findViewById(R.id.zoom_to_layer_btn).setVisibility(View.GONE);
            }
        }
        if (LayerType.GP_RASTER.toString().equals(mapLayer.getLayer().getType()) && !mapLayer.isVisible()) {
            view.findViewById(R.id.zoom_to_layer_btn).setVisibility(View.GONE);
        }
        
        // Reordering works within one map, so layers with no map hide the move actions.
        if (mapLayer.getMap() == null) {
            view.findViewById(R.id.move_layer_up_btn).setVisibility(View.GONE);
            view.findViewById(R.id.move_layer_down_btn).setVisibility(View.GONE);
        }
        
        // The style button stays only when the map layer is alterable and its feature state is not
        // DISABLED. Vector layers get the style label and lose the details button; all other types
        // get the opacity label, matching the two branches of showStylerDialog.
        Button stylerBtn = (Button)view.findViewById(R.id.edit_style_btn);
        if (mapLayer.isAlterable() && !isStylerAvailable().equals(AppFeatureState.DISABLED)) {
            if (LayerType.VECTOR.toString().equals(mapLayer.getLayer().getType())) {
                stylerBtn.setText(R.string.edit_layer_style);
                view.findViewById(R.id.edit_details_btn).setVisibility(View.GONE);
            } else {
                stylerBtn.setText(R.string.edit_layer_opacity);
            }
        } else {
            stylerBtn.setVisibility(View.GONE);
        }
        // Delete and rename check the Layer's own alterable flag, not the MapLayer's flag used for
        // the style button above.
        if (!mapLayer.getLayer().isAlterable()) {
            view.findViewById(R.id.delete_layer_btn).setVisibility(View.GONE);
        }
        if (!mapLayer.getLayer().isAlterable()) {
            view.findViewById(R.id.edit_name_btn).setVisibility(View.GONE);
        }
                
        
        dialogBuilder.setView(view);
        // The neutral button has no listener and only closes the dialog.
        dialogBuilder.setNeutralButton(R.string.cancel, null);
        return dialogBuilder.create();
    }
    
    @Override
    public void onClick(View v) {
        
        // Every branch dismisses this dialog after starting its action; child dialogs are shown on
        // the activity's fragment manager, so they remain after this one closes.
        if (v.getId() == R.id.move_layer_up_btn) {
            moveLayerUp();
            dismiss();
        } else if (v.getId() == R.id.move_layer_down_btn) {
            moveLayerDown();
            dismiss();
        } else if (v.getId() == R.id.zoom_to_layer_btn) {
            zoomToLayer();
            dismiss();
        } else if (v.getId() == R.id.edit_name_btn) {
            showEditLayerNameDialog();
            dismiss();
        } else if (v.getId() == R.id.delete_layer_btn) {
            DeleteMapLayersDialog deleteLayerDialog = new DeleteMapLayersDialog();
            
            // The delete dialog receives the layer name and id; the external-geopackage flag is
            // added only for GP_RASTER layers whose geopackage QueryHelper reports as external,
            // and is absent otherwise.
            Bundle args = new Bundle(2);
            
            args.putString("mapLayerName", mapLayer.getName());
            args.putInt("mapLayerId", mapLayer.getId());
            
            if (mapLayer.getLayer().getType().equalsIgnoreCase(LayerType.GP_RASTER.toString())) {
                if (isGeoPackageExternal(mapLayer.getLayer())) {
                    args.putBoolean("isGeopackageExternalFile", true);
                }
            }

            
            deleteLayerDialog.setArguments(args);
            deleteLayerDialog.show(getActivity().getFragmentManager(), DIALOG_TAG);
            dismiss();
        } else if (v.getId() == R.id.edit_style_btn) {
            showStylerDialog();
            dismiss();
        } else if (v.getId() == R.id.edit_details_btn) {
            showLayerDetails();
            dismiss();
        } else if (v.getId() == R.id.edit_wms_server_btn) {
            // A failed lookup of the WMS data is only printed; the dialog still closes and the
            // user gets no message.
            try {
                showWMSServerSettings();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            dismiss();
        } else if (v.getId() == R.id.edit_wms_layers_btn) {
            try {
                showWMSLayersSettings();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            dismiss();
        }
    }
    
    
    /**
     * Delegates to QueryHelper with the host's database helper.
     */
    private boolean isGeoPackageExternal(Layer layer) {
    	return QueryHelper.isGeoPackageExternal(mapLayerConfigActivity.getHelper(), layer);
    }
    
    /**
     * Show WMS layers settings
     * @throws SQLException 
     */
    private void showWMSLayersSettings() throws SQLException {
            // The LayerWms cast relies on this method being reachable only from the WMS-only
            // button; getLayerData must run first so getData holds the loaded WMS record with its
            // server.
            Intent editWMSIntent = new Intent(getActivity(), AddWMSActivity.class);
            //load whole data for mapLayer.getLayer() first, so we will be able to get linked WMS server id
            QueryHelper.getLayerData(mapLayerConfigActivity.getHelper(), mapLayer.getLayer());
            
            editWMSIntent.putExtra(SELECTED_WMS_ID_KEY, ((LayerWms) mapLayer.getLayer().getData()).getWmsServer().getId());
            editWMSIntent.putExtra(SELECTED_WMS_LAYERS, ((LayerWms) mapLayer.getLayer().getData()));
            
            // Request code -1 is negative, so Android returns no result for this launch.
            startActivityForResult(editWMSIntent, -1);
    }
    
    /**
     * Show WMS server settings
     * @throws SQLException 
     */
    private void showWMSServerSettings() throws SQLException {
            // Predefined, read-only WMS servers are not opened for editing; a toast is shown
            // instead, and for editable servers only the server id is passed.
            Intent editWMSServerIntent = new Intent(getActivity(), WMSServerSettingActivity.class);
            //load whole data for mapLayer.getLayer() first, so we will be able to get linked WMS server id
            QueryHelper.getLayerData(mapLayerConfigActivity.getHelper(), mapLayer.getLayer());
            
            if (!((LayerWms) mapLayer.getLayer().getData()).getWmsServer().isReadOnly()) {
                editWMSServerIntent.putExtra(SELECTED_WMS_ID_KEY, ((LayerWms) mapLayer.getLayer().getData()).getWmsServer().getId());
            
                startActivityForResult(editWMSServerIntent, -1);
            } else {
                Toast.makeText(getActivity(), getString(R.string.wms_serwer_predefined), Toast.LENGTH_LONG).show();
            }
            
    }
    
    
    /**
     * Vector layers open LayerStyleActivity, started from the activity so the activity receives
     * the result, with the current feature state passed along. Every other type opens the opacity
     * dialog with the layer id.
     */
    private void showStylerDialog() {
        if (LayerType.VECTOR.toString().equals(mapLayer.getLayer().getType())) {
            Intent callStylerAct = new Intent(getActivity(), LayerStyleActivity.class);
            callStylerAct.putExtra("mapLayerId", mapLayerId);
            callStylerAct.putExtra("stylerState", isStylerAvailable());
            getActivity().startActivityForResult(callStylerAct, 848235);
        } else {
            DialogFragment changeOpacity = new ChangeLayerOpacity();
            Bundle args = new Bundle();
            args.putInt("mapLayerId", mapLayerId);
            changeOpacity.setArguments(args);
            changeOpacity.show(mapLayerConfigActivity.getFragmentManager(), DIALOG_TAG);
        }
    }
    
    private void showEditLayerNameDialog() {
        DialogFragment editNameDialog = new ChangeMapLayerNameDialog();
        Bundle editNameDialogArgs = new Bundle();
        editNameDialogArgs.putInt("mapLayerId", mapLayerId);
        editNameDialog.setArguments(editNameDialogArgs);
        editNameDialog.show(mapLayerConfigActivity.getFragmentManager(), DIALOG_TAG);
    }
    
    private void showLayerDetails() {
        Intent intent = new Intent(getActivity(), LayerDetailsActivity.class);
        intent.putExtra("mapLayerId", mapLayerId);
        // Started from the activity rather than the fragment, so the result goes to the activity
        // under LayerDetailsActivity's own request code.
        getActivity().startActivityForResult(intent, LayerDetailsActivity.LAYER_DETAILS_ACTIVITY_REQUEST);
    }
    /**
     * A null or zero extent shows the empty-extent toast, an invalid one shows the invalid-extent
     * toast, and only a usable extent is passed to the host. A database error is logged and
     * reported with a toast.
     */
    private void zoomToLayer() {
        try {
            //Retrieve layer full extent
            MapExtent layerExtent = LayerUtils.getLayerExtent(mapLayerConfigActivity.getHelper(), mapLayer);
            if (layerExtent == null || layerExtent.isEqualZero()) {
                Toast.makeText(getActivity(), R.string.empty_extent, Toast.LENGTH_SHORT).show();
            } else if (layerExtent.isInvalid()) {
                Toast.makeText(getActivity(), R.string.invalid_extent, Toast.LENGTH_SHORT).show();
            } else {
                mapLayerConfigActivity.onZoomToLayer(layerExtent);
            }
        } catch (SQLException ex) {
            Log.e(TAG, "Error while retrieving layer extent: " + ex.getMessage());
            Toast.makeText(getActivity(), R.string.error_retrieving_extent, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Move map layer higher in the order of visualization
     */
    private void moveLayerUp() {
        // Order keys are compared only among layers of the same map and the same layer type,
        // through the join on Layer.type. Descending order with queryForFirst picks the nearest
        // lower key, and keys of 0 or below are never taken. Example: current key 5 with a
        // neighbour at 4 gives neighbour 5 and current 4, because the current layer always takes
        // its own key minus one. getMap() is non-null here because the move buttons are hidden for
        // layers without a map.
        try {
            String layerType = mapLayer.getLayer().getType();
            
            QueryBuilder<Layer, Integer> layerTypeQueryBuilder = mapLayerConfigActivity.getHelper().<Layer, Integer>getDaoFor(Layer.class).queryBuilder();
            // IMPORTANT: columnName needs to be database column name (not variable name in Layer class)
            layerTypeQueryBuilder.where().eq("type", layerType);
            
            Dao<MapLayer, Integer> mapLayerDao = mapLayerConfigActivity.getHelper().getDaoFor(MapLayer.class);
            
            MapLayer prevMapLayer =
                mapLayerDao
                    .queryBuilder()
                    .join(layerTypeQueryBuilder).orderBy("order_key", false)
                    .where()
                    .eq("map_id", mapLayer.getMap().getId())
                    .and()
                    .lt("order_key", mapLayer.getOrderKey())
                    .and()
                    .gt("order_key", 0)
                    .queryForFirst();
            
            // With no lower neighbour nothing is written and no callback fires; the host is
            // notified only after both rows are updated.
            if (prevMapLayer != null) {
                prevMapLayer.setOrderKey(mapLayer.getOrderKey());
                mapLayer.setOrderKey(mapLayer.getOrderKey() - 1);
                
                mapLayerDao.update(prevMapLayer);
                mapLayerDao.update(mapLayer);
                
                mapLayerConfigActivity.onLayerListUpdated(layerType);
            }
        } catch (SQLException ex) {
            Log.e(TAG, "Cannot move layer up due to error: " +  ex .getMessage());
        }
    }
    
    /**
     * Move map layer further in the order of visualization
     */
    private void moveLayerDown() {
        // Mirrors moveLayerUp: ascending order gives the nearest higher key within the same map
        // and type, with no lower bound on keys. Example: current key 4 with a neighbour at 5
        // gives neighbour 4 and current 5, because the current layer always takes its own key plus
        // one.
        try {
            String layerType = mapLayer.getLayer().getType();
            
            QueryBuilder<Layer, Integer> layerTypeQueryBuilder = mapLayerConfigActivity.getHelper().<Layer, Integer>getDaoFor(Layer.class).queryBuilder();
            // IMPORTANT: columnName needs to be database column name (not variable name in Layer class)
            layerTypeQueryBuilder.where().eq("type", layerType);
            
            Dao<MapLayer, Integer> mapLayerDao = mapLayerConfigActivity.getHelper().getDaoFor(MapLayer.class);
            MapLayer nextMapLayer =
                    mapLayerDao
                        .queryBuilder()
                        .join(layerTypeQueryBuilder).orderBy("order_key", true)
                        .where()
                        .eq("map_id", mapLayer.getMap().getId())
                        .and()
                        .gt("order_key", mapLayer.getOrderKey())
                        .queryForFirst();
            
            // At the bottom of the list, with no higher key, nothing changes and the host is not
            // notified.
            if (nextMapLayer != null) {
                nextMapLayer.setOrderKey(mapLayer.getOrderKey());
                mapLayer.setOrderKey(mapLayer.getOrderKey() + 1);
                
                mapLayerDao.update(nextMapLayer);
                mapLayerDao.update(mapLayer);
                
                mapLayerConfigActivity.onLayerListUpdated(layerType);
            }
        } catch (SQLException ex) {
            Log.e(TAG, "Cannot move layer down due to error: " +  ex.getMessage());
        }
    }
}
