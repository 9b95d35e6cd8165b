/*
 * Keeps up to five encoding names in one comma-joined preference, most recent first. Picking a
 * name again moves it to the front instead of adding a duplicate. Reading splits the string back,
 * skipping empty pieces. Names must not contain commas, since they would be split apart on
 * reading.
 */
package pl.com.norveno.android.libs.commons.encoding;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the character sets picked last, newest first.
 */
public class EncodingLastChoicePersister {

	private static final String PREFS_NAME = "pl.com.norveno.android.libs.commons.encoding";
	private static final String KEY = "lastPicked";
	private static final int MAX_CODES = 5;

	public static void setLastPickedCode(Context context, String code) {
		// Null or blank names are ignored and leave the stored list unchanged.
		if (code == null || code.trim().isEmpty()) {
			return;
		}
		List<String> codes = getLastPickedEPSGCodes(context);
		// Example with "a,b,c,d,e" stored: picking "c" gives "c,a,b,d,e", while picking "f" gives
		// "f,a,b,c,d", since the oldest one falls off past five.
		codes.remove(code);
		codes.add(0, code);
		while (codes.size() > MAX_CODES) {
			codes.remove(codes.size() - 1);
		}
		StringBuilder sb = new StringBuilder();
		for (String c : codes) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(c);
		}
		prefs(context).edit().putString(KEY, sb.toString()).apply();
	}

	public static String getLastPickedEncodingCode(Context context) {
		List<String> codes = getLastPickedEPSGCodes(context);
		// Null when nothing has been picked yet.
		return codes.isEmpty() ? null : codes.get(0);
	}

	/** The remembered character set names (the name is kept from the EPSG twin of this class). */
	public static List<String> getLastPickedEPSGCodes(Context context) {
		List<String> codes = new ArrayList<String>();
		String stored = prefs(context).getString(KEY, null);
		if (stored != null) {
			for (String c : stored.split(",")) {
				// Skips empty pieces, such as those from an empty stored string.
				if (!c.isEmpty()) {
					codes.add(c);
				}
			}
		}
		return codes;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
