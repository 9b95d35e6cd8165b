/*
 * Displays a map and routes input and events to it: the map is owned by the shared MapComponent
 * singleton, and this view draws it together with active map tools and overlay drawings. Setup
 * waits until the view has a non-zero size. At that point resume, or a global layout listener,
 * runs lateInitializationWrapper, which binds the view to the component, applies any saved state,
 * starts a MapLoaderTask and runs the queued hooks. Redraw requests from any thread go through
 * invalidateView, which drops them while paused and defers them while onDraw is running. recycle
 * removes the receivers and listeners that the constructor and resume registered.
 */
package pl.com.norveno.android.mapview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.graphics.ColorMatrixHelper;
import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.ActionBarProgressDisplay;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.controls.GestureAndDoubleTapListener;
import pl.com.norveno.android.mapview.controls.MapTouchListener;
import pl.com.norveno.android.mapview.controls.TouchDelegator;
import pl.com.norveno.android.mapview.controls.ZoomToolWrapper;
import pl.com.norveno.android.mapview.delegates.ZoomButtonGUIManager;
import pl.com.norveno.android.mapview.drawings.MapViewDrawingContainer;
import pl.com.norveno.android.mapview.drawings.MapViewInfoDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewInfoPanelsContainer;
import pl.com.norveno.android.mapview.drawings.MapViewScaleDrawing;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.mapview.maptools.DrawMapInBackgroundMode;
import pl.com.norveno.android.mapview.maptools.MapToolExecutor;
import pl.com.norveno.android.mapview.maptools.MapToolStatus;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.mapview.maptools.NavigationMapTool;
import pl.com.norveno.android.mapview.maptools.ZoomButtonScreenTool;
import pl.com.norveno.android.tileproviders.TileProviderCallbackHandler;
import pl.com.norveno.android.view.ActionBarHelper;

/**
 * Subclasses supply the layout through getLayoutResource. The constructor casts its context to
 * Activity, and loadMapRenderer also casts that activity to TaxusOrmLiteActivity.
 */
public abstract class MapViewBase extends FrameLayout implements Recyclable {
	private static final boolean DEBUG = false;
	private static final String TAG = "MapViewBase";


		/**
	 * @see pl.com.norveno.android.mapview.drawings.MapViewDrawingContainer
	 */
	protected final MapViewDrawingContainer mapViewDrawings;


	/**
	 * Shared singleton from MapComponent.getInstance. This view binds itself to it in
	 * lateInitialization and registers a change listener that recycle removes.
	 */
	protected final MapComponent mapComponent;
	protected final Activity activity;
	/**
	 * A Stack, so hooks queued before initialization run last-added-first when
	 * lateInitializationWrapper drains it.
	 */
	protected final Stack<LateInitializationHook> lateInitializationHooks;
	protected final int actionBarHeight;
	/**
	 * Captured on the thread that constructs the view. invalidateView compares the current thread
	 * against it to choose between invalidate and postInvalidate.
	 */
	protected final Thread uiThread = Thread.currentThread();

	private OnLongPressPointListener longPressPointListener = null;

	/**
	 * Once true, callbacks ignore events and onDraw skips all map drawing. It also makes a second
	 * recycle call a no-op.
	 */
	protected boolean recycled = false;
	/**
	 * Starts true, so invalidateView ignores requests until the first resume.
	 */
	private boolean paused = true;
	/**
	 * Non-null while a MapLoaderTask runs. It is cleared by the wrapped onMapLoaded, and while it
	 * is set loadMapRenderer refuses to start another task.
	 */
	private MapLoaderTask loaderTask;
	private final MapViewScaleDrawing mapViewScaleDrawing;
	private final MapViewInfoPanelsContainer panelsContainer;
	/**
	 * Last visibility applied, so setBusyProgressVisible only touches the UI when the state
	 * actually changes.
	 */
	private boolean busyProgressVisible = false;
	private final ProgressBar busyProgress;
	private final ZoomButtonGUIManager zoomButtonGUIManager;
	private final MapToolExecutor mapToolExecutor;
	private final TemporalMapLayerCollection temporalLayers;
	private MapTouchListener onTouchListenerContainer;
	private final ZoomToolWrapper zoomToolWrapper;

	protected LocalBroadcastManager localBroadcastManager;
	/**
	 * Null when colorFilter is NO_FILTER. Otherwise it carries the matrix filter passed to map and
	 * tool drawing.
	 */
	private Paint colorFilterPaint = null;
	private MapViewColorFilter colorFilter = MapViewColorFilter.NO_FILTER;
	/**
	 * Read by invalidateView, possibly from worker threads, to detect that a draw pass is in
	 * progress.
	 */
	private AtomicBoolean drawingMode = new AtomicBoolean(false); // if true in onDraw
	/**
	 * Set when a redraw is requested during onDraw. The end of onDraw then posts a single
	 * invalidate, so several requests made during one pass collapse into one redraw.
	 */
	private boolean triggerInvalidateAfterDrawing = false; // should be done after drawing if true
	/**
	 * Flag that becomes true when basic initialisation is done, i.e. this view
	 * is bound with map component and layer containing drawing data is set.
	 */
	private boolean isInitialized = false;
	/**
	 * Held by onRestoreInstanceState until lateInitializationWrapper applies it once and clears
	 * it.
	 */
	private Bundle restoredStateBundle = null;

	/**
	 * Passed to mapComponent.setMapView. Its methods can run on worker threads, so anything
	 * touching views is sent to the UI thread through activity.runOnUiThread.
	 */
	protected MapComponentCallbackEvent mapCallbackEventHandler = new MapComponentCallbackEvent() {
		/**
		 * Special case handling: executed in separate threads, allowed
		 * invalidateView()
		 */
		@Override
		public void onMapProgressUpdate(final boolean busy) {
			if (recycled)
				return;

			activity.runOnUiThread(new RunnableWithParam<Boolean>(busy) {
				@Override
				public void run() {
					setBusyProgressVisible(param);
				}
			});
			// Redraws once loading ends so the newly available content shows. invalidateView
			// itself picks the right invalidation call for the calling thread.
			if (!busy) {
				invalidateView();
			}
		}

		@Override
		public void onMapInvalidateNeeded() {
			if (recycled)
				return;

			invalidateView();
		}

		@Override
		public void onMessageShow(final Object message) {
			if (recycled)
				return;

			activity.runOnUiThread(new RunnableWithParam<Object>(message) {
				@Override
				public void run() {
					// Only TileProviderCallbackHandler.MessagePayload objects produce a toast,
					// built from stringResource formatted with messageParams. Any other message
					// object is dropped.
					if (message instanceof TileProviderCallbackHandler.MessagePayload) {

						TileProviderCallbackHandler.MessagePayload payload = (TileProviderCallbackHandler.MessagePayload) message;
						Toast.makeText(
								activity,
								activity.getString(payload.stringResource, payload.messageParams),
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}

	};

	/**
	 * Any map change re-evaluates whether the zoom buttons are enabled.
	 */
	private final MapComponent.OnMapChangeListener onMapSchemaChangeListener =
			new MapComponent.OnMapChangeListener() {
				@Override
				public void onMapChange(int changeType) {
					updateMapViewControlsState();
				}
			};

	/**
	 * Registered in the constructor once for each of five actions. The prefix check rejects any
	 * other action early.
	 */
	private BroadcastReceiver mapViewBaseListener = new BroadcastReceiver() {
		public void onReceive(android.content.Context context, Intent intent) {
			if (!intent.getAction().startsWith("mapView:")) {
				return;
			}

			if ("mapView:refreshView".equals(intent.getAction())) {
				invalidateView();
			} else if ("mapView:zoomToFullExtent".equals(intent.getAction())) {
				zoomToFullExtent();
			} else if ("mapView:showProgressDialog".equals(intent.getAction())) {
				String message = intent.getStringExtra("message");
				// getStringExtra returns null when the intent has no "message" extra.
				ProgressInfoDialogFragment.showDialog(activity, message);
			} else if ("mapView:hideProgressDialog".equals(intent.getAction())) {
				ProgressInfoDialogFragment.hideDialog(activity);
			} else if ("mapView:zoomTo1KmExtent".equals(intent.getAction())) {
				// The centerPoint extra must be a PointF. Without it the no-argument overload is
				// used, which passes (0, 0).
				if (intent.hasExtra("centerPoint")) {
					PointF centerPoint = intent.getParcelableExtra("centerPoint");
					zoomInToOneKilometer(centerPoint.x, centerPoint.y);
				} else {
					zoomInToOneKilometer();
				}
			}
		}
	};

	/**
	 * The context must be an Activity, or the cast throws ClassCastException. Listeners registered
	 * here with the component and LocalBroadcastManager stay registered until recycle runs.
	 */
	public MapViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.activity = (Activity) context;
		this.mapComponent = MapComponent.getInstance();
		this.lateInitializationHooks = new Stack<>();

		// getLayoutResource runs during this superclass constructor, before subclass fields are
		// initialized, so implementations must not rely on subclass instance state.
		inflate(context, getLayoutResource(), this);

		//set up the map margins so it is displayed over actionbar
		this.actionBarHeight = ActionBarHelper.getActionBarHeight(context);
		RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.map_view_mapVisibleLayout);
		mapLayout.setPadding(0, this.actionBarHeight, 0, 0);

		zoomButtonGUIManager = new ZoomButtonGUIManager(this);
		mapToolExecutor = new MapToolExecutor(this, mapComponent, String.valueOf(getLayoutResource()));
		temporalLayers = new TemporalMapLayerCollection(mapComponent);
		busyProgress = (ProgressBar) findViewById(R.id.map_view_busyProgress);

		// ViewGroups skip onDraw by default. Clearing the flag is required for the map drawing in
		// onDraw to run at all.
		setWillNotDraw(false);

		// One delegator is shared by the gesture listener and the touch listener, so both dispatch
		// through the same object.
		TouchDelegator touchDelegator = new TouchDelegator();

		GestureAndDoubleTapListener gestureListener = new GestureAndDoubleTapListener(
				context, this, mapComponent, touchDelegator);
		GestureDetector gestureDetector = new GestureDetector(context,
				gestureListener);
		gestureDetector.setOnDoubleTapListener(gestureListener);
		gestureDetector.setIsLongpressEnabled(true);

		onTouchListenerContainer = new MapTouchListener(this, mapComponent, touchDelegator,
				gestureDetector);
		// All touches go through MapTouchListener. Extra listeners are attached to it through
		// addOnTouchListener rather than replacing it.
		setOnTouchListener(onTouchListenerContainer);

		mapViewDrawings = new MapViewDrawingContainer();
		mapViewScaleDrawing = new MapViewScaleDrawing(getContext());
		panelsContainer = new MapViewInfoPanelsContainer(this);

		mapComponent.registerOnMapChangeListener(onMapSchemaChangeListener);

		localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
		zoomToolWrapper = new ZoomToolWrapper(this, mapComponent);

		// The same receiver is registered once per action. A single unregisterReceiver call in
		// recycle removes it for every filter.
		localBroadcastManager.registerReceiver(mapViewBaseListener,
				new IntentFilter("mapView:refreshView"));

		localBroadcastManager.registerReceiver(mapViewBaseListener,
				new IntentFilter("mapView:zoomToFullExtent"));

		localBroadcastManager.registerReceiver(mapViewBaseListener,
				new IntentFilter("mapView:zoomTo1KmExtent"));

		localBroadcastManager.registerReceiver(mapViewBaseListener,
				new IntentFilter("mapView:showProgressDialog"));

		localBroadcastManager.registerReceiver(mapViewBaseListener,
				new IntentFilter("mapView:hideProgressDialog"));
	}

	/**
	 * Switches on/off gesture detector.
	 * @param enable if true, detector is enabled
	 */
	public void gestureDetectorSwitch(boolean enable) {
		this.onTouchListenerContainer.gestureDetectorSwitch(enable);
	}

	/**
	 * Sets this map view as default view for mapComponent, then adds basic
	 * drawings and updates map view controls state.
	 *
	 * @return true only if the component was bound to this view, false otherwise.
	 */
	protected boolean lateInitialization() {
		if (mapComponent.setMapView(this, this.mapCallbackEventHandler, true)) {
			mapViewDrawings.clearAllDrawings();
			mapViewDrawings.addOnTopDrawing(new MapViewInfoDrawing(getContext(), this));
			mapViewDrawings.addOnTopDrawing(this.mapViewScaleDrawing);
			mapViewDrawings.addOnTopDrawing(this.panelsContainer);

			updateMapViewControlsState();
			return true;
		}
		return false;
	}

	private void lateInitializationWrapper() {
		// The flag is set only when binding succeeded. The block holds the same monitor as
		// addLateInitializationHook, so a hook added concurrently is either already on the stack
		// and drained here, or added afterwards and run immediately. Saved state is applied before
		// the map loader starts, and hooks run after the asynchronous loader has been started.
		if (lateInitialization()) {
			synchronized (this) {
				isInitialized = true;
				if (restoredStateBundle != null) {
					actuallyRestoreInstanceState(restoredStateBundle);
					restoredStateBundle = null;
				}
				loadMapRenderer(true, null);
				while (!lateInitializationHooks.empty()) {
					LateInitializationHook hook = lateInitializationHooks.pop();
					hook.lateInitialization();
				}
			}
		}
	}

	public FragmentManager getFragmentManager() {
		return activity.getFragmentManager();
	}

	public Rect getPositionOfZoomInButton() {
		return zoomButtonGUIManager.getPositionOfZoomInButton();
	}

	public Rect getPositionOfZoomOutButton() {
		return zoomButtonGUIManager.getPositionOfZoomOutButton();
	}

	public void addOnTouchListener(OnTouchListener listener) {
		this.onTouchListenerContainer.addListener(listener);
	}

	public boolean removeOnTouchListener(OnTouchListener listener) {
		return this.onTouchListenerContainer.removeListener(listener);
	}

	/**
	 * Sets long press listener.
	 *
	 * @param listener
	 */
	public void setOnLongPressPointListener(OnLongPressPointListener listener) {
		this.longPressPointListener = listener;
	}

	/**
	 * Adds hook that will be called when view is completely initialized.
	 * If view is initialized, hook is called immediately. If not,
	 * lateInitialization method is called when view is ready.
	 * @param lateInitializationHook
	 */
	public synchronized void addLateInitializationHook(LateInitializationHook lateInitializationHook) {
		if (isInitialized) {
			lateInitializationHook.lateInitialization();
		} else {
			lateInitializationHooks.push(lateInitializationHook);
		}
	}

	/**
	 * Builds a Paint that wraps a ColorMatrixColorFilter for the selected filter. Any enum value
	 * other than the three handled here throws IllegalStateException.
	 */
	private void updateColorFilterParams() {
		if (colorFilter == MapViewColorFilter.NO_FILTER) {
			colorFilterPaint = null;
		} else {
			ColorMatrix colorMatrix = new ColorMatrix();
			switch (colorFilter) {
				case GRAY_SCALE:
					ColorMatrixHelper.setGrayscaleCCIR601Filter(colorMatrix);
					break;
				case HIGH_CONTRAST:
					ColorMatrixHelper.setContrastFilter(colorMatrix, 1.8f, -0.2f);
					break;
				default:
					throw new IllegalStateException(
							String.format("Unsupported color filter: %s.", colorFilter));
			}
			this.colorFilterPaint = new Paint();
			this.colorFilterPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}
	}

	/**
	 * Sets color filter.
	 *
	 * @param colorFilter new color filter
	 */
	public void setColorFilter(MapViewColorFilter colorFilter) {
		// Setting the current filter again neither rebuilds the paint nor redraws.
		if (this.colorFilter != colorFilter) {
			this.colorFilter = colorFilter;
			updateColorFilterParams();
			this.invalidateView();
		}
	}

	public void vibrateCall() {
		vibrateCall(50);
	}

	/**
	 * The duration is in milliseconds; the no-argument overload uses 50.
	 */
	protected void vibrateCall(long time) {
		Vibrator vibrator = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(time);
	}

	/**
	 * @param zoom in - 1 ; zoom out - -1;
	 */
	public void zoomByButton(int zoom) {
		// A value of 1 zooms in one step and -1 zooms out, as zoomInOnce and zoomOutOnce pass.
		executeNavigationTool(new ZoomButtonScreenTool(zoom));
	}

	/**
	 * Animated zoom to the given screen point.
	 *
	 * @param x             screen position of x
	 * @param y             screen position of y
	 * @param zoomLevelPlus zoom level change
	 */
	public void zoomToAnimation(int x, int y, int zoomLevelPlus) {
		this.zoomToolWrapper.zoomToAnimation(x, y, zoomLevelPlus);
	}


	public boolean isPaused() {
		return paused;
	}

	/**
	 * True only when the component is initialized and has a main tile provider. onDraw uses this
	 * check, not the private flag.
	 */
	public boolean isInitialized() {
		return mapComponent.isInitialized() && mapComponent.getMainTileProvider() != null;
	}

	@Override
	public boolean isRecycled() {
		return this.recycled;
	}

	@Override
	public void recycle() {
		// Cancels a running loader with interruption allowed. It then removes the layout listener
		// in case resume registered it and no layout with a positive size ever arrived. The
		// removal method depends on the SDK level.
		if (recycled) return;
		recycled = true;
		setOnTouchListener(null);


		if (this.loaderTask != null) {
			this.loaderTask.cancel(true);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			//noinspection deprecation
			getViewTreeObserver().removeGlobalOnLayoutListener(
					mainLayoutListener);
		} else {
			getViewTreeObserver()
					.removeOnGlobalLayoutListener(mainLayoutListener);
		}

		localBroadcastManager.unregisterReceiver(mapViewBaseListener);
		mapComponent.unregisterOnMapChangeListener(onMapSchemaChangeListener);

		this.temporalLayers.recycle();
		this.mapToolExecutor.recycle();
	}

	/**
	 * Raises long press event if no custom map tool is active.
	 *
	 * @param e motion event for position
	 */
	public void raiseOnLongPressPointEvent(MotionEvent e) {
		// Don't allow to raise long press point event when custom tool is active.
		if (this.mapToolExecutor.getExecutingCustomTool() != null) {
			return;
		}
		if (this.longPressPointListener != null) {
			this.longPressPointListener.onLongPress(e);
		}
	}

	/**
	 * Enables or disables zoom buttons depending on map component state.
	 */
	protected void updateMapViewControlsState() {
		// The buttons are enabled exactly when the map component reports that it is initialized.
		zoomButtonGUIManager.setButtonsEnabled(mapComponent.isInitialized());
	}

	/**
	 * Must run on the UI thread. An activity that implements ActionBarProgressDisplay shows the
	 * progress itself; otherwise the layout's own bar is toggled, and INVISIBLE keeps its layout
	 * space.
	 */
	private void setBusyProgressVisible(boolean busy) {
		if (this.busyProgressVisible != busy) {
			this.busyProgressVisible = busy;
			if (this.activity instanceof ActionBarProgressDisplay) {
				ActionBarProgressDisplay busyProgressUtil =
						(ActionBarProgressDisplay) this.activity;
				busyProgressUtil.setProgressBarVisibility(
						1, busy);
			} else {
				this.busyProgress.setVisibility(busy ? VISIBLE : INVISIBLE);
			}
		}
	}

	/**
	 * Callable from any thread. For example, if a worker calls this while onDraw is running,
	 * drawingMode is true, so only the flag is set and the end of onDraw posts one invalidate.
	 * While paused the request is dropped; resume calls this again after unpausing.
	 */
	public void invalidateView() {
		if (paused) return;
		if (!drawingMode.get()) {
			boolean isMainUiThread = Thread.currentThread() == uiThread;

			invalidateViewFull(isMainUiThread);
		} else {
			synchronized (this) {
				if (!triggerInvalidateAfterDrawing) {
					// postpone triggering events: invalidate and progress update
					triggerInvalidateAfterDrawing = true;
				}
			}
		}
	}

	/**
	 * invalidate may only be called on the UI thread. postInvalidate queues the redraw from other
	 * threads.
	 */
	private void invalidateViewFull(boolean isUiThread) {
		if (isUiThread) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	/**
	 * Allows to run given runnable on UI thread.
	 *
	 * @param r runnable to call
	 */
	public void runOnUiThread(Runnable r) {
		this.activity.runOnUiThread(r);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only requests that arrive during this pass count. A request made before the pass has
		// already been served by it.
		this.triggerInvalidateAfterDrawing = false;
		drawingMode.set(true);

		super.onDraw(canvas);

		// With no component ready or after recycle, nothing is drawn, and requests made during
		// this pass are discarded rather than posted.
		if (recycled || !isInitialized()) {
			drawingMode.set(false);
			synchronized (this) {
				if (triggerInvalidateAfterDrawing) {
					triggerInvalidateAfterDrawing = false;
				}
			}
			return;
		}


		// True while a zoom-touch or zoom-button navigation tool executes. In that case the custom
		// tool and the overlay drawings are skipped.
		boolean isZoomTooltMode = false;
		NavigationMapTool navigationTool = this.mapToolExecutor.getExecutingNavigationTool();
		if (navigationTool != null && navigationTool.getStatus() == MapToolStatus.EXECUTING) {
			isZoomTooltMode = navigationTool.getToolType()
					.isFlagInMask(MapToolType.ZOOM_TOUCH.flag | MapToolType.ZOOM_BUTTON.flag);

			DrawMapInBackgroundMode drawMapMode = navigationTool.getDrawMapInBackgroundMode();
			// The executing tool decides whether the map is drawn under it, either fully or from
			// the memory cache, or only the background is drawn.
			if (drawMapMode != DrawMapInBackgroundMode.DO_NOT_DRAW) {
				mapComponent.drawMapOnMapView(canvas, this.colorFilterPaint, temporalLayers,
						drawMapMode == DrawMapInBackgroundMode.DRAW_FROM_MEM_CACHE, true);
			} else {
				mapComponent.drawBackgroundOnCanvas(canvas);
			}

			// tells tool to draw itself
			navigationTool.drawOnMapView(canvas, colorFilterPaint);
		} else {
			mapComponent.drawMapOnMapView(canvas, this.colorFilterPaint, temporalLayers, false, false);
		}

		CustomMapTool customTool = this.mapToolExecutor.getExecutingCustomTool();
		// A custom tool keeps drawing until its status becomes FINISHED.
		if (!isZoomTooltMode && customTool != null && customTool.getStatus() != MapToolStatus.FINISHED) {
			customTool.drawOnMapView(canvas, colorFilterPaint);
		}

		if (!isZoomTooltMode) {
			mapViewDrawings.drawOnTop(canvas, mapComponent);
		}

		drawingMode.set(false);
		synchronized (this) {
			// resume triggering events: invalidate and progress update
			if (triggerInvalidateAfterDrawing) {
				triggerInvalidateAfterDrawing = false;
				// postInvalidate schedules a fresh pass instead of invalidating from inside the
				// current draw.
				postInvalidate();
			}
		}
	}

	public void setZoomButtonsState(boolean value) {
		zoomButtonGUIManager.setZoomButtonsState(value);
	}

	public boolean isZoomButtonsDefaultState() {
		return zoomButtonGUIManager.isZoomButtonsDefaultState();
	}

	public void setVisibilityOfScaleBar(boolean value) {
		this.mapViewScaleDrawing.setEnabled(value);
	}

	public MapViewInfoPanelsContainer getPanelsContainer() {
		return this.panelsContainer;
	}

	public MapToolExecutor getMapToolExecutor() {
		return mapToolExecutor;
	}

	public TemporalMapLayerCollection getTemporalLayers() {
		return this.temporalLayers;
	}

	public void executeCustomTool(CustomMapTool tool) {
		this.mapToolExecutor.executeCustomTool(tool);
	}

	public void executeNavigationTool(NavigationMapTool tool) {
		this.mapToolExecutor.executeNavigationTool(tool);
	}

	public void executeNavigationTools(NavigationMapTool[] tools) {
		this.mapToolExecutor.executeNavigationTools(tools);
	}

	public int getToolbarSet() {
		return 1;
	}

	/**
	 * True while a MapLoaderTask started by loadMapRenderer has not yet reported onMapLoaded.
	 */
	public boolean isReloading() {
		return this.loaderTask != null;
	}

	public void pause() {
		if (paused) return;
		this.paused = true;
		// Queued component tasks are cancelled. From here on, invalidateView ignores requests
		// until resume.
		mapComponent.cancelTasksFromQueue();
	}

	public void resume() {
		if (!paused) {
			return;
		}

		// A view without size yet defers setup to mainLayoutListener. The first resume with a size
		// runs full initialization. Later resumes rebind through lateInitialization and reload
		// only when AppProperties asks for it.
		if (getWidth() == 0 || getHeight() == 0) {
			getViewTreeObserver().addOnGlobalLayoutListener(mainLayoutListener);
		} else if (!isInitialized) {
			lateInitializationWrapper();
		} else {
			lateInitialization();
			if (AppProperties.getInstance().getMapNeedsReload()) {
				loadMapRenderer();
			}
		}

		// Unpaused even when setup was deferred to the layout listener, so queued tasks resume at
		// once.
		this.paused = false;
		mapComponent.resumeTasksFromQueue();
		invalidateView();

	}

	private boolean zoomToFullExtent() {
		// Works only when the activity is a TaxusOrmLiteActivity whose helper is a
		// MetaDatabaseHelper. An invalid extent or a database error shows a short toast and
		// returns false.
		if (activity instanceof TaxusOrmLiteActivity) {
			try {
				final MetaDatabaseHelper helper = (MetaDatabaseHelper)
						((TaxusOrmLiteActivity) activity).getHelper();
				this.mapComponent.zoomToFullExtent(helper);

				return true;
			} catch (InvalidExtentException e) {
				Toast.makeText(this.getContext(), R.string.invalid_extent, Toast.LENGTH_SHORT).show();
				return false;
			} catch (SQLException e) {
				Toast.makeText(this.getContext(), R.string.toast_database_error, Toast.LENGTH_SHORT).show();
				return false;
			}
		} else {
			Log.w(TAG, "Cannot zoom to full extent in this activity: " + activity.getClass().getSimpleName());
			return false;
		}
	}

	public MapComponent getMapComponent() {
		return this.mapComponent;
	}

	public void onSaveInstanceState(Bundle outState) {
		// Only the tool executor's state is saved.
		mapToolExecutor.onSaveInstanceState(outState);
	}

	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		// Stored rather than applied. lateInitializationWrapper applies it once the view is bound
		// to the component.
		restoredStateBundle = savedInstanceState;
	}

	/**
	 * Hook point for subclasses to restore more state, called while the view's monitor is held.
	 */
	protected void actuallyRestoreInstanceState(Bundle savedInstanceState) {
		mapToolExecutor.onRestoreInstanceState(savedInstanceState);
	}

	public void zoomOutOnce() {
		zoomByButton(-1);
	}

	public void zoomInOnce() {
		zoomByButton(1);
	}

	/**
	 * Zoom to full extent, uses mapCompoent method.
	 */
	public void zoomOutToFullExtent() {
		if (zoomToFullExtent()) {
			Toast.makeText(activity, R.string.toast_zoom_to_full_extent,
					Toast.LENGTH_SHORT).show();
			vibrateCall();
		}
	}

	/**
	 * Zooms to extent of 1 kilometer wide and 1 kilometer tall.
	 * Center is given by position. Uses MapComponent.
	 */
	public void zoomInToOneKilometer() {
		// Passes (0, 0) to the two-argument overload as the center.
		zoomInToOneKilometer(0, 0);
	}

	/**
	 * Zooms to extent of 1 kilometer wide and 1 kilometer tall.
	 * Center is given by position.
	 *
	 * @param x center x position
	 * @param y center y position
	 */
	public void zoomInToOneKilometer(float x, float y) {
		// The toast and vibration only follow when ZoomToolWrapper reports success.
		if (zoomToolWrapper.zoomToOneKilometerExtent(x, y)) {
			Toast.makeText(activity, R.string.toast_zoom_to_1km_extent,
					Toast.LENGTH_SHORT).show();
			vibrateCall();
		}
	}

	/**
	 * Passes true as the reload flag to MapLoaderTask, whereas the public overloads pass false.
	 */
	protected void reloadMapRenderer() {
		loadMapRenderer(true, null);
	}

	public void loadMapRenderer() {
		loadMapRenderer(false, null);
	}

	public void loadMapRenderer(int mapID) {
		loadMapRenderer(false, Integer.valueOf(mapID));
	}

	/**
	 * While a loader is running, the request is dropped rather than queued. The activity must be a
	 * TaxusOrmLiteActivity here, since its helper is cast without a check.
	 */
	private void loadMapRenderer(boolean reload, Integer mapID) {
		// block parallel loaders
		if (loaderTask != null) {
			return;
		}
		MapLoaderTask.MapLoaderListener listener = null;
		if (activity instanceof MapLoaderTask.MapLoaderListener) {
			listener = (MapLoaderTask.MapLoaderListener) activity;
		}

		// With no explicit id, the selected map from AppProperties is used, or -1 when map
		// properties are not yet initialized.
		if (mapID == null) {
			mapID = -1;
			if (AppProperties.getInstance().mapPropertiesInitialized()) {
				mapID = AppProperties.getInstance().getSelectedMapId();
			}
		}
		loaderTask = new MapLoaderTask(this.activity, this, wrapListener(listener),
				(MetaDatabaseHelper) ((TaxusOrmLiteActivity) this.activity).getHelper(), reload);
		loaderTask.execute(mapID);
	}


	/**
	 * Called from the constructor. The layout must contain a RelativeLayout
	 * map_view_mapVisibleLayout and a ProgressBar map_view_busyProgress.
	 */
	protected abstract int getLayoutResource();
	/**
	 * Wraps listener in another one so we can do some internal MapViewBase actions.
	 */
	private MapLoaderTask.MapLoaderListener wrapListener(final MapLoaderTask.MapLoaderListener listener) {
		return new MapLoaderTask.MapLoaderListener() {
			@Override public void initializeMapComponents() {
				if (listener != null) {
					listener.initializeMapComponents();
				}
			}

			@Override public void onMapLoaded(boolean success) {
				if (listener != null) {
					listener.onMapLoaded(success);
				}
				loaderTask = null;
			}
		};
	}

	/**
	 * Runs on every layout pass until one gives a positive width and height. It then removes
	 * itself so initialization happens once, and skips initialization if the view was recycled
	 * meanwhile.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mainLayoutListener =
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@TargetApi(16)
				@Override
				public void onGlobalLayout() {
					if (getWidth() > 0 && getHeight() > 0) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						} else {
							getViewTreeObserver().removeOnGlobalLayoutListener(
									this);
						}
						if (isRecycled()) {
							return;
						}
						lateInitializationWrapper();
					}
				}
			};

	/**
	 * Trigered when long click pressed.
	 */
	public interface OnLongPressPointListener {
		/**
		 * Trigered when long click pressed.
		 *
		 * @param e motion event for given point
		 */
		void onLongPress(MotionEvent e);
	}

	/**
	 * Click listener for map buttons that does nothing on click and consumes long clicks.
	 */
	protected class MapButtonAnyClickListener implements
			OnClickListener, OnLongClickListener {

		@Override
		public void onClick(View v) {
		}

		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long click, so no further long-click handling follows
			// it.
			return true;
		}
	}

	/**
	 * Base interface for map buttons, combining click and long click listeners.
	 */
	public static interface MapButtonClickListener extends OnClickListener,
			OnLongClickListener {
	}

	/**
	 * Interface for hooks that want to be called right after basic
	 * initialization of this map view is done. This includes adding it to
	 * mapComponent, setting some drawings etc.
	 */
	public static interface LateInitializationHook {

		/**
		 * Called while the view's monitor is held, either from lateInitializationWrapper or
		 * directly from addLateInitializationHook.
		 */
		public void lateInitialization();
	}
}
