package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that shows its whole list at once: on focus and on a tap, without any
 * typed text.
 */
public class InstantAutoComplete extends AutoCompleteTextView {

	private boolean settingText;

	public InstantAutoComplete(Context context) {
		super(context);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Text set by code is the label of a picked entry: it leaves the list whole (callers read the
	 * picked entry back by its position). Only typed text, or clearing the field, filters.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		settingText = true;
		super.setText(text, type);
		settingText = false;
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		if (!settingText || text.length() == 0) {
			super.performFiltering(text, keyCode);
		}
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused && getAdapter() != null && getWindowVisibility() == VISIBLE) {
			performFiltering("", 0);
			showDropDown();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && isEnabled() && getAdapter() != null
				&& !isPopupShowing() && getWindowVisibility() == VISIBLE) {
			performFiltering("", 0);
			showDropDown();
		}
		return super.onTouchEvent(event);
	}
}
