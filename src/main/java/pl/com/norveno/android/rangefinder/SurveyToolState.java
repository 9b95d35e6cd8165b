package pl.com.norveno.android.rangefinder;

/**
 * Connection state of a survey device (rangefinder, GPS).
 */
public enum SurveyToolState {
	NOT_CONFIGURED, CONNECTING, CONNECTED, DISCONNECTED
}
