/*
 * Measuring by hand, either vertex by vertex or as one object.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

public enum ManualMode {
    VERTEX,
    OBJECT
}
