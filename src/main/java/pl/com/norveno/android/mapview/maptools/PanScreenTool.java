/*
 * Pans the map by following a one-finger drag. executeTool turns on touch handling, cancels queued
 * map tasks and applies the first move, from the initial down point to the starting point. Each
 * later one-pointer move shifts the map by the difference from the previous point, divided by the
 * slow-down factor. A lift, a second pointer or a jump of more than 250 pixels ends the tool
 * through stopPanTool, which clears the flag and calls finish once. The flag and the previous
 * point are read and written under the tool's own monitor.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;

public class PanScreenTool extends NavigationMapToolBase implements View.OnTouchListener {

    static final boolean DEBUG = false;

    /**
     * With a factor of 1 the map moves by the full finger distance.
     */
    public static final int NO_SLOW_DOWN_FACTOR = 1;

    /**
     * Divisor for each finger delta. Integer division truncates, so with a factor of 2 a 7 px move
     * gives 3 px, and deltas smaller than the factor give 0. A value of 0 would throw on division.
     */
    private int moveSlowDownFactor;

    /**
     * True from executeTool until stopPanTool or recycleTool. While it is false, doPanScreen
     * ignores moves and stopPanTool does nothing.
     */
    private boolean touchHandling = false;

    /**
     * Point the map was last moved from. It is replaced by a copy of each accepted move point.
     */
    private Point prevMovePoint;

    private Point firstMovePoint;

    public PanScreenTool(Point initialDownPoint, Point startingPoint, int moveSlowDownFactor) {
        super(MapToolType.PAN);
        prevMovePoint = new Point(initialDownPoint);
        firstMovePoint = new Point(startingPoint);
        this.moveSlowDownFactor = moveSlowDownFactor;
    }

    @Override
    protected void executeTool() {
        synchronized (this) {
            touchHandling = true;
            getMapComponent().cancelTasksFromQueue();
            doPanScreen(firstMovePoint);
        }
    }

    @Override
    protected void finishTool() {
        super.finishTool();
    }

    @Override
    protected void recycleTool() {
        touchHandling = false;
    }

    /*
     * ============================================ implementation of OnTouchListener =========================================
     */

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (isRecycled()) {
            return false;
        }
        // ACTION_MASK strips the pointer-index bits, so ACTION_POINTER_UP matches whichever
        // pointer lifted.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                if (motionEvent.getPointerCount() == 1) {
                    doPanScreen(new Point((int) motionEvent.getX(0), (int) motionEvent.getY(0)));
                    return true;
                }
                // a move with more than one pointer ends panning
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                stopPanTool();
            // Unhandled actions and stop events fall through to return false.
            default:
                break;
        }
        return false;
    }

    /*
     * ============================================ pan implementation =========================================
     */

    private void doPanScreen(Point movePoint) {
        if (isRecycled()) {
            return;
        }
        synchronized (this) {
            if (touchHandling) {
                // Points more than 250 px from the previous one are not treated as a drag step;
                // they end panning instead of moving the map.
                if (GeometryUtility.distance(movePoint, prevMovePoint) <= 250) {
                    // The delta is previous minus current. A finger moving from x=100 to x=110
                    // with factor 1 gives diffX = -10.
                    int diffX = (prevMovePoint.x - movePoint.x) / moveSlowDownFactor;
                    int diffY = (prevMovePoint.y - movePoint.y) / moveSlowDownFactor;
                    MapComponent mapComponent = getMapComponent();
                    mapComponent.cancelTasksFromQueue();
                    mapComponent.moveMapOnScreen(diffX, diffY);
                    prevMovePoint = new Point(movePoint);
                    invalidateMapView();
                } else {
                    stopPanTool();
                }
            }
        }
    }

    private void stopPanTool() {
        synchronized (this) {
            // Checking the flag makes stopping idempotent, so finish runs only once even if a far
            // jump and an ACTION_UP both arrive.
            if (touchHandling) {
                touchHandling = false;
                finish();
            }
        }
    }

    @Override
    public boolean isNavigationToolAllowed(MapToolType navigationMapToolType) {
        return true;
    }

}
