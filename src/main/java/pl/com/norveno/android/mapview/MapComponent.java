/*
 * Keeps one shared map state: view settings, a main tile provider and an off-screen bitmap buffer
 * that is drawn onto the map view's canvas. A redraw paints cached tiles into the buffer, queues
 * the missing tiles ordered outward from the center tile, and draws the top vector layers over
 * them. Navigation methods, cache clears and tile provider callbacks only set the volatile
 * mapBufferNeedsRefresh flag. The next drawMapOnMapView consumes that flag under mapBufferLock.
 * Callers must run initInstance, then setMapView, which creates the settings, before startMap or
 * initializeMainTileProvider, because both throw without settings. Tasks sent through
 * runOnInitializedMap wait in a queue until settings and a provider exist.
 */
package pl.com.norveno.android.mapview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.libs.mapdata.db.InitConfigType;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponentFactory;
import pl.com.norveno.android.mapview.components.MapViewComponentContainer;
import pl.com.norveno.android.mapview.maptools.SpiralTileComparator;
import pl.com.norveno.android.rangefinder.RangefinderComponent;
import pl.com.norveno.android.tileproviders.BaseTileProvider;
import pl.com.norveno.android.tileproviders.BitmapLruCache;
import pl.com.norveno.android.tileproviders.MainTileProvider;
import pl.com.norveno.android.tileproviders.TileProviderCallbackHandler;

/**
 * The GPS, rangefinder and goto-object sub-components are registered with this component through
 * addStartableComponent in the constructor, and startMap starts this component only if it is not
 * started yet.
 */
public class MapComponent extends StartableComponentBase {

	public static final String CREATE_OFFLINE_MAP_ACTION = "createOfflineMap"; 
	
	static final String TAG = MapComponent.class.getSimpleName();
	static final boolean DEBUG = false;


	/**
	 * Null until setMapView receives a non-null view; isInitialized only tests this field, and
	 * setMapView with a null view sets it back to null.
	 */
	private MapViewSettings mapViewSettings = null;

	/**
	 * Set only by setMapView, which returns early when the same callback object is passed again.
	 */
	private MapComponentCallbackEvent mapCallbackEvent = null;

	private final Context appContext;
	
	private MainTileProvider mainTileProvider;
	/**
	 * Re-centered on the center tile at every redraw, then used to order the tiles that are
	 * missing from the cache.
	 */
	private final SpiralTileComparator spiralTileComparator;
	
	// map render
	private boolean recycled = false;
	/**
	 * Off-screen buffer sized to the canvas; every access in this class takes mapBufferLock first.
	 */
	private Bitmap mapBufferBmp = null;
	/**
	 * Volatile because it is written without the lock from tile provider callbacks and navigation
	 * methods, while drawMapOnMapView reads it under the lock.
	 */
	private volatile boolean mapBufferNeedsRefresh = false;
	private final ReentrantLock mapBufferLock = new ReentrantLock();

	private static final int MAP_BACK_COLOR = Color.WHITE;
	/**
	 * Fills the destination before only part of the buffer is drawn in drawMapBufferOnCanvas, so
	 * the uncovered area shows the background color.
	 */
	private final Paint mapBackFillPaint;

	/**
	 * Reused scratch point, overwritten for each tile during a redraw.
	 */
	private Point tilePositionOnScreen;
	
	// MapView offline mode
	private boolean offlineMode;
	
	/**
	 * Carries the "mapView:refreshView" broadcast sent by invalidateMapView.
	 */
	private final LocalBroadcastManager localBroadcastManager;
	
	
	/**
	 * Private; the only instance comes from initInstance. Offline mode starts from the persisted
	 * AppProperties value.
	 */
	private MapComponent (Context context) {
		appContext = context;
		localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
		
		mainTileProvider = null;
		offlineMode = AppProperties.getInstance().getOfflineMode();
		
		mapBackFillPaint = new Paint();
		mapBackFillPaint.setStyle(Paint.Style.FILL);
		mapBackFillPaint.setColor(MAP_BACK_COLOR);
		
		tilePositionOnScreen = new Point();
		mapViewComponents = new MapViewComponentContainer();
		onMapChangeListeners = new ArrayList<OnMapChangeListener>();
		onMapViewChangeListeners = new ArrayList<MapComponent.OnMapViewChangeListener>();
		selectionLayerManager = new SelectionLayerManager();
		spiralTileComparator = new SpiralTileComparator();
		
		gpsComponent = new GpsMapComponent(this);
		addStartableComponent(gpsComponent);
		
		rangefinderComponent = new RangefinderComponent(appContext);
		addStartableComponent(rangefinderComponent);
		
		// The goto-object component is added both to the drawable view components and to the
		// startable components.
		gotoPointComponent = GotoObjectMapComponentFactory.getInstancel().create(this);
		mapViewComponents.addComponent(gotoPointComponent);
		addStartableComponent(gotoPointComponent);
		
	}

	public Context getAppContext() {
		return appContext;
	}

	public LocalBroadcastManager getLocalBroadcastManager() {
		return localBroadcastManager;
	}

	/**
	 * Listener for tile download timeouts.
	 */
	private BaseTileProvider.OnTimeoutListener onTimeoutListener;

	/**
	 * The listener is stored so that a provider created later in initializeMainTileProvider also
	 * gets it, and it is applied at once to any current provider.
	 */
	public void setOnTimeoutListener(BaseTileProvider.OnTimeoutListener onTimeoutListener) {
		this.onTimeoutListener = onTimeoutListener;
		if (mainTileProvider != null) {
			mainTileProvider.setOnTimeoutListener(onTimeoutListener);
		}
	}

	private RangefinderComponent rangefinderComponent;

	public RangefinderComponent getRangefinderComponent() {
		return rangefinderComponent;
	}

	/**
	 * Tasks to be executed after map is properly initialized.
	 */
	private final List<Runnable> pendingTasks = new ArrayList<Runnable>();
	/**
	 * Guards pendingTasks in both runPendingTasks and runOnInitializedMap, so a task cannot be
	 * queued between a check and a drain and then be lost.
	 */
	private final Object pendingTasksLock = new Object();

	/**
	 * Executes all tasks stored in 'pendingTasks'
	 * and clears 'pendingTask' list.
	 */
	public void runPendingTasks() {
		// Each task runs while the lock is held and is removed only after it returns; if a task
		// throws, that task and the ones after it stay queued.
		synchronized (pendingTasksLock) {
			Iterator itr = pendingTasks.iterator();
			while (itr.hasNext()) {
				Runnable task = (Runnable)itr.next();
				task.run();
				itr.remove();
			}
		}
	}

	/**
	 * Runs given task immediately if map is initialized
	 * or waits with task execution until map will be initialized.
	 */
	public void runOnInitializedMap(Runnable task) {
		synchronized (pendingTasksLock) {
			// Both conditions are required: after setMapView but before
			// initializeMainTileProvider, settings exist but the provider does not, so the task is
			// queued.
			if (isInitialized() && mainTileProvider != null) {
				task.run();
			} else {
				pendingTasks.add(task);
			}
		}
	}

	/**
	 * A new provider replaces the current one, taking the current offline mode and any stored
	 * timeout listener; the previous provider is recycled afterwards.
	 */
	public void initializeMainTileProvider(final MetaDatabaseHelper metaDbHelper){
		if(mapViewSettings==null)
			throw new IllegalStateException("MapViewSettings were not initialized.");
		if(AMLDatabase.getInstance() == null)
			throw new IllegalStateException("AMLDatabase should have been initialized by now");
		
		// The old provider is held here so the field can be overwritten directly and the old
		// instance freed only after the replacement is assigned.
		MainTileProvider tempMainTileProvider = mainTileProvider;

		//Check if start method was called already
		if (isInitialized()) {
			// workers: 1 normal, 2 max; keep-alive time 1 ms
			mainTileProvider = new MainTileProvider(appContext, metaDbHelper, selectionLayerManager,
					1, 2, 1L,
					TimeUnit.MILLISECONDS, mapViewSettings, providerCallbackHandler);

			// These are set again because they were only applied to the previous provider
			// instance.
			mainTileProvider.setOfflineMode(offlineMode);
			if (onTimeoutListener != null) {
				mainTileProvider.setOnTimeoutListener(onTimeoutListener);
			}
		}

		//Free memory
		if (tempMainTileProvider != null)
			tempMainTileProvider.recycle();
	}

	/**
	 * Class-level singleton; getInstance returns null until initInstance runs, and a second
	 * initInstance throws.
	 */
	private static MapComponent instance;

	public synchronized static MapComponent getInstance() {
		return instance;
	}

	public synchronized static void initInstance(Context context) {
		if (instance != null) {
			throw new IllegalStateException("Map component cannot be initialized twice.");
		}

		instance = new MapComponent(context);
	}

	private final GpsMapComponent gpsComponent;

	public GpsMapComponent getGpsComponent() {
		return gpsComponent;
	}
	

	private final GotoObjectMapComponent gotoPointComponent;
	
	public GotoObjectMapComponent getGotoPointComponent() {
		return gotoPointComponent;
	}
	
	private final MapViewComponentContainer mapViewComponents;
	public MapViewComponentContainer getMapViewComponents() {
		return mapViewComponents;
	}

	/**
	 * Sends the refresh as a local broadcast instead of calling the view, and always returns true.
	 */
	public boolean invalidateMapView() {
		localBroadcastManager.sendBroadcast(new Intent("mapView:refreshView"));
		return true;
	}

	/**
	 * Pauses the queue before dropping its queued tasks; this class resumes it only through
	 * resumeTasksFromQueue.
	 */
	public void cancelTasksFromQueue() {
		if (mainTileProvider != null) {
			mainTileProvider.pauseQueue();
			mainTileProvider.cancelTasks();
		}
	}

	private final SelectionLayerManager selectionLayerManager;

	public SelectionLayerManager getSelectionLayerManager() {
		return selectionLayerManager;
	}

	public MainTileProvider getMainTileProvider() {
		return mainTileProvider;
	}

	/**
	 * True once settings exist, even when no tile provider has been created yet.
	 */
	public boolean isInitialized(){
		return mapViewSettings!=null;
	}

	public void pauseTasksFromQueue() {
		if (mainTileProvider != null)
			mainTileProvider.pauseQueue();
	}
	public void resumeTasksFromQueue() {
		if (mainTileProvider != null)
			mainTileProvider.resumeQueue();
	}

	public boolean isOfflineMode() {
		return offlineMode;
	}
	/**
	 * Does nothing when the mode is unchanged. Otherwise it persists the mode, passes it to the
	 * provider, and clears the memory caches with a repaint so tiles loaded in the other mode are
	 * not reused. It then asks the callback to invalidate.
	 */
	public void setOfflineMode(boolean mode) {
		if (offlineMode == mode)
			return;
		offlineMode = mode;	
		AppProperties.getInstance().setOfflineMode(mode);
		if (mainTileProvider != null)
			mainTileProvider.setOfflineMode(offlineMode);
		clearMemoryCache(true);
		if(mapCallbackEvent!=null)
			mapCallbackEvent.onMapInvalidateNeeded();
	}

	/**
	 * Reused by drawMapOnMapView to receive the canvas clip bounds.
	 */
	private final Rect mapViewClipRect = new Rect();// used to avoid creating
													// new every time
	public void drawMapBufferOnCanvas(final Canvas canvas, Rect src, Rect dst, Paint paint) {
		// The lock is held only to read the buffer size; it is released during the rectangle math
		// and taken again to draw, so the buffer is checked for null a second time before drawing.
		mapBufferLock.lock();
		if (mapBufferBmp == null) {
			Log.w(TAG, "drawMapBufferOnCanvas(...): mapBufferBmp==null");
			mapBufferLock.unlock();
			return;
		}
		final int mapBufferWidth = mapBufferBmp.getWidth();
		final int mapBufferHeight = mapBufferBmp.getHeight();
		mapBufferLock.unlock();

		// When src reaches outside the buffer, dst is first filled with background, src is
		// clipped, and each clipped edge of dst is moved in proportionally. Example: src left
		// -100, src width 400, dst left 0, dst width 800 gives a new dst left of 0 + 1 - (int)(800
		// * -100 / 400) = 201.
		if (src.left < 0 || src.right > mapBufferWidth || src.top < 0 || src.bottom > mapBufferHeight) {// TODO ogolnie trzeba sie tym zalatwic dokumntnie
			canvas.drawRect(dst, mapBackFillPaint);
			final Rect clippedSrc = new Rect(Math.max(src.left, 0), Math.max(src.top, 0), Math.min(src.right, mapBufferWidth), Math.min(
					src.bottom, mapBufferHeight));
			// destination is scaled using the unclipped source rectangle
			dst = new Rect(src.left >= 0 ? dst.left : dst.left + 1- (int)((double)dst.width() * ((double)src.left / (double)src.width())), src.top >= 0 ? dst.top
					: dst.top + 1-(int)((double)dst.height() * ((double)src.top / (double)src.height())), src.right <= mapBufferWidth ? dst.right : dst.right + 1-(int)((double)dst.width() * (((double)src.right - (double)mapBufferWidth) / (double)src.width())),
					src.bottom <= mapBufferHeight ? dst.bottom : dst.bottom + 1 - (int)((double)dst.height() * (((double)src.bottom - (double)mapBufferHeight) / (double)src.height())));
			src = clippedSrc;
		}

		mapBufferLock.lock();
		if (mapBufferBmp != null)
			canvas.drawBitmap(mapBufferBmp, src, dst, paint);
		mapBufferLock.unlock();
	}

	/**
	 * The caller must hold mapBufferLock, as drawMapOnMapView does. The background is cleared only
	 * when repaintCache is set; otherwise the old buffer content stays under tiles that are not
	 * cached. Cached tiles are drawn at their screen positions, the uncached ones are sorted and
	 * requested, and the top vector layers are drawn last.
	 */
	private void drawMapOnBitmapUnlocked(final Bitmap bmp,
			final TemporalMapLayerCollection topVectorLayerCollection, 
			final boolean offscreenInvalidate, 
			final boolean repaintCache) {

		if(mainTileProvider==null || !mapViewSettings.isInitialized()){
			return;
		}
		final Canvas canvas = new Canvas(bmp);
		if (repaintCache)
			drawBackgroundOnCanvas(canvas);
		MapPoint mapCenter = mapViewSettings.getMapCenter();
		final List<TileUrl> tileUrls = mapViewSettings.calculateTileUrlsForExtentAndScale(mapViewSettings.getMapExtent(),
				mapViewSettings.getScaleIndex());
		TileUrl centerTile = mapViewSettings.getCenterTile();
		spiralTileComparator.setCenter(centerTile);

		// Initial capacity is only a sizing hint of half the visible tiles.
		final List<TileUrl> uncachedTiles = new ArrayList<TileUrl>((int) (tileUrls.size() * 0.5));

		for (final TileUrl tileurl : tileUrls) {
			tilePositionOnScreen = mapViewSettings.screenCoordsOfTile(tileurl.getTileX(), tileurl.getTileY(),
					mapCenter.x, mapCenter.y);

			// mainTileProvider may be null because of concurrent access (tileprovider can be changed during this code execution)
			// we just return as the mapBuffer in that case will be filled with background anyways and will need a refresh
			// in result of getting here
			if(mainTileProvider == null)
				return;

			// if False then tile MUST be queued
			final boolean cached = mainTileProvider.drawFromCache(canvas, tileurl,
					tilePositionOnScreen.x, tilePositionOnScreen.y);
			if (!cached) {
				uncachedTiles.add(tileurl);
			}
		}

		// Sorted by the comparator centered at the center tile, so the provider is asked first for
		// the tiles nearest the map center.
		Collections.sort(uncachedTiles, spiralTileComparator);

		mainTileProvider.requestMissingTiles(uncachedTiles);

		// Drawn after the tiles so the vector layers appear on top of them.
		topVectorLayerCollection.draw(canvas, mapViewSettings);

	}

	/**
	 * Drops the buffer reference without recycling it and flags a refresh; setMapView uses this
	 * when the view goes away.
	 */
	private void setEmptyBufferBmp() {
		mapBufferLock.lock();
		mapBufferBmp = null;
		mapBufferNeedsRefresh = true;
		mapBufferLock.unlock();
	}



	/**
	 * Create a new mapBufferBmp with mapparams.canvasWidth and
	 * mapparams.canvasHeight sizes
	 *
	 * @param width
	 * @param height
	 */
	private void setMapBufferBmp(final int width, final int height) {
		// The bitmap is reallocated only when there is none or its size differs, and the old one
		// is recycled first. The provider's main cache is cleared only when a reallocation
		// happens. Example: the same 1080x1920 size keeps the bitmap and only sets the refresh
		// flag.
		mapBufferLock.lock();
		try {
			if (mapBufferBmp == null || width != mapBufferBmp.getWidth() || height != mapBufferBmp.getHeight()) {
				if (mapBufferBmp != null) {
					mapBufferBmp.recycle();
					mapBufferBmp = null;
				}
				if (mainTileProvider != null)
					mainTileProvider.clearMainCache();
				mapBufferBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			mapBufferNeedsRefresh = true;
		} finally {
			mapBufferLock.unlock();
		}
	}

	public void drawBackgroundOnCanvas(final Canvas canvas) {
		canvas.drawColor(MAP_BACK_COLOR);
	}
	/**
	 * Wipes the buffer to the background color under the lock and flags it for redraw.
	 */
	private void drawBackgroundOnMapBuffer() {
		mapBufferLock.lock();
		try {
			drawBackgroundOnCanvas(new Canvas(mapBufferBmp));
			mapBufferNeedsRefresh = true;
		} finally {
			mapBufferLock.unlock();
		}
	}

	/**
	 * Under the lock, redraws the buffer if flagged, then copies the canvas clip region 1:1 from
	 * the buffer. The flag is cleared before drawing, so a callback that sets it during the redraw
	 * is kept for the next frame. When offScreenInvalidate is true the flag stays set, so the next
	 * on-screen draw redraws again.
	 */
	public void drawMapOnMapView(final Canvas canvas, final Paint paint,
			final TemporalMapLayerCollection topVectorLayers,final boolean offScreenInvalidate, final boolean repaintCache) {

		mapBufferLock.lock();
		try {
			if (mapBufferNeedsRefresh) {
				if (!offScreenInvalidate)// nie nalezy ustawiac tej flagi, jesli offscreenInvalidate jest true
					mapBufferNeedsRefresh = false;
				drawMapOnBitmapUnlocked(mapBufferBmp, topVectorLayers, offScreenInvalidate, repaintCache);
			}

			canvas.getClipBounds(mapViewClipRect);
			canvas.drawBitmap(mapBufferBmp, mapViewClipRect, mapViewClipRect, paint);
		} finally {
			mapBufferLock.unlock();
		}
	}

	/**
	 * Replaces the buffer content with background plus the given bitmap transformed by the matrix.
	 */
	public void drawBitmapOnMapBuffer(final Bitmap bmp, final Matrix matrix) {
		mapBufferLock.lock();
		try {
			final Canvas canvas = new Canvas(mapBufferBmp);
			drawBackgroundOnCanvas(canvas);
			canvas.drawBitmap(bmp, matrix, null);
			mapBufferNeedsRefresh = true;
		} finally {
			mapBufferLock.unlock();
		}
	}
	//TODO drawbackground in other methods but this - should be optimised - no need to draw background here
	public void drawTransformed(final Matrix matrix) {
		mapBufferLock.lock();
		try {
			// Copying first is needed because the source and target are the same bitmap, and the
			// background fill below would otherwise erase the image before it is redrawn. If the
			// copy fails, the buffer is left untouched.
			final Bitmap bmp = mapBufferBmp.copy(Bitmap.Config.ARGB_8888, false);
			if (bmp != null) {
				final Canvas canvas = new Canvas(mapBufferBmp);
				drawBackgroundOnCanvas(canvas);
				canvas.drawBitmap(bmp, matrix, null);
				mapBufferNeedsRefresh = true;
				bmp.recycle();
			}
		} finally {
			mapBufferLock.unlock();
		}
	}
	//TODO drawbackground in other methods but this - should be optimised - no need to draw background here
	public void drawTransformedOnCanvas(final Canvas canvas, final Matrix matrix, final Paint paint) {
		// Draws the buffer through the matrix onto another canvas and changes neither the buffer
		// nor the refresh flag.
		mapBufferLock.lock();
		try {
			canvas.drawBitmap(mapBufferBmp, matrix, paint);
		} finally {
			mapBufferLock.unlock();
		}
	}

	/**
	 * Clears the provider caches and the shared BitmapLruCache, if one exists. startMap passes
	 * false because the setMapExtent call that follows handles the repaint.
	 */
	public void clearMemoryCache(final boolean reqestRepaint) {
		if (mainTileProvider != null)
			mainTileProvider.clearProvidersCache();
		if (BitmapLruCache.getInstance() != null)
			BitmapLruCache.getInstance().clear();
		if (reqestRepaint)
			mapBufferNeedsRefresh = true;
	}

	/**
	 * Unlike clearMemoryCache, the refresh flag is set only when a provider exists.
	 */
	public void clearMeasurementCache(final boolean reqestRepaint) {
		if (mainTileProvider != null) {
			mainTileProvider.clearMeasurementCache();
			if (reqestRepaint)
				mapBufferNeedsRefresh = true;
		}
	}

	/**
	 * Needs an existing provider. The provider is told first that its layers changed, then both
	 * caches are cleared and a redraw is flagged.
	 */
	public void updateMapLayers() {
		mainTileProvider.layersUpdated();
		clearMeasurementCache(true);
		clearMemoryCache(true);
	}

	/**
	 * A scale of -1 means the scale index is chosen to fit the extent; any other value is turned
	 * into the matching index. The buffer is wiped only when the settings report a change, but the
	 * invalidate callback fires in every case.
	 */
	public void setMapExtent(final MapExtent extent, final double mapScale) {
		if(extent==null)
			throw new IllegalArgumentException("Extent cannot be a null value.");
		
		final int newScaleIndex = mapScale == -1 ? mapViewSettings.getScaleIndexForExtent(extent) : mapViewSettings
				.getScaleIndexForScaleValue(mapScale);
		final MapPoint c = extent.getCenter();
		if (mapViewSettings.setMapCenterAndScaleIndex(c.x, c.y, newScaleIndex)) {
			drawBackgroundOnMapBuffer();
			mapBufferNeedsRefresh = true;
		}
		if(mapCallbackEvent!=null)
			mapCallbackEvent.onMapInvalidateNeeded();
	}

	/**
	 * The offset is in map units and is added to the current center.
	 */
	public boolean moveMap(final double x, final double y) {
		final MapPoint mapCenter = mapViewSettings.getMapCenter();
		return centerMapTo(mapCenter.x + x, mapCenter.y + y);
	}

	public boolean moveMapOnScreen(final int x, final int y) {
		// Y is negated because screen y grows downward, opposite to the map y axis as this code
		// converts it.
		return moveMap(mapViewSettings.mapOffsetFromScreenOffset(x), -mapViewSettings.mapOffsetFromScreenOffset(y));
	}

	public int getMaxScaleIndex() {
		return mapViewSettings.getMapReferenceSystem().getMaxScaleIndex();
	}
	public int getMinLevelToDrawScaleBar() {
		return mapViewSettings.getMapReferenceSystem().getMinScaleDrawing();
	}

	public int getScaleIndex() {
		return mapViewSettings.getScaleIndex();
	}

	/**
	 * Clamps to the range from 0 to the reference system's maximum, so with a maximum of 18 a
	 * request of 25 becomes 18. A redraw is flagged only when the index actually changes.
	 */
	public void setScaleIndex(int scaleIndex) {
		if(scaleIndex < 0){
			scaleIndex = 0;
		}
		else if (scaleIndex > mapViewSettings.getMapReferenceSystem().getMaxScaleIndex()){
			scaleIndex = mapViewSettings.getMapReferenceSystem().getMaxScaleIndex();
		}
		
		if (mapViewSettings.getScaleIndex() != scaleIndex) {
			mapViewSettings.setScaleIndex(scaleIndex);
			mapBufferNeedsRefresh = true;
		}
	}

	public MapPoint getMapCenter() {
		return mapViewSettings.getMapCenter();
	}

	public void setMapBufferNeedsRefresh(boolean mapBufferNeedsRefresh) {
		this.mapBufferNeedsRefresh = mapBufferNeedsRefresh;
	}

	/**
	 * When the settings reject the new center or report no change, returns false and leaves the
	 * refresh flag as it was.
	 */
	public boolean centerMapTo(final double x, final double y) {
		if(!mapViewSettings.setMapCenter(x, y))
			return false;
		mapBufferNeedsRefresh = true;
		return true;
	}
	public boolean setMapCenter(final MapPoint center) {
		return centerMapTo(center.x,center.y);
	}

	/**
	 * Set center based on specified screen coords instead of on map coords as
	 * in {@link #centerMapTo(double, double)}
	 *
	 * @param screenX
	 * @param screenY
	 * @see #centerMapTo(double, double)
	 */
	public boolean setScreenCenter(int screenX, int screenY) {
		// Converts the screen point to map coordinates and centers the map there.
		return setMapCenter(mapViewSettings.mapCoordsFromScreenCoords(screenX, screenY));
	}

	public MapViewSettings getMapViewSettings() {
		return mapViewSettings;
	}

	public void reloadTopVectorLayers(MetaDatabaseHelper metaDbHelper) {
		// Needs an existing provider; the selection layer manager owned here is passed along.
		mainTileProvider.reloadTopVectorLayers(metaDbHelper, selectionLayerManager);
	}

	public boolean isMainTileProviderInitialized() {
		return mainTileProvider != null;
	}

	/**
	 * Order matters. The settings are rebuilt for the new spatial reference, the old provider's
	 * queue is cancelled and the caches are cleared without a repaint. A new provider is then
	 * built, the component is started once, and finally the extent is set, falling back to the
	 * reference system's extent, which triggers the repaint.
	 */
	public void startMap(Context context, MetaDatabaseHelper metaDbHelper, MapExtent extent, double scale,
			int spatialRef)
	{
		if(mapViewSettings==null)
			throw new IllegalStateException("MapViewSettings were not initialized.");
		mapViewSettings = new MapViewSettings(mapViewSettings, MapViewSettings.getMapReferenceSystem(spatialRef));
		
		cancelTasksFromQueue();
		clearMeasurementCache(false);
		clearMemoryCache(false);

		initializeMainTileProvider(metaDbHelper);

		if(!isStartedComponent())
			startComponent(context);
	
		setMapExtent(extent == null? mapViewSettings.getMapReferenceSystem().getMapExtent() : extent,
				scale);
	}

	public void refreshViews(int reason) {
		raiseOnMapChange(reason);
		invalidateMapView();
	}

	/**
	 * @param event
	 * @return true jesli ustawiono mapCalbackEvent w tym wywolaniu, false jesli byl juz ustawiony
	 */
	public boolean setMapView(//TODO sprawdzic czy wszyskotie wywolania tego z maina i wymusic startowanie komponentu poprawione
			MapViewBase mapView, MapComponentCallbackEvent event, boolean fireEvent)
	{
		// Compares by identity: passing the same callback object again returns false even with a
		// different view, so the view parameters are not updated.
		if(mapCallbackEvent == event)
			return false;

		//Bufor mapy jest tworzony kiedy mapa juz jest zainicjowana. Wilekosc bufora zalezy od parametrow ekranu.
		//Wywolania wszystkich metod zwiazanych z rysowaniem jest zsynchronizowane, bo sa wywolywane czasami jednoczesnie
		//z wielu watkow (np. jesli ktos oddali mape a poki co nie jest jeszcze narysowana - przez zmiane skali bufor
		//jest purgowany i wywolywana wlasnie ta metoda, jednoczesnie watek odowiedzialny za rysowanie rysuje bufor
		//i wywoluje sie metoda drawMapOnBitmapUnlocked).

		mapCallbackEvent = event;
		// A view refreshes the settings and buffer; a null view clears both, making isInitialized
		// false so later runOnInitializedMap tasks queue again.
		if(mapView!=null){
			float xdpi = mapView.getResources().getDisplayMetrics().xdpi;
			// TODO Use DisplayMetrics.ydpi or xdpi? workArround as param
			if (xdpi > 0 && xdpi < 1)// sometimes bad value
				xdpi = xdpi * 1000;

            DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
			// The buffer is reallocated only when the parameters changed, but it is wiped to
			// background in every case.
			if(setMapViewParameters(mapView.getWidth(), mapView.getHeight(), xdpi,displayMetrics))
				setMapBufferBmp(mapViewSettings.canvasWidth, mapViewSettings.canvasHeight);
			drawBackgroundOnMapBuffer();
		}
		else{
			mapViewSettings=null;
			setEmptyBufferBmp();
		}
		// Listeners hear about the new view only when the caller asks for it.
		if(fireEvent)
			raiseOnMapViewChange(mapView);
		return true;
	}

	/**
	 * Ustawia parametry mapy. Jesli w MapViewSettings byly wczesniej
	 * rozne wartosci od nowych to zwraca true.
	 *
	 * @param width
	 * @param height
	 * @param xdpi
	 * @param displayMetrics
	 * @return
	 */
	private boolean setMapViewParameters(int width, int height, float xdpi, DisplayMetrics displayMetrics) {
		// The first call creates the settings. Later calls return false when width, height and
		// xdpi are all unchanged, without comparing displayMetrics. Otherwise they build new
		// settings from the previous ones. Example: rotating from 1080x1920 to 1920x1080 returns
		// true.
		if(mapViewSettings == null){
			mapViewSettings = new MapViewSettings(xdpi, displayMetrics, width, height);
			return true;
		}

		if(mapViewSettings.canvasHeight == height
				&& mapViewSettings.canvasWidth == width
				&& mapViewSettings.xdpi == xdpi)
			return false;

		mapViewSettings = new MapViewSettings(mapViewSettings, xdpi, displayMetrics, width, height);
		return true;
	}

	/**
	 * Listeners are called in registration order; registering one twice makes it fire twice, and
	 * unregistering removes one occurrence.
	 */
	private final ArrayList<OnMapChangeListener> onMapChangeListeners;
	private final ArrayList<OnMapViewChangeListener> onMapViewChangeListeners;
	private void raiseOnMapChange(int reason) {
		for(OnMapChangeListener listener : onMapChangeListeners){
			listener.onMapChange(reason);
		}

	}
	private void raiseOnMapViewChange(MapViewBase mapView) {
		for(OnMapViewChangeListener listener : onMapViewChangeListeners){
			listener.onMapViewChange(mapView);
		}

	}

	public void registerOnMapChangeListener(OnMapChangeListener listener) {
		onMapChangeListeners.add(listener);
	}

	public void registerOnMapViewChangeListener(OnMapViewChangeListener listener) {
		onMapViewChangeListeners.add(listener);
	}

	public void unregisterOnMapChangeListener(OnMapChangeListener listener) {
		onMapChangeListeners.remove(listener);
	}

	public void unregisterOnMapViewChangeListener(OnMapViewChangeListener listener) {
		onMapViewChangeListeners.remove(listener);
	}

	/**
	 * Returns false before initialization. An extent outside the reference system's full extent
	 * throws, but only when a reference system is set. The scale is then fitted through
	 * setMapExtent, so the invalidate callback fires twice.
	 */
	public boolean zoomToExtent(MapExtent extent) throws InvalidExtentException {
		if(!isInitialized()){
			return false;
		}

		if (mapViewSettings.getMapReferenceSystem() != null) {
			if (!MapExtent.contains(mapViewSettings.getMapReferenceSystem().getFullExtent(),
					extent)) {
				throw new InvalidExtentException(extent);
			}
		}

		setMapExtent(extent, -1);

		if(mapCallbackEvent!=null)
			mapCallbackEvent.onMapInvalidateNeeded();
		return true;
	}

	public boolean zoomToFullExtent(MetaDatabaseHelper metaDbHelper) throws InvalidExtentException, SQLException {
		if(!isInitialized()){
			return false;
		}

		MapExtent extent;
		// The MLAS configuration takes the forest data extent, and other configurations take the
		// map data extent from the meta database. A null or all-zero extent falls back to the
		// reference system's extent, and zoomToExtent may still reject the result.
		if (InitConfigType.TYPE_MLAS.equals(InitConfigType.getCurrentConfig(appContext))) {
			extent = LayerUtils.getForestDataExtent();
			if (extent == null || extent.isEqualZero()) {
				extent = getMapViewSettings().getMapReferenceSystem().getMapExtent();
			}
		} else {
			extent = LayerUtils.getMapDataExtent(metaDbHelper);
			if (extent == null || extent.isEqualZero()) {
				extent = getMapViewSettings().getMapReferenceSystem().getMapExtent();
			}
		}

		return zoomToExtent(extent);
	}

	/**
	 * Raised by refreshViews with the caller's reason code.
	 */
	public static interface OnMapChangeListener{
		/**
		 * Metoda wywolywana po zmianie widoku mapy (zoom albo scroll) lub warstw
		 * @param reason reason zmiany widoku
		 */
		public void onMapChange(int reason);
	}
	/**
	 * Raised by setMapView when fireEvent is true, with the new view or null.
	 */
	public static interface OnMapViewChangeListener{
		/**
		 * Metoda wywolywana po zmianie widoku mapy
		 * @param view nowy MapView
		 */
		public void onMapViewChange(MapViewBase view);
	}

	/**
	 * Passed to every provider built in initializeMainTileProvider. It does nothing once recycled
	 * is set; otherwise every event, including unknown ones, flags a buffer redraw before the
	 * event is forwarded to the current callback.
	 */
	private TileProviderCallbackHandler providerCallbackHandler = new TileProviderCallbackHandler() {

		@Override
		public void handleMessage(final String id, final int event, final TileUrl tileUrl, final Object message) {

			if (recycled) {
				return;
			}

			//after every operation map buffer needs refresh, because redraw in
			//current thread could be omitted
			mapBufferNeedsRefresh = true;

			switch (event) {
				
				//Wywolywane na poczatku kolejkowania odrysowywania.
				case TileProviderCallbackHandler.What.NEW_TASK_ADDED:
					// A first queued task turns progress on, and the last removed task invalidates
					// the map before turning progress off.
					mapCallbackEvent.onMapProgressUpdate(true);
					break;

				//Wywolywane na zakonczeniu kolejkowania odrysowywania
				case TileProviderCallbackHandler.What.LAST_TASK_REMOVED:
					mapCallbackEvent.onMapInvalidateNeeded();
					mapCallbackEvent.onMapProgressUpdate(false);
					break;
					
				//Wywolywane przy odswiezeniu kafelka przez provider
				case TileProviderCallbackHandler.What.TILE_UPDATED_IN_CACHE:
					mapCallbackEvent.onMapInvalidateNeeded();
					break;
					
				// message to show to the user
				case TileProviderCallbackHandler.What.MESSAGE_FROM_PROVIDER_TO_USER:
					mapCallbackEvent.onMessageShow(message);
					break;
								
				default:
					break;
			}
		}
	};
}
