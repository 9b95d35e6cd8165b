/*
 * Lists TCloudServiceLayer entries, each with name, description, readable size, a geometry icon
 * for vector layers and a selection checkbox, and keeps the chosen layers in a set. The selection
 * changes through the adapter's own item-click handling, through selectAll and deselectAll, or by
 * seeding it from earlier chosen names in addAll. getView only shows whether each layer is in the
 * set. Callers can export the selected layer names as an array or sum their sizes. Only item
 * clicks notify the listener.
 */
package pl.com.norveno.android.libs.mlas.fragments.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.tcloud.TCloudServiceLayer;
import pl.com.norveno.android.tcloud.TCloudVectorServiceLayer;

public class TCloudLayerAdapter extends ArrayAdapter<TCloudServiceLayer> implements AdapterView.OnItemClickListener {

    private static final int RESOURCE_ID = R.layout.list_item_tcoud_layer;
    private final TCloudLayerSelectionChangeListener listener;
    /**
     * A HashSet, so membership depends on TCloudServiceLayer's equals and hashCode, and iteration
     * order is unspecified.
     */
    private final Set<TCloudServiceLayer> selectedLayers;
    private final LayoutInflater inflater;

    public TCloudLayerAdapter(Context context, TCloudLayerSelectionChangeListener listener) {
        super(context, RESOURCE_ID);
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        selectedLayers = new HashSet<>();
    }

    /**
     * Adds up the size of every selected layer, e.g. sizes 1000 and 2500 give 3500; an empty
     * selection gives 0.
     */
    public long getSelectedLayersSumSize() {
        long sum = 0;
        for (TCloudServiceLayer l : selectedLayers) {
            sum += l.getSize();
        }
        return sum;
    }

    /**
     * For each earlier name, the first item whose getTCloudName equals it is selected, and names
     * with no match are skipped. Existing selections stay, and a null or empty array leaves the
     * selection unchanged.
     */
    public void addAll(List<TCloudServiceLayer> items, String[] previouslySelectedLayers) {
        if (previouslySelectedLayers != null && previouslySelectedLayers.length > 0) {
            for (String selectedLayerId : previouslySelectedLayers) {
                for (TCloudServiceLayer item : items) {
                    if (item.getTCloudName().equals(selectedLayerId)) {
                        selectedLayers.add(item);
                        break;
                    }
                }
            }
        }
        // Resolves to ArrayAdapter's addAll(Collection), which appends the items after their
        // selection has been recorded.
        addAll(items);
    }

    /**
     * Selects every item now in the adapter without notifying the listener or redrawing rows.
     */
    public void selectAll() {
        for (int i = 0; i < this.getCount(); ++i) {
            selectedLayers.add(getItem(i));
        }
    }

    /**
     * The array follows the set's iteration order, not list order, and its length equals the
     * selection size.
     */
    public String[] getSelectedLayersAsArray() {
        String[] res = new String[selectedLayers.size()];
        Iterator<TCloudServiceLayer> iterator = selectedLayers.iterator();
        for (int i = 0; iterator.hasNext(); i++) {
            res[i] = iterator.next().getTCloudName();
        }
        return res;
    }

    public void deselectAll() {
        selectedLayers.clear();
    }

    public boolean isAnyLayerSelected() {
        return !selectedLayers.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(RESOURCE_ID, parent, false);
        }
        // Views not yet tagged get a holder built and attached here.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.layerName = (TextView) convertView.findViewById(R.id.layer_name);
            holder.layerDescription = (TextView) convertView.findViewById(R.id.layer_description);
            holder.layerSize = (TextView) convertView.findViewById(R.id.est_size);
            holder.layerTypeIcon = (ImageView) convertView.findViewById(R.id.type_icon);
            holder.layerSelectedCheckbox = (CheckBox) convertView.findViewById(R.id.layer_select);

            convertView.setTag(holder);
        }

        TCloudServiceLayer layer = getItem(position);
        holder.layerName.setText(layer.getName());
        holder.layerDescription.setText(layer.getDescription());
        holder.layerSize.setText(SizePresenter.humanReadableByteCount(layer.getSize()));

        // Only vector layers have a geometry type to show; other layers hide the icon so a reused
        // row does not keep a stale one.
        if (layer instanceof TCloudVectorServiceLayer) {
            TCloudVectorServiceLayer vectorLayer = (TCloudVectorServiceLayer) layer;
            holder.layerTypeIcon.setVisibility(View.VISIBLE);
            holder.layerTypeIcon.setImageResource(getResourceIdForLayerType(vectorLayer.getVectorType()));
        } else {
            holder.layerTypeIcon.setVisibility(View.GONE);
        }
        // The checkbox is taken from set membership on every bind, which keeps reused rows
        // correct.
        holder.layerSelectedCheckbox.setChecked(selectedLayers.contains(layer));

        return convertView;
    }

    private int getResourceIdForLayerType(LayerVector.LayerVectorType type) {
        switch (type) {
            case POINT:
                return R.drawable.ic_layer_point;
            case LINE:
                return R.drawable.ic_layer_line;
            case POLYGON:
                return R.drawable.ic_layer_polygon;
            // Vector types with no icon of their own fall back to the platform's error icon.
            default:
                return android.R.drawable.stat_notify_error;
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        // A view without a holder is ignored.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder != null) {
            // The visible checkbox is toggled first, and its new state then decides whether the
            // item joins or leaves the set.
            holder.layerSelectedCheckbox.toggle();

            // ArrayAdapter's getItemId returns the position, so id serves here as the item's
            // position.
            TCloudServiceLayer item = getItem((int) id);
            if (holder.layerSelectedCheckbox.isChecked()) {
                selectedLayers.add(item);
            } else {
                selectedLayers.remove(item);
            }
            // Tells the listener whether anything is still selected after this click.
            listener.onSelectionChanged(isAnyLayerSelected());
        }
    }

    private static class ViewHolder {
        TextView layerName;
        TextView layerDescription;
        TextView layerSize;
        ImageView layerTypeIcon;
        CheckBox layerSelectedCheckbox;
    }

    public interface TCloudLayerSelectionChangeListener {
        void onSelectionChanged(boolean anyLayerSelected);
    }

}
