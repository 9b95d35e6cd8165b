/*
 * Renders the map's top overlay: the measurement map layers from the meta database, the current
 * record selection and the visible go-to objects, drawn together onto one meta-tile bitmap per
 * task. The constructor loads the measurement layers and their styles once. It also picks the
 * selection rules: a snapshot of rules registered through the static method, or else a single
 * polygon rule from the selection manager. addWorkerTask maps a tile request to its meta tile and
 * queues one worker per meta tile. The worker draws layers, their labels, the selection and go-to
 * objects in that order, then slices the bitmap into tiles.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DrawableGeometryIterator;
import pl.com.norveno.android.amldata.EmptyDrawableGeometryIterator;
import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectsService;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.mapview.drawings.MapViewGotoPointDrawing;
import pl.com.norveno.android.sld.Rule;

public class TopLayerVectorProvider extends BaseVectorTileProvider {

    public static final String TAG = TopLayerVectorProvider.class.getSimpleName();
    static final boolean DEBUG = false;
    /**
     * Guards REGISTERED_SELECTION_STYLES between the static registration and the constructor's
     * read.
     */
    private static final Object STYLES_LOCK = new Object();

    /**
     * Stays null until registerSelectionStyles is called; while null, each new provider builds its
     * own single-rule default.
     */
    private static List<Rule> REGISTERED_SELECTION_STYLES;

    /**
     * Loaded once in the constructor and returned by getMapLayers, so every worker iterates this
     * same list in this order.
     */
    private List<MapLayer> measurementLayers;
    private final SelectionLayerManager selectionLayerManager;
    private List<Rule> gotoStyleRules;

    private List<Rule> featuredStyleRules;
    /**
     * Layer id handed to the renderer for selection geometries; the go-to drawing passes the same
     * value -1 as a literal.
     */
    private final int FEATURED_VECTORS_MAP_LAYER_ID = -1;
    
    
    /**
     * Stores the list reference only; providers built earlier keep their own copy, so a later
     * registration affects only providers constructed afterwards.
     */
    public static void registerSelectionStyles(List<Rule> legacyRulesList) {
        synchronized (STYLES_LOCK) {
            REGISTERED_SELECTION_STYLES = legacyRulesList;
        }
    }

    public TopLayerVectorProvider(Context context, MetaDatabaseHelper metaDatabaseHelper
            , SelectionLayerManager selectionLayerManager, int corePoolSize
            , int maximumPoolSize, long keepAliveTime, TimeUnit unit
            , BlockingQueue<Runnable> workQueue
            , RejectedExecutionHandler handler
            , int threadPriority, MapViewSettings mapViewSettings
            , TileProviderCallbackHandler responseHandler, int decodeQueueSize) {
        super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler,
                mapViewSettings, responseHandler, decodeQueueSize);
        // Go-to rules are loaded once per provider and reused for every go-to iterator and for the
        // go-to labels.
        gotoStyleRules = MapViewGotoPointDrawing.getGoToDrawingRules(context);
        this.selectionLayerManager = selectionLayerManager;

        try {
            measurementLayers = QueryHelper.getMeasurementMapLayers(metaDatabaseHelper, true, false);
            styleHolder = new MapLayerStyleHolder(context, metaDatabaseHelper, measurementLayers
                    , mapViewSettings.metrics);

            // Read under the lock so a concurrent registration is seen either entirely or not at
            // all.
            synchronized (STYLES_LOCK) {
                if (REGISTERED_SELECTION_STYLES == null) {
                    Rule rule = new Rule();
                    rule.addPolygonSymbolizer(selectionLayerManager.createPolygonSymbolizer());

                    featuredStyleRules = Collections.singletonList(rule);
                } else {
                    // Copied so that a later registration does not change the rules of this
                    // already-built provider.
                    featuredStyleRules = new ArrayList<>(REGISTERED_SELECTION_STYLES);
                }
            }

        } catch (SQLException e) {
            // The provider cannot work without its layer list, so the SQLException is turned into
            // an unchecked error carrying only its message.
            throw new IllegalStateException(
                    "Cannot instantiate MeasurementProvider due to layer list error: " + e.getMessage());
        }
    }

    /**
     * Runs the same query as the constructor and answers true only when at least one measurement
     * layer exists; a database error answers false instead of throwing.
     */
    protected static boolean shouldBeInstantiated(MetaDatabaseHelper metaDatabaseHelper, int layers) {
        try {
            return !QueryHelper.getMeasurementMapLayers(metaDatabaseHelper, true, false).isEmpty();
        } catch(SQLException e) {
            Log.e(tag, "Cannot check if MeasurementProvider is needed: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected List<MapLayer> getMapLayers() {
        return measurementLayers;
    }

    @Override
    protected String getUrlMapType() {
        return "AML_MEASURE";
    }

    @Override
    protected boolean hasDBCache() {
        return false;
    }

    @Override
    public String getProviderType() {
        return TAG;
    }

    @Override
    public boolean addWorkerTask(TileUrl url) {
        // A recycled provider accepts no more work and reports the request as not queued.
        if (isRecycled())
            return false;

        // Every tile of the same meta tile maps to one URL, so only the first request schedules a
        // worker and the rest return false.
        url = mapViewSettings.calculateTileUrlOfMetaTile(url);
        boolean insertedToWait = putTaskIfNotInQueue(url);
        if (insertedToWait)
            execute(new TopLayerVectorWorker(url));
        return insertedToWait;
    }

    private class TopLayerVectorWorker extends VectorWorkerTask {
        public TopLayerVectorWorker(TileUrl metaTileUrl) {
            super(metaTileUrl);
        }

        @Override
        public void run() {
            boolean notEmptyTile = false;
            int epsgCode = AppProperties.getInstance().getSelectedMapCrs();
            // One bitmap covers the whole meta tile; with a tile size of 256 and a meta-tile size
            // of 2 it is 512 by 512 pixels.
            int bitmapSize = tileSize * metaTileSize;
            MapExtent extent = mapViewSettings.calculateExtentOfMetaTile(metaTileUrl);
            // The pooled bitmap goes back to the pool on early cancellation and after the normal
            // and handled-exception paths.
            Bitmap tileBitmap = tempBitmapPool.pullOrCreateBitmap(bitmapSize, bitmapSize);
            int scaleIndexOnHdd = mapViewSettings.getScaleIndex();
            List<AMLGeometriesWithLabels> amlGeometriesWithLabels = new ArrayList<>();
            GeometryCropContext geometryCropContext = new GeometryCropContext(extent, mapRefSys);
            Canvas bitmapCanvas = new Canvas(tileBitmap);
            MapPerspective mapPerspective = new MapPerspective(extent
                    , bitmapCanvas.getWidth(), bitmapCanvas.getHeight());

            // Checked before any drawing so a cancelled task releases its bitmap and queue entry
            // without touching the database.
            if (isCancelled()) {
                tempBitmapPool.pushBitmap(tileBitmap);
                removeTask(metaTileUrl);
                return;
            }

            try {
                // Scale comes from the bitmap width in pixels, xdpi, the extent and the map CRS,
                // truncated to int. A NumberFormatException or IllegalArgumentException here or
                // later lands in the catches below, and the tile is then not sliced.
                int scale = (int) AMLTileRenderer.countScale(tileBitmap.getWidth(), xdpi, extent, mapRefSys);
                for (MapLayer mapLayer : getMapLayers()) {
                    if (isCancelled()) {
                        throw new AMLTileRenderer.DoNotContinueException();
                    }

                    // The or-assignment keeps the flag true once any layer drew something; each
                    // layer adds its labels to the shared list instead of drawing them
                    // immediately.
                    notEmptyTile |= drawGeometriesOnTile(scale, scaleIndexOnHdd, mapLayer, epsgCode
                            , bitmapCanvas, mapPerspective, amlGeometriesWithLabels
                            , geometryCropContext);
                }

                // Labels are drawn only after all layers, so they sit above the geometries of
                // every layer; this is skipped when no layer drew.
                if(notEmptyTile) {
                    tileRenderer.drawLabelsOnCanvas(bitmapCanvas, mapPerspective
                            , amlGeometriesWithLabels, styleHolder);
                }

                // Selection geometries are drawn after the layer labels, so they cover them.
                if (!selectionLayerManager.isSelectionEmpty())
                    notEmptyTile |= drawFeaturedVectorsOnTile(epsgCode, mapPerspective
                            , bitmapCanvas, amlGeometriesWithLabels, geometryCropContext);

                // Go-to objects are drawn last, so they are topmost, and this runs whether or not
                // a selection exists.
                notEmptyTile |= drawGoToVectorsOnTile(epsgCode, mapPerspective
                        , bitmapCanvas, geometryCropContext);

                // A last check so that cancelled work is never sliced into tiles.
                if (isCancelled()) {
                    throw new AMLTileRenderer.DoNotContinueException();
                }

                sliceMetaTile(metaTileUrl, tileBitmap, notEmptyTile);
            } catch (AMLTileRenderer.DoNotContinueException e) {
                Log.w(TAG, "Interrupted top level vector drawing");
            } catch (NumberFormatException e) {
                Log.e(TAG, "Could not calculate scale - invalid EPSG");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Could not calculate scale");
            }

            tempBitmapPool.pushBitmap(tileBitmap);
            removeTask(metaTileUrl);
        }

        /**
         * Treats the renderer's result as true when nothing was drawn, so it returns the negation.
         * The finally block cleans up the iterator even when DoNotContinueException escapes.
         */
        protected boolean drawFeaturedVectorsOnTile(int epsg, MapPerspective mapPerspective
                , Canvas bitmapCanvas
                , List<AMLGeometriesWithLabels> amlGeometriesWithLabels
                , GeometryCropContext geometryCropContext
        ) throws AMLTileRenderer.DoNotContinueException
        {
            DrawableGeometryIterator selectizedGeomsIterator = null;
            try {

                selectizedGeomsIterator = getFeaturedGeometries(epsg, mapPerspective.getMapExtent()
                        , geometryCropContext);
                return !tileRenderer.drawVectorsOnBitmap(FEATURED_VECTORS_MAP_LAYER_ID
                                , featuredStyleRules, amlGeometriesWithLabels
                                , selectizedGeomsIterator, bitmapCanvas, mapPerspective,this);

            } finally {
                if(selectizedGeomsIterator != null)
                    selectizedGeomsIterator.cleanup();
            }
        }

        /**
         * Draws each go-to iterator with the go-to rules and returns true if at least one drew
         * something. With no visible objects the list is empty, so it returns false and draws no
         * labels.
         */
        protected boolean drawGoToVectorsOnTile(int epsg, MapPerspective mapPerspective
                , Canvas bitmapCanvas, GeometryCropContext geometryCropContext
        ) throws AMLTileRenderer.DoNotContinueException
        {
            List<DrawableGeometryIterator> gotoGeoms = getGoToGeometries(epsg
                    , mapPerspective.getMapExtent(), geometryCropContext);
            // A separate label list keeps go-to labels apart from the layer labels so they can be
            // drawn with the go-to rules alone.
            List<AMLGeometriesWithLabels> labeledGeoms = new ArrayList<>();
            // stays true only while every iterator reports nothing drawn
            boolean allEmpty = true;

            for(DrawableGeometryIterator geoGeom : gotoGeoms) {
                try {
                    allEmpty &= tileRenderer.drawVectorsOnBitmap(
                            -1
                            , gotoStyleRules, labeledGeoms, geoGeom, bitmapCanvas, mapPerspective
                            , this);
                } finally {
                    // Cleanup runs per iterator even when drawing is interrupted, so no iterator
                    // from this list is left open.
                    if(geoGeom != null)
                        geoGeom.cleanup();
                }
            }

            if (!allEmpty) {
                //draw labels from goto drawings
                tileRenderer.drawLabelsOnCanvasWithSingleRulesSet(bitmapCanvas, mapPerspective
                        , labeledGeoms, gotoStyleRules);
            }

            return !allEmpty;
        }

        private DrawableGeometryIterator getFeaturedGeometries(int epsg, MapExtent mapExtent
                , GeometryCropContext geometryCropContext)
        {
            DrawableGeometryIterator selectizedGeomsIterator;
            RecordSelectionInfo recordSelectionInfo = selectionLayerManager.getSelectionInfo();
            // With no selection an empty iterator is returned, so the caller always receives a
            // non-null iterator it must clean up.
            if(recordSelectionInfo != null) {
                AMLDatabase amlDatabase = AMLDatabase.getInstance();
                selectizedGeomsIterator = amlDatabase.getGeometriesFromRecordSelection(recordSelectionInfo.referencedTable
                        , recordSelectionInfo.referencedColumn, recordSelectionInfo.referencedCrs
                        , recordSelectionInfo.selectionId, epsg, mapExtent
                        , geometryCropContext);
            } else {
                selectizedGeomsIterator = new EmptyDrawableGeometryIterator();
            }

            return selectizedGeomsIterator;
        }

        private List<DrawableGeometryIterator> getGoToGeometries(int epsg
                , MapExtent mapExtent, GeometryCropContext geometryCropContext)
        {
            // Skips the database query entirely when no go-to object is visible; the fresh empty
            // list makes the drawing loop do nothing.
            if(MLasGotoObjectsService.getInstance().getVisibleObjectsCount() > 0) {
                AMLDatabase amlDatabase = AMLDatabase.getInstance();
                return amlDatabase.getVisibleGoToGeometries(epsg, mapExtent, geometryCropContext);
            }

            return new ArrayList<>();
        }
    }
}
