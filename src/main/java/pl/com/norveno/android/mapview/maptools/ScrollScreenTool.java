/*
 * Plays a fling: the map slides by a screen distance in pixels, driven by a Scroller over 240 ms.
 * executeTool cancels queued map tasks, creates the Scroller and starts a thread. Every 30 ms the
 * thread moves the map by the change in scroller position since its last step; afterwards it
 * applies any remaining offset and calls finish. The Scroller and the thread are shared with
 * cancelTool and recycleTool under the tool's monitor. Forcing the scroller finished ends the
 * loop, and recycling nulls the scroller and interrupts the thread.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Point;
import android.util.Log;
import android.widget.Scroller;

import pl.com.norveno.android.mapview.MapComponent;

public class ScrollScreenTool extends NavigationMapToolBase {

    private static final boolean DEBUG = false;

    private static final int scrollStepTime = 30;
    private static final int durationMillisDefault = 240;

    /**
     * The float distances are truncated to whole pixels.
     */
    private final Point distanceOnScreen;

    private Scroller scroller = null;
    private ScrollAnimationTask scrollTask = null;

    public ScrollScreenTool(float distanceX, float distanceY) {
        super(MapToolType.SCROLL_TOUCH);
        distanceOnScreen = new Point((int) distanceX, (int) distanceY);
    }

    protected void cancelTool() {
        synchronized (this) {
            if (scroller != null && !scroller.isFinished()) {
                // After this, the thread's next computeScrollOffset returns false. It then makes
                // one last move to the scroller's current position and finishes.
                scroller.forceFinished(true);
            }
        }
    }

    @Override
    protected void recycleTool() {
        cancelTool();
        synchronized (this) {
            if (scroller != null) {
                // With the scroller null, the thread returns at its next check. The thread is
                // interrupted only on this branch, when a scroller existed.
                scroller = null;
                if (scrollTask != null) {
                    if (scrollTask.isAlive() && !scrollTask.isInterrupted()) {
                        // The interrupt wakes the sleeping thread, which returns through the
                        // catch; finish still runs in finally.
                        scrollTask.interrupt();
                    }
                    scrollTask = null;
                }
            }
        }
    }

    @Override
    protected void executeTool() {
        synchronized (this) {
            getMapComponent().cancelTasksFromQueue();
            scroller = new Scroller(getMapComponent().getAppContext());
            scrollTask = new ScrollAnimationTask();
            scrollTask.start();
        }
    }

    /*
     * ================================================= inner classes =================================================
     */

    private class ScrollAnimationTask extends Thread {
        @Override
        public void run() {
            try {
                synchronized (ScrollScreenTool.this) {
                    // If the tool was recycled before the thread ran, nothing moves, but finally
                    // still calls finish.
                    if (isRecycled() || scroller == null) {
                        return;
                    }

                    scroller.startScroll(0, 0, distanceOnScreen.x, distanceOnScreen.y, durationMillisDefault);
                }

                // Running total of the offset applied so far. Each step moves only the difference
                // from this total, so the map ends at the scroller's position without drift.
                Point currentScroll = new Point(0, 0);
                Point diffPoint = new Point();
                MapComponent mapComponent = getMapComponent();

                while (!isRecycled()) {
                    try {
                        Thread.sleep(scrollStepTime);
                    } catch (InterruptedException e) {
                        Log.e(tag, "InterruptedException: " + e.getMessage());
                        return;
                    }

                    synchronized (ScrollScreenTool.this) {
                        if (isRecycled() || scroller == null) {
                            return;
                        }
                        boolean hasMore = scroller.computeScrollOffset();
                        if (hasMore) {
                            // If the scroller reports x=40 and 25 has been applied, the map moves
                            // by 15.
                            diffPoint.set(scroller.getCurrX() - currentScroll.x, scroller.getCurrY() - currentScroll.y);
                        } else {
                            break;
                        }
                    }

                    // The map moves outside the monitor, so cancelTool and recycleTool are not
                    // blocked by map movement.
                    mapComponent.moveMapOnScreen(diffPoint.x, diffPoint.y);
                    currentScroll.x += diffPoint.x;
                    currentScroll.y += diffPoint.y;
                    invalidateMapView();
                }

                synchronized (ScrollScreenTool.this) {
                    if (isRecycled() || scroller == null) {
                        return;
                    }

                    // Remainder between the last applied offset and the scroller's position when
                    // the loop ended.
                    diffPoint.set(scroller.getCurrX() - currentScroll.x, scroller.getCurrY() - currentScroll.y);
                }

                mapComponent.moveMapOnScreen(diffPoint.x, diffPoint.y);
                invalidateMapView();
            } finally {
                // finish runs on every exit path, including early returns and interrupts.
                finish();
            }
        }
    }
}
