package pl.com.norveno.android.libs.features;

/**
 * State of one feature of the application. READ_ONLY shows the feature's data but hides the
 * actions that change it.
 */
public enum AppFeatureState {
    ENABLED,
    READ_ONLY,
    DISABLED
}
