/*
 * Receiver that answers each broadcast it receives by sending a local "networkStateChanged" intent
 * through LocalBroadcastManager, without looking at the incoming intent. Devices whose brand maps
 * to their product name in the static unsupportedDevices table are skipped.
 */
package pl.com.norveno.android.libs.mlas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;

import pl.com.norveno.android.libs.commons.content.DeviceInfoHelper;

public class NetworkStatusChange extends BroadcastReceiver {
    public static final String ACTION_NETWORK_STATE_CHANGED = "networkStateChanged";
    /**
     * A static map of brand to one product name. It is filled again each time a receiver is
     * constructed.
     */
    private static HashMap<String, String>unsupportedDevices;
    public NetworkStatusChange(){
        unsupportedDevices = new HashMap<>();
        unsupportedDevices.put("Lenovo","LenovoTAB2A10-70L");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isDeviceUnsupported()) {
                    Intent connectionStateIntent = new Intent(ACTION_NETWORK_STATE_CHANGED);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(connectionStateIntent);
        }
    }

    /**
     * True only when the brand is a key and the stored product for that brand equals this device's
     * product. The containsKey check runs first, so get never returns null here.
     */
    private boolean isDeviceUnsupported() {
      return  (unsupportedDevices.containsKey(DeviceInfoHelper.getDeviceBrand()) && unsupportedDevices.get(DeviceInfoHelper.getDeviceBrand()).equals(DeviceInfoHelper.getDeviceProduct())) ;
    }
}
