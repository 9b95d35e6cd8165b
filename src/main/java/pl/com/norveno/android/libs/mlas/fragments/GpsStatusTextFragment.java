/*
 * Renders the latest GPS packet as text in three views. A receiver block shows accuracy,
 * differential age, bytes from the base, satellites in fix versus seen, and GPS time. A position
 * block shows coordinates, altitude, speed and bearing, and a third view shows the fix state.
 * onDataChanged acts only between onResume and onPause. It first colours all three views red when
 * the packet is missing or invalid, then fills the receiver and position blocks. The first handled
 * packet reveals the info views and hides the loading view. A disabled GPS flag, from saved state
 * or arguments, shows the error view instead.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.RMSAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class GpsStatusTextFragment extends Fragment implements GpsMapComponent.GpsDataChangedListener, View.OnClickListener {
	private View loadingView;
	private boolean loadingData;
	private View infoView;
	private boolean isReady;
	private TextView gpsStatus;
	private TextView positionStatus;
	private TextView fixStatus;
	/**
	 * The default colours are captured from the inflated views so that a valid packet can restore
	 * them after an invalid one turned them red.
	 */
	private int statusTextColor;
	private int invalidTextColor;
	private int infoTextColor;
	/**
	 * The pattern uses the device's default locale and time zone when the GPS time is formatted.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final String GPS_ACTIVE = "gpsActive";
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_gps_text_status,
				container, false);

		loadingView = v.findViewById(R.id.loading_view);
		infoView = v.findViewById(R.id.status_text);
		loadingData = true;
		gpsStatus = (TextView) v.findViewById(R.id.gps_info);
		positionStatus = (TextView) v.findViewById(R.id.position_info);
		fixStatus = (TextView) v.findViewById(R.id.fix_info);
		statusTextColor = gpsStatus.getCurrentTextColor();
		infoTextColor = positionStatus.getCurrentTextColor();
		invalidTextColor = Color.RED;
		v.findViewById(R.id.close).setOnClickListener(this);
		setRetainInstance(true);
		
		Bundle args;
		// Saved state takes priority. With no saved state the fragment needs arguments, since args
		// is read without a null check.
		if (null != savedInstanceState)
			args =  savedInstanceState;
		else 
			args = getArguments();

		boolean gpsActive = args.getBoolean(GPS_ACTIVE, true);
		if (!gpsActive) {
			setGpsDisabled(v);
		}
		
		return v;
	}
	
	private void setGpsDisabled(View v) {
		loadingView.setVisibility(View.GONE);
		v.findViewById(R.id.no_gps_error).setVisibility(View.VISIBLE);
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The flag is copied from the arguments rather than from a field. With no arguments the
		// key is left out, and a later restore falls back to true.
		Bundle args = getArguments();
		if (null != args)
			outState.putBoolean(GPS_ACTIVE, args.getBoolean(GPS_ACTIVE, true));
	}

	@Override
	public void onStartUpdatingGps() {
	}

	@Override
	public void onStopUpdatingGps() {
	}

	@Override
	public void onDataChanged(GpsMapComponent gpsMapComponent) {
		if (isReady) {
			GpsPacketData data = gpsMapComponent.getLastGpsPacket();
			
			// A null packet still turns the views red but leaves their text as it was, because
			// both update methods return early on null.
			if (null != data && data.isValid) {
				gpsStatus.setTextColor(statusTextColor);
				positionStatus.setTextColor(infoTextColor);
				fixStatus.setTextColor(infoTextColor);
			}
			else {
				gpsStatus.setTextColor(invalidTextColor);
				positionStatus.setTextColor(invalidTextColor);
				fixStatus.setTextColor(invalidTextColor);
			}
			

			// gpsStatus gets its text through a task posted to the UI thread, while positionStatus
			// and fixStatus are set directly on this call.
			updateGpsInfo(data);
			updatePositionInfo(gpsMapComponent, data);

			if (loadingData) {
				loadingData = false;
				
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						infoView.setVisibility(View.VISIBLE);
						fixStatus.setVisibility(View.VISIBLE);
						
						if (null != loadingView)
							loadingView.setVisibility(View.GONE);
					}
				});
			}
		}
	}
	
	private void updatePositionInfo(GpsMapComponent gpsMapComponent, GpsPacketData data) {
		if (null == data)
			return;
		
		StringBuilder sb = new StringBuilder();
		
		// projected coordinates are shown only when the project is not in WGS84
		int projectEpsg = AppProperties.getInstance().getProjectEpsg();
		if (projectEpsg != SpatialReferenceSystem.WGS84.srid) {
			// A new transformation from WGS84 to the project's EPSG is built for each packet.
			// Longitude and latitude go in as x and y.
			SRSTransformation transformation = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, projectEpsg);
			MapPoint point = transformation.transform(new MapPoint(data.longitude, data.latitude));
			sb
			.append("X: ")
			.append(String.format(Locale.ENGLISH, "%.2f", point.x))
			.append("\nY: ")
			.append(String.format(Locale.ENGLISH, "%.2f", point.y))
			.append("\n\n");
		}
		// Locale.ENGLISH keeps a dot as the decimal separator on every device. Latitude and
		// longitude get eight decimals and altitude gets one.
		sb
		.append("Lat: ")
		.append(String.format(Locale.ENGLISH, "%.8f", data.latitude))
		.append("\nLong: ")
		.append(String.format(Locale.ENGLISH, "%.8f", data.longitude))
		.append("\nAlt: ")
		.append(String.format(Locale.ENGLISH, "%.1f", data.altitude))
		.append("\n\nSpeed: ")
		// NMEA fixes carry no speed while standing still (no bearing in RMC, no VTG)
		.append(data.speed == null ? "-.- km/h" : String.format(Locale.ENGLISH, "%.01f km/h", data.speed));
		// Unlike speed, which shows a placeholder, the bearing line is left out entirely when
		// there is no bearing.
		if (data.bearing != null) {
			sb
			.append("\nBearing: ")
			.append(String.format(Locale.ENGLISH, "%.01f", data.bearing));
		}
		positionStatus.setText(sb.toString());
	}

	private void updateGpsInfo(GpsPacketData data) {
		if (null == data)
			return;
		
		// "-.-" stands in when the packet has no accuracy. RMS accuracy uses its detailed form and
		// other kinds use their short string. An empty result leaves the accuracy line out.
		String accuracyText = "-.-";
			
		if (null != data.accuracy) {
			if (data.accuracy instanceof RMSAccuracy) {
				accuracyText = ((RMSAccuracy) data.accuracy).getDetailedString();
			}
			else {
				accuracyText = data.accuracy.getString();
			}
		}
		
		
		// The fix-state view changes only when the packet has an exact state; otherwise its
		// previous text stays.
		appendGeneralStatus(data);
		StringBuilder msg = new StringBuilder();
		if (!TextUtils.isEmpty(accuracyText))
		 msg.append(accuracyText);
		
		appendPositionStatus(data, msg);
		
		int devSats = 0;
		if (data.deviceSats != null)
			devSats = data.deviceSats.size();
		
		// Shown as in-fix over seen: 10 satellites, 7 of them with inFix set, give "SATS: 7/10". A
		// null list gives "0/0".
		msg.append("\nSATS: ").append(getFixedSatelliteCount(data.deviceSats)).append("/");
		msg.append(devSats);
		
		// locationTime is passed to Date, which takes milliseconds since the epoch.
		msg.append("\nGPS Time: ").append(dateFormat.format(new Date(data.locationTime)));
		
		final String infoString = msg.toString();
		
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				gpsStatus.setText(infoString);
			}
		});
	}

	private int getFixedSatelliteCount(List<Satellite> satellites) {
		if (satellites == null)
			return 0;
		int counter = 0;
		for (Satellite satellite : satellites) {
			if (satellite.inFix)
				counter++;
		}
		return counter;
	}
	
	private void appendGeneralStatus(GpsPacketData data) {
		if (data.state != null && data.state.exactState != null) {
			fixStatus.setText(data.state.exactState);
		}
	}

	private void appendPositionStatus(GpsPacketData data, StringBuilder sb) {
		if (data instanceof GpsAdvancedPacketData) {
			GpsAdvancedPacketData advData = (GpsAdvancedPacketData) data;
			// Only advanced packets add these lines: the differential age in seconds with one
			// decimal, and the bytes read from the base in human-readable form.
			sb.append("\nAge: ").append(String.format(Locale.ENGLISH, "%.1f", advData.dgpsAge)).append("s");
			sb.append("\nRXB: ").append(SizePresenter.humanReadableByteCount(advData.bytesReadFromBase));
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
