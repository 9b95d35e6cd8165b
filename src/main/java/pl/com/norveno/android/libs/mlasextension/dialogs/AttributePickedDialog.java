/*
 * Shows a titled list of string values for one attribute and hands the tapped value back to the
 * host activity. The values, the attribute index and the title come from the arguments on first
 * creation and from saved state afterwards. Saved state also keeps the first visible row so the
 * scroll position comes back. A tap calls the activity's AttributePickerListener with the stored
 * index and the value, then dismisses; the neutral button only closes.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mlasextension.R;

public class AttributePickedDialog extends DialogFragment {


	public static final String KEY_ATTR_VALUES = "attributeValues";
	public static final String KEY_LIST_POSITION = "listPosition";
	public static final String KEY_ATTRIBUTES_INDEX = "attributesIndex";
	public static final String KEY_ATTRIBUTES_NAME = "attributesName";
	
	public static final String TAG = "AttributePickedDialog";
	
	private ListView itemsList;
	private ArrayList<String> items;
	/**
	 * Passed back unchanged to the listener together with the picked value.
	 */
	private int attributesIntex;
	private String dialogTitle;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View contentView = inflater.inflate(R.layout.attribute_items_layout, null);
		itemsList = (ListView) contentView.findViewById(R.id.attribute_items_list);
		
		if(savedInstanceState != null) {
			items = savedInstanceState.getStringArrayList(KEY_ATTR_VALUES);
			attributesIntex = savedInstanceState.getInt(KEY_ATTRIBUTES_INDEX);
			dialogTitle = savedInstanceState.getString(KEY_ATTRIBUTES_NAME);
		} else {
			final Bundle args = getArguments();
			items = args.getStringArrayList(KEY_ATTR_VALUES);
			attributesIntex = args.getInt(KEY_ATTRIBUTES_INDEX);
			dialogTitle = args.getString(KEY_ATTRIBUTES_NAME);
		}
		
		AttributesAdapter adapter = new AttributesAdapter(inflater, items);
		itemsList.setAdapter(adapter);
		if(savedInstanceState != null) {
			// Restores the scroll by putting the saved first visible row at the top with no
			// offset, so a partly scrolled row snaps to its top edge.
			itemsList.setSelectionFromTop(savedInstanceState.getInt(KEY_LIST_POSITION), 0);
		}
		
		itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				((AttributePickerListener) getActivity()).onFinishAttributePickerDialog(attributesIntex, items.get(position));
				getDialog().dismiss();
			}
		});
		
		return new AlertDialog.Builder(getActivity())
		.setView(contentView)
		.setTitle(dialogTitle)
		.setNeutralButton(R.string.close, null)
		.create();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putStringArrayList(KEY_ATTR_VALUES, items);
		// Only the first visible row is saved, not its pixel offset within the list.
		outState.putInt(KEY_LIST_POSITION, itemsList.getFirstVisiblePosition());
		outState.putInt(KEY_ATTRIBUTES_INDEX, attributesIntex);
		outState.putString(KEY_ATTRIBUTES_NAME, dialogTitle);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Shows each string of items in an attribute_item_row row; an item's id is its position.
	 */
	private class AttributesAdapter extends BaseAdapter {
		
		private ArrayList<String> items;
		private LayoutInflater layoutInflater;
		
		public AttributesAdapter(LayoutInflater layoutInflater, ArrayList<String> items) {
			this.items = items;
			this.layoutInflater = layoutInflater;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	         // A recycled row is expected to carry the ViewHolder set when it was inflated. The
	         // text is set in both branches because rows are reused for other positions.
	         if (convertView == null) {
	        	 holder = new ViewHolder();
	             convertView = layoutInflater.inflate(R.layout.attribute_item_row, null);
	             holder.text = (TextView) convertView.findViewById(R.id.attribute_item_row_text);
	             holder.text.setText(items.get(position));
	             convertView.setTag(holder);
	         } else {
	             holder = (ViewHolder)convertView.getTag();
	             holder.text.setText(items.get(position));
	         }
	         
	         return convertView;
		}
	}
	
	public static class ViewHolder {
		public TextView text;
	}
	
	
	/**
	 * Implemented by the host activity; attributeIndex is the index from the arguments and value
	 * is the tapped string.
	 */
	public interface AttributePickerListener {
		
	    void onFinishAttributePickerDialog(int attributeIndex, String value);
	    
	}


}
