package pl.com.norveno.android.mapview.delegates;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * The zoom buttons of a map view: a click zooms one level, a long click on zoom-out shows the
 * full extent. The buttons sit on the right side (default) or on the left.
 */
public class ZoomButtonGUIManager {

	private final MapViewBase mapView;
	private final View zoomInButton;
	private final View zoomOutButton;
	private final View buttonsLayout;
	/** true: buttons on the right side (default) */
	private boolean defaultState = true;

	public ZoomButtonGUIManager(MapViewBase mapView) {
		this.mapView = mapView;
		zoomInButton = mapView.findViewById(R.id.map_view_zoomInButton);
		zoomOutButton = mapView.findViewById(R.id.map_view_zoomOutButton);
		buttonsLayout = mapView.findViewById(R.id.map_view_zoomButtons);
		if (zoomInButton != null) {
			zoomInButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ZoomButtonGUIManager.this.mapView.zoomInOnce();
				}
			});
		}
		if (zoomOutButton != null) {
			zoomOutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ZoomButtonGUIManager.this.mapView.zoomOutOnce();
				}
			});
			zoomOutButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ZoomButtonGUIManager.this.mapView.zoomOutToFullExtent();
					return true;
				}
			});
		}
	}

	public Rect getPositionOfZoomInButton() {
		return positionOf(zoomInButton);
	}

	public Rect getPositionOfZoomOutButton() {
		return positionOf(zoomOutButton);
	}

	/**
	 * @return the button's rectangle in map view coordinates (empty when hidden or missing)
	 */
	private Rect positionOf(View button) {
		Rect rect = new Rect();
		if (button == null || button.getVisibility() != View.VISIBLE || button.getWidth() == 0)
			return rect;
		button.getDrawingRect(rect);
		if (button.getParent() instanceof ViewGroup) {
			try {
				mapView.offsetDescendantRectToMyCoords(button, rect);
			} catch (IllegalArgumentException e) {
				rect.setEmpty();
			}
		}
		return rect;
	}

	public void setButtonsEnabled(boolean enabled) {
		if (zoomInButton != null)
			zoomInButton.setEnabled(enabled);
		if (zoomOutButton != null)
			zoomOutButton.setEnabled(enabled);
	}

	/**
	 * @param value true puts the buttons on the right side, false on the left
	 */
	public void setZoomButtonsState(boolean value) {
		defaultState = value;
		if (buttonsLayout != null && buttonsLayout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) buttonsLayout.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, value ? RelativeLayout.TRUE : 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, value ? 0 : RelativeLayout.TRUE);
			buttonsLayout.setLayoutParams(lp);
		}
	}

	public boolean isZoomButtonsDefaultState() {
		return defaultState;
	}
}
