/*
 * Kinds of vertex source: GPS, rangefinder and manual.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source;

public enum SurveySourceType {
    GPS,
    RANGEFINDER,
    MANUAL
}
