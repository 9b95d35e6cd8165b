/*
 * Animates a zoom by a fixed scale-index offset and then applies it to the map. executeTool stores
 * the current scale index, rejects steps that change nothing or leave the range, and starts a
 * worker thread. The worker steps a ScaleAnimation around the canvas center and publishes each
 * frame's matrix in zoomMatrix, which drawOnMapView uses to draw the map transformed. If the
 * animation ends without being cancelled, the worker sets the new scale index and draws the final
 * transform. recycleTool cancels and interrupts the worker, and zoomTaskLock keeps cancellation
 * apart from redraw requests.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import pl.com.norveno.android.mapview.GraphicsUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

public abstract class ZoomScreenTool extends NavigationMapToolBase {

	private static final boolean DEBUG = false;

	private static final long durationMillisDefault = 240;
	private static final int zoomStepTime = 30;

	public static final String CENTER_POINT_PARAM = "centerPoint";
	public static final String SCALE_OFFSET_PARAM = "offsetScale";

	private ZoomAnimationTask zoomTask = null;
	private Object zoomTaskLock = new Object();

	/**
	 * Written by the worker thread and read when the view draws. It starts as GraphicsUtility's
	 * neutral matrix.
	 */
	private Matrix zoomMatrix;

	final private int scaleIndexOffset;

	/**
	 * Captured when the tool runs. The final index is this value plus scaleIndexOffset, not a
	 * value read again at the end.
	 */
	private int scaleIndex;
	
	private class ZoomAnimationTask extends Thread {

		private ScaleAnimation scaleAnimation;
		private boolean cancelled = false;

		public ZoomAnimationTask(ScaleAnimation scaleAnimation) {
			super();
			this.scaleAnimation = scaleAnimation;
		}

		public void cancel() {
			if (!cancelled) {
				cancelled = true;
				// if animation is already finished, then canceling has no effect, so checking for that
				if (!scaleAnimation.hasEnded()) {
					scaleAnimation.cancel();
				}
			}
		}

		@Override
		public void run() {
			MapComponent mapComponent = getMapComponent();

			try {
				// Animation time is simulated: it starts at 1 and advances 30 ms per step, however
				// much real time has passed. The 240 ms animation therefore ends about eight steps
				// after its first frame.
				long timeMilis = 1;

				scaleAnimation.start();
				Transformation transformation = new Transformation();


				while(!cancelled && !scaleAnimation.hasEnded()) {
					if (isRecycled()) return;

					timeMilis += zoomStepTime;
					try {
						Thread.sleep(zoomStepTime);
					} catch (InterruptedException e) {
						Log.e(tag, "InterruptedException: " + e.toString());
						return;
					}
					// A cancel that arrives during the sleep skips this frame, and the loop
					// condition then ends the loop.
					if(cancelled){
						continue;
					}
					scaleAnimation.getTransformation(timeMilis, transformation);

					// operacje bez synchronizacji
					zoomMatrix = new Matrix(transformation.getMatrix());
					// operacje bez synchronizacji

					if(scaleAnimation.hasEnded()) {
						break;
					}
					// operacje z synchronizacja
					synchronized (zoomTaskLock) {
						if(!cancelled) {
							invalidateMapView();
						}
					}
					// operacje z synchronizacja
				}

				if (!cancelled){
					mapComponent.cancelTasksFromQueue();
					mapComponent.setScaleIndex(scaleIndex + scaleIndexOffset);

					// operacje z synchronizacja
					synchronized (zoomTaskLock) {
						// Checked again under the lock, because recycleTool may cancel while the
						// scale index is being set. If it has, the final draw is skipped.
						if (cancelled) return;
					}
					mapComponent.drawTransformed(zoomMatrix);
					invalidateMapView();
					// operacje z synchronizacja
				}
			}
			finally {
				// finish runs on every exit, including interruption and recycling in the middle of
				// the animation.
				finish();
			}
		}

	}

	protected ZoomScreenTool(MapToolType mapToolType, int scaleIndexOffset) {
		super(mapToolType);
		this.scaleIndexOffset = scaleIndexOffset;
		zoomMatrix = GraphicsUtility.getNeutralMatrix();
	}

	@Override
	public void drawOnMapView(Canvas canvas, Paint paint) {
		if(!isRecycled()) {
			getMapComponent().drawTransformedOnCanvas(canvas, zoomMatrix, paint);
		}
	}

	@Override
	protected void executeTool() {
		MapComponent mapComponent = getMapComponent();

		scaleIndex = mapComponent.getScaleIndex();
		// A zero offset, a step below index 0 or a step above the maximum index ends the tool at
		// once, with no animation.
		if (scaleIndexOffset == 0) {
			finish();
			return;
		}

		if (scaleIndexOffset < 0 && scaleIndex == 0) {
			finish();
			return;
		}

		if (scaleIndexOffset > 0 && scaleIndex == mapComponent.getMapViewSettings().getMapReferenceSystem().getMaxScaleIndex()) {
			finish();
			return;
		}
		mapComponent.cancelTasksFromQueue();

		MapViewSettings mapViewSettings = mapComponent.getMapViewSettings();
		int canvasWidth = mapViewSettings.canvasWidth;
		int canvasHeight = mapViewSettings.canvasHeight;

		if(isRecycled()) {
			return;
		}

		int currentScaleIndex = scaleIndex;
		// The ratio of the current resolution to the target one. For example, resolutions 4 and 2
		// give a scale of 2, so the image grows to double size around the canvas center.
		float scale = (float)mapViewSettings.getMapReferenceSystem().getScaleResolution(currentScaleIndex) / (float)mapViewSettings.getMapReferenceSystem().getScaleResolution(currentScaleIndex + scaleIndexOffset);
		ScaleAnimation zoomAnimation = new ScaleAnimation(1f, scale, 1f, scale, Animation.ABSOLUTE, canvasWidth/2, Animation.ABSOLUTE, canvasHeight/2);

		zoomAnimation.initialize(canvasWidth/2, canvasHeight/2, canvasWidth, canvasHeight);
		zoomAnimation.setDuration(durationMillisDefault);

		synchronized (zoomTaskLock) {
			zoomTask = new ZoomAnimationTask(zoomAnimation);
			zoomTask.start();
		}
	}

	@Override
	protected void recycleTool() {
		super.recycleTool();
		synchronized (zoomTaskLock) {
			if (zoomTask != null) {
				zoomTask.cancel();
				// Interrupting wakes the worker from its sleep; it then logs, returns and still
				// calls finish.
				if (zoomTask.isAlive() && !zoomTask.isInterrupted()) {
					zoomTask.interrupt();
				}
				zoomTask = null;
			}
		}
	}

	@Override
	public DrawMapInBackgroundMode getDrawMapInBackgroundMode() {
		return DrawMapInBackgroundMode.DO_NOT_DRAW;
	}

}
