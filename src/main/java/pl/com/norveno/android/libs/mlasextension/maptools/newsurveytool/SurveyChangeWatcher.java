package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.os.Bundle;

/**
 * Remembers whether the measured feature (geometry or attributes) was changed since the tool
 * started, so leaving the tool can ask before dropping the changes.
 */
public class SurveyChangeWatcher {

    private static final String GEOMETRY_CHANGED_KEY = "surveyChangeWatcherGeometry";
    private static final String ATTRIBUTES_CHANGED_KEY = "surveyChangeWatcherAttributes";

    private boolean geometryChanged = false;
    private boolean attributesChanged = false;

    public SurveyChangeWatcher(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            geometryChanged = savedInstanceState.getBoolean(GEOMETRY_CHANGED_KEY, false);
            attributesChanged = savedInstanceState.getBoolean(ATTRIBUTES_CHANGED_KEY, false);
        }
    }

    public boolean isFeatureChanged() {
        return geometryChanged || attributesChanged;
    }

    public void geometryChanged() {
        geometryChanged = true;
    }

    /**
     * All vertices are gone: nothing is left to lose unless attributes were edited.
     */
    public void geometryCleared() {
        geometryChanged = false;
    }

    public void attributesChanged() {
        attributesChanged = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(GEOMETRY_CHANGED_KEY, geometryChanged);
        outState.putBoolean(ATTRIBUTES_CHANGED_KEY, attributesChanged);
    }
}
