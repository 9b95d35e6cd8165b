/*
 * An AutoCompleteTextView used as a drop-down picker: every filter pass runs with empty text, so
 * the list offers all adapter values whatever is typed. The list opens on gaining focus or on a
 * down touch on the arrow icon at the right edge. The enoughToFilter flag is cleared once text is
 * entered, so typing does not reopen the list.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class ValuePickerDropDown extends AutoCompleteTextView{
	
	protected Drawable downDrawable;
	private boolean mAttached = false;
	/**
	 * Returned by enoughToFilter(); true while the text is empty, after gaining focus and after an
	 * arrow tap.
	 */
	private boolean enoughToFilter = true;

	public ValuePickerDropDown(Context context) {
		super(context);
		createDropDownDrawable();
		this.setCompoundDrawables(null, null, downDrawable, null);
	}
	
	public ValuePickerDropDown(Context context, AttributeSet attrs) {
		super(context, attrs);
		createDropDownDrawable();
		this.setCompoundDrawables(null, null, downDrawable, null);
	}
	
	public ValuePickerDropDown(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createDropDownDrawable();
		this.setCompoundDrawables(null, null, downDrawable, null);
	}
	

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (StringUtils.isNullOrEmpty(text)) {
			this.enoughToFilter = true;
			this.setCompoundDrawables(null, null, this.downDrawable, null);
		}
		else{
			// Non-empty text turns filtering off until focus returns or the arrow is tapped.
			this.enoughToFilter = false;
		}
	}
	
	@Override
	public boolean enoughToFilter() {
		return enoughToFilter;
	}
	
	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// text = "" to show all values.
		super.performFiltering("", 0);
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			this.enoughToFilter = true;
			// text = "" to show all values.
			performFiltering("", 0);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAttached = true;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAttached = false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Counted only while attached to a window; the arrow zone is the icon's intrinsic width
		// inside the right padding.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& mAttached
				&& event.getX() > getWidth() - getPaddingRight()
						- downDrawable.getIntrinsicWidth()) {
			this.enoughToFilter = true;
			this.requestFocus();
			this.showDropDown();
			// Returning true consumes the touch so the base class does not also handle it.
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void createDropDownDrawable() {
		downDrawable = getResources().getDrawable(R.drawable.ic_action_expand);
		downDrawable.setBounds(
				0,
				0,
				(int) getResources().getDimension(
						R.dimen.button_size_drop_down),
				(int) getResources().getDimension(
						R.dimen.button_size_drop_down));
	}
}
