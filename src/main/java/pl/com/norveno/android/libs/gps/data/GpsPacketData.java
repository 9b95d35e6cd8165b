/*
 * A snapshot of one GPS fix: position, altitude, ondulation, accuracy, speed, bearing, satellites,
 * fix time and DGPS age, plus a component state and a writable validity flag. movedTo derives a
 * copy with new coordinates and carries every other field over.
 */
package pl.com.norveno.android.libs.gps.data;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.service.GpsComponentState;

public class GpsPacketData {

    /**
     * Placeholder packet with zero position, an NmeaAccuracy of 0, zero speed and bearing and a
     * null satellite list, so readers of deviceSats must handle null.
     */
    public static final GpsPacketData EMPTY_PACKET = new GpsPacketData(
            GpsComponentState.STATE_NONE,
            0, // longitude
            0, // latitude
            0, // altitude
            0, // ondulation
            new NmeaAccuracy(0), // accuracy
            0f, // speed
            0f, // bearing
            null, // deviceSats
            0, // locationTime
            0.0f); // dgps age

    /**
     * The only non-final field; it starts true for every packet, including copies made by movedTo.
     */
    public boolean isValid = true;
    public final GpsComponentState state;
    public final double longitude;
    public final double latitude;
    public final double altitude;
    public final double ondulation;
    public final GpsAccuracy accuracy;
    public final Float speed;
    public final Float bearing;
    public final ArrayList<Satellite> deviceSats;
    public final long locationTime;
    public final double dgpsAge;

    public GpsPacketData(GpsComponentState state, double longitude,
                         double latitude, double altitude, double ondulation,
                         GpsAccuracy accuracy, Float speed, Float bearing, ArrayList<Satellite> deviceSats, long locationTime, double dgpsAge) {
        this.state = state;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.ondulation = ondulation;
        this.accuracy = accuracy;
        this.speed = speed;
        this.bearing = bearing;
        this.deviceSats = deviceSats;
        this.locationTime = locationTime;
        this.dgpsAge = dgpsAge;
    }

    public GpsPacketData movedTo(double newLat, double newLon, double newAlt) {
        // Parameters arrive as lat, lon, alt but the constructor takes longitude first, so newLon
        // goes second; the copy shares the source's satellite list reference.
        return new GpsPacketData(state, newLon, newLat, newAlt, ondulation,
                accuracy, speed, bearing, deviceSats, locationTime, dgpsAge);
    }
}
