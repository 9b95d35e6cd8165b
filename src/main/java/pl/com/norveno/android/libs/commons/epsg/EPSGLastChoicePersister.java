/*
 * Keeps two most-recently-used lists of EPSG codes in private SharedPreferences, each under its
 * own key as one comma-joined string. Every add reads the list, moves the code to the front, cuts
 * it to MAX_CODES and writes it back. The single-code getters return the head of a list, or null
 * when it is empty.
 */
package pl.com.norveno.android.libs.commons.epsg;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the EPSG codes picked last, newest first: one list for maps and one for all the
 * supported systems.
 */
public class EPSGLastChoicePersister {

	private static final String PREFS_NAME = "pl.com.norveno.android.libs.commons.epsg";
	private static final String KEY_MAP = "lastPickedForMap";
	private static final String KEY_ALL = "lastPickedForAll";
	/**
	 * Codes past this count are dropped from the end on each add.
	 */
	static final int MAX_CODES = 5;
	private static final String SEPARATOR = ",";

	public static void setLastPickedCodeForMap(Context context, String code) {
		addCode(context, KEY_MAP, code);
	}

	public static String getLastPickedEPSGCodeForMap(Context context) {
		List<String> codes = getCodes(context, KEY_MAP);
		return codes.isEmpty() ? null : codes.get(0);
	}

	public static List<String> getLastPickedEPSGCodesForMap(Context context) {
		return getCodes(context, KEY_MAP);
	}

	public static void setLastPickedCodeForAll(Context context, String code) {
		addCode(context, KEY_ALL, code);
	}

	public static String getLastPickedEPSGCodeForAll(Context context) {
		List<String> codes = getCodes(context, KEY_ALL);
		return codes.isEmpty() ? null : codes.get(0);
	}

	public static List<String> getLastPickedEPSGCodesForAll(Context context) {
		return getCodes(context, KEY_ALL);
	}

	private static void addCode(Context context, String key, String code) {
		// Null or blank codes are ignored, so no empty entry is ever stored.
		if (code == null || code.trim().isEmpty()) {
			return;
		}
		List<String> codes = getCodes(context, key);
		// Removing before inserting keeps a repeated pick from appearing twice: adding B to [A, B,
		// C] gives [B, A, C].
		codes.remove(code);
		codes.add(0, code);
		while (codes.size() > MAX_CODES) {
			codes.remove(codes.size() - 1);
		}
		StringBuilder sb = new StringBuilder();
		for (String c : codes) {
			if (sb.length() > 0) {
				sb.append(SEPARATOR);
			}
			sb.append(c);
		}
		// apply() writes to disk in the background, but later reads in the same process already
		// see the new string.
		prefs(context).edit().putString(key, sb.toString()).apply();
	}

	private static List<String> getCodes(Context context, String key) {
		List<String> codes = new ArrayList<String>();
		String stored = prefs(context).getString(key, null);
		if (stored != null) {
			// split drops trailing empty strings, and the isEmpty check skips those between
			// consecutive commas.
			for (String c : stored.split(SEPARATOR)) {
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
