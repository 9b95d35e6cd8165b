/*
 * Only afterTextChanged acts; the other two TextWatcher callbacks are empty, and nothing is shown
 * before the first edit.
 */
package pl.com.norveno.android.libs.commons.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Shows an error on the field while its text is empty.
 */
public class EmptyTextWatcher implements TextWatcher {

	private final TextView textView;
	private final String errorMessage;

	public EmptyTextWatcher(TextView textView, String errorMessage) {
		this.textView = textView;
		this.errorMessage = errorMessage;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Whitespace-only text counts as empty, e.g. three spaces show the error; setError(null)
		// removes the message and its icon.
		if (s == null || s.toString().trim().length() == 0) {
			textView.setError(errorMessage);
		} else {
			textView.setError(null);
		}
	}
}
