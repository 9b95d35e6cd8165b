/*
 * Shows the satellites of the latest GPS packet as a constellation view, an SNR chart and
 * per-constellation counts. It shows either the receiver's own satellites or the base satellites.
 * onCreateView reads the mode and the GPS-active flag from the saved state, or else from the
 * arguments, and onSaveInstanceState writes both back under the same keys. Packets arrive through
 * onDataChanged, which acts only between onResume and onPause. The first packet that yields a
 * satellite list hides the loading indicator once. The close button finishes the host activity.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.data.Satellite.Constellation;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.view.GpsConstellationView;
import pl.com.norveno.android.view.GpsSNRChartView;

public class GpsStatusSatsFragment extends Fragment implements
		GpsMapComponent.GpsDataChangedListener, View.OnClickListener {

	/**
	 * These are the two values of SATELLITE_SHOWING_MODE. With any other value onDataChanged finds
	 * no satellite list and draws nothing.
	 */
	public static final int ROVER_SATELLITES = 0;
	public static final int BASE_SATELLITES = 1;

	/**
	 * These keys are shared by the arguments bundle and the saved-state bundle.
	 */
	public static final String SATELLITE_SHOWING_MODE = "satelliteShowingMode";
	public static final String GPS_ACTIVE = "gpsActive";
	
	private GpsSNRChartView snrChartView;
	private GpsConstellationView constelationView;
	/**
	 * True only between onResume and onPause; onDataChanged ignores packets while it is false.
	 */
	private boolean isReady = false;
	private View loadingView;
	/**
	 * Set in onCreateView and cleared by the first packet that yields satellites, so the loading
	 * view is hidden only once per created view.
	 */
	private boolean loadingData;
	private int satelliteShowingMode;
	private TextView allSatellites;
	private TextView gpsSatellites;
	private TextView glonassSatellites;
	private TextView galileoSatellites;
	private TextView beidouSatellites;
	private boolean gpsActive;
	private static final String DEFAULT_SATS_TEXT = "0";

	@Override
	public void onStartUpdatingGps() {
	}

	@Override
	public void onStopUpdatingGps() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_gps_satellite_status,
				container, false);

		constelationView = (GpsConstellationView) v.findViewById(R.id.constelation_view);
		snrChartView = (GpsSNRChartView) v.findViewById(R.id.snr_chart_view);
		loadingView = v.findViewById(R.id.loading_gps);
		loadingData = true;
		
		gpsSatellites = (TextView) v.findViewById(R.id.gps_sats);
		glonassSatellites = (TextView) v.findViewById(R.id.glonass_sats);
		beidouSatellites = (TextView) v.findViewById(R.id.beidou_sats);
		galileoSatellites = (TextView) v.findViewById(R.id.galileo_sats);
		allSatellites = (TextView) v.findViewById(R.id.all_sats);
		v.findViewById(R.id.close).setOnClickListener(this);

		
		// Keeps this fragment instance when the activity is re-created for a configuration change.
		setRetainInstance(true);
		
		Bundle args;
		// Saved state takes priority so the mode and flag survive re-creation. With no saved state
		// the fragment needs arguments, since args is read without a null check.
		if (null != savedInstanceState)
			args =  savedInstanceState;
		else 
			args = getArguments();
		
		satelliteShowingMode = args.getInt(SATELLITE_SHOWING_MODE, ROVER_SATELLITES);

		// GPS counts as active when the key is absent. When it is off, the loading view is swapped
		// for the error view at once.
		gpsActive = args.getBoolean(GPS_ACTIVE, true);
		if (!gpsActive) {
			setGpsDisabled(v);
		}
		// Every counter shows zero until the first packet with satellites arrives.
		gpsSatellites.setText(DEFAULT_SATS_TEXT);
		glonassSatellites.setText(DEFAULT_SATS_TEXT);
		beidouSatellites.setText(DEFAULT_SATS_TEXT);
		galileoSatellites.setText(DEFAULT_SATS_TEXT);
		allSatellites.setText(DEFAULT_SATS_TEXT);
		
		return v;
	}

	private void setGpsDisabled(View v) {
		loadingView.setVisibility(View.GONE);
		v.findViewById(R.id.no_gps_error).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(SATELLITE_SHOWING_MODE, satelliteShowingMode);
		outState.putBoolean(GPS_ACTIVE, gpsActive);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isReady = true;
	}

	@Override
	public void onPause() {
		isReady = false;
		super.onPause();
	}
	
	/**
	 * Tallies satellites by constellation in one pass, so all always equals the sum of the four
	 * counters. For example, GLONASS, GLONASS, GALILEO and one of any other kind give glonass 2,
	 * galileo 1, gps 1 and all 4.
	 */
	private void updateSatelliteSummary(List<Satellite> sats) {
		int gps = 0;
		int beidou = 0;
		int galileo = 0;
		int glonass = 0;
		int all = 0;
		
		for (Satellite s : sats) {
			all++;
			if (Constellation.GLONASS.equals(s.constellation)) {
				glonass++;
			}
			else if (Constellation.BEIDOU.equals(s.constellation)) {
				beidou++;
			}
			else if (Constellation.GALILEO.equals(s.constellation)) {
				galileo++;
			}
			else {// every other constellation is counted as GPS
				gps++;
			}
		}
		gpsSatellites.setText(String.valueOf(gps));
		beidouSatellites.setText(String.valueOf(beidou));
		galileoSatellites.setText(String.valueOf(galileo));
		glonassSatellites.setText(String.valueOf(glonass));
		allSatellites.setText(String.valueOf(all));
	}

	@Override
	public void onDataChanged(GpsMapComponent gpsMapComponent) {
		if (isReady) {
			GpsPacketData data = gpsMapComponent.getLastGpsPacket();
			
			ArrayList<Satellite> sats = null;
			// Base satellites exist only on advanced packets. In base mode a plain packet leaves
			// sats null, and the views keep their previous content.
			if (BASE_SATELLITES == satelliteShowingMode && data instanceof GpsAdvancedPacketData) {
				sats = ((GpsAdvancedPacketData) data).baseSats;
				
			}
			else if (satelliteShowingMode == ROVER_SATELLITES) {
				sats = data.deviceSats;
			}
			if (null != sats) {
				constelationView.setSattelites(sats);
				snrChartView.setSattelites(sats);
				updateSatelliteSummary(sats);
				if (loadingData) {
					loadingData = false;
					// Hiding the loading view is posted to the UI thread through the host
					// activity.
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (null != loadingView)
								loadingView.setVisibility(View.GONE);
						}
					});
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.close) {
			getActivity().finish();
		}
	}

}
