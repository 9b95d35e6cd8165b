package pl.com.norveno.android.amldata;

/**
 * Kinds of database errors that the import tells apart.
 */
public enum DorvoZaError {
	PRIMARY_KEY_MUST_BE_UNIQUE,
	DATABASE_DISK_IMAGE_IS_MALFORMED,
	DATABASE_IS_LOCKED,
	NO_SUCH_TABLE,
	UNKNOWN
}
