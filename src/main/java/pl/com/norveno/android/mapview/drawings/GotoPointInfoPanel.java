/*
 * Shows the bearing and distance to a target point in an on-screen panel taken from the map view's
 * panels container, and removes it again. showInfo creates the panel on first use and reuses it on
 * later calls, replacing only its text. clearInfo and recycle both return the panel to the
 * container and drop the reference, so the next showInfo creates a fresh one. The two format
 * strings and the minimum width are read from resources once, in the constructor.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import pl.com.norveno.android.geo.DistanceBearing;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapViewBase;

public class GotoPointInfoPanel implements Recyclable{

	private final String gotoPointAzimuthInfoFormat;
	private final String gotoPointDistanceInfoFormat;
	private MapViewBase mapView;
	private OnScreenInfoPanel gotoPointPanel;
	private boolean isRecycled=false;
	private LocalBroadcastManager localBroadcastManager;
	private final float infoPanelMinWidthPix;

	public GotoPointInfoPanel(Context context, MapViewBase mapView) {
		this.mapView = mapView;
		this.gotoPointAzimuthInfoFormat = context.getString(R.string.goto_point_tool_azimuth_info_format);
		this.gotoPointDistanceInfoFormat = context.getString(R.string.goto_point_tool_distance_info_format);
		infoPanelMinWidthPix = context.getResources().getDimensionPixelSize(R.dimen.goto_object_info_panels_min_width);
	}

	@Override
	public boolean isRecycled() {
		return isRecycled;
	}

	@Override
	public void recycle() {
		clearPanel();
		isRecycled=true;
	}

	private void clearPanel() {
		if(gotoPointPanel!=null){
			mapView.getPanelsContainer().removePanel(gotoPointPanel);
			gotoPointPanel=null;
		}
	}

	/**
	 * Returns the held panel if there is one; otherwise asks the container for a new one, so the
	 * minimum width is applied only once per panel.
	 */
	private OnScreenInfoPanel prepareGotoPanel() {
		OnScreenInfoPanel panel = gotoPointPanel;
		if(panel==null){
			panel = mapView.getPanelsContainer().newPanel();
			panel.setMinWidthInPix(infoPanelMinWidthPix);
		}
		return panel;
	}
	
	public void showInfo(DistanceBearing distanceBearing) {
		// The result is stored here because prepareGotoPanel does not keep the panel it creates.
		gotoPointPanel=prepareGotoPanel();
		gotoPointPanel.setText(prepareGotoPointInfoText(distanceBearing));
	}
	
	public void clearInfo() {
		clearPanel();
	}
	
	private String prepareGotoPointInfoText(DistanceBearing distanceBearing) {
		// The bearing is held in radians, so it is converted before formatting; for example PI/2
		// becomes 90.0.
		double bearingDeg=Math.toDegrees(distanceBearing.bearing);
		double distance = distanceBearing.distance;

		// The distance is taken as metres and turned into text with its unit.
		CharSequence distanceText = MeasureHelper.getLengthWithUnit(this.mapView.getContext(), distance, LengthUnits.METER);
		
		String formatedBearing = String.format(gotoPointAzimuthInfoFormat, bearingDeg);
		String formatedDistance = String.format(gotoPointDistanceInfoFormat, distanceText); 
		
		// The bearing and distance lines appear one above the other in the panel.
		return formatedBearing + StringUtils.NEW_LINE + formatedDistance ;
	}
	
}
