package pl.com.norveno.android.libs.gps.service;

import android.content.Context;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;

/**
 * Registry of the GPS sources offered in the GPS source picker. The internal receiver (NMEA and
 * Android API modes), the Bluetooth receiver and the NMEA log replay are registered at start;
 * extensions add their own sources later.
 */
public class GpsComponentFactory {

	private static GpsComponentFactory instance;

	private final Context context;
	private final ArrayList<GpsReader> gpsComponents = new ArrayList<GpsReader>();
	private boolean gpsInfoPanelAvailable = false;

	private GpsComponentFactory(Context context) {
		this.context = context;
	}

	public static synchronized void initInstance(Context context) {
		if (instance != null) {
			return;
		}
		GpsProperties.initInstance(context);
		instance = new GpsComponentFactory(context.getApplicationContext());
		instance.registerGpsComponent(new GpsReaderInternal(true));
		instance.registerGpsComponent(new GpsReaderInternal(false));
		instance.registerGpsComponent(new GpsReaderBluetooth());
		instance.registerGpsComponent(new GpsReaderMock());
	}

	/**
	 * null until initInstance has run.
	 */
	public static GpsComponentFactory getInstance() {
		return instance;
	}

	/**
	 * A source whose name is already registered is not added twice.
	 */
	public void registerGpsComponent(GpsReader gpsReader) {
		if (getGpsComponentByResId(gpsReader.getNameResId()) != null) {
			return;
		}
		gpsReader.setAppContext(context);
		gpsComponents.add(gpsReader);
	}

	public ArrayList<GpsReader> getRegisteredGpsComponents() {
		return new ArrayList<GpsReader>(gpsComponents);
	}

	/**
	 * Returns null when no source has that name.
	 */
	public GpsReader getGpsComponentByResId(int nameResId) {
		for (GpsReader reader : gpsComponents) {
			if (reader.getNameResId() == nameResId) {
				return reader;
			}
		}
		return null;
	}

	/**
	 * The internal receiver in NMEA mode, registered first.
	 */
	public GpsReader getDefaultGpsComponent() {
		return gpsComponents.get(0);
	}

	public void setAvailabilityOfGpsInfoPanel(boolean available) {
		this.gpsInfoPanelAvailable = available;
	}

	public boolean isGpsInfoPanelAvailable() {
		return gpsInfoPanelAvailable;
	}
}
