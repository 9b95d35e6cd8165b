package pl.com.norveno.android.libs.gps.data;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.service.GpsComponentState;

/**
 * Packet of an RTK source: the position packet plus the satellites seen by the base station and
 * the number of bytes received from it.
 */
public class GpsAdvancedPacketData extends GpsPacketData {

	public final ArrayList<Satellite> baseSats;
	public final int bytesReadFromBase;

	public GpsAdvancedPacketData(GpsComponentState state, double longitude, double latitude, double altitude,
			double ondulation, GpsAccuracy accuracy, Float speed, Float bearing, ArrayList<Satellite> deviceSats,
			long locationTime, ArrayList<Satellite> baseSats, double dgpsAge, int bytesReadFromBase) {
		super(state, longitude, latitude, altitude, ondulation, accuracy, speed, bearing, deviceSats, locationTime,
				dgpsAge);
		this.baseSats = baseSats;
		this.bytesReadFromBase = bytesReadFromBase;
	}

	/**
	 * The moved packet keeps the base station's satellites and bytes.
	 */
	@Override
	public GpsPacketData movedTo(double newLat, double newLon, double newAlt) {
		return new GpsAdvancedPacketData(state, newLon, newLat, newAlt, ondulation, accuracy, speed, bearing,
				deviceSats, locationTime, baseSats, dgpsAge, bytesReadFromBase);
	}
}
