/*
 * EditText that shows a clear icon at its right edge while it holds text and is enabled, and
 * empties itself when that icon is touched. onTextChanged attaches or removes the icon and keeps
 * mClearVisible in step with it. onTouchEvent reads that flag before it hit-tests the icon area.
 * setError puts the icon back once an error is cleared. Each constructor calls
 * createClearDrawable, because all three methods use mX.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * widok edytowalnego pola tekstowego z ikoną kasowania zawartości
 */
public class ClearableEditText extends EditText {
	protected Drawable mX;
	/**
	 * Set only alongside attaching or removing the icon; while false, touches in the icon area
	 * fall through to the normal EditText handling.
	 */
	private boolean mClearVisible;

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.createClearDrawable();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.createClearDrawable();
	}

	public ClearableEditText(Context context) {
		super(context);
		this.createClearDrawable();
	}
	
	protected void createClearDrawable() {
		mX = getResources().getDrawable(R.drawable.ic_clear);
		mX.setAlpha(getResources().getInteger(
				R.integer.default_icon_opacity));
		int size = (int) getResources().getDimension(
				R.dimen.button_size_drop_down);
		// setCompoundDrawables draws with the bounds as given, so the icon must get a size-by-size
		// square here or it would not appear.
		mX.setBounds(0, 0, size, size);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hit area is everything right of width minus right padding minus the icon's intrinsic
		// width, e.g. width 400, padding 10, intrinsic 48 gives x > 342; it uses the intrinsic
		// width, not the bounds size.
		if (event.getAction() == MotionEvent.ACTION_DOWN && mClearVisible && (event.getX() > getWidth() - getPaddingRight() - mX.getIntrinsicWidth())) {
			this.setText("");
			setCompoundDrawables(null, null, null, null);
			mClearVisible = false;
			this.clearFocus();
			// Returning true keeps super.onTouchEvent from seeing this down event.
			return true;
		}
		return super.onTouchEvent(event);
	}

	// po wyczyszczeniu bledu przywraca ikone kasowania, jesli pole nie jest puste
	@Override
	public void setError(CharSequence error) {
		super.setError(error);
		// A non-null error leaves the icon as it was, and this path does not check isEnabled.
		if (error == null && !StringUtils.isNullOrEmpty(this.getText())) {
			setCompoundDrawables(null, null, mX, null);
			mClearVisible = true;
			invalidate();
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore,
			int lengthAfter) {
		// Disabling the view does not remove an icon already shown; it changes only on the next
		// text change.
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
