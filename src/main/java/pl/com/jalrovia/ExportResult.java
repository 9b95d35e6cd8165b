package pl.com.jalrovia;

/**
 * Outcome of an export task.
 */
public enum ExportResult {
    SUCCESS, FAILED
}
