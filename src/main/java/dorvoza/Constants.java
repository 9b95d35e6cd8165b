/*
 * SQLite result codes and open flags; the flags are single bits, combined with OR and masked by
 * Database.open.
 */
package dorvoza;

/**
 * SQLite constants used by the wrapper's callers.
 */
public final class Constants {
	public static final int SQLITE_OK = 0;
	public static final int SQLITE_ERROR = 1;
	public static final int SQLITE_OPEN_READONLY = 0x00000001;
	public static final int SQLITE_OPEN_READWRITE = 0x00000002;
	public static final int SQLITE_OPEN_CREATE = 0x00000004;

	private Constants() {
	}
}
