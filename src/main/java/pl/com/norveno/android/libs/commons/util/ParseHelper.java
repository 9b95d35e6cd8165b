package pl.com.norveno.android.libs.commons.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Null-safe parsing of database column text: null, empty or unparsable text gives null.
 */
public class ParseHelper {

	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };

	public static Integer parseInt(String value) {
		if (isEmpty(value)) {
			return null;
		}
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			Double d = parseDoubleOrNull(value);
			return d == null ? null : d.intValue();
		}
	}

	public static Long parseLong(String value) {
		if (isEmpty(value)) {
			return null;
		}
		try {
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			Double d = parseDoubleOrNull(value);
			return d == null ? null : d.longValue();
		}
	}

	public static Float parseFloat(String value) {
		Double d = parseDoubleOrNull(value);
		return d == null ? null : d.floatValue();
	}

	/**
	 * "1", "true" (any case) and "t" give true; other non-empty text gives false.
	 */
	public static Boolean parseBoolean(String value) {
		if (isEmpty(value)) {
			return null;
		}
		String v = value.trim();
		return "1".equals(v) || "true".equalsIgnoreCase(v) || "t".equalsIgnoreCase(v);
	}

	/**
	 * Accepts "yyyy-MM-dd HH:mm:ss", "yyyy-MM-ddTHH:mm:ss" and "yyyy-MM-dd".
	 */
	public static Date parseDate(String value) {
		if (isEmpty(value)) {
			return null;
		}
		String v = value.trim();
		for (String format : DATE_FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
			sdf.setLenient(false);
			try {
				if (v.length() == format.replace("'", "").length()) {
					return sdf.parse(v);
				}
			} catch (ParseException e) {
				// next format
			}
		}
		// longer text (fractions of seconds, zones): the leading date and time only
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMATS[0], Locale.US);
			return sdf.parse(v.replace('T', ' '));
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The column text of a date, in the first form parseDate reads; null gives null.
	 */
	public static String formatDate(Date value) {
		return value == null ? null : new SimpleDateFormat(DATE_FORMATS[0], Locale.US).format(value);
	}

	private static Double parseDoubleOrNull(String value) {
		if (isEmpty(value)) {
			return null;
		}
		try {
			return Double.valueOf(value.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}
}
