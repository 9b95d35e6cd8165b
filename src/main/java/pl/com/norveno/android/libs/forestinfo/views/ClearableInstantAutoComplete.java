/*
 * Adds a clear icon to the auto-complete field. onTextChanged shows or hides the icon and records
 * whether it is visible, and onTouchEvent uses that flag to catch a press on the icon, empty the
 * field and drop focus. Both the press and its matching release are consumed, so the base field
 * sees neither of them.
 */
package pl.com.norveno.android.libs.forestinfo.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * InstantAutoComplete with a clear icon at its right end, shown while the field holds text.
 * Tapping the icon empties the field.
 */
public class ClearableInstantAutoComplete extends InstantAutoComplete {
	private Drawable mX;
	/**
	 * Records whether the icon is currently set as the right compound drawable. Taps are honoured
	 * only while it is true.
	 */
	private boolean mClearVisible = false;
	/**
	 * Set by a press on the icon, so that the following ACTION_UP is swallowed and then the flag
	 * is cleared.
	 */
	private boolean mStateClear = false;

	public ClearableInstantAutoComplete(Context context) {
		super(context);
		createClearDrawable();
	}

	public ClearableInstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		createClearDrawable();
	}

	public ClearableInstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createClearDrawable();
	}

	private void createClearDrawable() {
		mX = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// The cast applies before the arithmetic, so a 21.7 px text size gives an icon 21 * 3 / 2
		// = 31 px square.
		int size = (int) getTextSize() * 3 / 2;
		mX.setBounds(0, 0, size, size);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && mClearVisible && mX != null
				&& event.getX() > getWidth() - getPaddingRight() - mX.getBounds().width()) {
			setText("");
			clearFocus();
			mStateClear = true;
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP && mStateClear) {
			mStateClear = false;
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		// mX is null until createClearDrawable runs after the super constructor. The icon appears
		// only for non-empty text in an enabled field.
		if (mX != null && text != null && text.length() > 0 && isEnabled()) {
			setCompoundDrawables(null, null, mX, null);
			mClearVisible = true;
		} else {
			setCompoundDrawables(null, null, null, null);
			mClearVisible = false;
		}
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
}
