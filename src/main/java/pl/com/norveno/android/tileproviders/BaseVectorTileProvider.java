/*
 * Renders vector map layers onto one large meta-tile bitmap and cuts it into map tiles. A
 * subclass's worker task calls drawGeometriesOnTile for each layer, with one shared canvas and one
 * shared label list, and then calls sliceMetaTile. sliceMetaTile writes every tile of the
 * meta-tile into the provider cache and announces each one. The style rules come from styleHolder,
 * which a subclass must set before any task runs, and all tasks of a provider share one
 * AMLTileRenderer.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.amldata.DrawableGeometryIterator;
import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.sld.Rule;

/**
 * Provider drawing vector layers of the vector database with their SLD styles. Workers render a
 * whole meta-tile and slice it into tiles.
 */
public abstract class BaseVectorTileProvider extends BaseTileProvider {


	/**
	 * Not final and not assigned here; the subclass constructor must set it before the first task
	 * runs, because drawGeometriesOnTile reads it directly.
	 */
	protected MapLayerStyleHolder styleHolder;
	protected final TemporaryBitmapPool tempBitmapPool;
	/**
	 * Tiles per side of a meta-tile, so one meta-tile covers metaTileSize × metaTileSize tiles.
	 */
	protected final int metaTileSize;
	protected final MapReferenceSystem mapRefSys;
	protected final float xdpi;
	protected final AMLTileRenderer tileRenderer = new AMLTileRenderer();

	public BaseVectorTileProvider(Context context, int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler,
			MapViewSettings mapViewSettings, TileProviderCallbackHandler callbackHandler, int cacheSize) {
		super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler, mapViewSettings,
				callbackHandler, cacheSize);
		this.tempBitmapPool = TemporaryBitmapPool.getInstance();
		this.metaTileSize = mapViewSettings.metaTileSize;
		this.mapRefSys = mapViewSettings.getMapReferenceSystem();
		this.xdpi = mapViewSettings.xdpi;
	}

	protected abstract List<MapLayer> getMapLayers();

	protected abstract boolean hasDBCache();

	/**
	 * Cuts the rendered meta-tile into tiles and caches them (empty tiles when nothing was
	 * drawn).
	 */
	protected void sliceMetaTile(TileUrl metaTileUrl, Bitmap metaTile, boolean notEmpty) {
		if (isRecycled())
			return;
		// One tile-sized bitmap serves every slice in turn and goes back to the pool at the end;
		// an empty meta-tile takes no bitmap at all.
		Bitmap part = notEmpty ? tempBitmapPool.pullOrCreateBitmap(tileSize, tileSize) : null;
		for (int tx = 0; tx < metaTileSize; tx++) {
			for (int ty = 0; ty < metaTileSize; ty++) {
				TileUrl tile = mapViewSettings.calculateTileUrlFromMetaTile(metaTileUrl, tx, ty);
				if (notEmpty) {
					// Cleared before each slice because the previous slice's pixels are still in
					// part.
					part.eraseColor(Color.TRANSPARENT);
					// Shifting the meta-tile left and up by the slice offset puts that slice at
					// the origin. With tileSize 256, tx 1 and ty 2, the meta-tile is drawn at
					// (-256, -512), so its pixels 256..511 across and 512..767 down fill part.
					new Canvas(part).drawBitmap(metaTile, -tx * tileSize, -ty * tileSize, null);
					putBitmapInCache(tile, part);
				} else {
					putEmptyTileInCache(tile);
				}
				// Each tile is announced on its own, whether it got pixels or an empty entry.
				sendCallbackUrlMessage(tile);
			}
		}
		if (part != null)
			tempBitmapPool.pushBitmap(part);
	}

	/**
	 * Work on one meta-tile; cancelled when the provider is recycled or its thread interrupted.
	 */
	public abstract class VectorWorkerTask implements Runnable {

		protected final TileUrl metaTileUrl;

		public VectorWorkerTask(TileUrl metaTileUrl) {
			this.metaTileUrl = metaTileUrl;
		}

		public boolean isCancelled() {
			// isInterrupted reads the flag without clearing it, so later checks in the same task
			// see it too.
			return isRecycled() || Thread.currentThread().isInterrupted();
		}

		/**
		 * Draws one vector layer with its style on the meta-tile.
		 *
		 * @return true when something was drawn
		 */
		protected boolean drawGeometriesOnTile(int scale, int scaleIndex, MapLayer mapLayer, int epsg, Canvas canvas,
				MapPerspective mapPerspective, List<AMLGeometriesWithLabels> labels,
				GeometryCropContext geometryCropContext) throws AMLTileRenderer.DoNotContinueException {
			// Layers without loaded vector data add nothing and count as not drawn.
			if (mapLayer.getLayer() == null || !(mapLayer.getLayer().getData() instanceof LayerVector))
				return false;
			LayerVector layerVector = (LayerVector) mapLayer.getLayer().getData();
			List<Rule> rules = styleHolder.getStyleRulesForLayer(mapLayer.getId());
			DrawableGeometryIterator iterator = tileRenderer.getGeometriesToDraw(scale, epsg,
					mapPerspective, rules, layerVector.getDataTableName(), layerVector, tileSize, geometryCropContext);
			try {
				// The renderer's answer is negated: true from drawVectorsOnBitmap means nothing
				// was drawn, which becomes false here.
				return !tileRenderer.drawVectorsOnBitmap(mapLayer.getId(), rules, labels, iterator, canvas,
						mapPerspective, this);
			} finally {
				// Runs even when the renderer throws DoNotContinueException on cancellation, so
				// the iterator is cleaned up on every path.
				iterator.cleanup();
			}
		}
	}
}
