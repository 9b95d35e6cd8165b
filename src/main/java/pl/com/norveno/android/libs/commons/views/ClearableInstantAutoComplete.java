/*
 * Autocomplete field with the same right-edge clear icon: it is attached while the field has text
 * and is enabled, and a touch-down on it empties the field. Unlike the plain clearable EditText, a
 * clearing touch-down also sets mStateClear. The next ACTION_UP is then consumed too, so the whole
 * tap ends in this class rather than reaching InstantAutoComplete's touch handling.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import pl.com.norveno.android.libs.commons.R;

/**
 * Wrapper dla AutoCompleteTextView ze standardowym ClearControl
 * 
 * @see InstantAutoComplete
 */
public class ClearableInstantAutoComplete extends InstantAutoComplete {
	protected Drawable mX; // drawable będący krzyżyckiem
	/**
	 * True only between a clearing ACTION_DOWN and the ACTION_UP that follows it.
	 */
	private boolean mStateClear = false;
	private boolean mClearVisible = false;

	public ClearableInstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		createClearDrawable();
	}

	public ClearableInstantAutoComplete(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		createClearDrawable();
	}

	public ClearableInstantAutoComplete(Context context) {
		super(context);
		createClearDrawable();
	}

	private void createClearDrawable() {
		mX = getResources().getDrawable(R.drawable.ic_clear);
		mX.setAlpha(getResources().getInteger(
				R.integer.default_icon_opacity));
		int size = (int) getResources().getDimension(
				R.dimen.button_size_drop_down);
		mX.setBounds(0, 0, size, size);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: width 400, right padding 10, intrinsic icon width 48 means only x > 342 clears.
		if (event.getAction() == MotionEvent.ACTION_DOWN && mClearVisible
				&& (event.getX() > getWidth() - getPaddingRight() - mX.getIntrinsicWidth())) {
			this.setText("");
			setCompoundDrawables(null, null, null, null);
			mClearVisible = false;
			this.clearFocus();
			mStateClear = true;
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP && mStateClear) 
		{
			// The up of a clearing tap is swallowed and the flag reset, so the next gesture is
			// handled normally.
			this.clearFocus();
			mStateClear = false;
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore,
			int lengthAfter) {
		// Recomputed on every text change, including the setText("") above, which already removes
		// the icon.
		if (!this.getText().toString().equals("") && this.isEnabled()) {
			setCompoundDrawables(null, null, mX, null);
			mClearVisible = true;
		} else {
			setCompoundDrawables(null, null, null, null);
			mClearVisible = false;
		}
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
}
