/*
 * A ViewPager whose swipe handling can be switched off through setEnabled, while code can still
 * change pages with setCurrentItem.
 */
package pl.com.norveno.android.libs.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SwitchableViewPager extends ViewPager {

	private boolean disabled = false;

	public SwitchableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Only this flag changes; the view's own enabled state is left as it is.
		this.disabled = !enabled;
	}
	
	@Override
	public boolean onInterceptTouchEvent( MotionEvent event ) {
		// When disabled, touches are neither intercepted nor handled, so swipes do nothing.
		return !disabled && super.onInterceptTouchEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !disabled && super.onTouchEvent(event);
	}
}
