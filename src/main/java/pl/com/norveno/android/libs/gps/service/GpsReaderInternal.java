/*
 * Reads position from the device's built-in GPS provider through LocationManager, in one of two
 * modes fixed at construction. In NMEA mode, raw sentences from the NMEA listener go to the
 * inherited parser, and packets are built from the parsed data. In API mode, each Location
 * callback becomes a GpsPacketData, filled with satellites cached from GpsStatus events.
 * setAppContext must run first: it picks the parser and obtains the LocationManager. stopReading
 * removes the location and NMEA listeners and drops the manager reference.
 */
package pl.com.norveno.android.libs.gps.service;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.ConstellationHelper;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.LocationAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.dialogs.GpsWarningDialogs;
import pl.com.norveno.android.libs.gps.parsers.P300NmeaParser;
import pl.com.norveno.android.libs.gps.parsers.TabletRTK;

public class GpsReaderInternal extends GpsComponentBaseNmea implements GpsReader {
	
	private static final boolean DEBUG = false;

	private static final String TAG = GpsReaderInternal.class.getSimpleName();

	private static final int READ_INTERVAL = 2 * 1000;
	
	/**
	 * Written by statusListener on each satellite-status event and read when building API-mode
	 * packets. It is null until the first event, or once the manager has been dropped.
	 */
	private Iterable<GpsSatellite> lastSatellites;
	
	/**
	 * True selects NMEA parsing, false the Location API path. It decides listener setup, packet
	 * retrieval and the display name.
	 */
	private boolean useNmea = true;
	
	private OnNmeaMessageListener listenerNMEA;
	
	private GpsStatus.NmeaListener legacyListenerNMEA;

	/**
	 * Set by startReading and cleared by stopReading. Because it starts true, isReading reports
	 * READING before any call.
	 */
	private boolean gpsReading = true;
	
	private GpsComponentState state = GpsComponentState.STATE_NOT_SEARCHING;

	private LocationManager locationManager;

	/**
	 * Filled only by onLocationChanged, and null until the first location arrives.
	 */
	private GpsPacketData lastGpsPacketData;

	private Context context;
	
	private LocationProvider locationProvider;

	public GpsReaderInternal(boolean useNmea) {
		this.useNmea = useNmea;
	}
	
	
	@Override
	public void startReading() {
		resetNmea();
		
		state = new GpsComponentState(GpsComponentStateType.SEARCHING, GpsComponentStateType.SEARCHING.toString());
		gpsReading = true;

		// stopReading nulls the manager, so a restart has to fetch it again.
		if (locationManager == null)
			initLocationManager();
		
		// Without fine-location permission the method returns with state SEARCHING and gpsReading
		// true, but no listener is registered.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED)
		{
			return;
		}
		
		locationManager.addGpsStatusListener(statusListener);
		if(useNmea) {
			factorNmeaListener();				
			boolean addResult;
			// OnNmeaMessageListener exists from API 24 (N). Older versions use
			// GpsStatus.NmeaListener, and stopReading removes the same object by the same check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				addResult = locationManager.addNmeaListener(listenerNMEA);
			else
				addResult = locationManager.addNmeaListener(legacyListenerNMEA);
			Log.d(TAG, "initializeInternalGpsReader - addResult=" + addResult);
		}
		
		// Requests updates at most every 2000 ms, with no minimum distance.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, READ_INTERVAL, 0, locationListener);
		
		// Cached for createPacketDataFromApi, which reads the provider's accuracy class to derive
		// the state.
		locationProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void stopReading() {
		state = new GpsComponentState(GpsComponentStateType.NOT_SEARCHING, GpsComponentStateType.NOT_SEARCHING.toString());

		if(locationManager != null) {
			locationManager.removeUpdates(locationListener);
			
			if(useNmea) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					locationManager.removeNmeaListener(listenerNMEA);
				else
					locationManager.removeNmeaListener(legacyListenerNMEA);
			}
		}
		// After this, a late satellite-status event stores null instead of querying the manager.
		locationManager = null;
		gpsReading = false;
	}

	@Override
	public GpsReaderAdapter.GpsReadingStatus isReading() {
		return gpsReading ? GpsReaderAdapter.GpsReadingStatus.READING : GpsReaderAdapter.GpsReadingStatus.NOT_READING;
	}
	
	@Override
	public GpsPacketData getLastGpsPacketData() {
		// NMEA mode builds a packet from the latest parsed sentences. API mode returns the one
		// last built in onLocationChanged, which may be null.
		if(useNmea) {
			return createPacketDataFromNmea(state);
		} else {
			return lastGpsPacketData;
		}
	}

	@SuppressWarnings("deprecation")
	private GpsPacketData createPacketDataFromApi(Location location) {
		double longitude = location.getLongitude();
		double latitude = location.getLatitude();
		double altitude = location.getAltitude();
		double hdop = 0; // No hdop info in android api Location 
		LocationAccuracy accuracy = new LocationAccuracy(location.getAccuracy());
		Float speed = location.getSpeed();
		Float track = location.getBearing();
		ArrayList<Satellite> satellites = new ArrayList<>();
		
		// State comes from the provider's declared accuracy, not from this fix. FINE and HIGH give
		// FIX labelled ACCURACY_FINE, COARSE gives FIX labelled ACCURACY_COARSE, and any other
		// value gives SEARCHING.
		switch (locationProvider.getAccuracy()) {
			case Criteria.ACCURACY_FINE:
				state = new GpsComponentState(GpsComponentStateType.FIX, "ACCURACY_FINE");
				break;
			case Criteria.ACCURACY_COARSE:
				state = new GpsComponentState(GpsComponentStateType.FIX, "ACCURACY_COARSE");
				break;
			case Criteria.ACCURACY_HIGH:
				state = new GpsComponentState(GpsComponentStateType.FIX, "ACCURACY_FINE");
				break;
			default:
				state = new GpsComponentState(GpsComponentStateType.SEARCHING, "SEARCHING");
				break;
		}
		// Values above ACCURACY_HIGH also count as a fix, overriding the SEARCHING default.
		if (locationProvider.getAccuracy() > Criteria.ACCURACY_HIGH) {
			state = new GpsComponentState(GpsComponentStateType.FIX, "ACCURACY_FINE");
		}
		
		// Local copy so the loop walks one snapshot even if statusListener replaces the field
		// meanwhile.
		final Iterable<GpsSatellite> lastSatellitesTemp = lastSatellites;
		if(lastSatellitesTemp != null) {
			for (GpsSatellite satellite : lastSatellitesTemp) {
				satellites.add(new Satellite(satellite, getConstellation(satellite)));
			}
		}

		// The timestamp marks when the packet was built, not the Location's own time.
		Long timestamp = new Date().getTime();
		double verticalAccuracy = 0; // No vdop info in android api Location
		
		return new GpsPacketData(state, longitude, latitude, altitude, verticalAccuracy, 
				accuracy, speed, track, satellites, timestamp, hdop);
	}
	
	/**
	 * Classifies by PRN through ConstellationHelper. Any PRN that is neither GLONASS nor BeiDou
	 * counts as GPS.
	 */
	private static Satellite.Constellation getConstellation(GpsSatellite satellite) {
		if (ConstellationHelper.isSatelliteGlonass(satellite.getPrn()))
			return Satellite.Constellation.GLONASS;
		if (ConstellationHelper.isSatelliteBeidou(satellite.getPrn()))
			return Satellite.Constellation.BEIDOU;
		return Satellite.Constellation.GPS;
	}
	
	private void factorNmeaListener() {
		// Only the listener type for the running SDK level is created; the other field stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			listenerNMEA = new OnNmeaMessageListener() {
	
				@Override
				public void onNmeaMessage(String message, long timestamp) {
					parseNmeaSentence(message);
				}
	
			};
		} else {
			legacyListenerNMEA = new GpsStatus.NmeaListener() {
				
				@Override
				public void onNmeaReceived(long timestamp, String message) {
					parseNmeaSentence(message);
				}
			};
		}
	}

	private GpsStatus.Listener statusListener = new GpsStatus.Listener() {
		
		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				if(locationManager == null) {
					lastSatellites = null;
				} else {
					// Passing null makes getGpsStatus allocate a new GpsStatus on each event.
					GpsStatus gpsStatus = locationManager.getGpsStatus(null);
					lastSatellites = gpsStatus.getSatellites();
				}
				break;
			default:
				break;
			}
		}
	};
	
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extra) {
            switch (status) {
            // TEMPORARILY_UNAVAILABLE is only logged, while OUT_OF_SERVICE stops reading.
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
            	Log.w(TAG, "onStatusChanged - status: TEMPORARILY_UNAVAILABLE");
            	break;
            case LocationProvider.OUT_OF_SERVICE:
            	Log.w(TAG, "onStatusChanged - status: OUT_OF_SERVICE");
                stopReading();
                break;
            }
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Turning off the GPS provider stops reading; turning it back on does not restart it.
			stopReading();
		}

		@Override
		public void onLocationChanged(Location location) {
			// Runs in both modes, but the stored packet is returned only in API mode.
			lastGpsPacketData = createPacketDataFromApi(location);
		}
		
	};

	@Override
	public ConfigType getConfigType() {
		boolean isGpsProviderEnabled = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// No setup is needed while the GPS provider is on; otherwise a dialog is offered.
		return isGpsProviderEnabled ? GpsReader.ConfigType.NO_CONFIG : GpsReader.ConfigType.CONFIG_DIALOG;
	}

	@Override
	public DialogFragment getConfigDialog(Context ctx, GpsComponentConfigDialogFeedback feedback) {
		// Can run before startReading, so the manager may need fetching here, which requires
		// context.
		if (locationManager == null)
			initLocationManager();
		boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!isGpsProviderEnabled) {
			GpsWarningDialogs dialog = new GpsWarningDialogs();
			dialog.setDialogFeedback(feedback);
			dialog.setDialogType(0);
			return dialog;
		}
		
		// Null means the provider is already on and no dialog is needed.
		return null;
	}

	@Override
	public boolean isConfigured() {
		boolean isGpsProviderEnabled = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return isGpsProviderEnabled;
	}

	@Override
	public GpsComponentState getState() {
		return state;
	}

	@Override
	public int getNameResId() {
		return useNmea ? R.string.internalGPSnmea : R.string.internalGPSapi;
	}

	@Override
	public boolean isAdvancedGps() {
		return false;
	}

	@Override
	public void setAppContext(Context context) {
		this.context = context;
		if (TabletRTK.isP300()) {
			// P300 tablets get a dedicated parser built from the app's resources; other devices
			// use the default parser.
			initNmeaParser(context, new P300NmeaParser(this.context.getResources()));
		} else {
			initNmeaParser(context);
		}
		initLocationManager();
	}
	
	private void initLocationManager() {
		if (context == null) {
			// Catches calls from startReading or getConfigDialog made before setAppContext.
			throw new IllegalArgumentException("GpsReaderInternal - context can not be null");
		}
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public Intent getConfigActivityIntent(Context context) {
		return null;
	}
}
