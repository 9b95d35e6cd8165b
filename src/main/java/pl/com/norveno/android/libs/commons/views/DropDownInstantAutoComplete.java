/*
 * Autocomplete field that always shows an arrow icon at its right edge. The icon is attached once,
 * when the view is constructed. This class draws the icon only and adds no touch handling for it.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import pl.com.norveno.android.libs.commons.R;

public class DropDownInstantAutoComplete extends InstantAutoComplete {
	protected Drawable dropDownDrawable; // drawable strzalki 
	
	public DropDownInstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		createDropDownDrawable();
	}

	public DropDownInstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createDropDownDrawable();
	}
	
	public DropDownInstantAutoComplete(Context context) {
		super(context);
		createDropDownDrawable();
	}
	
	/* utworzenie drawble dla strzalki DropDown  */
	private void createDropDownDrawable() {
		dropDownDrawable = getResources().getDrawable(R.drawable.ic_action_expand);
		// Bounds must be set explicitly because setCompoundDrawables uses them as given.
		int size = (int) getResources().getDimension(R.dimen.button_size_drop_down);
		dropDownDrawable.setBounds(0, 0, size, size);
		// Nothing in this class removes or re-adds the arrow, so any later setCompoundDrawables
		// call replaces it.
		this.setCompoundDrawables(null, null, dropDownDrawable, null);
	}
}
