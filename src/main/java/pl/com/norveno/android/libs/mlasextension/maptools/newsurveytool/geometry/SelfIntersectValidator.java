/*
 * Checks measured coordinates with the JTS IsValidOp on a non-multi geometry built for the given
 * mode, and returns null when it is valid. A self-intersection of the geometry or of a ring is
 * reported with its own message and the coordinate JTS found. Any other topology error is reported
 * with a general message and no coordinate.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.operation.valid.IsValidOp;
import com.vividsolutions.jts.operation.valid.TopologyValidationError;

import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

/**
 * Validator check if geometry is valid.
 * The algorithm is used internally by JTS. {@link com.vividsolutions.jts.operation.valid.IsValidOp}
 *
 */
public class SelfIntersectValidator implements GeometryValidator {

    @Override
    public ValidationError validate(OperationMode mode, List<Coordinate> measuredCoordinates,
                                   int mapSrid, int layerSrid) {

        IsValidOp isValidOp = new IsValidOp(SurveyGeometryHelper.prepareGeometry(
                mode, measuredCoordinates, false, mapSrid));

        if (!isValidOp.isValid()) {
            TopologyValidationError validationError = isValidOp.getValidationError();
            int geometryErrorId;
            // Both self-intersection kinds share one message. Only these errors carry the location
            // that JTS reports.
            if (validationError.getErrorType() == TopologyValidationError.SELF_INTERSECTION ||
                validationError.getErrorType() == TopologyValidationError.RING_SELF_INTERSECTION) {
                geometryErrorId = R.string.measurement_invalid_geometry_self_intersect;
                return new ValidationError(geometryErrorId, validationError.getCoordinate());
            } else {
                geometryErrorId = R.string.measurement_invalid_geometry_other;
                return new ValidationError(geometryErrorId, null);
            }
        }

        return null;
    }
}
