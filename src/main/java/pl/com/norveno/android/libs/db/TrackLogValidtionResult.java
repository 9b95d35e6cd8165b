package pl.com.norveno.android.libs.db;

/**
 * Outcome of checking a track log shapefile: unchanged since export, changed or damaged, not a
 * track log (wrong geometry type or attribute columns), or the check itself failed.
 */
public enum TrackLogValidtionResult {
    SUCCESS,
    INVALID,
    INVALID_TABLE_SCHEMA,
    DATABASE_PROBLEM
}
