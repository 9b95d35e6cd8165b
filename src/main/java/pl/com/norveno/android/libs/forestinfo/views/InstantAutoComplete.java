package pl.com.norveno.android.libs.forestinfo.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The forest info screens' name for the auto-complete field that shows its whole list on focus.
 * The behaviour is that of {@link pl.com.norveno.android.libs.commons.views.InstantAutoComplete}.
 */
public class InstantAutoComplete extends pl.com.norveno.android.libs.commons.views.InstantAutoComplete {

	public InstantAutoComplete(Context context) {
		super(context);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
