package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

public interface GeometryValidator {

    /**
     * @return null if the geometry is valid, the error otherwise
     */
    ValidationError validate(OperationMode mode, List<Coordinate> measuredCoordinates, int mapSrid, int layerSrid);
}
