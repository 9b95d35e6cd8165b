package pl.com.norveno.android.libs.gps.service;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

public class GpsWriterMock {

	/**
	 * True when this app may provide mock locations: from Android M the app must be the chosen mock
	 * location app in the developer options, before that the global switch must be on.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isMockLocationAllowed(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			try {
				return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
						context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
			} catch (SecurityException e) {
				return false;
			}
		}
		return !"0".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
	}
}
