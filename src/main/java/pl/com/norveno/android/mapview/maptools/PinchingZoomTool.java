/*
 * Zooms the map with two fingers. While they move, the ratio of the current to the initial finger
 * distance becomes a scaling factor, and the map already drawn is painted through a scale matrix
 * centred on the screen; background map drawing is off during this. When a pointer lifts, the
 * factor is snapped to a resolution ratio for a scale index derived from it. That index is set on
 * the map component and the matrix is passed to drawTransformed before the tool finishes.
 * executeTool must run first: it loads the reference system and enables touch handling, and
 * recycleTool clears both.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;

public class PinchingZoomTool extends NavigationMapToolBase implements View.OnTouchListener {

    private static final boolean DEBUG = false;

    /**
     * Finger distance when the tool was created. Every scaling factor is measured against it.
     */
    private final double initialDistance;
    private final int initialScaleIndex;
    private Matrix pinchMatrix;

    /**
     * Scale index chosen when the pinch ends; only setScalingFactorWithScaleIndex changes it.
     */
    private int scaleIndex;
    /**
     * Zoom ratio relative to the starting scale; 1 means unchanged.
     */
    private float scalingFactor;
    private boolean onTouchHandling = false;

    private MapReferenceSystem mapRefSystem = null;

    public PinchingZoomTool(double initialDistance, int initialScaleIndex) {
        super(MapToolType.ZOOM_TOUCH);
        this.initialDistance = initialDistance;
        this.initialScaleIndex = initialScaleIndex;

        pinchMatrix = new Matrix();
        scaleIndex = initialScaleIndex;
        scalingFactor = 1;
    }

    @Override
    protected void executeTool() {
        scalingFactor = 1;
        mapRefSystem = getMapComponent().getMapViewSettings().getMapReferenceSystem();
        onTouchHandling = true;
        MapComponent mapComponent = getMapComponent();
        mapComponent.cancelTasksFromQueue();
    }

    @Override
    public void drawOnMapView(Canvas canvas, Paint canvasPaint) {
        if (!isRecycled()) {
            getMapComponent().drawTransformedOnCanvas(canvas, pinchMatrix, canvasPaint);
        }
    }

    private void recalculateMatrix() {
        PointF centerPointF = getMapComponent().getMapViewSettings().getScreenCenter();
        // setScale replaces the whole matrix, so each call discards the previous transform rather
        // than compounding it.
        pinchMatrix.setScale(scalingFactor, scalingFactor, centerPointF.x, centerPointF.y);
    }

    /**
     * Applies a new factor, capping it when the scale index it implies falls outside 0..max. Then
     * rebuilds the matrix and redraws. Equal factors skip all of this.
     */
    private void setScalingFactor(float newScalingFactor) {
        if (scalingFactor != newScalingFactor) {
            int newScaleIndex = evaluateScaleIndex(newScalingFactor);
            // Above the last index, the factor becomes the resolution ratio between the starting
            // index and the max index. This caps the visible zoom at the deepest scale.
            if (newScaleIndex > mapRefSystem.getMaxScaleIndex()) {
                newScalingFactor = (float) (mapRefSystem.getScaleResolution(initialScaleIndex) / mapRefSystem.getScaleResolution(mapRefSystem.getMaxScaleIndex()));
            } else if (newScaleIndex < 0) {
                newScalingFactor = (float) (mapRefSystem.getScaleResolution(initialScaleIndex) / mapRefSystem.getScaleResolution(0));
            }
            scalingFactor = newScalingFactor;

            recalculateMatrix();
            invalidateMapView();
        }
    }

    /**
     * Snaps an approximate factor to an exact scale. The index is derived from the factor and
     * clamped to the valid range, and the factor is recomputed as starting resolution divided by
     * that index's resolution. A factor of exactly 1 keeps the starting index and the factor
     * unchanged.
     */
    private void setScalingFactorWithScaleIndex(float approxScalingFactor) {
        int calculatedScaleIndex = evaluateScaleIndex(approxScalingFactor);
        float newScalingFactor = approxScalingFactor;
        if (approxScalingFactor > 1) {
            if (calculatedScaleIndex > mapRefSystem.getMaxScaleIndex()) {
                calculatedScaleIndex = mapRefSystem.getMaxScaleIndex();
            }
            newScalingFactor = (float) (mapRefSystem.getScaleResolution(initialScaleIndex) / mapRefSystem.getScaleResolution(calculatedScaleIndex));
        } else if (approxScalingFactor < 1) {
            if (calculatedScaleIndex < 0) {
                calculatedScaleIndex = 0;
            }
            newScalingFactor = (float) (mapRefSystem.getScaleResolution(initialScaleIndex) / mapRefSystem.getScaleResolution(calculatedScaleIndex));
        }
        scaleIndex = calculatedScaleIndex;
        setScalingFactor(newScalingFactor);
    }

    /**
     * Maps a factor to a scale index relative to the starting one. With a start index of 5, factor
     * 3 gives 5 + round(1.5) = 7. Factor 0.6 gives 0.6 / 0.25 = 2.4, ceil 3, so 5 - (4 - 3) = 4.
     * Factor 0.1 gives 5 - (4 - 1) = 2. The result can fall outside the valid range; callers clamp
     * it.
     */
    private int evaluateScaleIndex(float newScalingFactor) {
        int calculatedScaleIndex = initialScaleIndex;
        if (newScalingFactor > 1) {
            calculatedScaleIndex += Math.round(newScalingFactor / 2F);
        } else if (newScalingFactor < 1) {
            calculatedScaleIndex -= (4 - Math.ceil(newScalingFactor / 0.25f));
        }

        return calculatedScaleIndex;
    }

    private void setScreenDistance(double newDistance) {
        if (isRecycled()) {
            throw new IllegalStateException("Tool is in clearing state!");
        }
        if (getStatus() != MapToolStatus.EXECUTING) {
            throw new IllegalStateException("Tool is not in executing state!");
        }
        // For example, fingers that start 200 px apart and are now 300 px apart give a factor of
        // 1.5.
        float newScalingFactor = (float) (newDistance / initialDistance);
        // At the smallest scale index, zooming out is held at factor 1.
        if (initialScaleIndex == 0 && newScalingFactor < 1F) {
            setScalingFactor(1F);
            return;
        }
        if (initialScaleIndex == mapRefSystem.getMaxScaleIndex() && scalingFactor > 1F) {
            setScalingFactor(1F);
            return;
        }
        setScalingFactor(newScalingFactor);
    }

    @Override
    protected void recycleTool() {
        super.recycleTool();
        onTouchHandling = false;
        mapRefSystem = null;
    }

    @Override
    public DrawMapInBackgroundMode getDrawMapInBackgroundMode() {
        // The map is not redrawn in the background while pinching; drawOnMapView shows the
        // transformed snapshot instead.
        return DrawMapInBackgroundMode.DO_NOT_DRAW;
    }

    /*
     * ============================================ implementation of OnTouchListener =========================================
     */

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Events are rejected before executeTool has run and after the pinch has been released.
        if (isRecycled() || !onTouchHandling) {
            return false;
        }
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                stopPinchingZoom();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the first two pointers are used. A move with one pointer left changes
                // nothing.
                if (motionEvent.getPointerCount() >= 2) {
                    doPinchingZoom(motionEvent.getX(), motionEvent.getY(), motionEvent.getX(1), motionEvent.getY(1));
                }
                break;
            default:
                break;
        }
        // Every event is consumed while the pinch is active.
        return true;
    }

    /*
     * ============================================ pinching-zoom implementation ============================================
     */

    private void doPinchingZoom(float x0, float y0, float x1, float y1) {
        double newDistance = GeometryUtility.distance(x0, y0, x1, y1);
        // Distances within 10 px of the initial distance are ignored, so small jitter at the start
        // does not zoom. The comparison is to the initial distance, not to the last one.
        if (Math.abs(initialDistance - newDistance) > 10.0) {
            setScreenDistance(newDistance);
        }
    }

    private void stopPinchingZoom() {
        // Cleared first so that events arriving while the tool finishes are rejected.
        onTouchHandling = false;
        try {
            MapComponent mapComponent = getMapComponent();
            mapComponent.cancelTasksFromQueue();
            setScalingFactorWithScaleIndex(scalingFactor); // zapewnia, że mapa zostanie wyskalowana z dokładnością do współczynnika skali - teranio zakładamy ze wybrany współczynnik skali
            // jest włąściwy dla przeskalowanej mapy
            mapComponent.setScaleIndex(scaleIndex);
            mapComponent.drawTransformed(pinchMatrix); // powoduje ze mapa ładuje nowy współczynnik skali
        } finally {
            // finish is in finally, so the tool ends even if snapping or redrawing throws.
            finish();
        }
    }
}
