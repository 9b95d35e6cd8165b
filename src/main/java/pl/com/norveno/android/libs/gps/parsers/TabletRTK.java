package pl.com.norveno.android.libs.gps.parsers;

import android.os.Build;

public class TabletRTK {

	/**
	 * @return <code>True</code> if current device is one of the supported RTK tablets.
	 */
	public static boolean isP300() {
	  // Returns true for all four listed device names, not only P300. The check ignores case.
	  return "P300".equalsIgnoreCase(Build.DEVICE)
          || "LT700".equalsIgnoreCase(Build.DEVICE)
          || "LT800".equalsIgnoreCase(Build.DEVICE)
          || "LT600T".equalsIgnoreCase(Build.DEVICE);
	}
}
