/*
 * Keeps a list of info panels and draws them as a column at the right edge of the canvas, below
 * the action bar. Adding, removing and drawing all synchronize on the container, so the list does
 * not change during a draw. Each draw sorts the panels by their natural order, gives all of them
 * one shared width and places each below the bottom of an earlier panel, separated by a gap.
 * Removing a panel resets the other widths to 0, so the next draw works the width out again.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.res.Resources;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.view.ActionBarHelper;

/**
 * Pojemnik na panele informacyjne wyświetlane na mapie (OnScreenInfoPanel)
 */
public class MapViewInfoPanelsContainer implements MapViewDrawing {
	private float actionBarHeightPix = 0;
	private float panelsGapPix = 0;
	private float panelsOffsetVerticalPix = 0;
	private float panelsWidthDefaultPix = 0;
	private final MapViewBase mapView;
	private final List<OnScreenInfoPanel> panelsToDraw;
	
	/**
	 * @param mapView
	 *            that are container to draw into
	 */
	public MapViewInfoPanelsContainer(MapViewBase mapView) {
		this.mapView = mapView;
		this.panelsToDraw = new ArrayList<OnScreenInfoPanel>();
		this.updatePixSizeProperties(mapView);
	}

	private void updatePixSizeProperties(MapViewBase mapView) {

		// Sizes are read once, at construction; later dimension or action bar changes are not
		// picked up.
		this.actionBarHeightPix = ActionBarHelper.getActionBarHeight(mapView.getContext());

		Resources resources = mapView.getResources();

		this.panelsGapPix = resources.getDimensionPixelSize(R.dimen.info_panels_gap);
		this.panelsOffsetVerticalPix = resources.getDimensionPixelSize(R.dimen.info_panels_offset_vertical);
		this.panelsWidthDefaultPix = resources.getDimensionPixelSize(R.dimen.info_panels_width_default);
	}
	
	/**
	 * Tworzy nowy pusty panel informacyjny. Panel ten jest widoczny na mapie do momentu wywołania metody
	 * 
	 * @see removePanel
	 * @see removeAllPanels
	 */
	public synchronized OnScreenInfoPanel newPanel() {
		// The panel is drawn from the next frame until it is removed; the caller fills it through
		// the returned reference.
		OnScreenInfoPanel panel = new OnScreenInfoPanel(this.mapView.getContext());
		this.panelsToDraw.add(panel);
		return panel;
	}
	
	/**
	 * Usuwa wszystkie panele.
	 * @see newPanel
	 */
	public synchronized void removeAllPanels() {
		this.panelsToDraw.clear();
	}
	
	/**
	 * Usuwa wskazany panel.
	 * 
	 * @see newPanel
	 */
	public synchronized void removePanel(OnScreenInfoPanel panel) {
		this.panelsToDraw.remove(panel);
		// Zero widths make getWidth fall back to the default, so the column can shrink after a
		// wide panel leaves.
		this.resetPanelsWidth();
	}
	
	
	private void resetPanelsWidth() {
		for (OnScreenInfoPanel p : this.panelsToDraw) {
			p.setPanelWidth(0f);
		}
	}
	
	
	// find most broad panel and return its width
	private float getWidth() {
		float plainWidth = 0;

		for (OnScreenInfoPanel p : this.panelsToDraw) {
			if (p.getWidth() >= plainWidth) {
				if (p.getWidth() == 0) {
					plainWidth = this.panelsWidthDefaultPix;
				} else {
					plainWidth = p.getWidth();
				}
			}
		}
		
		Collections.sort(this.panelsToDraw);
		
		return (plainWidth == 0) ? this.panelsWidthDefaultPix : plainWidth;
	}
	
	
	@Override
	public synchronized void drawOnCanvas(Canvas canvas, MapComponent mapComponent) {		
		float panelsWidth = this.getWidth();
		float currentYOffset = 0;
		
		for (int i = 0; i < this.panelsToDraw.size(); ++i) {
			OnScreenInfoPanel panel = this.panelsToDraw.get(i);
			panel.setPanelWidth(panelsWidth);
			
			if (i == 0) {
				// The first panel sits gap pixels from the right edge, and its top is gap pixels
				// below the action bar plus the vertical offset.
				panel.drawOnScreen(canvas, new MapPoint(
						canvas.getWidth() - panelsWidth - this.panelsGapPix,
						this.actionBarHeightPix + this.panelsOffsetVerticalPix + this.panelsGapPix));
			}
			else {
				// Later panels start gap pixels below the nearest earlier panel whose bottom is
				// non-zero.
				currentYOffset = this.getBeforePanelBottom(i);
				currentYOffset = (currentYOffset == 0) ?
						this.panelsOffsetVerticalPix + this.actionBarHeightPix : currentYOffset;
								
				panel.drawOnScreen(canvas, new MapPoint(canvas.getWidth()
						- panelsWidth - this.panelsGapPix, currentYOffset
						+ this.panelsGapPix));
			}
		}
	}
	
	
	// bottom of the nearest preceding panel that has a non-zero bottom
	private float getBeforePanelBottom(int i) {
		float height = 0;

		// Walks backwards over panels whose bottom is 0; if all are 0, it returns the vertical
		// offset plus the gap instead.
		for (; i > 0 && height == 0; --i) {
			height = this.panelsToDraw.get(i - 1).getBottom();
		}
		
		return (height == 0) ? this.panelsOffsetVerticalPix + this.panelsGapPix : height;
	}

	
	@Override
	public boolean isEnabled(MapComponent mapComponent) {
		return true;
	}

	
	@Override
	public String getTag() {
		return MapViewInfoPanelsContainer.class.getSimpleName();
	}
}
