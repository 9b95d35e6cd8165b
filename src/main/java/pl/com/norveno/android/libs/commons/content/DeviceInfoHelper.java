/*
 * Builds plain-text diagnostic reports about the device and the running app, one tab-indented
 * "label: value" line per field. Device fields come from the platform Build class, the activity
 * manager and a system property; app fields come from the package manager, AppRelease and a fixed
 * build timestamp. Lookups that may fail fall back to "unknown" or an apology message instead of
 * throwing.
 */
package pl.com.norveno.android.libs.commons.content;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.com.norveno.android.libs.commons.android.AppRelease;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

@SuppressWarnings("nls")
public final class DeviceInfoHelper {

    private static final String NEW_LINE = "\n";
    private static final String TAB_SIGN = "\t";

	public static String prepareDeviceInfo(Context context) {
		
		// getMemoryClass gives the per-app heap limit in megabytes.
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final int memoryClass = am.getMemoryClass();
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(TAB_SIGN).append("Device model: ").append(android.os.Build.MODEL).append(NEW_LINE);
		sb.append(TAB_SIGN).append("Device brand: ").append(getDeviceBrand()).append(NEW_LINE);
		sb.append(TAB_SIGN).append("Device product: ").append(getDeviceProduct()).append(NEW_LINE);
		sb.append(TAB_SIGN).append("Supported abis: ").append(getSupportedAbis()).append(NEW_LINE);
		sb.append(TAB_SIGN).append("SDK: ").append(Build.VERSION.SDK_INT).append(NEW_LINE); 
		sb.append(TAB_SIGN).append("OS release version: ").append(Build.VERSION.RELEASE).append(NEW_LINE);
		// On Android this JVM property holds the kernel version string.
		sb.append(TAB_SIGN).append("OS version: ").append(System.getProperty("os.version")).append(NEW_LINE);
		sb.append(TAB_SIGN).append("Display version: ").append(Build.DISPLAY).append(NEW_LINE);
		// The last field has no trailing newline.
		sb.append(TAB_SIGN).append("Device Memory Class: ").append(memoryClass);
		
		return sb.toString();
	}

	private static String getSupportedAbis() {
        //noinspection TryWithIdenticalCatches 
        try {
            // SUPPORTED_ABIS exists only from Lollipop; older devices report the two legacy
            // fields, for example "armeabi-v7a;armeabi".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return StringUtils.mergeItemsWithChar(Build.SUPPORTED_ABIS, ';');
            } else {
                return Build.CPU_ABI + ";" + Build.CPU_ABI2;
            }
        } catch (java.lang.Exception e) {
            // Any failure while reading the fields yields "unknown".
            e.printStackTrace();
            return "unknown";
        }
    }

    public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getDeviceProduct() {
		return Build.PRODUCT;
	}

	public static String prepareAppInfo(Context context) {
		StringBuilder sb = new StringBuilder();
        //noinspection TryWithIdenticalCatches
        try {
			PackageManager packageManager = context.getPackageManager();
			// Flags 0 request no extra package details; only name, version code and version name
			// are read.
			PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
			
			sb.append(TAB_SIGN).append("Name: ").append(info.packageName).append(NEW_LINE);
            sb.append(TAB_SIGN).append("Flavor: ").append(getFlavor()).append(NEW_LINE);
            sb.append(TAB_SIGN).append("BuildType: ").append(getBuildType()).append(NEW_LINE);
            sb.append(TAB_SIGN).append("Version Code: ").append(info.versionCode).append(NEW_LINE);
			sb.append(TAB_SIGN).append("Version Name: ").append(info.versionName).append(NEW_LINE);
			// The first build-time line is the formatted date, the second the raw epoch
			// milliseconds.
			sb.append(TAB_SIGN).append("Build time: ").append(prepareBuildTimeMessage()).append(NEW_LINE);
			sb.append(TAB_SIGN).append("Build time: ").append(getBuildTime()).append(NEW_LINE);
		} catch (PackageManager.NameNotFoundException e) {
			// Only getPackageInfo throws this, before any line is appended, so the result is then
			// an empty string.
			e.printStackTrace();
		}
		return sb.toString();
	}

    static public String getFlavor(){
        //noinspection TryWithIdenticalCatches
        try {
            // Any exception from AppRelease, checked or not, is reported as "unknown".
            return AppRelease.getVersion().flavor;
        } catch (java.lang.Exception e) {
            e.printStackTrace();
            return "unknown";
        }
    }

    static public String getBuildType() {
        //noinspection TryWithIdenticalCatches
        try {
            return AppRelease.getVersion().buildType;
        } catch (java.lang.Exception e) {
            e.printStackTrace();
            return "unknown";
        }
    }

    public static String prepareBuildTimeMessage() {
        //noinspection TryWithIdenticalCatches
        try {
			// The pattern uses the device's default locale and time zone; Z prints the offset,
			// such as +0200.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z");
			return sdf.format(new Date((getBuildTime())));
        } catch (Exception e) {
			e.printStackTrace();
			return "Sincere apologies my friend, something went utterly wrong...";
		}
	}

	/**
	 * Returns a fixed epoch-milliseconds constant that prepareBuildTimeMessage formats.
	 */
	public static Long getBuildTime() {
		return 1680524799627L;
	}

}
