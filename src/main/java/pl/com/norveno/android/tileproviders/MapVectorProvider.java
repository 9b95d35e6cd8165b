/*
 * Renders the visible vector layers of one map as meta-tiles. A requested tile is turned into its
 * meta-tile, and one task per meta-tile draws every layer and then the collected labels on a
 * single bitmap. BaseVectorTileProvider.sliceMetaTile then cuts that bitmap into cached tiles. The
 * layer list and the style rules are read once in the constructor, so layer changes need a new
 * provider, which MainTileProvider.layersUpdated creates.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.commons.MapPerspective;

/**
 * Draws the visible vector layers of the selected map (forest data, imported shapefiles) with their
 * styles; the measurement layers, selection and go-to objects go on top of them.
 */
public class MapVectorProvider extends BaseVectorTileProvider {

	public static final String TAG = MapVectorProvider.class.getSimpleName();

	private final List<MapLayer> mapLayers;

	private final int mapCrs;

	public MapVectorProvider(Context context, MetaDatabaseHelper metaDatabaseHelper, int corePoolSize,
			int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
			RejectedExecutionHandler handler, MapViewSettings mapViewSettings,
			TileProviderCallbackHandler responseHandler, int mapId, int mapCrs, int cacheSize) {
		super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler, mapViewSettings,
				responseHandler, cacheSize);
		this.mapCrs = mapCrs;
		try {
			mapLayers = QueryHelper.getVisibleMapLayersByType(metaDatabaseHelper, mapId, Layer.LayerType.VECTOR);
		} catch (SQLException e) {
			// A database error becomes an IllegalStateException, which
			// MainTileProvider.createProviders catches and logs.
			throw new IllegalStateException("Cannot read the map's vector layers: " + e.getMessage());
		}
		// Assigns the style holder that the base class's drawing needs, before any task can run.
		styleHolder = new MapLayerStyleHolder(context, metaDatabaseHelper, mapLayers, mapViewSettings.metrics);
	}

	protected static boolean shouldBeInstantiated(MetaDatabaseHelper metaDatabaseHelper, int mapId) {
		try {
			// Runs the same query as the constructor; a database error means no provider is made.
			return !QueryHelper.getVisibleMapLayersByType(metaDatabaseHelper, mapId, Layer.LayerType.VECTOR).isEmpty();
		} catch (SQLException e) {
			Log.e(TAG, "Cannot check the map's vector layers: " + e.getMessage());
			return false;
		}
	}

	@Override
	protected List<MapLayer> getMapLayers() {
		return mapLayers;
	}

	@Override
	protected String getUrlMapType() {
		return "AML";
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
		if (isRecycled())
			return false;
		// All tiles of one meta-tile map to the same meta-tile url, so putTaskIfNotInQueue lets
		// only the first request start a worker.
		url = mapViewSettings.calculateTileUrlOfMetaTile(url);
		boolean inserted = putTaskIfNotInQueue(url);
		if (inserted)
			execute(new MapVectorWorker(url));
		return inserted;
	}

	private class MapVectorWorker extends VectorWorkerTask {

		MapVectorWorker(TileUrl metaTileUrl) {
			super(metaTileUrl);
		}

		@Override
		public void run() {
			// Bitmap side in pixels: tileSize 256 and metaTileSize 4 give a 1024 × 1024 bitmap.
			int bitmapSize = tileSize * metaTileSize;
			MapExtent extent = mapViewSettings.calculateExtentOfMetaTile(metaTileUrl);
			Bitmap tileBitmap = tempBitmapPool.pullOrCreateBitmap(bitmapSize, bitmapSize);
			Canvas canvas = new Canvas(tileBitmap);
			MapPerspective perspective = new MapPerspective(extent, canvas.getWidth(), canvas.getHeight());
			GeometryCropContext cropContext = new GeometryCropContext(extent, mapRefSys);
			// Labels of all layers are gathered here and drawn after every layer, so they lie
			// above all geometry.
			List<AMLGeometriesWithLabels> labels = new ArrayList<>();
			try {
				boolean notEmpty = false;
				// One scale for the whole meta-tile, from its pixel width, the display density and
				// the extent; countScale can throw IllegalArgumentException, which is caught
				// below.
				int scale = (int) AMLTileRenderer.countScale(tileBitmap.getWidth(), xdpi, extent, mapRefSys);
				for (MapLayer mapLayer : mapLayers) {
					// Checked before each layer, so a recycled provider or an interrupted thread
					// stops between layers.
					if (isCancelled())
						throw new AMLTileRenderer.DoNotContinueException();
					// The non-short-circuit |= still draws every layer and remembers whether any
					// of them drew.
					notEmpty |= drawGeometriesOnTile(scale, mapViewSettings.getScaleIndex(), mapLayer, mapCrs,
							canvas, perspective, labels, cropContext);
				}
				if (notEmpty)
					tileRenderer.drawLabelsOnCanvas(canvas, perspective, labels, styleHolder);
				// A last check before slicing writes anything into the cache; when cancelled, no
				// tile of this meta-tile is stored.
				if (isCancelled())
					throw new AMLTileRenderer.DoNotContinueException();
				sliceMetaTile(metaTileUrl, tileBitmap, notEmpty);
			} catch (AMLTileRenderer.DoNotContinueException e) {
				Log.w(TAG, "Interrupted map vector drawing");
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Could not calculate scale");
			}
			tempBitmapPool.pushBitmap(tileBitmap);
			// Frees the meta-tile url so a later request can queue it again; the bitmap has
			// already gone back to the pool.
			removeTask(metaTileUrl);
		}
	}
}
