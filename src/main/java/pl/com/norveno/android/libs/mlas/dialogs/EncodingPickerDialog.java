/*
 * Shows a filterable list of text encodings and reports the one the user taps to the host
 * activity. A background task reads the encoding definitions from assets and the codes picked
 * before. It then builds a list in which the earlier picks come first and are highlighted. Once
 * the list is loaded, typing in the input box filters it by code or alternate code. A pick is
 * saved as the last choice before the host is called, so it moves to the top the next time the
 * dialog opens.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.encoding.EncodingDefinition;
import pl.com.norveno.android.libs.commons.encoding.EncodingFileReader;
import pl.com.norveno.android.libs.commons.encoding.EncodingLastChoicePersister;
import pl.com.norveno.android.libs.mlas.R;

public class EncodingPickerDialog extends DialogFragment implements AdapterView.OnItemClickListener{
	private ListView listView;
	private EditText encodingFilterInput;
	private View loadingView;
	private OnEncodingPickedHandler mOnEncodingPickedListener;
	private LoadEncodingsTask loadEncodingsTask;

	/**
	 * Handler interface for encoding picked handling.
	 *
	 */
	public interface OnEncodingPickedHandler {
		/**
		 * Callback called by EncodingPickerDialog after user picks encoding.
		 * @param encoding code of the picked encoding
		 */
		public void onEncodingPicked(String encoding);
	}

	/**
	 * Sets activity as listener for encoding picked event, activity has to implement
	 * OnEncodingPickedHandler interface.
	 */
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try {
			// The host must implement OnEncodingPickedHandler. Any other host fails at once with
			// IllegalStateException instead of at pick time.
			mOnEncodingPickedListener = (OnEncodingPickedHandler) activity;
		} catch (ClassCastException e) {
			throw new IllegalStateException(activity.toString()
					+" must implement"+OnEncodingPickedHandler.class.getSimpleName());
		}
	}
	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public EncodingPickerDialog(){
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){

		View v = inflater.inflate(R.layout.dialog_encoding_picker, container, false);

		listView = (ListView) v.findViewById(R.id.encodings_list);
		encodingFilterInput = (EditText) v.findViewById(R.id.encoding_input);
		loadingView = v.findViewById(R.id.encoding_loading_progress);

		listView.setOnItemClickListener(this);
		// A new load starts each time the view is created. onDestroyView cancels it, so a finished
		// task never touches views that are gone.
		loadEncodingsTask = new LoadEncodingsTask();
		loadEncodingsTask.execute();

		getDialog().setTitle(R.string.dialog_pick_encoding);
		return v;
	}

	@Override
	public void onDestroyView() {
		if (loadEncodingsTask != null) {
			loadEncodingsTask.cancel(true);
			loadEncodingsTask = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EncodingWithLastPicked encoding = (EncodingWithLastPicked) parent.getItemAtPosition(position);
		// Saved before the callback, so the host sees the pick already recorded.
		EncodingLastChoicePersister.setLastPickedCode(getActivity(), encoding.getEncoding().getCode());

		if (mOnEncodingPickedListener != null) {
			mOnEncodingPickedListener.onEncodingPicked(encoding.getEncoding().getCode());
		}
		dismiss();
	}

	private class LoadEncodingsTask extends AsyncTask<Void, Void, List<EncodingWithLastPicked>>{
		/**
		 * Initialised when the task is built in onCreateView, while the fragment is attached. The
		 * background work then uses the application context instead of the activity.
		 */
		private final Context appContext = getActivity().getApplicationContext();
		@Override
		protected void onPostExecute(List<EncodingWithLastPicked> result){
			if (result != null) {
				// The activity, not the application context, is passed because getView casts the
				// adapter's context to Activity to get an inflater.
				final EncodingListAdapter listAdapter = new EncodingListAdapter(getActivity(), result);
				listView.setAdapter(listAdapter);
				// The filter watcher is attached only once the adapter exists, so text typed while
				// loading filters nothing until the next keystroke.
				encodingFilterInput.addTextChangedListener(new TextWatcher(){

					@Override
					public void afterTextChanged(Editable editable) {
					}

					@Override
					public void beforeTextChanged(CharSequence text, int start,
							int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence text, int start,
							int before, int count) {
						listAdapter.filter(text.toString());
					}

				});
			}
			// The spinner is hidden and the list shown even when result is null, which leaves an
			// empty list.
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<EncodingWithLastPicked> doInBackground(Void... params) {
			EncodingFileReader encodingFileReader = new EncodingFileReader();
			List<EncodingDefinition> encodings = encodingFileReader.getEncodingDefinitionsFromAssets(appContext);
			List<String> lastPickedEPSGCodes = EncodingLastChoicePersister.getLastPickedEPSGCodes(appContext);
			return EncodingListAdapter.prepareListWithLastPicked(encodings, lastPickedEPSGCodes);
		}
	}

	/**
	 * Used instead of EncodingDefinition on list screen to mark picked encodings.
	 *
	 */
	private static class EncodingWithLastPicked {
		private EncodingDefinition encoding;
		private boolean isLastPicked;

		public EncodingWithLastPicked(EncodingDefinition encoding, boolean isLastPicked) {
			this.encoding = encoding;
			this.isLastPicked = isLastPicked;
		}

		public EncodingDefinition getEncoding() {
			return encoding;
		}

		public boolean isLastPicked() {
			return isLastPicked;
		}
	}

	private static class EncodingListAdapter extends ArrayAdapter<EncodingWithLastPicked>{

		private final static int VIEW_RESOURCE_ID =R.layout.dialog_epsg_picker_list_item;
		private List<EncodingWithLastPicked> baseList;

		public EncodingListAdapter(Context context, List<EncodingWithLastPicked> objects) {
			super(context, VIEW_RESOURCE_ID, objects);
			// A copy is needed because ArrayAdapter works on the list it was given, and clear() in
			// filter would otherwise lose the full set.
			baseList = new ArrayList<EncodingWithLastPicked>(objects);
		}
		public void filter(String code){
			// The adapter is rebuilt from baseList on every change, so a shorter filter text
			// brings back hidden entries.
			this.clear();
			if (code != null && !code.isEmpty()) {
				List<EncodingWithLastPicked> filteredList = new ArrayList<EncodingWithLastPicked>();
				for(EncodingWithLastPicked encoding : baseList){
					// The code matches if it contains the text in any case, and the alternate code
					// matches only as a case-sensitive prefix. For example, "utf" matches a code
					// "UTF-8". A null or empty text restores the full list in base order.
					if(encoding.getEncoding().getCode().toLowerCase().contains(code.toLowerCase())
							|| (encoding.getEncoding().getAltCode() != null
							&& encoding.getEncoding().getAltCode().startsWith(code))) {
						filteredList.add(encoding);
					}
				}
				this.addAll(filteredList);
			} else {
				this.addAll(baseList);
			}
		}

		/**
		 * Creates list with all encodings from provided list, but does it in a way that
		 * lastPickedEPSGCodes have isLastPicked flag and are first in list. Uses first findings
		 * in encodings that have a code from lastPickedEPSGCodes list; found entries are removed
		 * from encodings. Order of codes in the result list is preserved (taken from
		 * lastPickedEPSGCodes list)
		 *
		 * @param encodings List containing encodings read from file.
		 * @param lastPickedEPSGCodes List containing last picked encoding codes.
		 * @return Complete list of encodings with last picked flag.
		 */
		public static List<EncodingWithLastPicked> prepareListWithLastPicked(List<EncodingDefinition> encodings,
																			 List<String> lastPickedEPSGCodes) {
			// Example: encodings [A, B, C] with last picked [C, X, A] give [C*, A*, B], where *
			// marks the flag. X is not found and is skipped.
			List<EncodingWithLastPicked> result = new ArrayList<EncodingWithLastPicked>(encodings.size());
			if (lastPickedEPSGCodes != null && !lastPickedEPSGCodes.isEmpty()) {
				for (String code : lastPickedEPSGCodes) {
					for (EncodingDefinition encoding : encodings) {
						if (encoding.getCode().equals(code)) {
							result.add(new EncodingWithLastPicked(encoding, true));
							// Removing from the list being iterated is only allowed because the
							// loop breaks right after, so it never advances past the change.
							encodings.remove(encoding);
							break;
						}
					}
				}
			}

			// Whatever is left after the picked entries were removed keeps its original order
			// here.
			for (EncodingDefinition encoding : encodings) {
				result.add(new EncodingWithLastPicked(encoding, false));
			}

			return result;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder viewHolder;
			// A new row is inflated only when there is no recycled view. Its holder is stored in
			// the tag and reused later.
			if(convertView == null){
				view = ((Activity)this.getContext()).getLayoutInflater()
						.inflate(VIEW_RESOURCE_ID, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.encoding = (TextView) view.findViewById(R.id.epsg_code);
				((TextView)view.findViewById(R.id.epsg_name)).setVisibility(View.GONE);


				view.setTag(viewHolder);
			}
			else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}

			EncodingWithLastPicked item = getItem(position);
			EncodingDefinition encodingDefinition = item.getEncoding();

			// The label is "code (altCode)", for example "ABC (12)", or just the code when altCode
			// is null.
			StringBuilder builder = new StringBuilder();
			builder.append(encodingDefinition.getCode());
			if (encodingDefinition.getAltCode() != null) {
				builder.append(" (");
				builder.append(encodingDefinition.getAltCode());
				builder.append(")");
			}
			viewHolder.encoding.setText(builder.toString());

			// Both branches set the color because a recycled row may still carry the highlight
			// from an earlier item.
			if (item.isLastPicked) {
				view.setBackgroundColor(getContext().getResources().getColor(R.color.last_picked_item_background));
			} else {
				view.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
			}
			return view;
		}
		private class ViewHolder{
			public TextView encoding;
		}
	}

}
