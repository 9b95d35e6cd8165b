package pl.com.norveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A centred message with a spinner, shown while something loads.
 */
public class LoadingScreenView extends LinearLayout {

	private final ProgressBar progressBar;
	private final TextView messageView;

	public LoadingScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		progressBar = new ProgressBar(context);
		messageView = new TextView(context);
		messageView.setGravity(Gravity.CENTER);
		addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Shows the message with the spinner.
	 */
	public void setMessage(String message) {
		messageView.setText(message);
		progressBar.setVisibility(VISIBLE);
	}

	/**
	 * Shows the message alone (loading ended, e.g. with an error).
	 */
	public void setMessageNoProgress(String message) {
		messageView.setText(message);
		progressBar.setVisibility(GONE);
	}
}
