package pl.com.norveno.android.libs.mlas.updates;

/**
 * Outcome of an update check, sent by AppUpdateService under RESULT_STATE_KEY. VERSION_NOT_MATCH is
 * the answer of ApkVersion.compareVersion for an entry of another application code.
 */
public enum AppUpdateResult {
    UPDATE_AVAILABLE,
    UPDATE_NOT_AVAILABLE,
    VERSION_NOT_MATCH,
    CONNECTION_ERROR
}
