/*
 * Shows map layers as rows with a checkbox, a name label, an options button and an attributes
 * button, and works in one of two modes. In normal mode the checkbox shows each layer's
 * visibility, and clicks go to the listener as visibility, options or edit events. In
 * select-to-delete mode the checkbox shows whether the layer is in selectedItems, and a click adds
 * or removes it there before the listener is told. Every getView call binds a new click handler
 * holding that row's layer. Feature states from AppFeatures decide whether the options and
 * attributes buttons appear. Callers reach the selection list itself through its getter and
 * setter.
 */
package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;

public class MapLayerListAdapter extends ArrayAdapter<MapLayer> {
    /**
     * Returned by getItemId for positions outside the adapter's range.
     */
    final int INVALID_ID = -1;
    private final MapLayerListEventListener listener;
    private final boolean showAttributesIcon;
    /**
     * Changes what the row checkbox means: visibility when false, membership in selectedItems when
     * true.
     */
    boolean selectToDeleteMode;
    /**
     * Entries are matched to rows by equal name plus equal id, not by object identity, so a layer
     * object that was loaded again still counts as selected.
     */
    ArrayList<MapLayer> selectedItems = new ArrayList<>();


    public interface MapLayerListEventListener {
        void onMapLayerOptionsClicked(MapLayer mapLayer);
        void onMapLayerEditClicked(MapLayer mapLayer);
        void onMapLayerVisibilityChanged(MapLayer mapLayer, Layer.LayerType layerType);
        /**
         * Takes no arguments, so a receiver has to read getSelectedItems to learn the new
         * selection.
         */
        void onSelectedToDelateChanged();
    }

    /**
     * Starts with no items and with select-to-delete mode off.
     */
    public MapLayerListAdapter(Context context, MapLayerListEventListener listener, boolean showAttributesIcon) {
        super(context, R.layout.list_item_map_layer);
        this.listener = listener;
        this.showAttributesIcon = showAttributesIcon;
    }
    public MapLayerListAdapter(Context context, MapLayerListEventListener listener) {
        // The attributes icon is hidden only when the feature is DISABLED, so READ_ONLY shows it
        // just as ENABLED does.
        this(context, listener, !AppFeatures.getInstance().stateOfMapLayerAttributes().equals(AppFeatureState.DISABLED));
    }

    /**
     * Sets the backing items and the starting mode at once, and always begins with an empty
     * selection.
     */
    public MapLayerListAdapter(Context context, MapLayerListEventListener listener,boolean showAttributesIcon, List<MapLayer> mapLayerList, boolean SelectToDeleteMode) {
        super(context, R.layout.list_item_map_layer, mapLayerList);
        this.selectedItems = new ArrayList<>();
        this.selectToDeleteMode = SelectToDeleteMode;
        this.listener = listener;
        this.showAttributesIcon = showAttributesIcon;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids are reported only on API levels below 20.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH;
    }

    @Override
    public long getItemId(int position) {
        // The range check keeps getItem from being called with a position it cannot serve.
        if (position >= 0 && position < getCount())
            return getItem(position).getId();
        else
            return INVALID_ID;
    }


    public boolean isSelectToDeleteMode() {
        return selectToDeleteMode;
    }

    public void setSelectToDeleteMode(boolean selectToDeleteMode) {
        this.selectToDeleteMode = selectToDeleteMode;
    }

    public ArrayList<MapLayer> getSelectedItems() {
        return selectedItems;
    }

    public void setSelectedItems(ArrayList<MapLayer> selectedItems) {
        this.selectedItems = selectedItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MapLayer mapLayer = getItem(position);
        View view;
        final ViewHolder holder;
        // Starts false on every bind because row views are reused across positions.
        Boolean isSelected = false;

        // A new row is inflated once and its child lookups are cached in a ViewHolder stored as
        // the view's tag, so reused rows skip findViewById.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_map_layer, parent, false);
            holder = new ViewHolder();
            holder.chk = view.findViewById(R.id.layers_row_isSelected);
            holder.text = view.findViewById(R.id.layers_row_isSelected_text);
            holder.optionsButton = view.findViewById(R.id.layers_row_options_button);
            holder.attributesButton = view.findViewById(R.id.layers_row_attributes_button);
            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        holder.text.setText(mapLayer.getName());
        if (selectToDeleteMode){
            // Linear search for this row in the selection: names must be equal, and ids must be
            // the same reference (including both null) or equal by equals. Example: a selected
            // entry "Roads" with id 5 matches a row "Roads" with id 5 even when the two are
            // different objects.
            for (MapLayer layerSelected : selectedItems) {
                if (layerSelected.getName().equals(mapLayer.getName())
                        && (layerSelected.getId() == mapLayer.getId()
                        || (layerSelected.getId() != null && layerSelected.getId().equals(mapLayer.getId())))){
                    isSelected = true;
                    break;
                }
            }
            // Set in both branches, because a reused view may still carry the checked state of its
            // previous row.
            holder.chk.setChecked(isSelected);

        }else{
            holder.chk.setChecked(mapLayer.isVisible());
        }
        // One handler is shared by the checkbox, options button and attributes button, and onClick
        // tells them apart by view id.
        MapLayerClickListener layerClickListener = new MapLayerClickListener(mapLayer);
        holder.chk.setOnClickListener(layerClickListener);
        holder.optionsButton.setOnClickListener(layerClickListener);

        int optionsVisibility;
        // valueOf throws IllegalArgumentException when the stored type string is not the exact
        // name of a LayerType constant.
        switch (Layer.LayerType.valueOf(mapLayer.getLayer().getType())) {
            // Online layer types keep the options button when online layers are ENABLED or
            // READ_ONLY.
            case TMS:
            case WMS:
            case WMTS:
                if (AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.ENABLED) ||
                        AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.READ_ONLY)) {
                    optionsVisibility = View.VISIBLE;
                } else {
                    optionsVisibility = View.GONE;
                }
                break;
            // Raster layers need ENABLED, so READ_ONLY hides their options.
            case RASTER:
                if (AppFeatures.getInstance().stateOfRasterLayers().equals(AppFeatureState.ENABLED)) {
                    optionsVisibility = View.VISIBLE;
                } else {
                    optionsVisibility = View.GONE;
                }
                break;
            case VECTOR:
                // In select-to-delete mode vector layers hide options whatever the feature state
                // is.
                if(selectToDeleteMode){
                    optionsVisibility = View.GONE;
                }else {
                    if (AppFeatures.getInstance().stateOfVectorLayers().equals(AppFeatureState.ENABLED)) {
                        optionsVisibility = View.VISIBLE;
                    } else {
                        optionsVisibility = View.GONE;
                    }
                }
                break;
            // Any other layer type always shows options.
            default:
                optionsVisibility = View.VISIBLE;
        }
        holder.optionsButton.setVisibility(optionsVisibility);
        // The attributes button gets its click handler only when it is shown.
        if (selectToDeleteMode){
            holder.attributesButton.setVisibility(View.GONE);
        }else {
            if (showAttributesIcon) {
                holder.attributesButton.setOnClickListener(layerClickListener);
                holder.attributesButton.setVisibility(View.VISIBLE);
            } else {
                holder.attributesButton.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Each instance is bound to the layer of the row it was created for.
     */
    private class MapLayerClickListener implements View.OnClickListener {
        private final MapLayer mapLayer;

        public MapLayerClickListener(final MapLayer mapLayer) {
            this.mapLayer = mapLayer;
        }

        @Override
        public void onClick(View v) {
            // CheckBox flips its own checked state before onClick runs, so isChecked below is the
            // new state.
            if(v.getId() == R.id.layers_row_isSelected) {
                if(selectToDeleteMode){
                    MapLayer toRemove = null;
                    for (MapLayer layerSelected : selectedItems) {
                        if (layerSelected.getName().equals(mapLayer.getName())
                                && (layerSelected.getId() == mapLayer.getId()
                                || (layerSelected.getId() != null && layerSelected.getId().equals(mapLayer.getId())))){
                            toRemove = layerSelected;
                            break;
                        }
                    }
                    // No match and now checked: add the layer. Match found and now unchecked:
                    // remove the matched entry. No match and unchecked: remove(mapLayer) is tried,
                    // which depends on MapLayer's equals. Match found and still checked: nothing
                    // changes.
                    if ((toRemove == null) && (((CheckBox) v).isChecked())) {
                        selectedItems.add(mapLayer);
                    } else if((toRemove != null) && (!((CheckBox) v).isChecked())){
                        selectedItems.remove(toRemove);
                    }else if (toRemove == null){
                        selectedItems.remove(mapLayer);
                    }
                    // Called after every checkbox click in this mode, even when the selection did
                    // not change.
                    listener.onSelectedToDelateChanged();
                }else {
                    // The adapter does not change visibility itself; it passes the layer and its
                    // parsed type to the listener.
                    final Layer.LayerType layerType = Layer.LayerType.valueOf(mapLayer.getLayer().getType());
                    listener.onMapLayerVisibilityChanged(mapLayer, layerType);
                }
            } else if (v.getId() == R.id.layers_row_options_button) {
                listener.onMapLayerOptionsClicked(mapLayer);
            } else if (v.getId() == R.id.layers_row_attributes_button) {
                listener.onMapLayerEditClicked(mapLayer);
            }
        }
    }
    /**
     * Child views of one row, cached in the row view's tag.
     */
    protected class ViewHolder {
        public CheckBox chk;
        public TextView text;
        public ImageButton optionsButton;
        public ImageButton attributesButton;
    }
}
