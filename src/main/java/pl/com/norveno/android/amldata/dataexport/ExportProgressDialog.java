/*
 * A dialog fragment that shows one line of progress text, with no title, and that outside touches
 * cannot dismiss. setMessage changes the text only after the view has been created and only for a
 * non-null message. Earlier calls are dropped, not queued.
 */
package pl.com.norveno.android.amldata.dataexport;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;

public class ExportProgressDialog extends DialogFragment {
	private TextView messageTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.progress_info_dialog, root);
		messageTextView = (TextView) v.findViewById(R.id.progress_info_progressInfoText);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		return v;
	}

	public void setMessage(String message) {
		if(messageTextView != null && message != null) {
			messageTextView.setText(message);
		}
	}
}
