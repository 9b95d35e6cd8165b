/*
 * Maps a database exception to a DorvoZaError by searching its lowercased message for known SQLite
 * phrases; the checks run in order, the first match wins and anything else is UNKNOWN.
 */
package pl.com.norveno.android.amldata;

import java.util.Locale;

/**
 * Tells the kind of a database error from the message SQLite gives for it.
 */
public class DorvoZaExceptionParser {

	public static DorvoZaError parse(dorvoza.Exception exception) {
		String message = exception.getMessage();
		if (message == null) {
			return DorvoZaError.UNKNOWN;
		}
		// Locale.ENGLISH keeps the lowercasing independent of the device locale, so "UNIQUE
		// constraint failed: t.id" matches below.
		message = message.toLowerCase(Locale.ENGLISH);
		if (message.contains("primary key must be unique") || message.contains("unique constraint failed")
				|| message.contains("constraint_primarykey")) {
			return DorvoZaError.PRIMARY_KEY_MUST_BE_UNIQUE;
		}
		if (message.contains("disk image is malformed") || message.contains("file is not a database")) {
			return DorvoZaError.DATABASE_DISK_IMAGE_IS_MALFORMED;
		}
		if (message.contains("database is locked")) {
			return DorvoZaError.DATABASE_IS_LOCKED;
		}
		if (message.contains("no such table")) {
			return DorvoZaError.NO_SUCH_TABLE;
		}
		return DorvoZaError.UNKNOWN;
	}
}
