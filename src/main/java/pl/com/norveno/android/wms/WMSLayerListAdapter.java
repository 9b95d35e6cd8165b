/*
 * Lists the layers in the platform's multiple-choice row and keeps the ticks as a set of layer
 * names, not positions. getView draws each tick from the set, onItemClick toggles it and
 * getSelectedLayers reads it back. Ticks change only through onItemClick, so this adapter must
 * also be set as the list's item click listener.
 */
package pl.com.norveno.android.wms;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;

/**
 * The layers of a WMS server to tick; the layers of an edited map layer start ticked.
 */
public class WMSLayerListAdapter extends ArrayAdapter<WmsServerLayer> implements AdapterView.OnItemClickListener {

	/**
	 * Layers sharing a name tick together; names of the edited layer that the server no longer
	 * lists stay here but never appear in getSelectedLayers.
	 */
	private final Set<String> selectedNames = new HashSet<String>();

	public WMSLayerListAdapter(Context context, List<WmsServerLayer> layers, LayerWms layerWms) {
		super(context, android.R.layout.simple_list_item_multiple_choice, layers);
		if (layerWms != null)
			selectedNames.addAll(layerWms.getLayerListAsSet());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		WmsServerLayer layer = getItem(position);
		// The cast is guarded because the row comes from the platform layout.
		if (view instanceof CheckedTextView) {
			((CheckedTextView) view).setText(layer.getTitle() != null ? layer.getTitle() : layer.getName());
			((CheckedTextView) view).setChecked(selectedNames.contains(layer.getName()));
		}
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String name = getItem(position).getName();
		// remove returns false when the name was not ticked, so one tap toggles it.
		if (!selectedNames.remove(name))
			selectedNames.add(name);
		// Redraws the rows so their check marks follow the set.
		notifyDataSetChanged();
	}

	/**
	 * @return the ticked layers in list order
	 */
	public List<WmsServerLayer> getSelectedLayers() {
		List<WmsServerLayer> selected = new ArrayList<WmsServerLayer>();
		for (int i = 0; i < getCount(); i++) {
			if (selectedNames.contains(getItem(i).getName()))
				selected.add(getItem(i));
		}
		return selected;
	}
}
