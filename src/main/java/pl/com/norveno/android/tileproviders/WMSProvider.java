/*
 * Fetches tiles for WMS layers one tile at a time. A worker builds a GetMap request for the tile's
 * extent in the map's reference system, downloads the answer into a file, and stacks the layers
 * with their opacity onto one tile. With the persistent cache, each layer tile is looked up in
 * WMSDatabaseCache first, and a download is stored there before it is read back. With
 * temporaryCache, the file is decoded straight away and deleted. A download error draws the error
 * tile, a timeout leaves the layer out, and in offline mode only cached tiles are used.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Tiles of the visible WMS layers: each tile is a GetMap request for the tile's extent in the
 * map CRS, kept in the WMS file cache (or only for the session with a temporary cache).
 */
public class WMSProvider extends BaseTileProvider {

	private static final String TAG = WMSProvider.class.getSimpleName();
	public static final int IMAGE_DOWNLOAD_OK = 0;
	public static final int IMAGE_DOWNLOAD_TIMEOUT = 1;
	public static final int IMAGE_DOWNLOAD_ERROR = 2;
	/**
	 * Used for both the connect and the read timeout, 12 seconds each.
	 */
	private static final int TIMEOUT_MILLIS = 12 * 1000;

	/**
	 * Drawing order of the WMS layers; the constructor fills it only when temporaryCache is false.
	 */
	protected final List<MapLayer> visibleLayers = new ArrayList<MapLayer>();
	private final boolean temporaryCache;
	private final int epsg;

	public WMSProvider(Context context, MetaDatabaseHelper dbHelper, int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, MapViewSettings mapViewSettings,
			RejectedExecutionHandler handler, TileProviderCallbackHandler callbackHandler, int cacheSize,
			boolean temporaryCache) {
		super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler, mapViewSettings,
				callbackHandler, cacheSize);
		this.temporaryCache = temporaryCache;
		this.epsg = mapViewSettings.getMapReferenceSystem().getSRID();
		// With temporaryCache no layers are read here, so visibleLayers starts empty.
		if (!temporaryCache) {
			try {
				for (MapLayer mapLayer : QueryHelper.getVisibleMapLayersByType(dbHelper,
						AppProperties.getInstance().getSelectedMapId(), Layer.LayerType.WMS)) {
					// Loads each layer's WMS data, which the worker later casts to LayerWms.
					QueryHelper.getLayerData(dbHelper, mapLayer.getLayer());
					visibleLayers.add(mapLayer);
				}
			} catch (SQLException e) {
				throw new IllegalStateException("Cannot instantiate WMSProvider due to layer list error: " + e.getMessage());
			}
		}
	}

	protected static boolean shouldBeInstantiated(MetaDatabaseHelper dbHelper, int mapId) {
		try {
			// Needs at least one visible WMS layer and online layers that are not switched off.
			return !QueryHelper.getVisibleMapLayersByType(dbHelper, mapId, Layer.LayerType.WMS).isEmpty()
					&& !AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.DISABLED);
		} catch (SQLException e) {
			Log.e(tag, "Cannot check if WMSProvider is needed: " + e.getMessage());
			return false;
		}
	}

	@Override
	protected boolean addWorkerTask(TileUrl url) {
		if (isRecycled())
			return false;
		// A tile that is already queued starts no second worker.
		boolean start = putTaskIfNotInQueue(url);
		if (start)
			execute(new WorkerTask(url));
		return start;
	}

	@Override
	public String getProviderType() {
		return TAG;
	}

	@Override
	protected String getUrlMapType() {
		return "WMS";
	}

	private class WorkerTask implements Runnable {
		private final TileUrl tileUrl;

		WorkerTask(TileUrl tileUrl) {
			this.tileUrl = tileUrl;
		}

		@Override
		public void run() {
			if (isRecycled())
				return;
			// Two pooled bitmaps: result collects all layers, and layerTile is reused for each
			// layer in turn.
			Bitmap result = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
			Bitmap layerTile = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
			boolean drawn = false;
			try {
				MapExtent extent = mapViewSettings.calculateExtentOfTile(tileUrl);
				Canvas canvas = new Canvas(result);
				for (MapLayer mapLayer : visibleLayers) {
					// The finally block still returns both bitmaps and removes the task, but
					// nothing is cached or announced.
					if (isRecycled())
						return;
					LayerWms layer = (LayerWms) mapLayer.getLayer().getData();
					int layerId = mapLayer.getLayer().getId();
					WMSDatabaseCache cache = WMSDatabaseCache.getInstance();
					// Cleared so that no pixels of the previous layer remain in the shared bitmap.
					layerTile.eraseColor(0);
					// With temporaryCache the database is never consulted, so every layer is
					// downloaded unless the provider is offline.
					Bitmap cached = temporaryCache ? null : cache.getTileFromDB(tileUrl, layerId, epsg, layerTile);
					// Offline, a layer missing from the cache is left out of the tile.
					if (cached == null && !isOfflineMode()) {
						File file = cache.getTempCacheFile(layerId, epsg, tileUrl);
						int status = downloadGetMap(prepareGetMapUrl(layer, extent, tileSize, tileSize, epsg),
								layer.getWmsServer(), file);
						if (status == IMAGE_DOWNLOAD_OK) {
							// The downloaded file is handed to the cache and then read back from
							// it.
							if (!temporaryCache)
								cache.setTempCacheFilePersistent(layerId, epsg, tileUrl, file);
							File stored = temporaryCache ? file : null;
							cached = temporaryCache ? decodeInto(stored, layerTile)
									: cache.getTileFromDB(tileUrl, layerId, epsg, layerTile);
						} else if (status == IMAGE_DOWNLOAD_ERROR) {
							ErrorTileGenerator.drawErrorTile(appContext, layerTile);
							cached = layerTile;
						}
					}
					if (cached != null) {
						Paint paint = new Paint();
						paint.setAlpha(convertAlphaValue(mapLayer.getOpacity()));
						canvas.drawBitmap(cached, 0, 0, paint);
						drawn = true;
					}
				}
				// A tile where no layer drew is stored as an empty tile rather than left missing.
				if (drawn)
					putBitmapInCache(tileUrl, result);
				else
					putEmptyTileInCache(tileUrl);
				sendCallbackUrlMessage(tileUrl);
			} finally {
				// Runs on every path, including the early return, so both bitmaps go back to the
				// pool and the url is freed for a later request.
				TemporaryBitmapPool.getInstance().pushBitmap(result);
				TemporaryBitmapPool.getInstance().pushBitmap(layerTile);
				removeTask(tileUrl);
			}
		}
	}

	private static Bitmap decodeInto(File file, Bitmap out) {
		Bitmap tile = BitmapFactory.decodeFile(file.getAbsolutePath());
		// The file is deleted whether or not it decodes.
		file.delete();
		if (tile == null)
			return null;
		// Scales the decoded image to fill out, whatever size the server returned.
		new Canvas(out).drawBitmap(tile, null, new android.graphics.Rect(0, 0, out.getWidth(), out.getHeight()), null);
		tile.recycle();
		return out;
	}

	/**
	 * @return the GetMap request of the layer for the extent (map CRS srid) as a PNG of the size
	 */
	public static String prepareGetMapUrl(LayerWms layer, MapExtent extent, int width, int height, int srid) {
		WmsServer server = layer.getWmsServer();
		// An unset or empty version means 1.1.1; only versions starting with 1.3 use CRS= and the
		// 1.3 axis rule.
		String version = server.getVersion() == null || server.getVersion().isEmpty() ? "1.1.1" : server.getVersion();
		boolean v130 = version.startsWith("1.3");
		// WMS 1.3.0 uses the CRS axis order: latitude first for geographic systems
		boolean swapAxes = server.isAxisRevert() || (v130 && srid == MapReferenceSystem.EPSG_4326);
		// The swapped order is minY,minX,maxY,maxX: an extent with x 10..11 and y 50..51 becomes
		// 50,10,51,11.
		String bbox = swapAxes
				? num(extent.getMinY()) + "," + num(extent.getMinX()) + "," + num(extent.getMaxY()) + "," + num(extent.getMaxX())
				: num(extent.getMinX()) + "," + num(extent.getMinY()) + "," + num(extent.getMaxX()) + "," + num(extent.getMaxY());
		String base = server.getUrl();
		StringBuilder sb = new StringBuilder(base);
		// Joins the parameters onto the server url: a url without '?' gets '?', one ending in '?'
		// or '&' gets nothing, and any other url with a query gets '&'.
		sb.append(base.contains("?") ? (base.endsWith("?") || base.endsWith("&") ? "" : "&") : "?");
		sb.append("SERVICE=WMS&REQUEST=GetMap&VERSION=").append(enc(version));
		sb.append("&LAYERS=").append(enc(layer.getLayerList() == null ? "" : layer.getLayerList()));
		sb.append("&STYLES=").append(enc(layer.getStyleList() == null ? "" : layer.getStyleList()));
		sb.append(v130 ? "&CRS=" : "&SRS=").append(enc("EPSG:" + srid));
		// Left unencoded because num yields only digits, '-' and '.', and the commas are literal
		// separators.
		sb.append("&BBOX=").append(bbox);
		sb.append("&WIDTH=").append(width).append("&HEIGHT=").append(height);
		// Always PNG with transparency, so the layers can be stacked on one tile.
		sb.append("&FORMAT=").append(enc("image/png")).append("&TRANSPARENT=TRUE");
		return sb.toString();
	}

	/**
	 * Downloads a GetMap answer into the file; an answer that is not an image is an error.
	 */
	public static int downloadGetMap(String url, WmsServer server, File target) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Basic authentication sends user:password as UTF-8 bytes in Base64 without line
			// breaks.
			if (server != null && server.hasBasicAutorization()) {
				String credentials = server.getUser() + ":" + server.getPassword();
				connection.setRequestProperty("Authorization", "Basic "
						+ Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			}
			// Any status other than 200 counts as an error.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return IMAGE_DOWNLOAD_ERROR;
			String type = connection.getContentType();
			// A 200 answer can still carry a non-image body, which counts as an error; a missing
			// content type is let through.
			if (type != null && !type.toLowerCase(Locale.ENGLISH).startsWith("image/"))
				return IMAGE_DOWNLOAD_ERROR;
			target.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				int n;
				// Copies in 8 KB chunks until read reports no more bytes; both streams are closed
				// by try-with-resources.
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			}
			return IMAGE_DOWNLOAD_OK;
		} catch (SocketTimeoutException e) {
			return IMAGE_DOWNLOAD_TIMEOUT;
		} catch (IOException e) {
			Log.e(TAG, "GetMap failed: " + e.getMessage());
			return IMAGE_DOWNLOAD_ERROR;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static String num(double v) {
		// Formats with eight decimals and a dot, then drops trailing zeros and a bare dot: 12.5
		// gives 12.5 and 100.0 gives 100.
		return String.format(Locale.ENGLISH, "%.8f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	private static String enc(String s) {
		try {
			// UnsupportedEncodingException is an IOException; in that case the text goes in
			// unencoded.
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			return s;
		}
	}
}
