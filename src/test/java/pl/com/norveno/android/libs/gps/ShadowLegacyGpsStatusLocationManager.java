package pl.com.norveno.android.libs.gps;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Host fix for Robolectric's LocationManager: the app targets API 28, for which Android still takes
 * GpsStatus listeners, but Robolectric refuses them on every API level above 30. This shadow takes
 * them as the device does (they hear of satellite status events only through the GnssStatus APIs,
 * which the tests do not send).
 */
@Implements(LocationManager.class)
public class ShadowLegacyGpsStatusLocationManager extends ShadowLocationManager {

	private final List<GpsStatus.Listener> legacyListeners = new ArrayList<GpsStatus.Listener>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		legacyListeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		legacyListeners.remove(listener);
	}
}
