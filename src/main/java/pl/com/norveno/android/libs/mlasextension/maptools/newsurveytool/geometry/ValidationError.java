/*
 * Immutable result of a failed check: a string resource id for the message, and the vertex near
 * the fault or null when none applies.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;

public class ValidationError {

    public final int errorMessageResource;
    public final Coordinate nearErrorCoordinate;

    public ValidationError(int errorMessageResource, Coordinate nearErrorCoordinate) {
        this.errorMessageResource = errorMessageResource;
        this.nearErrorCoordinate = nearErrorCoordinate;
    }
}
