/*
 * Renders map tiles from the visible GeoPackage raster layers of the selected map. The constructor
 * loads those layers, hides and reports any whose database file is missing, and keeps the rest in
 * a copy-on-write list shared by all workers. addWorkerTask runs one GeoPackageWorkerTask per tile
 * that putTaskIfNotInQueue accepts. Each worker opens each layer's database and picks the tile
 * matrix whose pixel size is closest to the requested zoom's resolution. It then draws the
 * covering source tiles, scaled and offset, onto one bitmap, caches that bitmap or an empty tile,
 * sends the callback and removes the task.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.amldata.GeoPackageDatabase;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrix;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Tile provider for geopackage database
 * 
 */
public class GeoPackageProvider extends BaseTileProvider {

	/**
	 * Ratio of a source tile matrix's pixel size to the requested zoom's resolution, per axis.
	 */
	private static class RasterResizeFactor {
		public final double x;
		public final double y;

		public RasterResizeFactor(double x, double y) {
			this.x = x;
			this.y = y;
		}

	}

	/**
	 * Pixel width and height at which one source tile is drawn on the output tile.
	 */
	private class TileSize {
		public final int x;
		public final int y;

		public TileSize(int x, int y) {
			this.x = x;
			this.y = y;
		}

	}

	/**
	 * Asynchronous task performing loading one tile, draw it and put in tile lru cache
	 * 
	 */
	class GeoPackageWorkerTask implements Runnable {

		/**
		 * The divisor for the drawing scale; addWorkerTask always passes 256, while the output
		 * bitmap itself uses the provider's tileSize.
		 */
		private final int bmpSize;
		private final TileUrl requestedTileUrl;

		public GeoPackageWorkerTask(TileUrl requestedTileUrl, int tileSize) {
			this.requestedTileUrl = requestedTileUrl;
			this.bmpSize = tileSize;
		}

		/**
		 * Resolves the table name through the contents entry, then reads the tile; a null result
		 * is skipped by run.
		 */
		private Bitmap loadedFromDatabase(GeoPackageDatabase database, String tableName, TileUrl url) throws dorvoza.Exception {
			return database.getTile(database.getContents(tableName).tableName, url);
		}

		@Override
		public void run() {
      // A recycled provider returns at once, with no caching, no callback and no removeTask.
      if(isRecycled())
        return;

				MapExtent requestedTileExtent = mapViewSettings.calculateExtentOfTile(requestedTileUrl);

				int tilesDrawnCounter = 0;
				Paint bitmapPaint = new Paint();
        // Every intersecting layer draws onto this one bitmap in list order, so later layers are
        // painted over earlier ones.
        Bitmap bitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
        Canvas canvas = new Canvas(bitmap);

        // The copy-on-write iterator walks a snapshot, so removing a layer inside the loop does
        // not disturb it; the removal affects only later tasks.
        for (Iterator<MapLayer> layerIterator = visibleRasterLayers.iterator(); layerIterator.hasNext();) {
          MapLayer mapLayer = layerIterator.next();
          GeoPackageDatabase database = new GeoPackageDatabase();
          if (!((LayerRasterGeoPackage) mapLayer.getLayer().getData()).getDb().getDbFile().exists()) {
            Log.e(tag,
              "Cannot draw raster layer " + mapLayer.getName() + " because file " + ((LayerRasterGeoPackage) mapLayer.getLayer().getData()).getDb().getDbFile().getAbsolutePath() + " disappeared");
            // The layer is dropped before openDb, so this database was never opened and needs no
            // close.
            visibleRasterLayers.remove(mapLayer);
            continue;
          }
          database.openDb(((LayerRasterGeoPackage) mapLayer.getLayer().getData()).getDb().getDbFile().getAbsolutePath());
          String tableName = ((LayerRasterGeoPackage) mapLayer.getLayer().getData()).getDataTableName();

          try {
            if (!MapExtent.intersects(requestedTileExtent, database.getLayerExtent(tableName)))
              continue;
            // Counts layers whose extent intersects the tile, even if none of their source tiles
            // load; any nonzero count caches the bitmap.
            tilesDrawnCounter++;

            TileUrl[] newTilesUrl = transformTileUrl(database, tableName, requestedTileUrl);
            TileSize newTileSize = calcNewTileSize(database, tableName, newTilesUrl[0].getZoom(), requestedTileUrl.getZoom());

            int canvasSize = Math.max(tileSize, Math.max(newTileSize.x, newTileSize.y));

            for (TileUrl newTileUrl : newTilesUrl) {
              double currentScale = mapViewSettings.getMapReferenceSystem().getScaleResolution(requestedTileUrl.getZoom());
              PointF drawnTilePosition = calcDrawnTileCoords(requestedTileExtent, calcTileMapExtent(database, tableName, newTileUrl), currentScale);

              // Example: source pixel size 2 at a requested resolution of 1 gives a factor of 2,
              // so newTileSize is 512 for a 256 tileSize, and the scale is 512 / 256 = 2.
              float scaleX = (float) newTileSize.x / this.bmpSize;
              float scaleY = (float) newTileSize.y / this.bmpSize;

              Bitmap tile = loadedFromDatabase(database, tableName, newTileUrl);
              if (tile != null) {
                Matrix matrix = new Matrix();
                matrix.setScale(scaleX, scaleY);
                // The translation is applied after scaling, so the offset stays in output pixels
                // and is not itself scaled.
                matrix.postTranslate(drawnTilePosition.x, drawnTilePosition.y);
                bitmapPaint.setAlpha(BaseTileProvider.convertAlphaValue(mapLayer.getOpacity()));
                canvas.drawBitmap(tile, matrix, bitmapPaint);
              }
            }
          } catch (dorvoza.Exception e) {
            e.printStackTrace();
          } finally {
            // The database is opened per layer per tile and closed here even when dorvoza fails.
            database.closeDb();
          }
        }
        if (tilesDrawnCounter == 0) {
          putEmptyTileInCache(requestedTileUrl);
          // tile does not exist
        } else {
          putBitmapInCache(requestedTileUrl, bitmap);
          TemporaryBitmapPool.getInstance().pushBitmap(bitmap);
        }

			// These run in both branches, so the tile is no longer registered as pending once it
			// finishes.
			sendCallbackUrlMessage(requestedTileUrl);
			removeTask(requestedTileUrl);

		}

		/**
		 * Calculate drawn tile coordinates
     * @return tile coordinates in pixels, points to the top left corner of tile to draw
		 */
		public PointF calcDrawnTileCoords(MapExtent requestedTileExtent, MapExtent workingTileExtent, double currentScale) {
			// Offsets are map-unit differences divided by the units per pixel; y is measured down
			// from the top edge. Example: requested minX 1000, source minX 1256 and scale 2 give x
			// = 128.
			float tileX = (float) ((workingTileExtent.getMinX() - requestedTileExtent.getMinX()) / currentScale);
			float tileY = (float) ((requestedTileExtent.getMaxY() - workingTileExtent.getMaxY()) / currentScale);

			return new PointF(tileX, tileY);
		}

		private TileSize calcNewTileSize(GeoPackageDatabase database, String tableName, int workingTileZoom, int requestedZoom) {
			RasterResizeFactor sizeChangeFactor = calcResizeFactor(database, tableName, workingTileZoom, requestedZoom);
			// Rounds up, so 256 × 1.3 = 332.8 becomes 333.
			int currentWidth = (int) Math.ceil((double) tileSize * sizeChangeFactor.x);
			int currentHeight = (int) Math.ceil((double) tileSize * sizeChangeFactor.y);
			return new TileSize(currentWidth, currentHeight);
		}

		private RasterResizeFactor calcResizeFactor(GeoPackageDatabase database, String tableName, int workingTileZoom, int requestedZoom) {
			double requestedZoomResolution = mapViewSettings.getMapReferenceSystem().getScaleResolution(requestedZoom);
			double tileResolutionX = 0.0;
			double tileResolutionY = 0.0;
			// If no matrix has workingTileZoom, both resolutions stay 0 and the resize factor is
			// 0.
			for (GpkgTileMatrix tileMatrix : database.getTileMatrices(tableName)) {
				if (tileMatrix.zoomLevel.equals(workingTileZoom)) {
					tileResolutionX = tileMatrix.pixelXSize;
					tileResolutionY = tileMatrix.pixelYSize;
					break;
				}
			}

			// Multiplying and dividing by 100 cancel, so each factor is effectively pixel size
			// over requested resolution, e.g. 0.5 / 1 = 0.5.
			return new RasterResizeFactor(tileResolutionX * 100.0 / requestedZoomResolution / 100.0, tileResolutionY * 100.0 / requestedZoomResolution / 100.0);
		}

	}

	private final String TAG = GeoPackageProvider.class.getSimpleName();

	/**
	 * Shared by every worker thread and pruned by them when a file goes missing.
	 */
	private final List<MapLayer> visibleRasterLayers = new CopyOnWriteArrayList<MapLayer>();

	/**
	 * For each visible GP_RASTER layer of the selected map, this loads the layer data. A missing
	 * file sets the layer invisible, saves that and messages the user; otherwise the layer is
	 * kept. A SQLException is rethrown as IllegalStateException.
	 */
	protected GeoPackageProvider(Context context, MetaDatabaseHelper metaDatabaseHelper, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler, MapViewSettings mapViewSettings, TileProviderCallbackHandler callbackHandler, int tileSize) {
		super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler, mapViewSettings, callbackHandler, tileSize);
		try {
			for (MapLayer mapLayer : QueryHelper.getVisibleMapLayersByType(metaDatabaseHelper,
          AppProperties.getInstance().getSelectedMapId(), Layer.LayerType.GP_RASTER)) {
				QueryHelper.getLayerData(metaDatabaseHelper, mapLayer.getLayer());

				if (!((LayerRasterGeoPackage) mapLayer.getLayer().getData()).getDb().getDbFile().exists()) {
					mapLayer.setVisible(false);
					metaDatabaseHelper.getDaoFor(MapLayer.class).update(mapLayer);
					sendCallbackMessageWithPayload(TileProviderCallbackHandler.What.MESSAGE_FROM_PROVIDER_TO_USER, new TileProviderCallbackHandler.MessagePayload(R.string.raster_disappeared_gpkg, new Object[] {
							mapLayer.getName(), ((LayerRasterGeoPackage) mapLayer.getLayer().getData()).getDb().getDbFile().getAbsolutePath() }));
				} else {
					visibleRasterLayers.add(mapLayer);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot instantiate WMSProvider due to layer list error: " + e.getMessage());
		}
	}

	protected static boolean shouldBeInstantiated(MetaDatabaseHelper metaDatabaseHelper, int selectedMap) {
		try {
			// True when the map has at least one visible GP_RASTER layer; a query failure is
			// logged and treated as false.
			return !QueryHelper.getVisibleMapLayersByType(metaDatabaseHelper, selectedMap, Layer.LayerType.GP_RASTER).isEmpty();
		} catch (SQLException e) {
			Log.e(tag, "Cannot check if GeoPackageProvider is needed: " + e.getMessage());
			return false;
		}
	}

	@Override
	protected boolean addWorkerTask(TileUrl requestedTileWithZoom) {
    if(isRecycled())
      return false;

		// A worker is started only when putTaskIfNotInQueue returns true, and that result is
		// returned to the caller.
		boolean isInQueue = putTaskIfNotInQueue(requestedTileWithZoom);

		if (isInQueue)
			this.execute(new GeoPackageWorkerTask(requestedTileWithZoom, 256));

		return isInQueue;
	}

	private TileUrl[] transformTileUrl(GeoPackageDatabase db, String tableName, TileUrl requestedTileUrl) {
		GpkgTileMatrix nearestTileMatrix = getGpkgTileMatrix(db, tableName, requestedTileUrl);

		MapExtent origExtent = mapViewSettings.calculateExtentOfTile(requestedTileUrl);

		// Column and row indices of the source tiles under the requested extent, counted from the
		// tile matrix set's minX and maxY. For example, with a tile span of 256 units, minX 0 and a
		// requested x range of 300 to 700, columns 1 to 2 are chosen. Rows grow downward, so
		// startY (taken from minY) is the larger row and the loop runs from endY to startY.
		int startX = (int) ((origExtent.getMinX() - db.getTileMatrixSets(tableName).minX) / ((double) nearestTileMatrix.tileWidth * nearestTileMatrix.pixelXSize));
		int endX = (int) ((origExtent.getMaxX() - db.getTileMatrixSets(tableName).minX) / ((double) nearestTileMatrix.tileWidth * nearestTileMatrix.pixelXSize));
		int startY = (int) ((db.getTileMatrixSets(tableName).maxY - origExtent.getMinY()) / ((double) nearestTileMatrix.tileHeight * nearestTileMatrix.pixelYSize));
		int endY = (int) ((db.getTileMatrixSets(tableName).maxY - origExtent.getMaxY()) / ((double) nearestTileMatrix.tileHeight * nearestTileMatrix.pixelYSize));

		// Both ranges are inclusive, so columns 1 to 2 and rows 3 to 4 yield four tile urls.
		List<TileUrl> newRequestedTileUrls = new ArrayList<TileUrl>();
		for (int i = startX; i <= endX; i++) {
			for (int j = endY; j <= startY; j++) {
				newRequestedTileUrls.add(new TileUrl(nearestTileMatrix.zoomLevel, i, j));
			}
		}

		return newRequestedTileUrls.toArray(new TileUrl[] {});
	}

	private GpkgTileMatrix getGpkgTileMatrix(GeoPackageDatabase db, String tableName, TileUrl requestedTileUrl) {
		double requestedZoomResolution = mapViewSettings.getMapReferenceSystem().getScaleResolution(requestedTileUrl.getZoom());
		// The search is seeded with the first matrix's difference while the zoom starts at 0, and
		// only a strictly closer matrix updates the zoom. Example: pixel sizes 4, 2, 1 against a
		// resolution of 1.1 give differences 2.9, 0.9, 0.1, so the third matrix's zoom wins. An
		// empty matrix list makes next() throw.
		double minDiff = Math.abs(requestedZoomResolution - db.getTileMatrices(tableName).iterator().next().pixelXSize);
		int nearestWorkingTileZoom = 0;
		for (GpkgTileMatrix tileMatrix : db.getTileMatrices(tableName)) {
			if (minDiff > Math.abs(requestedZoomResolution - tileMatrix.pixelXSize)) {
				minDiff = Math.abs(requestedZoomResolution - tileMatrix.pixelXSize);
				nearestWorkingTileZoom = tileMatrix.zoomLevel;
			}
		}

		GpkgTileMatrix nearestTileMatrix = null;
		for (GpkgTileMatrix tileMatrix : db.getTileMatrices(tableName)) {
			if (tileMatrix.zoomLevel == nearestWorkingTileZoom) {
				nearestTileMatrix = tileMatrix;
				break;
			}
		}

		// When no matrix has the chosen zoom, the first listed matrix is used.
		if (nearestTileMatrix == null)
			nearestTileMatrix = db.getTileMatrices(tableName).get(0);

		return nearestTileMatrix;
	}

	public MapExtent calcTileMapExtent(GeoPackageDatabase db, String tableName, TileUrl requestedTileUrl) {
		MapExtent extent = null;
		for (GpkgTileMatrix tileMatrix : db.getTileMatrices(tableName)) {
			if (tileMatrix.zoomLevel.equals(requestedTileUrl.getZoom())) {
				// Columns extend right from the set's minX. Example: minX 0, pixel size 2, width
				// 256 and tileX 3 give minX 1536 and maxX 2048.
				double minX = requestedTileUrl.getTileX() == 0 ? db.getTileMatrixSets(tableName).minX : (db.getTileMatrixSets(tableName).minX + (double) requestedTileUrl.getTileX()
						* tileMatrix.pixelXSize * tileMatrix.tileWidth);
				double maxX = db.getTileMatrixSets(tableName).minX + (double) (requestedTileUrl.getTileX() + 1) * tileMatrix.pixelXSize * tileMatrix.tileWidth;
				// Rows extend down from the set's maxY, so the variable maxY holds the lower edge.
				// Example: set maxY 1000, pixel size 1, height 256 and tileY 1 give 488 and 744;
				// MapExtent receives the lower edge second and the upper edge fourth.
				double maxY = db.getTileMatrixSets(tableName).maxY - (double) (requestedTileUrl.getTileY() + 1) * tileMatrix.pixelYSize * tileMatrix.tileHeight;
				double minY = db.getTileMatrixSets(tableName).maxY - (double) requestedTileUrl.getTileY() * tileMatrix.pixelYSize * tileMatrix.tileHeight;
				extent = new MapExtent(minX, maxY, maxX, minY);
				break;
			}
		}

		// Thrown when the table has no tile matrix at the tile's zoom level.
		if (extent == null)
			throw new IllegalStateException();

		return extent;

	}

	@Override
	public String getProviderType() {
		return TAG;
	}

	@Override
	protected String getUrlMapType() {
		return "RASTER";
	}

}
