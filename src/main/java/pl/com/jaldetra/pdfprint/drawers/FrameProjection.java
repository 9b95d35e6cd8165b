package pl.com.jaldetra.pdfprint.drawers;

import android.graphics.RectF;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.mapview.maptools.model.Frame;

/**
 * Places the printed extent in the map frame of the page: one scale for both axes, the extent
 * centred in the frame, y growing downwards.
 */
class FrameProjection {
    private final double scale;
    private final double offsetX;
    private final double offsetY;
    private final MapExtent extent;

    FrameProjection(Frame frame, MapExtent extent) {
        this.extent = extent;
        double width = Math.max(extent.getMaxX() - extent.getMinX(), 1e-9);
        double height = Math.max(extent.getMaxY() - extent.getMinY(), 1e-9);
        scale = Math.min(frame.getWidth() / width, frame.getHeight() / height);
        offsetX = frame.getPositionx() + (frame.getWidth() - width * scale) / 2;
        offsetY = frame.getPositiony() + (frame.getHeight() - height * scale) / 2;
    }

    float x(double mapX) {
        return (float) (offsetX + (mapX - extent.getMinX()) * scale);
    }

    float y(double mapY) {
        return (float) (offsetY + (extent.getMaxY() - mapY) * scale);
    }

    RectF rect(double minX, double minY, double maxX, double maxY) {
        return new RectF(x(minX), y(maxY), x(maxX), y(minY));
    }

    /**
     * @return map units per page point
     */
    double unitsPerPoint() {
        return 1 / scale;
    }
}
