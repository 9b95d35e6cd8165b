/*
 * Accepts a vertex count only within the mode's inclusive range from minPoints to maxPoints.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

/**
 * Validator checks if the number of vertices fits the operation mode.
 */
public class VertexValidator implements GeometryValidator {

    @Override
    public ValidationError validate(OperationMode mode, List<Coordinate> measuredCoordinates,
                                    int mapSrid, int layerSrid) {
        // A null list counts as zero vertices, so it fails whenever minPoints is above zero; with
        // bounds 3 and 5, the counts 3, 4 and 5 pass.
        int size = measuredCoordinates == null ? 0 : measuredCoordinates.size();
        if (size < mode.minPoints || size > mode.maxPoints) {
            return new ValidationError(R.string.measurement_invalid_geometry_vertex_count, null);
        }
        return null;
    }
}
