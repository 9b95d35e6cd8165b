/*
 * Static helpers that map stored RTK settings and engine state into the GPS library's types. They
 * cover the current connection type, a component state taken from the engine's position and
 * status, and an advanced packet that merges device NMEA data with the engine's base satellites.
 * They also turn chosen satellite systems into a bitmask.
 */
package pl.com.norveno.android.libs.rtk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;

public class RtkHelper {
    public static RtkConstants.GpsConnection getCurrentGpsType() {
        String key = RtkConstants.rtkGpsConnection;
        GpsProperties prefs = GpsProperties.getInstance();
        String current = prefs.getPreference(key);
        // An empty value or NONE falls back to BLUETOOTH. Any other value must be a GpsConnection
        // constant name, because valueOf is used.
        if (!TextUtils.isEmpty(current) && !RtkConstants.GpsConnection.valueOf(current).equals(RtkConstants.GpsConnection.NONE)) {
            return RtkConstants.GpsConnection.valueOf(current);
        } else {
            return RtkConstants.GpsConnection.BLUETOOTH;
        }
    }

    public static GpsPacketData appendRtkDataToState(GpsPacketData rtkState, final RtkState state) {
        // A null engine state returns the packet unchanged.
        if (componentStateFromRtkState(state) == null) {
            return rtkState;
        }
        ArrayList<Satellite> baseSatelites = state.GetBaseSatelites();
        if (baseSatelites != null) {
            if (rtkState.deviceSats != null) {
                // A base satellite whose prn matches a device satellite is marked in fix and takes
                // that satellite's azimuth and elevation. These objects come from the engine state
                // and are changed in place.
                for (Satellite satRtk : baseSatelites) {
                    for (Satellite satGps : rtkState.deviceSats) {
                        if (satGps.prn == null) {
                            continue;
                        }
                        if (satGps.prn.equals(satRtk.prn)) {
                            satRtk.inFix = true;
                            satRtk.azimuth = satGps.azimuth;
                            satRtk.elevation = satGps.elevation;
                            break;
                        }
                    }
                }
            }
        }
        return new GpsAdvancedPacketData(rtkState.state, rtkState.longitude, rtkState.latitude, rtkState.altitude,
                rtkState.ondulation, rtkState.accuracy, rtkState.speed, rtkState.bearing,
                rtkState.deviceSats, rtkState.locationTime, baseSatelites,
                state.getAgeOfDifferential() > rtkState.dgpsAge ? state.getAgeOfDifferential() : rtkState.dgpsAge,
                state.getBaseBytesRead());
    }

    public static GpsComponentState componentStateFromRtkState(final RtkState state) {
        if (state == null) {
            return null;
        }
        GpsComponentStateType componentStateType = GpsComponentStateType.FIX;
        double posx = state.GetPosition().x;
        double posy = state.GetPosition().y;
        // A coordinate of exactly 0 or -90 counts as no solution yet. For example, position (52.1,
        // 0) gives SEARCHING whatever the status is.
        if (posx == 0 || posy == 0 || posx == -90 || posy == -90) {
            componentStateType = GpsComponentStateType.SEARCHING;
        } else if (state.GetStatus() == SolutionStatus.NONE) {
            componentStateType = GpsComponentStateType.SEARCHING;
        }
        return new GpsComponentState(componentStateType, state.GetStatusText());
    }

    public static int getRtkSatelliteSystems(Collection<String> preferences) {
        int mask = 0;
        // Each system sets one bit: GPS 1, SBAS 2, GLONASS 4, GALILEO 8, QZS 16, BeiDou 32. For
        // example, GPS and GLONASS give 5. Names must match exactly.
        if (preferences.contains("GPS")) {
            mask = mask | 1;
        }
        if (preferences.contains("SBAS")) {
            mask = mask | 2;
        }
        if (preferences.contains("GLONASS")) {
            mask = mask | 4;
        }
        if (preferences.contains("GALILEO")) {
            mask = mask | 8;
        }
        if (preferences.contains("QZS")) {
            mask = mask | 16;
        }
        if (preferences.contains("BeiDou")) {
            mask = mask | 32;
        }
        // no system selected means all systems
        if (mask == 0) {
            return 0xff;
        } else {
            return mask;
        }
    }
}
