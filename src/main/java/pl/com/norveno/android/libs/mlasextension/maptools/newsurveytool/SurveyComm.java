/*
 * Callbacks that a survey source calls on the survey tool. Through them the source adds or
 * replaces vertices, moves, rotates or expands the measured geometry using its extent, refreshes
 * the map and its buttons, sets the magnifier's preview source, returns to the previous survey
 * tool and triggers haptic feedback.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import com.vividsolutions.jts.geom.Polygon;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

/**
 * What a survey source may ask of the survey tool.
 */
public interface SurveyComm {

    void addNewPoint(SurveyCoordinateWithMeta newPoint);

    void modPoint(Integer pointIndex, SurveyCoordinateWithMeta newPoint);

    Polygon getGeometryExtent() throws InvalidExtentException;

    void invalidateMap();

    Polygon moveGeometry(double shiftX, double shiftY) throws InvalidExtentException;

    void rotateGeometry(double angle) throws InvalidExtentException;

    /**
     * Receives the extent from before the change as originalExtent and returns a Polygon. Unlike
     * moveGeometry and rotateGeometry, it declares no InvalidExtentException.
     */
    Polygon expandGeometry(GeometryShape geometryShape, double xShift, Polygon originalExtent);

    void setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource previewSource);

    void restorePreviousSurveyTool();

    void reloadMapButtons();

    void hapticNotify(HapticFeedback.NotificationEvents notificationEvent);
}
