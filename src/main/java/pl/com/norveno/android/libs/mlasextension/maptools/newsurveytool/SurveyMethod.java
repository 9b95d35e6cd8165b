package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

/**
 * How a vertex was measured, stored by name in the SURVEY_METHOD attribute.
 */
public enum SurveyMethod {
    GPS,
    MANUAL,
    RANGEFINDER,
    UNKNOWN
}
