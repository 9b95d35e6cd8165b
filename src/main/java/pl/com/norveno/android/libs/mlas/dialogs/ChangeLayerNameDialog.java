package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Base of the rename dialogs: a name field with OK and Cancel. Subclasses fill the field and
 * handle OK; Cancel closes the dialog.
 */
public abstract class ChangeLayerNameDialog extends DialogFragment implements View.OnClickListener {

	public static final String TAG = ChangeLayerNameDialog.class.getSimpleName();

	protected EditText layerNameEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getDialog() != null) {
			getDialog().setTitle(R.string.change_layer_name_title);
		}
		View view = inflater.inflate(R.layout.dialog_change_layer_name, container, false);
		layerNameEdit = (EditText) view.findViewById(R.id.layer_name);
		view.findViewById(R.id.ok).setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			dismiss();
		}
	}
}
