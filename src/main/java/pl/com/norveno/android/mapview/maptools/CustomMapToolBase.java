package pl.com.norveno.android.mapview.maptools;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

/**
 * Base of the tools the user starts: puts its buttons on the map toolbar while it runs and
 * takes them away when it finishes.
 */
public abstract class CustomMapToolBase extends MapToolBase implements CustomMapTool {

	private MapViewMagnifier.VisibilityMode magnifierModeBefore = null;
	private MapViewMagnifier.PreviewSource previewSourceBefore = null;

	protected CustomMapToolBase() {
		super();
	}

	protected CustomMapToolBase(Bundle savedInstanceState) {
		super(savedInstanceState);
	}

	@Override
	protected void executeTool() {
		MapViewBase mapView = getMapView();
		if (mapView != null) {
			clearToolbar();
			addMapToolbarItems(mapView);
		}
	}

	@Override
	protected void finishTool() {
		clearToolbar();
		restoreMapMagnifier();
		super.finishTool();
	}

	@Override
	public boolean addMapToolbarItems(MapViewBase mapView) {
		return true;
	}

	@Override
	public boolean canBeReplacedByCustomTool(CustomMapTool tool) {
		return true;
	}

	@Override
	public void onParentActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onBackPressed() {
		stopCustomTool();
	}

	/**
	 * Finishes this tool; the executor then drops it.
	 */
	public void stopCustomTool() {
		finish();
		invalidateMapView();
	}

	/**
	 * Removes the tool's buttons from the map toolbar.
	 */
	public void clearToolbar() {
		MapViewBase mapView = getMapView();
		if (mapView instanceof MapViewBaseWithToolbar) {
			((MapViewBaseWithToolbar) mapView).clearMapToolbarButtons();
		}
	}

	/**
	 * Adds an image button to the map toolbar. The button's tag is its drawable id; its word comes
	 * from that image (see {@link #setImageWord}).
	 *
	 * @param position place in the toolbar, or null to append
	 * @param isSmall small button (secondary action) or big one
	 */
	public ImageButton addImageButtonToMapToolbar(MapViewBaseWithToolbar mapView, Integer position,
			int drawableRes, boolean isSmall, View.OnClickListener clickListener,
			View.OnLongClickListener longClickListener) {
		ImageButton button = new ImageButton(mapView.getContext());
		button.setImageResource(drawableRes);
		button.setBackgroundResource(R.drawable.tool_button_background_selector);
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button.setTag(drawableRes);
		setImageWord(button, drawableRes);
		button.setOnClickListener(clickListener);
		if (longClickListener != null)
			button.setOnLongClickListener(longClickListener);
		mapView.addMapToolbarButton(button, position, isSmall);
		return button;
	}

	/**
	 * Names a tool button by its image: the string "map_button_" + the drawable's name, where
	 * there is one.
	 */
	static void setImageWord(ImageButton button, int drawableRes) {
		button.setContentDescription(ResourcesHelper.getString(button.getContext(),
				"map_button_" + button.getResources().getResourceEntryName(drawableRes)));
	}

	/**
	 * Inflates a multi-option button (layout with a MultiImageButton root) into the map toolbar.
	 */
	public MultiImageButton addMultiImageButtonToMapToolbar(MapViewBaseWithToolbar mapView, int layoutRes,
			View.OnClickListener clickListener, MultiImageButton.MultiImageButtonSwitchListener switchListener) {
		MultiImageButton button = (MultiImageButton) LayoutInflater.from(mapView.getContext())
				.inflate(layoutRes, mapView.getMapToolbar(), false);
		if (clickListener != null)
			button.registerMultiImageClickListener(clickListener);
		if (switchListener != null)
			button.registerMultiImageButtonSwitchListener(switchListener);
		mapView.addMapToolbarButton(button, null, false);
		return button;
	}

	/**
	 * Shows the magnifier (previewing the touch point) while this tool runs.
	 */
	public void showMapMagnifier() {
		MapViewBase mapView = getMapView();
		if (mapView instanceof MapView) {
			MapViewMagnifier magnifier = ((MapView) mapView).getMagnifier();
			if (magnifierModeBefore == null)
				magnifierModeBefore = magnifier.getVisibilityMode();
			magnifier.setVisibilityMode(MapViewMagnifier.VisibilityMode.VISIBLE);
		}
	}

	/**
	 * Sets what the magnifier previews while this tool runs (the map centre or the touch point).
	 */
	public void setMagnifierPreviewSource(MapViewMagnifier.PreviewSource previewSource) {
		MapViewBase mapView = getMapView();
		if (mapView instanceof MapView) {
			MapViewMagnifier magnifier = ((MapView) mapView).getMagnifier();
			if (previewSourceBefore == null)
				previewSourceBefore = magnifier.getPreviewSource();
			magnifier.setPreviewSource(previewSource);
		}
	}

	private void restoreMapMagnifier() {
		MapViewBase mapView = getMapView();
		if (magnifierModeBefore != null && mapView instanceof MapView) {
			((MapView) mapView).getMagnifier().setVisibilityMode(magnifierModeBefore);
		}
		if (previewSourceBefore != null && mapView instanceof MapView) {
			((MapView) mapView).getMagnifier().setPreviewSource(previewSourceBefore);
		}
		magnifierModeBefore = null;
		previewSourceBefore = null;
	}
}
