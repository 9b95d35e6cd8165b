package pl.com.norveno.android.libs.commons.epsg;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import pl.com.norveno.android.libs.commons.R;

/**
 * Dialog with a filter field over a list of coordinate reference systems. Subclasses fill the
 * list and call onFoundEPSGs() when it is loaded; the pick goes to the activity when it
 * implements OnEPSGPickedHandler.
 */
public abstract class BaseEPSGPickerDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	public static final int LIST_VIEW_RESOURCE_ID = R.layout.dialog_epsg_picker_list_item;

	public interface OnEPSGPickedHandler {
		void onEPSGPicked(int epsg);
	}

	protected ListView listView;
	protected EditText epsgFilterInput;
	protected OnEPSGPickedHandler mOnEpgsPickedListener;
	private View loadingView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnEPSGPickedHandler) {
			mOnEpgsPickedListener = (OnEPSGPickedHandler) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_epsg_picker, container, false);
		listView = (ListView) v.findViewById(R.id.epsg_list);
		epsgFilterInput = (EditText) v.findViewById(R.id.epsg_input);
		loadingView = v.findViewById(R.id.epsg_loading_progress);
		listView.setOnItemClickListener(this);
		if (getDialog() != null) {
			getDialog().setTitle(R.string.dialog_pick_epsg);
		}
		return v;
	}

	/**
	 * Hides the progress once the list is filled.
	 */
	protected void onFoundEPSGs() {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
		if (listView != null) {
			listView.setVisibility(View.VISIBLE);
		}
	}
}
