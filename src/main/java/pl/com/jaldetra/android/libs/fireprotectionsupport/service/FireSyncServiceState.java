package pl.com.jaldetra.android.libs.fireprotectionsupport.service;

/**
 * State reported by FireSyncService.
 */
public enum FireSyncServiceState {
    LOGIN_FAILED, LOGIN_SUCCEED, NO_CREDENTIALS, FAILURE
}
