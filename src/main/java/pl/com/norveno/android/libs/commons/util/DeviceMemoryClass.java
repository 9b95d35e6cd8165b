package pl.com.norveno.android.libs.commons.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * The memory class of the device (heap limit of the application in MB), read once at start.
 */
public class DeviceMemoryClass {

	private static DeviceMemoryClass instance;

	private final int memoryClass;

	private DeviceMemoryClass(int memoryClass) {
		this.memoryClass = memoryClass;
	}

	public static synchronized void initInstance(Context context) {
		if (instance == null) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			instance = new DeviceMemoryClass(am.getMemoryClass());
		}
	}

	public static synchronized DeviceMemoryClass getInstance() {
		if (instance == null) {
			throw new IllegalStateException("DeviceMemoryClass not initialized");
		}
		return instance;
	}

	/** In MB. */
	public int getMemoryClass() {
		return memoryClass;
	}

	/**
	 * Given percent of the memory class, in bytes: 10 % of 64 MB gives 6710886.
	 */
	public int getPercentageCacheSize(int percent) {
		return (int) (memoryClass * 1024L * 1024L * percent / 100L);
	}
}
