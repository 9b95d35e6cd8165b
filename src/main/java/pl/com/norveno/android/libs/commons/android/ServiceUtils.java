/*
 * Checks whether a service class is running by scanning the running-service list that
 * ActivityManager reports. The check compares the full class name, and an absent manager or list
 * counts as not running.
 */
package pl.com.norveno.android.libs.commons.android;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Service helpers.
 */
public final class ServiceUtils {

    private ServiceUtils() {
    }

    /**
     * True when a service of the given class runs in this application.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for the whole list, so a match is not cut off by a length limit.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : services) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
