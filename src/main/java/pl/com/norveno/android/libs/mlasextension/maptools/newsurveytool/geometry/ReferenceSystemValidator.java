/*
 * Checks that every measured vertex can be carried from the map SRID to the layer SRID, and stops
 * at the first vertex whose transformation throws or gives a null, NaN or infinite x or y. Equal
 * SRIDs pass without any work, and a transformation that cannot even be built yields an error with
 * no coordinate.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

/**
 * Validator checks if every vertex can be transformed from the map reference system to the
 * reference system of the layer.
 */
public class ReferenceSystemValidator implements GeometryValidator {

    @Override
    public ValidationError validate(OperationMode mode, List<Coordinate> measuredCoordinates,
                                    int mapSrid, int layerSrid) {
        if (mapSrid == layerSrid) {
            return null;
        }
        SRSTransformation transformation;
        try {
            transformation = new SRSTransformation(mapSrid, layerSrid);
        } catch (RuntimeException e) {
            return new ValidationError(R.string.measurement_invalid_geometry_reference_system, null);
        }
        for (Coordinate c : measuredCoordinates) {
            Coordinate t;
            try {
                t = transformation.transform(c);
            } catch (RuntimeException e) {
                t = null;
            }
            // The error keeps c, the vertex in map coordinates, not the failed result t.
            if (t == null || Double.isNaN(t.x) || Double.isNaN(t.y) || Double.isInfinite(t.x) || Double.isInfinite(t.y)) {
                return new ValidationError(R.string.measurement_invalid_geometry_reference_system, c);
            }
        }
        return null;
    }
}
