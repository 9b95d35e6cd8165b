/*
 * Backs a picker list of EPSG definitions, showing each row's code and name and shading one
 * remembered row. The selected position lives only in this adapter. Callers change it with
 * setSelectedEPSGPosition and read the chosen code back with getSelectedSrid. getView checks it
 * each time a row is bound, so rows already on screen keep their old background until they are
 * bound again.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.com.norveno.android.libs.commons.epsg.EPSGDefinition;
import pl.com.norveno.android.libs.mlas.R;

public class EPSGListAdapter extends ArrayAdapter<EPSGDefinition> {

	/**
	 * This is an index into the adapter's list, not an EPSG code. It starts from the constructor's
	 * lastRecentPosition.
	 */
	int selectedEPSGPosition = 0;
	
	
	public EPSGListAdapter(Context context, List<EPSGDefinition> list, int lastRecentPosition) {
		super(context, R.layout.dialog_epsg_picker_list_item, list);
		selectedEPSGPosition = lastRecentPosition;
	}

	public void setSelectedEPSGPosition(int selected) {
		selectedEPSGPosition = selected;
	}
	
	public String getSelectedSrid() {
		// The code is read from the item at the stored index, so that index must lie within the
		// list's bounds.
		return getItem(selectedEPSGPosition).getCode();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Context context = getContext();
		ViewHolder vh;
		// A recycled row already carries its ViewHolder as a tag, so the two findViewById lookups
		// happen only when a row is first inflated.
		if (null == convertView) {
			LayoutInflater inflater = (LayoutInflater) context
				        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.dialog_epsg_picker_list_item, parent, false);

			vh = new ViewHolder();
			vh.epsgCode = (TextView) convertView.findViewById(R.id.epsg_code);
			vh.epsgName = (TextView) convertView.findViewById(R.id.epsg_name);
			
			convertView.setTag(vh);
		}
		else {
			vh = (ViewHolder) convertView.getTag();
		}
		EPSGDefinition ep = getItem(position);
		
		vh.epsgCode.setText(ep.getCode());
		vh.epsgName.setText(ep.getName());
		
		// highlight the currently selected row
		Resources res = context.getResources();
		// Both branches set a background because a recycled row may still carry the highlight from
		// the position it showed before.
		if (selectedEPSGPosition == position)
			convertView.setBackgroundColor(res.getColor(R.color.last_picked_item_background));
		else
			convertView.setBackgroundColor(res.getColor(android.R.color.transparent));
		return convertView;
	}


	private class ViewHolder {
		public TextView epsgCode;
		public TextView epsgName;
	}
	
}
