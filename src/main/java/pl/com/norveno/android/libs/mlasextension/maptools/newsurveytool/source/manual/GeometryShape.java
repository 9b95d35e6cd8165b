/*
 * Shapes passed to updateShapeProperties for a manually resized object: circle or rectangle.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

import java.io.Serializable;

public enum GeometryShape implements Serializable {
    CIRCLE,
    RECTANGLE
}
