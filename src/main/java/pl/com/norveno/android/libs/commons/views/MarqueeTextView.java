/*
 * Every constructor applies the same single-line marquee setup, and the view always reports focus
 * so TextView keeps scrolling it.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Single-line TextView whose too long text scrolls sideways all the time.
 */
public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context) {
		super(context);
		init();
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the scroll endlessly.
		setMarqueeRepeatLimit(-1);
		setSelected(true);
	}

	/**
	 * Any code asking this view whether it is focused also gets true.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}
}
