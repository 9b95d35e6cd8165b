/*
 * Keeps one non-cancelable progress dialog per activity, found by a fixed tag, and shows its
 * message as HTML through static show, update and hide methods. The static IS_RUNNING flag records
 * whether a dialog should be visible: showDialog sets it, hideDialog clears it, and updates act
 * only while it is set. Dismiss requests that arrive after state is saved are replayed in
 * onResume, which also hides the dialog if the flag was cleared in the meantime.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import pl.com.norveno.android.libs.commons.R;

public class ProgressInfoDialogFragment extends DialogFragment {
	public static final String TAG = ProgressInfoDialogFragment.class.getSimpleName();
	private static final String DIALOG_TAG = "progressInfoDialog";

	public static final String MESSAGE_PARAM = "message";

	/**
	 * Static, so all activities share this one flag; it stays true from showDialog until
	 * hideDialog, whether or not a fragment currently exists.
	 */
	private static final AtomicBoolean IS_RUNNING = new AtomicBoolean(false);
	private TextView progressInfoText;

	/**
	 * Holds text set before the view exists, so onCreateView can apply it.
	 */
	private String progressInfo = null;
	private static final String PROGRESS_INFO_TEXT_KEY = "progressInfoText.Text";

	private boolean wasDismissed = false;
	private boolean wasSavedInstanceState = false;

	public static synchronized void showDialog(Activity activity, String message) {
		if (IS_RUNNING.get()) {
			// close a previously shown dialog before showing a new one
			DialogFragment pie = (DialogFragment) activity.getFragmentManager()
					.findFragmentByTag(DIALOG_TAG);
			if (pie != null) {
				pie.dismissAllowingStateLoss();
			}
		}

		ProgressInfoDialogFragment dialog = new ProgressInfoDialogFragment();
		dialog.setCancelable(false);
		dialog.setProgressInfo(message);
		// IS_RUNNING is set below even when nothing is shown, so a later showOrUpdate finds no
		// fragment and calls showDialog again.
		if (!activity.isFinishing()) {
			dialog.show(activity.getFragmentManager(), DIALOG_TAG);
		}
		IS_RUNNING.set(true);
	}

	public static synchronized void hideDialog(Activity activity) {
		// The flag is cleared first, so a dialog that is later resumed or re-created hides itself
		// in onResume.
		IS_RUNNING.set(false);
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager()
				.findFragmentByTag(DIALOG_TAG);
		if (dialog != null) {
			dialog.dismissAllowingStateLoss();
		}
	}

	public static synchronized void updateMessage(Activity activity, String message) {
		ProgressInfoDialogFragment dialog;

		// While nothing is running, the message is dropped.
		if (IS_RUNNING.get()) {
			dialog = (ProgressInfoDialogFragment) activity.getFragmentManager().findFragmentByTag(DIALOG_TAG);
			if (dialog != null) {
				dialog.setProgressInfo(message);
			}
		}
	}

	public static synchronized void showOrUpdate(Activity activity, String message) {
		ProgressInfoDialogFragment dialog;
		if (IS_RUNNING.get()) {
			// the dialog an earlier update showed is found only once its transaction is committed
			activity.getFragmentManager().executePendingTransactions();
			dialog = (ProgressInfoDialogFragment) activity.getFragmentManager().findFragmentByTag(DIALOG_TAG);
			if (dialog != null) {
				dialog.setProgressInfo(message);
			} else {
				showDialog(activity, message);
			}
		} else {
			showDialog(activity, message);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(pl.com.norveno.android.libs.commons.R.layout.progress_info_dialog, container);
		progressInfoText = (TextView) view.findViewById(pl.com.norveno.android.libs.commons.R.id.progress_info_progressInfoText);

		if (savedInstanceState != null) {
			// Restores the displayed text that onSaveInstanceState stored as a plain string.
			progressInfoText.setText(Html.fromHtml(savedInstanceState.getString(PROGRESS_INFO_TEXT_KEY)));
		} else {
			if (progressInfo != null) {
				progressInfoText.setText(Html.fromHtml(progressInfo));
			}
		}
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		return view;
	}

	public void setProgressInfo(String info) {
		progressInfo = info;
		// The view is null before onCreateView; the stored text is applied there instead.
		if (progressInfoText != null) {
			progressInfoText.setText(Html.fromHtml(info));
		}
	}

	// dismissal is deferred until onResume when the state has already been saved
	@Override
	public void dismiss() {
		wasDismissed = true;
		// super.dismiss commits a fragment transaction, which the framework rejects after state is
		// saved, so only the flag is recorded.
		if (wasSavedInstanceState) {
			return;
		}
		super.dismiss();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before the replayed dismiss, so that call reaches super.dismiss.
		wasSavedInstanceState = false;
		if (wasDismissed) {
			dismiss();
		}
		// Handles hideDialog calls made while this instance was not resumed.
		if (!IS_RUNNING.get()) {
			hideDialog(getActivity());
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Makes later dismiss calls wait for onResume; the current text is saved for onCreateView.
		wasSavedInstanceState = true;
		super.onSaveInstanceState(outState);
		outState.putString(PROGRESS_INFO_TEXT_KEY, progressInfoText.getText().toString());
	}

}
