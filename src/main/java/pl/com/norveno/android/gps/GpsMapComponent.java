package pl.com.norveno.android.gps;

import android.content.Context;
import android.content.Intent;
import android.app.DialogFragment;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;

/**
 * GPS of the map: reads the chosen GPS source through the GPS service while localization is on
 * and the component is started, keeps the last packet, tells listeners about new data and, in
 * tracking mode, keeps the map centred on the position. It raises the GPS alerts the user set:
 * a fix falling below the GPS quality limits and a position coming near the selected go-to object.
 */
public class GpsMapComponent extends StartableComponentBase {

	private static final String TAG = GpsMapComponent.class.getSimpleName();
	private static final String GPS_SOURCE_PREFERENCE = "gpsSource";
	static final long UPDATE_INTERVAL_MILLIS = 1000;

	private final MapComponent mapComponent;
	private final List<GpsDataChangedListener> listeners = new ArrayList<GpsDataChangedListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private Context context = null;
	private GpsReader gpsReader = null;
	private GpsLocalizationProvider provider = null;
	private volatile GpsPacketData lastGpsPacket = null;
	private boolean localizationRequested = false;
	private boolean trackingEnabled = false;
	private boolean mockGps = false;
	private DatumShiftDelegate datumShiftDelegate = null;
	private SRSTransformation wgsToMap = null;
	private boolean belowQualityLimits = false;
	private MLasGotoObjectSelection gotoAlertGivenFor = null;

	private final Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			if (provider == null)
				return;
			onNewPacket(provider.getLastGpsPacket());
			handler.postDelayed(this, UPDATE_INTERVAL_MILLIS);
		}
	};

	public GpsMapComponent(MapComponent mapComponent) {
		this.mapComponent = mapComponent;
	}

	@Override
	protected synchronized void startComponentInstance(Context context) {
		this.context = context.getApplicationContext();
		super.startComponentInstance(context);
		if (localizationRequested)
			startReading();
	}

	@Override
	protected synchronized void stopComponentInstance() {
		stopReading();
		super.stopComponentInstance();
	}

	/**
	 * Switches localization (reading the GPS source) on or off. Reading runs while the component
	 * is started.
	 */
	public synchronized void setLocalizationEnabled(boolean enabled) {
		if (localizationRequested == enabled)
			return;
		localizationRequested = enabled;
		if (enabled && isStartedComponent()) {
			startReading();
		} else if (!enabled) {
			stopReading();
			trackingEnabled = false;
		}
	}

	public synchronized boolean isLocalizationEnabled() {
		return provider != null;
	}

	public boolean isTrackingEnabled() {
		return trackingEnabled;
	}

	public void setTrackingEnabled(boolean trackingEnabled) {
		this.trackingEnabled = trackingEnabled;
		if (trackingEnabled)
			centerOnLastPacket();
	}

	public GpsPacketData getLastGpsPacket() {
		return lastGpsPacket;
	}

	/**
	 * @return the chosen GPS source, the stored one or the default one
	 */
	public synchronized GpsReader getGpsComponent() {
		if (gpsReader == null) {
			GpsComponentFactory factory = GpsComponentFactory.getInstance();
			String stored = GpsProperties.getInstance() == null ? null
					: GpsProperties.getInstance().getPreference(GPS_SOURCE_PREFERENCE);
			if (stored != null && context != null) {
				int resId = context.getResources().getIdentifier(stored, "string", context.getPackageName());
				if (resId != 0)
					gpsReader = factory.getGpsComponentByResId(resId);
			}
			if (gpsReader == null)
				gpsReader = factory.getDefaultGpsComponent();
		}
		return gpsReader;
	}

	/**
	 * Changes the GPS source; a running reading is restarted with the new source.
	 */
	public synchronized void setLocalizationSource(GpsReader reader) {
		if (reader == null || reader == gpsReader)
			return;
		gpsReader = reader;
		if (context != null && GpsProperties.getInstance() != null) {
			GpsProperties.getInstance().putPreference(GPS_SOURCE_PREFERENCE,
					context.getResources().getResourceEntryName(reader.getNameResId()));
		}
		if (provider != null) {
			stopReading();
			startReading();
		}
	}

	public boolean hasConfig() {
		return getGpsComponent().getConfigType() != GpsReader.ConfigType.NO_CONFIG;
	}

	public boolean isConfigured() {
		return getGpsComponent().isConfigured();
	}

	public GpsReader.ConfigType getConfigType() {
		return getGpsComponent().getConfigType();
	}

	public DialogFragment getConfigDialog(GpsComponentConfigDialogFeedback feedback) {
		return getGpsComponent().getConfigDialog(context, feedback);
	}

	public Intent getConfigActivityIntent() {
		return getGpsComponent().getConfigActivityIntent(context);
	}

	public boolean isAdvancedGps() {
		return getGpsComponent().isAdvancedGps();
	}

	public void setDatumShiftDelegate(DatumShiftDelegate delegate) {
		this.datumShiftDelegate = delegate;
	}

	/**
	 * Mock mode: each position read is also given to Android as a mock GPS location.
	 */
	public void setMockGps(boolean mockGps) {
		this.mockGps = mockGps;
	}

	public void registerGpsDataChangedListener(GpsDataChangedListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void unregisterGpsDataChangedListener(GpsDataChangedListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private void startReading() {
		if (provider != null || context == null)
			return;
		GpsReader reader = getGpsComponent();
		if (reader == null)
			return;
		reader.setAppContext(context);
		mockGps = AppProperties.getInstance().getMockGps();
		belowQualityLimits = false;
		gotoAlertGivenFor = null;
		if (datumShiftDelegate != null)
			datumShiftDelegate.reset();
		provider = new GpsLocalizationProvider(context, reader);
		provider.startReading();
		for (GpsDataChangedListener l : copyListeners())
			l.onStartUpdatingGps();
		handler.postDelayed(updateTask, UPDATE_INTERVAL_MILLIS);
	}

	private void stopReading() {
		if (provider == null)
			return;
		handler.removeCallbacks(updateTask);
		provider.stopReading();
		provider = null;
		lastGpsPacket = null;
		for (GpsDataChangedListener l : copyListeners())
			l.onStopUpdatingGps();
		mapComponent.invalidateMapView();
	}

	/**
	 * Takes a packet read from the source: shifts it to the project datum, keeps it, tells the
	 * listeners and moves the map in tracking mode.
	 */
	void onNewPacket(GpsPacketData packet) {
		if (packet != null && datumShiftDelegate != null && GpsPacketValidator.isEligibleForDrawing(packet)) {
			try {
				Coordinate shifted = datumShiftDelegate.performDatumShift(
						new Coordinate(packet.longitude, packet.latitude, packet.altitude));
				packet = packet.movedTo(shifted.y, shifted.x, packet.altitude);
			} catch (DatumShiftDelegate.CannotPerformDatumShift e) {
				Log.w(TAG, "No datum shift for the project CRS");
			}
		}
		lastGpsPacket = packet;
		if (mockGps && packet != null && GpsPacketValidator.isEligibleForDrawing(packet))
			giveMockLocation(packet);
		if (GpsPacketValidator.isEligibleForDrawing(packet)) {
			GpsQualityProperties quality = new GpsQualityProperties(context);
			checkQualityLimits(quality, packet);
			checkGotoDistance(quality, packet);
		}
		for (GpsDataChangedListener l : copyListeners())
			l.onDataChanged(this);
		if (trackingEnabled)
			centerOnLastPacket();
		mapComponent.invalidateMapView();
	}

	/**
	 * @return true when the last fix eligible for drawing was below the GPS quality limits the user
	 * set: a survey takes no such fix
	 */
	public boolean isBelowQualityLimits() {
		return belowQualityLimits;
	}

	/**
	 * Raises the GPS quality alert once when a fix falls below the quality limits; it is raised
	 * again only after a fix has met them.
	 */
	private void checkQualityLimits(GpsQualityProperties quality, GpsPacketData packet) {
		boolean below = !GpsPacketValidator.meetsQualityLimits(quality, packet);
		if (below && !belowQualityLimits)
			sendAlert(HapticFeedback.NotificationEvents.GPS_ALERT_SOUND);
		belowQualityLimits = below;
	}

	/**
	 * Raises the go-to alert once for the selected go-to object when the position comes within
	 * the distance set in the notification settings.
	 */
	private void checkGotoDistance(GpsQualityProperties quality, GpsPacketData packet) {
		float maxDistance = quality.getMaxGotoDist();
		GotoObjectMapComponent gotoComponent = mapComponent.getGotoPointComponent();
		MLasGotoObjectSelection target = gotoComponent == null ? null : gotoComponent.getSelection();
		if (maxDistance == GpsQualityProperties.NO_VALUE_FLOAT || target == null || target.equals(gotoAlertGivenFor))
			return;
		MLasGotoObject object = gotoComponent.findGotoObject(target);
		if (object == null)
			return;
		// go-to objects are kept in WGS84, like the position
		Coordinate position = new Coordinate(packet.longitude, packet.latitude);
		Coordinate destination = object.getDestinationPoint(JtsGeometryHelper.createPoint(position.x, position.y));
		if (MeasureHelper.calcAzimuthAndDistance(destination, position).distance <= maxDistance) {
			gotoAlertGivenFor = target;
			sendAlert(HapticFeedback.NotificationEvents.GOTO_ALERT);
		}
	}

	/**
	 * Hands the alert to the map view, which vibrates, beeps or shows a toast as set.
	 */
	private void sendAlert(HapticFeedback.NotificationEvents event) {
		GpsPacketValidator.GpsPacketAlert alert = GpsPacketValidator.getPacketAlertFor(context, event);
		if (GpsPacketValidator.GpsPacketAlert.EMPTY_ALERT.equals(alert))
			return;
		Intent intent = new Intent("mapView:showGpsAlert");
		intent.putExtra("gpsAlert", alert);
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
	}

	private void centerOnLastPacket() {
		GpsPacketData packet = lastGpsPacket;
		MapViewSettings settings = mapComponent.getMapViewSettings();
		// no reference system until the map has loaded: nothing to centre yet
		if (settings == null || settings.getMapReferenceSystem() == null || !GpsPacketValidator.isEligibleForDrawing(packet))
			return;
		int mapSrid = settings.getMapReferenceSystem().getSRID();
		Coordinate c = new Coordinate(packet.longitude, packet.latitude);
		if (mapSrid != SpatialReferenceSystem.WGS84.srid) {
			if (wgsToMap == null || wgsToMap.getDstSRID() != mapSrid)
				wgsToMap = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, mapSrid);
			try {
				c = wgsToMap.transform(c);
			} catch (IllegalStateException e) {
				return;
			}
		}
		mapComponent.centerMapTo(c.x, c.y);
	}

	private void giveMockLocation(GpsPacketData packet) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(packet.latitude);
			location.setLongitude(packet.longitude);
			location.setAltitude(packet.altitude);
			location.setTime(System.currentTimeMillis());
			location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
			location.setAccuracy(1f);
			lm.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
		} catch (RuntimeException e) {
			Log.w(TAG, "Mock location not given: " + e.getMessage());
		}
	}

	private List<GpsDataChangedListener> copyListeners() {
		synchronized (listeners) {
			return new ArrayList<GpsDataChangedListener>(listeners);
		}
	}

	public interface GpsDataChangedListener {
		void onDataChanged(GpsMapComponent gpsMapComponent);

		void onStartUpdatingGps();

		void onStopUpdatingGps();
	}

	/**
	 * Shifts GPS coordinates (WGS84, x = longitude) to another datum.
	 */
	public abstract static class DatumShiftDelegate {

		public abstract Coordinate performDatumShift(Coordinate coord) throws CannotPerformDatumShift;

		public void reset() {
		}

		public static class CannotPerformDatumShift extends Exception {
			private static final long serialVersionUID = 1L;
		}
	}
}
