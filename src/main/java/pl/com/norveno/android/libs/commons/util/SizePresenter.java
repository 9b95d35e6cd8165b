/*
 * Formats a byte count in binary units of 1024 with one decimal and a dot separator; counts below
 * 1024, negatives included, stay in bytes.
 */
package pl.com.norveno.android.libs.commons.util;

import java.util.Locale;

public class SizePresenter {

	/**
	 * 1023 gives "1023 B", 1536 gives "1.5 KB", 5 * 1024 * 1024 gives "5.0 MB".
	 */
	public static String humanReadableByteCount(long bytes) {
		final int unit = 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		if (exp > 6) {
			exp = 6;
		}
		char pre = "KMGTPE".charAt(exp - 1);
		return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
}
