package pl.com.norveno.android.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Map view with a map toolbar: the row of buttons a running custom tool puts over the map.
 */
public abstract class MapViewBaseWithToolbar extends MapViewBase {

	public MapViewBaseWithToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @return the container of the tool buttons
	 */
	public ViewGroup getMapToolbar() {
		return (ViewGroup) findViewById(R.id.map_view_toolButtons);
	}

	/**
	 * Adds a tool button to the map toolbar.
	 *
	 * @param position place in the toolbar, or null to append
	 * @param isSmall small (secondary) or big button
	 */
	public void addMapToolbarButton(View button, Integer position, boolean isSmall) {
		ViewGroup toolbar = getMapToolbar();
		if (toolbar == null)
			return;
		if (button.getLayoutParams() == null) {
			int size = getResources().getDimensionPixelSize(
					isSmall ? R.dimen.map_button_size_small : R.dimen.map_button_size_big);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			int margin = getResources().getDimensionPixelSize(R.dimen.map_view_button_margin);
			lp.setMargins(margin, margin, margin, margin);
			button.setLayoutParams(lp);
		}
		if (position == null || position < 0 || position > toolbar.getChildCount())
			toolbar.addView(button);
		else
			toolbar.addView(button, position);
		toolbar.setVisibility(VISIBLE);
	}

	/**
	 * Removes every tool button from the map toolbar.
	 */
	public void clearMapToolbarButtons() {
		ViewGroup toolbar = getMapToolbar();
		if (toolbar == null)
			return;
		toolbar.removeAllViews();
		toolbar.setVisibility(GONE);
	}
}
