package pl.com.norveno.android.libs.gps.service;

import android.content.Context;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;

/**
 * A source of GPS packets that can be started and stopped.
 */
public interface GpsReaderAdapter {

	public enum GpsReadingStatus {
		READING, NOT_READING, INTERRUPTED
	}

	void startReading();

	void stopReading();

	GpsReadingStatus isReading();

	GpsPacketData getLastGpsPacketData();

	GpsComponentState getState();

	boolean isConfigured();

	void setAppContext(Context context);
}
