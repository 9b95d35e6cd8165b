/*
 * Shows a square magnifier over a MapView: it keeps a preview point, a magnification factor, a
 * preview source and a visibility mode, and turns them into cached rectangles that other drawing
 * code reads through getDrawingData. Setters change state, flag the cache for rebuilding,
 * invalidate the map view and fire property-change events. Touches on the magnifier zone become
 * PanScreenTool runs on the map view. Touches on the map move the preview point when the source is
 * TOUCH_POINT. setMapView must be called before most of this does anything, and recycle detaches
 * it again.
 */
package pl.com.norveno.android.mapview.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.PanScreenTool;
import pl.com.norveno.android.view.ActionBarHelper;

public class MapViewMagnifier extends FrameLayout implements Recyclable {

	/**
	 * Log tag and debug switch shared with the nested enums.
	 */
	static final boolean DEBUG = false;
	static final String TAG = "MapViewMagnifier";

	public static class PropertyName {

		public static final String Magnification = "Magnification";

		public static final String PreviewSource = "PreviewSource";

		public static final String VisibilityMode = "VisibilityMode";

	}

	/**
	 * Each constant carries an int code that valueOf(int) maps back to the constant; the
	 * compiler-made valueOf(String) still matches names, as onRestoreInstanceState relies on.
	 */
	public static enum VisibilityMode {
		@Deprecated
		HIDDEN(0),
		MINIMIZED(1),
		VISIBLE(2);

		public static VisibilityMode valueOf(int i) {
			for (VisibilityMode e : values()) {
				if (e.mode == i)
					return e;
			}
			throw new IllegalArgumentException(
					String.format("Unsupported mode (%d) in VisibilityMode.", i));
		}

		public static VisibilityMode[] valuesNotDeprecated() {
			List<VisibilityMode> modes = new ArrayList<VisibilityMode>();
			for (Field m : VisibilityMode.class.getDeclaredFields()) {
				if (!m.isEnumConstant() || (m.getModifiers() & Modifier.STATIC) != Modifier.STATIC) {
					continue;
				}
				if (m.getAnnotation(Deprecated.class) == null) {
					try {
						modes.add((VisibilityMode) m.get(null));
					} catch (IllegalAccessException e) {
						Log.e(TAG, "IllegalAccessException: " + e.toString());
					}
				}
			}
			return modes.toArray(new VisibilityMode[modes.size()]);
		}

		final public int mode;

		private VisibilityMode(int mode) {
			this.mode = mode;
		}
	}

	public static enum PreviewSource {

		MAP_CENTER(1), TOUCH_POINT(2);

		public static PreviewSource valueOf(int i) {
			for (PreviewSource e : values()) {
				if (e.sourceId == i)
					return e;
			}
			throw new IllegalArgumentException(String.format(
					"Unsupported source id (%d) in PreviewSource.", i));
		}

		final public int sourceId;

		private PreviewSource(int sourceId) {
			this.sourceId = sourceId;
		}

	}

	public static enum Magnification {

		ONE_TIME(1), TWO_TIMES(2), THREE_TIMES(3), FOUR_TIME(4), FIVE_TIME(5);

		public static Magnification valueOf(int i) {
			for (Magnification e : values()) {
				if (e.factor == i)
					return e;
			}
			throw new IllegalArgumentException(String.format(
					"Unsupported factor (%d) in Magnification.", i));
		}

		final public int factor;

		private Magnification(int factor) {
			this.factor = factor;
		}
	}

	/**
	 * Half-length in pixels of each crosshair arm, so every line spans 20 px.
	 */
	private static final float CROSSHAIR_RADIUS = 10f;

	/**
	 * Pause between the on and off steps of the flash; four steps with three pauses last about 600
	 * ms.
	 */
	private static final int FLASH_SLEEP_TIME = 200; // ms

	public static final String PREVIEW_POINT_PARAM = "maginifierPreviewPoint";

	public static final String PREVIEW_SOURCE_PARAM = "magnifierPreviewSource";

	private static final String STORED_VISIBILITY_MODE_PARAM = "magnifierStoredVisibilityMode";

	// HINT: magnifier rect should have 1:1 size ratio
	private static final double VIEW_SIZE_FACTOR = .38d;

	public static final String VISIBILITY_MODE_PARAM = "magnifierVisibilityMode";
	private boolean drawFlashRect = false;
	private final MagnifierDrawingData drawingData = new MagnifierDrawingData();
	/**
	 * Set by resetDrawingData and cleared at the end of prepareDrawingData, so the rectangles are
	 * rebuilt lazily on the next getDrawingData.
	 */
	private boolean drawingDataNeedsRefresh = true;
	private boolean drawMagnificationArea = true;
	/**
	 * Non-null while a flash runs, which blocks a second flash from starting.
	 */
	private AsyncTask<Void, Boolean, Void> flashRectTask = null;
	private final Paint crosshairPaint;
	private final Paint frameLightPaint;
	private final Paint frameDarkPaint;
	private final Rect frameRect = new Rect();
	private final Point previewPoint = new Point();
	private Magnification magnification = Magnification.TWO_TIMES;
	private final RelativeLayout magnifierZone;
	private final ImageButton magnifierButton;
	private MapView mapView = null;
	private PanScreenTool panTool = null;
	private boolean recycled = false;
	/**
	 * Finger position from ACTION_DOWN on the magnifier zone; null means no drag is pending,
	 * either because none started or because panning already took over.
	 */
	private Point touchDownPoint = null;
	private PropertyChangeSupport propertyChangeSupport;
	private PreviewSource previewSource = PreviewSource.MAP_CENTER;
	private VisibilityMode visibilityMode = VisibilityMode.MINIMIZED;
	private MapPoint realPreviewPoint;
	private VisibilityMode storedVisibilityMode = null;

	private View.OnTouchListener magnifierZoneTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every event, even multi-touch ones, goes to an active pan tool before the
			// single-pointer filter below.
			if (panTool != null) {
				panTool.onTouch(v, event);
			}
			if (event.getPointerCount() != 1) {
				return false;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (touchDownPoint != null) {
					break;
				}
				// Returning true claims the gesture so the zone keeps getting MOVE and UP events.
				touchDownPoint = new Point((int) event.getX(), (int) event.getY());
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				panTool = null;
				if (touchDownPoint != null) {
					touchDownPoint = null;
					panTool = null;
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// start panning once the finger has moved far enough from the touch-down point
				if (touchDownPoint != null
						&& GeometryUtility.distance(event.getX(), event.getY(), touchDownPoint.x,
								touchDownPoint.y) >= 6) {
					// Passes the magnification factor so the pan tool can scale the drag made
					// inside the enlarged view. Clearing touchDownPoint means later MOVE events
					// return false here and go only to panTool above.
					panTool = new PanScreenTool(touchDownPoint, new Point((int) event.getX(),
							(int) event.getY()), magnification.factor);
					touchDownPoint = null;
					mapView.executeNavigationTool(panTool);
					return true;
				}
				break;
			}
			return false;
		}
	};

	private final View.OnClickListener magnifierButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Taps do nothing until a map view is attached or while the mode is HIDDEN; otherwise
			// they switch between VISIBLE and MINIMIZED.
			if (mapView == null) {
				return;
			}
			if (visibilityMode != VisibilityMode.HIDDEN) {
				toggleVisibilityMinimized();
			}
		}
	};

	private final View.OnTouchListener mapViewOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// In touch-point mode with the magnifier shown, this listener eats every map touch, so
			// down and move events only retarget the preview and the map does not get them. In any
			// other state it returns false and lets the map handle the touch.
			if (visibilityMode == VisibilityMode.VISIBLE && previewSource == PreviewSource.TOUCH_POINT) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					setPreviewPoint((int) event.getX(), (int) event.getY());
					break;
				}
				return true;
			} else {
				return false;
			}
		}
	};

	@SuppressWarnings("deprecation")
	public MapViewMagnifier(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.map_view_magnifier, this);
		crosshairPaint = new Paint();
		crosshairPaint.setColor(0xFF000000);
		crosshairPaint.setStyle(Paint.Style.STROKE);
		crosshairPaint.setStrokeWidth(3f);
		// Applied after setColor, this replaces the opaque alpha, giving a black crosshair at
		// 160/255.
		crosshairPaint.setAlpha(160);

		frameLightPaint = new Paint();
		frameLightPaint.setColor(0xFFCCCCCC);
		frameLightPaint.setStyle(Paint.Style.STROKE);
		frameLightPaint.setStrokeWidth(3f);

		// Copies the light paint's stroke style and width, then swaps the color and adds a shadow
		// offset by 2 px down and right.
		frameDarkPaint = new Paint(frameLightPaint);
		frameDarkPaint.setColor(0xFF888888);
		frameDarkPaint.setShadowLayer(3f, 2f, 2f, 0xFF444444);

		magnifierZone = (RelativeLayout) findViewById(R.id.map_view_magnifier_magnifier_zone);
		magnifierZone.setOnTouchListener(magnifierZoneTouchListener);
		magnifierButton = (ImageButton) findViewById(R.id.map_view_magnifier_magnifier_button);
		magnifierButton.setOnClickListener(magnifierButtonOnClickListener);
		propertyChangeSupport = new PropertyChangeSupport(this);

		updateMagnifierLayoutParams();
		setWillNotDraw(false);
	}

	/**
	 * Enums are saved by name. The stored mode and the map-space preview point are optional keys,
	 * written only when set.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(PREVIEW_SOURCE_PARAM, previewSource.toString());
		outState.putString(VISIBILITY_MODE_PARAM, visibilityMode.toString());
		if (storedVisibilityMode != null) {
			outState.putString(STORED_VISIBILITY_MODE_PARAM, storedVisibilityMode.toString());
		}
		if (realPreviewPoint != null)
			outState.putParcelable(PREVIEW_POINT_PARAM, realPreviewPoint);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		previewSource = PreviewSource.valueOf(savedInstanceState.getString(PREVIEW_SOURCE_PARAM));
		visibilityMode = VisibilityMode.valueOf(savedInstanceState.getString(VISIBILITY_MODE_PARAM));
		if (savedInstanceState.containsKey(STORED_VISIBILITY_MODE_PARAM)) {
			storedVisibilityMode = VisibilityMode.valueOf(savedInstanceState
					.getString(STORED_VISIBILITY_MODE_PARAM));
		}
		if (savedInstanceState.containsKey(PREVIEW_POINT_PARAM)) {
			realPreviewPoint = savedInstanceState.getParcelable(PREVIEW_POINT_PARAM);
			// The preview point is saved in map coordinates and turned back into screen pixels
			// here, so it stays on the same map spot even if the screen mapping changed.
			PointF screenPoint = MapComponent.getInstance().getMapViewSettings().screenCoordsFromMapCoords(
					realPreviewPoint.x, realPreviewPoint.y);
			previewPoint.set((int) screenPoint.x, (int) screenPoint.y);
		}
	}

	public void restorePreviewSource() {
		setPreviewSource(PreviewSource.MAP_CENTER);
	}

	/**
	 * Goes back to the mode held before the last setVisibilityMode. That call stores the current
	 * mode again, so the field is cleared afterwards to make restore work only once.
	 */
	public void restore() {
		if (storedVisibilityMode != null) {
			setVisibilityMode(storedVisibilityMode);
			setPreviewSource(PreviewSource.MAP_CENTER);
			storedVisibilityMode = null;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		magnifierButton.setEnabled(enabled);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	// State Accessors

	/**
	 * Returns the shared drawing data, recomputed when needed.
	 * 
	 * @return drawing data, or null when there is no map view or it has no size yet
	 */
	public MagnifierDrawingData getDrawingData() {
		if (mapView == null) {
			return null;
		}
		final int containerW = mapView.getWidth();
		final int containerH = mapView.getHeight();
		if (containerW == 0 || containerH == 0) {
			return null;
		}
		if (drawingDataNeedsRefresh || !drawingData.canvasSize.equals(containerW, containerH)) {
			prepareDrawingData(containerW, containerH);
		}
		return drawingData;
	}

	public boolean getDrawFlashRect() {
		return drawFlashRect;
	}

	public boolean getDrawMagnificationArea() {
		return drawMagnificationArea;
	}

	public PreviewSource getPreviewSource() {
		return previewSource;
	}

	public Magnification getMagnification() {
		return magnification;
	}

	public Point getPreviewPoint() {
		return previewPoint;
	}

	public MapView getMapView() {
		return mapView;
	}

	public VisibilityMode getVisibilityMode() {
		return visibilityMode;
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Toggled only from the flash task's progress callbacks; it repaints the map view, which is
	 * expected to read getDrawFlashRect.
	 */
	private void setDrawFlashRect(boolean b) {
		if (drawFlashRect != b) {
			drawFlashRect = b;
			if (mapView != null) {
				mapView.invalidateView();
			}
		}
	}

	public void setDrawMagnificationArea(boolean b) {
		if (drawMagnificationArea != b) {
			drawMagnificationArea = b;
			updateAfterDrawMagnificationAreaChange();
		}
	}

	/**
	 * Returns whether the factor changed. Listeners are told after the drawing data has been
	 * flagged stale.
	 */
	public boolean setMagnification(Magnification _magnification) {
		if (magnification != _magnification) {
			Magnification oldMag = magnification;
			magnification = _magnification;
			updateAfterMagnificationChange();
			propertyChangeSupport.firePropertyChange(PropertyName.Magnification, oldMag, magnification);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The order matters: the touch listener comes off the old map view before the field changes,
	 * and registration on the new view then recenters the preview and applies visibility. Passing
	 * null only detaches.
	 */
	public void setMapView(MapView mapView) {
		if (this.mapView != mapView) {
			unregisterMapViewComponents();
			this.mapView = mapView;
			resetDrawingData();
			registerMapViewComponents();
		}
	}

	/**
	 * Takes screen coordinates and also keeps the matching map coordinates in realPreviewPoint for
	 * saving state. Repeating the same point does nothing.
	 */
	private void setPreviewPoint(int x, int y) {
		if (!previewPoint.equals(x, y)) {
			previewPoint.set(x, y);
			resetDrawingData();
			if (visibilityMode == VisibilityMode.VISIBLE) {
				mapView.invalidateView();
			}
			realPreviewPoint = MapComponent.getInstance().getMapViewSettings()
					.mapCoordsFromScreenCoords(x, y);
		}
	}

	public void setPreviewSource(PreviewSource _previewSource) {
		if (previewSource != _previewSource) {
			PreviewSource old = previewSource;
			previewSource = _previewSource;
			updateAfterLocationModeChange();
			propertyChangeSupport.firePropertyChange(PropertyName.PreviewSource, old, previewSource);
		}
	}

	public void setPreviewPoint(PointF point) {
		setPreviewPoint((int) point.x, (int) point.y);
	}

	/**
	 * Layout and visibility are updated before listeners hear of the change. The previous mode is
	 * remembered for restore(), and entering VISIBLE starts the blink of the magnification rect.
	 */
	public boolean setVisibilityMode(VisibilityMode _visibilityMode) {
		if (visibilityMode != _visibilityMode) {
			VisibilityMode oldMode = visibilityMode;
			visibilityMode = _visibilityMode;
			updateAfterVisibilityModeChange();
			storedVisibilityMode = oldMode;
			propertyChangeSupport.firePropertyChange(PropertyName.VisibilityMode, oldMode, visibilityMode);
			if (_visibilityMode == VisibilityMode.VISIBLE) {
				flashMagnificationRect();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	/**
	 * Detaching through setMapView(null) removes the touch listener from the map view.
	 */
	@Override
	public void recycle() {
		recycled = true;
		if (magnifierButton != null) {
			magnifierButton.setOnLongClickListener(null);
		}
		setMapView(null);
	}

	/**
	 * Main drawing routine
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Only the VISIBLE mode draws. With no map view or a zero-size map view, getDrawingData
		// returns null and nothing is drawn.
		if (visibilityMode != VisibilityMode.VISIBLE) {
			return;
		}
		final MagnifierDrawingData drawingData = getDrawingData();
		// abort drawing if no data from mapView is returned
		if (drawingData == null) {
			return;
		}
		drawMagnifierCrosshair(canvas, drawingData.magnifierRect);
		drawMagnifierFrame(canvas, drawingData.magnifierRect);
	}

	private void drawMagnifierFrame(Canvas canvas, Rect rect) {
		// Insets the rect by 1 px, draws the dark shadowed copy shifted +1,+1, then the light copy
		// at -1,-1. For rect (0,0,304,304) that gives dark (2,2,304,304) and light (0,0,302,302),
		// which reads as a bevel.
		frameRect.set(rect.left + 1, rect.top + 1, rect.right - 1, rect.bottom - 1);
		frameRect.offset(1, 1);
		canvas.drawRect(frameRect, frameDarkPaint);
		frameRect.offset(-2, -2);
		canvas.drawRect(frameRect, frameLightPaint);
	}

	private void drawMagnifierCrosshair(Canvas canvas, Rect rect) {
		final float cx = rect.centerX();
		final float cy = rect.centerY();
		canvas.drawLine(cx, cy - CROSSHAIR_RADIUS, cx, cy + CROSSHAIR_RADIUS, crosshairPaint);
		canvas.drawLine(cx - CROSSHAIR_RADIUS, cy, cx + CROSSHAIR_RADIUS, cy, crosshairPaint);
	}

	@TargetApi(11)
	private void flashMagnificationRect() {
		// Only one flash at a time, and none unless the magnifier is visible.
		if (visibilityMode != VisibilityMode.VISIBLE || flashRectTask != null) {
			return;
		}
		flashRectTask = new AsyncTask<Void, Boolean, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Runs on a worker thread; each publishProgress is delivered to onProgressUpdate
				// on the UI thread, which gives on, off, on, off with pauses between.
				publishProgress(true); // draw rect
				try {
					Thread.sleep(MapViewMagnifier.FLASH_SLEEP_TIME);
					publishProgress(false); // hide rect
					Thread.sleep(MapViewMagnifier.FLASH_SLEEP_TIME);
					publishProgress(true); // draw rect
					Thread.sleep(MapViewMagnifier.FLASH_SLEEP_TIME);
					publishProgress(false); // hide rect
				} catch (InterruptedException e) {
					Log.d(TAG, "InterruptedException: " + e.toString());
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Boolean... values) {
				setDrawFlashRect(values[0]);
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				// Cleared on the UI thread so a later switch to VISIBLE can flash again.
				flashRectTask = null;
			}
		};
		// From API 11 on, execute() runs tasks one after another, so the thread pool is used to
		// keep the flash from waiting behind other tasks.
		if (Build.VERSION.SDK_INT >= 11) {
			flashRectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			flashRectTask.execute();
		}

	}

	/**
	 * Example for a 1000x800 canvas, factor 2 and preview point (500,400): size 800, rectW =
	 * ceil(800*0.38/2) = 152, magnified side 304. The map-view rect is (424,324,576,476), centred
	 * on the point. The magnifier rect is (0,0,304,304), and the map rect is the same shifted down
	 * by the action bar height. With factor 3, ceil(101.33) = 102 gives a magnified side of 306.
	 */
	private void prepareDrawingData(int canvasW, int canvasH) {
		final int size = Math.min(canvasW, canvasH);
		drawingData.setCanvasSize(canvasW, canvasH);
		// map view rect
		final int rectW = (int) Math.ceil(size * MapViewMagnifier.VIEW_SIZE_FACTOR
				/ getMagnification().factor);
		final int rectH = rectW;
		// magnification rect
		final int rectWMagni = rectW * getMagnification().factor;
		final int rectHMagni = rectWMagni;
		// align rect to preview point
		int mapViewLeft = previewPoint.x - (int) Math.ceil(rectW / 2d);
		int mapViewTop = previewPoint.y - (int) Math.ceil(rectH / 2d);
		drawingData.setMapViewRect(mapViewLeft, mapViewTop, mapViewLeft + rectW, mapViewTop + rectH);
		drawingData.setMagnifierRect(0, 0, rectWMagni, rectHMagni);

		int actionBarHeight = ActionBarHelper.getActionBarHeight(getContext());
		drawingData.setMagnifierMapRect(0, actionBarHeight, rectWMagni, actionBarHeight + rectHMagni);
		drawingDataNeedsRefresh = false;
	}

	private void resetDrawingData() {
		drawingDataNeedsRefresh = true;
	}

	private void registerMapViewComponents() {
		if (mapView == null) {
			return;
		}
		// After the listener is added, the preview source and visibility are applied again for the
		// new view.
		mapView.addOnTouchListener(mapViewOnTouchListener);
		updateAfterLocationModeChange();
		updateAfterVisibilityModeChange();
		resetDrawingData();
	}

	private void toggleVisibilityMinimized() {
		setVisibilityMode(visibilityMode == VisibilityMode.VISIBLE ? VisibilityMode.MINIMIZED
				: VisibilityMode.VISIBLE);
	}

	private void unregisterMapViewComponents() {
		if (mapView == null) {
			return;
		}
		mapView.removeOnTouchListener(mapViewOnTouchListener);
	}

	private void updateAfterDrawMagnificationAreaChange() {
		resetDrawingData();
		if (visibilityMode == VisibilityMode.VISIBLE) {
			mapView.invalidateView();
		}
	}

	private void updateAfterLocationModeChange() {
		if (mapView != null) {
			// MAP_CENTER puts the preview at half the map canvas size and drops realPreviewPoint,
			// so no map point is saved. TOUCH_POINT keeps the last touched point.
			if (previewPoint == null || previewSource == PreviewSource.MAP_CENTER) {
				MapViewSettings s = mapView.getMapComponent().getMapViewSettings();
				previewPoint.set(s.canvasWidth / 2, s.canvasHeight / 2);
				realPreviewPoint = null;
			}
			resetDrawingData();
			mapView.invalidateView();
		}
	}

	private void updateAfterMagnificationChange() {
		resetDrawingData();
		if (visibilityMode == VisibilityMode.VISIBLE) {
			mapView.invalidateView();
		}
	}

	private void updateAfterVisibilityModeChange() {
		// HIDDEN uses INVISIBLE rather than GONE. MINIMIZED stays visible, showing the button
		// without drawing the magnifier.
		final boolean visible = visibilityMode != VisibilityMode.HIDDEN;
		setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		updateMagnifierLayoutParams();
		if (mapView != null) {
			mapView.invalidateView();
		}
	}

	private void updateMagnifierLayoutParams() {
		// When VISIBLE, the button goes to its parent's bottom right and the zone takes the
		// magnifier rect's size. When minimized, the button goes to the top left and the zone
		// wraps its content. The zone stays wrap-content whenever drawing data is null, as it is
		// in the constructor before any map view is attached.
		final boolean visible = visibilityMode == VisibilityMode.VISIBLE;
		// on visible, button should be on bottom right. On minimized,
		// button should be on top left
		final MagnifierDrawingData dd = getDrawingData();
		// rules
		RelativeLayout.LayoutParams lpButton = new RelativeLayout.LayoutParams(
				magnifierButton.getLayoutParams());
		RelativeLayout.LayoutParams lpMagnifier = new RelativeLayout.LayoutParams(
				magnifierZone.getLayoutParams());
		// Every rule this method may set is first cleared with 0, because the copied params would
		// otherwise keep the previous mode's alignment.
		lpButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		lpButton.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		lpButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		lpButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		lpMagnifier.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		lpMagnifier.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		lpMagnifier.height = LayoutParams.WRAP_CONTENT;
		lpMagnifier.width = LayoutParams.WRAP_CONTENT;

		if (visible) {
			lpButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			// size
			if (dd != null) {
				lpMagnifier.height = dd.magnifierRect.height();
				lpMagnifier.width = dd.magnifierRect.width();
			}
		} else {
			lpButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		}
		lpMagnifier.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		if (visible)
			lpButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		else
			lpButton.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		magnifierButton.setLayoutParams(lpButton);
		magnifierZone.setLayoutParams(lpMagnifier);
	}
}
