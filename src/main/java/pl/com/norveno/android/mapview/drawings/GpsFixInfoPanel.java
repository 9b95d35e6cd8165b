/*
 * Keeps a GPS status panel on the map view in step with the GPS map component. The constructor
 * registers the listener only when both the app property and the factory allow the info panel. If
 * localization is already on, it shows a placeholder panel at once. The listener creates the panel
 * on demand, rewrites its text on each data change and removes the panel when updates stop.
 * recycle removes the panel and unregisters the listener.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.NmeaAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBase;

public class GpsFixInfoPanel implements Recyclable{

	private OnScreenInfoPanel gpsFixInfo;
	private final GpsMapComponent gpsMapComponent;
	private final MapViewBase mapView;
	private boolean isRecycled=false;

	public GpsFixInfoPanel(MapViewBase mapView, GpsMapComponent gpsMapComponent) {
		this.gpsMapComponent = gpsMapComponent;
		this.mapView = mapView;

		if (AppProperties.getInstance().getGpsInfoPanelVisibility() && GpsComponentFactory.getInstance().isGpsInfoPanelAvailable()) {

			gpsMapComponent.registerGpsDataChangedListener(gpsChangeListener);

			if(this.gpsMapComponent.isLocalizationEnabled())
				gpsChangeListener.onStartUpdatingGps();

		}
	}

	public void clearPanel(){
		if(gpsFixInfo!=null){
			mapView.getPanelsContainer().removePanel(gpsFixInfo);

			gpsFixInfo=null;
		}
	}

	/**
	 * This is a field initializer, so the listener already exists when the constructor body
	 * registers it.
	 */
	private GpsMapComponent.GpsDataChangedListener gpsChangeListener = new GpsMapComponent.GpsDataChangedListener() {

		@Override
		public void onDataChanged(GpsMapComponent gpsComponent) {
			GpsPacketData data = gpsComponent.getLastGpsPacket();
			if(gpsFixInfo==null){
				gpsFixInfo=prepareGpsInfoPanel();
			}
			gpsFixInfo.setText(prepareGpsStatusString(data));
			// Valid fixes show in black and invalid ones in red.
			if (data.isValid) {
				gpsFixInfo.setTextColor(Color.BLACK);
			} else {
				gpsFixInfo.setTextColor(Color.RED);
			}
		}

		@Override
		public void onStopUpdatingGps() {
			clearPanel();
		}

		@Override
		public void onStartUpdatingGps() {
			// A panel is created only if none is shown, so an existing panel keeps its last text.
			if(gpsFixInfo==null){
				gpsFixInfo=prepareGpsInfoPanel();
				gpsFixInfo.setText(prepareGpsStatusString(null));
			}
		}

		private OnScreenInfoPanel prepareGpsInfoPanel() {
			OnScreenInfoPanel gpsInfoPanel = mapView.getPanelsContainer().newPanel();
			gpsInfoPanel.setPriority(1);
			return gpsInfoPanel;
		}

	};

	/**
	 * Builds the panel text in a fixed order: exact state, accuracy, satellites in fix over all
	 * satellites, then the extra lines for advanced packets. A null packet is replaced by a
	 * NOT_SEARCHING placeholder built from zeros.
	 */
	private String prepareGpsStatusString(GpsPacketData data) {
		if(data==null)
			data=new GpsPacketData(new GpsComponentState(GpsComponentStateType.NOT_SEARCHING, GpsComponentStateType.NOT_SEARCHING.toString()),0,0,0,0,new NmeaAccuracy(0.0), 0f, 0f, new ArrayList<Satellite>(), 0, 0);
		String accuracyStr = "-.-";
		if (data.accuracy != null)
			accuracyStr = data.accuracy.getString();
		StringBuilder sb = new StringBuilder();
		boolean resizeNeeded=appendGeneralStatus(data, sb);

		if (!TextUtils.isEmpty(accuracyStr)){
			// Reads gpsFixInfo, so the panel must exist before this method runs; both listener
			// paths create it first.
			gpsFixInfo.resizeToAdapt(accuracyStr);
			sb.append("\n");
			sb.append(accuracyStr);
		}
		appendSatsStatus(data, sb);
		appendPositionStatus(data, sb);

		// The panel is resized to the whole text only when appendGeneralStatus returns true.
		if(resizeNeeded)
			gpsFixInfo.resizeToAdapt(sb.toString());
		return sb.toString();
	}

	/**
	 * Appends the exact state when present. It returns false if there is no exact state, and also
	 * if the panel already has text that does not contain the state. Otherwise it returns true.
	 */
	private boolean appendGeneralStatus(GpsPacketData data, StringBuilder sb) {
		boolean substateSearchInfo=false;
		if (data.state != null && data.state.exactState!=null) {
			substateSearchInfo=true;
			sb.append(data.state.exactState);
			if (!StringUtils.isNullOrEmpty(gpsFixInfo.getTextToDraw())) {
				substateSearchInfo = gpsFixInfo.getTextToDraw().contains(data.state.exactState);
			}
		}
		return substateSearchInfo;
	}

	private void appendPositionStatus(GpsPacketData data, StringBuilder sb) {
		if(data instanceof GpsAdvancedPacketData){
			GpsAdvancedPacketData evGpsData=(GpsAdvancedPacketData)data;
			sb.append("\nAge: ");
			// Locale.ENGLISH keeps a dot as the decimal separator on every device; for example
			// 2.46 prints as "2.5".
			sb.append(String.format(Locale.ENGLISH, "%.1f", evGpsData.dgpsAge));
			sb.append("s");
			sb.append("\nRXB: ");
			sb.append(SizePresenter.humanReadableByteCount(evGpsData.bytesReadFromBase));
		}
	}

	private void appendSatsStatus(GpsPacketData data, StringBuilder sb) {
		if (data.deviceSats != null) {
			sb.append("\nSATS: ");
			sb.append(getFixedSatelliteCount(data.deviceSats));
			sb.append("/");
			sb.append(data.deviceSats.size());
		}
	}

	/**
	 * Counts the satellites flagged inFix; three satellites with two in fix give 2, shown as
	 * "SATS: 2/3".
	 */
	private int getFixedSatelliteCount(List<Satellite> sats){
		int counter =0;
		for (Satellite sat : sats)
			if (sat.inFix==true)counter++;
		return counter;
	}

	@Override
	public boolean isRecycled() {
		return isRecycled;
	}

	@Override
	public void recycle() {
		clearPanel();
		gpsMapComponent.unregisterGpsDataChangedListener(gpsChangeListener);
		isRecycled=true;
	}


}
