/*
 * Animates the map centre to a fixed target point. executeTool records the vector from the current
 * centre to the target and starts a thread that drives a Scroller from 0 to 100 over
 * durationMillis. Every 40 ms the thread centres the map at the target minus the remaining
 * fraction of that vector. At a normal end it puts the centre exactly on the target; cancellation
 * or recycling stops the loop without that last step. The tool does not ask for tasks to be paused
 * before it runs, and it keeps full background drawing.
 */
package pl.com.norveno.android.mapview.maptools;

import android.util.Log;
import android.widget.Scroller;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;

public class ScrollGpsTrackingTool extends NavigationMapToolBase {

    private static final boolean DEBUG = false;

    public static final String CENTER_POINT_PARAM = "centerPoint";
    public static final String DURATION_PARAM = "duration";

    /**
     * Milliseconds the thread sleeps between animation steps.
     */
    private static final int scrollStepTime = 40;
    /**
     * Progress runs from 0 to this value; only the x progress is read.
     */
    private static final int maxProgressValue = 100;
    private static final int durationMillisDefault = 240;

    /**
     * Read by the thread when it starts the scroll, so setDurationMillis must be called before
     * executeTool to take effect.
     */
    private int durationMillis = durationMillisDefault;
    private final MapPoint targetPoint;
    private ScrollMapAnimationTask scrollTask = null;
    /**
     * Target minus the starting centre, set in executeTool before the thread starts.
     */
    private MapPoint vectorToTarget;

    public ScrollGpsTrackingTool(double x, double y) {
        super(MapToolType.SCROLL_MAP);
        targetPoint = new MapPoint(x, y);
    }

    public void setDurationMillis(int durationMillis) {
        if (durationMillis <= 0) {
            throw new IllegalArgumentException("Duration milliseconds must be greater than zero.");
        }
        this.durationMillis = durationMillis;
    }

    protected void cancelTool() {
        // Cancelling only sets the task's flag. The loop sees it after its current sleep and exits
        // without the final centring.
        if (scrollTask != null && scrollTask.getState() != Thread.State.TERMINATED && !scrollTask.isCancelled()) {
            scrollTask.cancel();
        }
    }

    @Override
    public DrawMapInBackgroundMode getDrawMapInBackgroundMode() {
        return DrawMapInBackgroundMode.FULL_DRAW;
    }

    @Override
    protected void executeTool() {
        MapPoint currentMapCenter = getMapComponent().getMapCenter();
        vectorToTarget = new MapPoint(targetPoint.x - currentMapCenter.x, targetPoint.y - currentMapCenter.y);

        scrollTask = new ScrollMapAnimationTask();
        scrollTask.start();
    }

    @Override
    protected void recycleTool() {
        cancelTool();
        if (scrollTask != null) {
            scrollTask = null;
        }
    }

    private void setMapCenterToTargetPoint() {
        if (isRecycled()) {
            return;
        }

        getMapComponent().setMapCenter(targetPoint);
        invalidateMapView();
    }

    private void setMapCenterToTargetPointWithFactor(double factor) {
        if (isRecycled()) {
            return;
        }

        // With vector (200, -100) and factor 0.25, the centre goes to the target minus (50, -25).
        // Factor 1 is the start point and 0 is the target.
        double newX = targetPoint.x - (vectorToTarget.x * factor);
        double newY = targetPoint.y - (vectorToTarget.y * factor);
        // The view is redrawn only when the map component accepts the new centre.
        boolean movedSuccessfully = getMapComponent().centerMapTo(newX, newY);
        if (movedSuccessfully) {
            invalidateMapView();
        }
    }

    @Override
    public boolean shouldPauseTasksBeforeExecution() {
        return false;
    }

    /*
     * ================================================= inner classes =================================================
     */

    private class ScrollMapAnimationTask extends Thread {
        private static final int OK_RESULT = 0;
        private static final int CANCELLED_RESULT = 1;
        private static final int RECYCLED_RESULT = 2;

        /**
         * Set by cancel and checked by the loop and after it.
         */
        private boolean cancelled = false;

        @Override
        public void run() {
            Scroller scroller;
            // The recycled check and the Scroller creation run under the tool's monitor.
            synchronized (ScrollGpsTrackingTool.this) {
                if (isRecycled()) {
                    result = RECYCLED_RESULT;
                    return;
                }
                scroller = new Scroller(getMapComponent().getAppContext());
            }
            // The scroll also covers 100 in y, but only getCurrX is used as progress.
            scroller.startScroll(0, 0, maxProgressValue, maxProgressValue, durationMillis);

            int currentProgressValue = 0;
            while (!cancelled && !scroller.isFinished()) {
                if (currentProgressValue >= maxProgressValue) {
                    break;
                }

                try {
                    Thread.sleep(scrollStepTime);
                } catch (InterruptedException e) {
                    Log.w(tag, "InterruptedException: " + e.getMessage());
                    break;
                }

                // A finished or forced-finished scroller, or a recycled tool, leaves the loop.
                if (!isRecycled() && scroller.computeScrollOffset()) {
                    int newProgressValue = scroller.getCurrX();

                    if (currentProgressValue != newProgressValue) {
                        // Progress 60 gives factor 0.4, so the centre is placed 40% of the vector
                        // short of the target.
                        setMapCenterToTargetPointWithFactor((maxProgressValue - newProgressValue) * 1.0 / maxProgressValue);
                        currentProgressValue = newProgressValue;
                    }
                } else {
                    break;
                }
            }

            // Recycling is checked before cancellation, so a tool that is both recycled and
            // cancelled reports RECYCLED_RESULT.
            if (isRecycled()) {
                result = RECYCLED_RESULT;
                return;
            }

            if (isCancelled()) {
                result = CANCELLED_RESULT;
                return;
            }

            result = OK_RESULT;
            // The last step sets the centre exactly on the target, whatever progress the final
            // poll reached.
            setMapCenterToTargetPoint();
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * -1 until run sets a result.
         */
        private int result = -1;

        public int getResult() {
            return result;
        }
    }
}
