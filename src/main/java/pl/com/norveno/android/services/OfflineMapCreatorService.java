/*
 * Runs as an Android IntentService that downloads map tiles for an area and a range of scales so
 * the map can be used offline. It can also pack the tiles into a new GeoPackage file and register
 * that file as a raster layer of the current map. Each request is an intent carrying a WKT
 * geometry, a map extent and start and end scale indices. The handler walks the scales upward and,
 * for each visible TMS, WMS or WMTS layer, queues one worker per tile on a fixed thread pool, then
 * waits on a latch before copying the cached tiles into the GeoPackage. A static flag shared with
 * the workers marks the run as active and lets stopCreatingMap cancel it; progress and the result
 * go out as local broadcasts.
 */
package pl.com.norveno.android.services;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.loopj.android.http.SyncHttpClient;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pl.com.norveno.android.amldata.GeoPackageDatabase;
import pl.com.norveno.android.amldata.geopackage.GeoPackageType;
import pl.com.norveno.android.amldata.geopackage.creator.GeoPackageCreator;
import pl.com.norveno.android.amldata.geopackage.model.GpkgContents;
import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;
import pl.com.norveno.android.exceptions.gpkg.GpkgCreatorException;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.commons.util.NotificationChannels;
import pl.com.norveno.android.libs.commons.util.NotificationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

public class OfflineMapCreatorService extends IntentService {
	public static final String CREATE_OFFLINE_MAP_ACTION = "map:createOfflineMap";

	public static final String GEOMETRY_PARAM = "geometyParameter";
	public static final String GEOMETRY_EPSG_PARAM = "geometryEPSG";
	public static final String INIT_SCALE_PARAM = "initScale";
	public static final String END_SCALE_PARAM = "endScale";
	public static final String GEOPACKAGE_PARAM = "geopackage";
	public static final String CREATED_SUCCESSFULLY_PARAM = "createdSuccessfully";
	/**
	 * Shares the key "endScale" with END_SCALE_PARAM, so receivers read the same extra name in
	 * requests and progress broadcasts.
	 */
	public static final String PROGRESS_END_SCALE_PARAM = "endScale";
	public static final String PROGRESS_CURRENT_SCALE_PARAM = "currentScale";
	private static final String GEOPACKAGE_NAME = "Offline_Map_";
	private static final String GEOPACKAGE_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String GEOPACKAGE_NAME_EXTENTION = ".gpkg";
	/**
	 * Sets both the core and maximum size of the download pool, so one thread per processor.
	 */
	private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
	private static final String TAG = OfflineMapCreatorService.class.getSimpleName();
	/**
	 * Static so the static stopCreatingMap and isCurrentlyRunning can reach it; the same instance
	 * is handed to every worker, which lets them see a cancellation too.
	 */
	private static AtomicBoolean DOING_WORK = new AtomicBoolean();
	/**
	 * One HTTP client instance is passed to every download worker of every request.
	 */
	private static SyncHttpClient client = new SyncHttpClient();

	/**
	 * Handed to the workers and cleared by any failed step; its value at the end becomes the
	 * success flag of the finish broadcast.
	 */
	private AtomicBoolean allTilesDownloadedOk = new AtomicBoolean(true);
	private MetaDatabaseHelper metaDatabaseHelper;
	private AtomicLong currentTileNo = new AtomicLong(0);
	/**
	 * Shared with the workers and reset to zero at the start of each scale.
	 */
	private AtomicLong currentTilePerScaleNo = new AtomicLong(0);

	public OfflineMapCreatorService() {
		super(TAG);
	}


	/**
	 * Acquired lazily and kept until onDestroy releases it, so all database access in a request
	 * goes through the same helper.
	 */
	private MetaDatabaseHelper getHelper() {
		if (metaDatabaseHelper == null) {
			metaDatabaseHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
		}
		return metaDatabaseHelper;
	}

	@Override
	public void onDestroy() {
		// The release happens only when getHelper has acquired the helper, which keeps one release
		// per acquire.
		if (metaDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			metaDatabaseHelper = null;
			NotificationHelper.deleteNotification(this, NotificationChannels.OFFLINE_MAP_DOWNLOAD_CHANNEL);
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// From Android O on, the service must be in the foreground, with a notification on a
		// registered channel: the helper registers the channel first. The channel ID doubles as
		// the notification ID.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationHelper.createNotification(this, NotificationChannels.OFFLINE_MAP_DOWNLOAD_CHANNEL, R.string.offline_map_downloading, R.string.offline_map_downloading, null, R.drawable.ic_launcher);
			startForeground(NotificationChannels.OFFLINE_MAP_DOWNLOAD_CHANNEL.getChannelID(), new Notification.Builder(this, NotificationChannels.OFFLINE_MAP_DOWNLOAD_CHANNEL.toString())
					.setContentTitle(getString(R.string.offline_map_downloading)).setContentText(getString(R.string.offline_map_downloading)).setSmallIcon(R.drawable.ic_launcher).build());
		}
	}

	/**
	 * Returns maximum zoom for WMS layers
	 *
	 * Note: Currently fixed as a maximum of defined levels of detail for current MapReferenceSystem.
	 *
	 * @param mapReferenceSystem Current MapReferenceSystem
	 * @return the MaxScaleIndex
	 */
	private int getMaxWmsZoomLevel(MapReferenceSystem mapReferenceSystem) {
		return mapReferenceSystem.getMaxScaleIndex();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (CREATE_OFFLINE_MAP_ACTION.equals(intent.getAction())) {
			// Both the WKT geometry and the parcelable "mapExtent" are required; the two scale
			// extras silently default to 0 when absent.
			if (intent.hasExtra(GEOMETRY_PARAM) && intent.hasExtra("mapExtent")) {
				DOING_WORK.set(true);
				currentTileNo.set(0);
				allTilesDownloadedOk.set(true);
				MapViewSettings mapViewSettings = MapComponent.getInstance().getMapViewSettings();
				MapReferenceSystem mapReferenceSystem = mapViewSettings.getMapReferenceSystem();
				GeoPackageCreator geoPackageCreator = null;
				File geopackageFile = null;
				int initScale = intent.getIntExtra(INIT_SCALE_PARAM, 0);
				int endScale = intent.getIntExtra(END_SCALE_PARAM, 0);
				// Sent once before any work starts, carrying the start and end scale.
				publishTileCountingProgress(initScale, endScale);
				boolean isGeopackageRequested = intent.getBooleanExtra(GEOPACKAGE_PARAM, false);

				MapExtent extent = intent.getParcelableExtra("mapExtent");

				// Computed once from the requested extent at initScale and reused by every putTile
				// call, whatever scale the tile belongs to.
				MapExtent tilesOutlineExtent = mapViewSettings.calculateTilesOutlineExtent(extent, initScale, mapViewSettings.tileSize * 2);
				// Without an explicit EPSG extra, the geometry is taken to be in the map CRS
				// currently selected in the app properties.
				int geometryEPSG = intent.getIntExtra(GEOMETRY_EPSG_PARAM, AppProperties.getInstance().getSelectedMapCrs());

				ExecutorService threadPool = null;
				try {
					Geometry geometry = new WKTReader().read(intent.getStringExtra(GEOMETRY_PARAM));
					// The layer list is read once, so layers made visible or hidden during the run
					// do not change what is downloaded.
					List<MapLayer> visibleLayers = QueryHelper.getVisibleNonVectorNonRasterLayers(getHelper());

					// The queue is unbounded, so execute never rejects: tiles beyond the thread
					// count wait in the queue.
					threadPool = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES,
							1L, TimeUnit.SECONDS,
							new LinkedBlockingQueue<Runnable>());

					// Indexed relative to initScale below, so with initScale 10 the resolution for
					// scale 12 is entry 2.
					double[] scalesResolutions = mapViewSettings.getMapSystem().getLinearScaleResolutions(initScale);

					if (isGeopackageRequested) {
						// Locale.ENGLISH keeps the digits of the timestamp locale-independent; the
						// timestamp makes each file name distinct per second.
						String date = new SimpleDateFormat(GEOPACKAGE_DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date());
						File dbCacheFile = new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName());
						String dbFileName = GEOPACKAGE_NAME + date + GEOPACKAGE_NAME_EXTENTION;
						geopackageFile = new File(dbCacheFile, dbFileName);
						// A file left with the same name is removed so the creator starts from an
						// empty file.
						if (geopackageFile.exists())
							geopackageFile.delete();
						geopackageFile.createNewFile();

						geoPackageCreator = new GeoPackageCreator(this, geopackageFile, GeoPackageType.RASTER, 2);
						geoPackageCreator.createEmptyGeoPackage();
					}

					// The loop runs up to the reference system's last scale, not to endScale; each
					// layer branch skips scales above endScale. With initScale 10, endScale 12 and
					// a maximum of 18, scales 13 to 18 only broadcast progress and check for
					// cancellation.
					for (int currScale = initScale; currScale <= mapReferenceSystem.getMaxScaleIndex(); currScale++) {
						publishScaleProgress(currScale, endScale);
						currentTilePerScaleNo.set(0);
						for (MapLayer layer : visibleLayers) {
							// Cancellation is checked before each layer, so a stop request takes
							// effect after the current layer's tiles finish. The early return
							// still runs the finally block but skips the finish broadcast.
							if (!DOING_WORK.get()) {
								Log.d(TAG, "Dropping work!");
								threadPool.shutdownNow();
								return;
							}
							// errors of a single layer do not stop the remaining layers
							try {
								// Types are compared as strings; a layer of any other type matches
								// no branch and is skipped.
								if (Layer.LayerType.TMS.toString().equals(layer.getLayer().getType())) {
									// Loads the layer's type-specific data, which the cast on the
									// next line depends on.
									QueryHelper.getLayerData(getHelper(), layer.getLayer());
									LayerTms tms = (LayerTms) layer.getLayer().getData();

									// do not include layers for scale above max defined by layer
									if (currScale > tms.getZoomMax() || currScale > endScale) continue;

									// TMS tiles are chosen from the extent alone, while the WMS
									// and WMTS branches also clip by the geometry and convert
									// between CRSs.
									List<TileUrl> tileUrls = mapViewSettings.calculateTileUrlsForExtentAndScale(extent, currScale);
									if (tileUrls.isEmpty()) continue;
									// The latch is sized to the tile count, so await returns only
									// after the workers have counted it down that many times. The
									// cached tiles are complete before being copied.
									CountDownLatch countDownLatch = new CountDownLatch(tileUrls.size());
									for (final TileUrl tileUrl : tileUrls) {
										threadPool.execute(
												new DownloadTMSWorker(this,
														client,
														DOING_WORK,
														allTilesDownloadedOk,
														currentTilePerScaleNo,
														layer.getLayer().getId(),
														tms,
														tileUrl,
														mapViewSettings,
														countDownLatch));
									}
									try {
										countDownLatch.await();
										//save cache to geopackage
										if (isGeopackageRequested) {
											for (TileUrl tileUrl : tileUrls) {
												// Each tile is read back from the WMS database cache
												// and written at tileSize * 2 pixels, 512 for a
												// tileSize of 256, matching the size the tiles were
												// requested with.
												geoPackageCreator.putTile(layer.getName(), tileUrl, mapViewSettings.tileSize * 2, WMSDatabaseCache.getBlobFileFromDB(tileUrl, layer.getLayer().getId(), tms.getCrs(), false), tilesOutlineExtent, currScale, initScale, tms.getCrs());
											}
										}
									} catch (InterruptedException e) {
										Log.e(TAG, "Error while waiting for " + layer.getName() + " to download");
										// An interrupted wait marks the run as failed but moves on
										// to the next layer.
										allTilesDownloadedOk.set(false);
									}
								} else if (Layer.LayerType.WMS.toString().equals(layer.getLayer().getType())) {
									// do not include scales above the maximum WMS zoom level
									int maxZoom = getMaxWmsZoomLevel(mapReferenceSystem);
									if (currScale > maxZoom || currScale > endScale) continue;

									QueryHelper.getLayerData(getHelper(), layer.getLayer());
									LayerWms wms = (LayerWms) layer.getLayer().getData();
									// Meta-tile URLs take the geometry CRS and the map CRS, plus
									// the GeoPackage flag and initScale.
									List<TileUrl> tileUrls = mapViewSettings.calculateMetaTileUrlsForExtentAndScale(geometry, geometryEPSG, layer.getMap().getCrs(), extent, currScale, mapViewSettings.tileSize * 2, isGeopackageRequested, initScale);
									if (tileUrls.isEmpty()) continue;
									CountDownLatch countDownLatch = new CountDownLatch(tileUrls.size());
									for (final TileUrl tileUrl : tileUrls) {
										double resolution = scalesResolutions[currScale - initScale];
										threadPool.execute(
												new DownloadWMSWorker(this,
														client,
														DOING_WORK,
														allTilesDownloadedOk,
														currentTilePerScaleNo,
														layer.getLayer().getId(),
														isGeopackageRequested,
														wms,
														tileUrl,
														mapViewSettings,
														resolution,
														countDownLatch));
									}
									try {
										countDownLatch.await();
										//save cache to geopackage
										if (isGeopackageRequested) {
											for (TileUrl url : tileUrls) {
												// Unlike the TMS and WMTS branches, the cache lookup
												// here is passed the GeoPackage flag, so WMS tiles
												// are read from the store chosen by that flag.
												geoPackageCreator.putTile(layer.getName(), url, mapViewSettings.tileSize * 2, WMSDatabaseCache.getBlobFileFromDB(url, layer.getLayer().getId(), wms.getCrs(), isGeopackageRequested), tilesOutlineExtent, currScale, initScale, wms.getCrs());
											}
										}
									} catch (InterruptedException e) {
										Log.e(TAG, "Error while waiting for " + layer.getName() + " to download");
										allTilesDownloadedOk.set(false);
									}
								} else if (Layer.LayerType.WMTS.toString().equals(layer.getLayer().getType())) {
									QueryHelper.getLayerData(getHelper(), layer.getLayer());
									LayerWmts wmts = (LayerWmts) layer.getLayer().getData();
									int maxZoom = wmts.getZoomMax();
									if (currScale > maxZoom || currScale > endScale) continue;
									// Here the URL computation and the wait share one try, so an
									// interruption anywhere in it skips the GeoPackage copy for
									// this layer.
									try {
										List<TileUrl> urls = mapViewSettings.calculateMetaTileUrlsForExtentAndScale(geometry, geometryEPSG, layer.getMap().getCrs(), extent, currScale, mapViewSettings.tileSize * 2, isGeopackageRequested, initScale);
										if (urls.isEmpty()) continue;
										CountDownLatch countDownLatch = new CountDownLatch(urls.size());
										for (final TileUrl tileUrl : urls) {
											threadPool.execute(
													new DownloadWMTSWorker(this,
															client,
															DOING_WORK,
															allTilesDownloadedOk,
															currentTilePerScaleNo,
															layer.getLayer().getId(),
															wmts,
															tileUrl,
															mapViewSettings,
															countDownLatch));
										}
										countDownLatch.await();
										if (isGeopackageRequested) {
											for (TileUrl tileUrl : urls) {
												geoPackageCreator.putTile(layer.getName(), tileUrl, mapViewSettings.tileSize * 2, WMSDatabaseCache.getBlobFileFromDB(tileUrl, layer.getLayer().getId(), wmts.getCrs(), false), tilesOutlineExtent, currScale, initScale, wmts.getCrs());
											}
										}
									} catch (InterruptedException ie) {
										Log.e(TAG, "Error while waiting for " + layer.getName() + " to download");
										allTilesDownloadedOk.set(false);
									}
								}
							} catch (GpkgContentInvalidException e) {
								// Failures while writing a layer's tiles are recorded in the
								// success flag and the loop continues with the next layer.
								e.printStackTrace();
								allTilesDownloadedOk.set(false);
							} catch (IOException e) {
								e.printStackTrace();
								allTilesDownloadedOk.set(false);
							}
						}
					}
					threadPool.shutdownNow();
					// No finish broadcast is sent when the run was cancelled, since the flag is
					// then already false.
					if (DOING_WORK.get()) publishFinish(allTilesDownloadedOk.get());


				} catch (SQLException e) {
					Log.e(TAG, "Error retrieving layers to download");
					publishFinish(false);
				} catch (ParseException e) {
					Log.e(TAG, "Error while reading geometry");
					publishFinish(false);
				} catch (GpkgCreatorException e) {
					e.printStackTrace();
					publishFinish(false);
				} catch (IOException e) {
					e.printStackTrace();
					publishFinish(false);
				} finally {
					// Also covers the early return and the exception paths, which skip the
					// shutdown after the loop.
					if (threadPool != null) threadPool.shutdownNow();
          // Runs after success, failure and cancellation alike, so a partly filled GeoPackage is
          // still closed, registered as a layer under its file name without ".gpkg", and the
          // geopackage cache directory is removed.
          if (isGeopackageRequested && geoPackageCreator != null) {
            geoPackageCreator.closeDb();
            registerLayer(geopackageFile.getAbsolutePath(),
                    geopackageFile.getName().substring(0, geopackageFile.getName().length() - GEOPACKAGE_NAME_EXTENTION.length()),
                    AppProperties.getInstance().getSelectedMapCrs());
            deleteGeopackageDirectory();
          }
				}

				// Reached only when the handler falls through; after a cancellation the flag is
				// already false.
				DOING_WORK.set(false);
			} else {
				Log.w(TAG, "Requred params missing, ignoring");
			}
		} else {
			Log.w(TAG, "Invalid intent action, ignoring");
		}

	}

	private void deleteGeopackageDirectory() {
		File dirFile = new File(WMSDatabaseCache.getGeoPackageCacheDirPath());
		deleteRecursive(dirFile);
	}

	/**
	 * Children are deleted before their directory, since File.delete fails on a directory that is
	 * not empty.
	 */
	void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}

	/**
	 * Opens the GeoPackage file, finds or creates its GeoPackage record, then creates a raster
	 * layer and a map layer in the current map for each contents table it lists.
	 */
	public void registerLayer(String absoluteFilePath, String layerName, int crs) {
		GeoPackageDatabase gpkgDb = new GeoPackageDatabase();
		gpkgDb.openDb(absoluteFilePath);
		try {
			File file = new File(absoluteFilePath);
			// A file inside the current project folder is stored by bare name, so the same file is
			// matched whether given by full path or name; the comparison ignores case.
			if (file.getParentFile().getAbsolutePath().equalsIgnoreCase(new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName()).getAbsolutePath())) {
				absoluteFilePath = new File(absoluteFilePath).getName();
			}
			// Looks up an existing record by stored name first, so registering the same file again
			// reuses one GeoPackage row.
			GeoPackage geoPackage = getHelper().getDaoFor(GeoPackage.class).queryBuilder().selectColumns("id").where().eq("db_name", absoluteFilePath).queryForFirst();
			if (null == geoPackage) {
				geoPackage = new GeoPackage();
				geoPackage.setDbName(absoluteFilePath);
				getHelper().getDaoFor(GeoPackage.class).create(geoPackage);
			}

			for (GpkgContents gpkgContent : gpkgDb.getAllContents()) {
				LayerRasterGeoPackage geoPackageLayer = new LayerRasterGeoPackage();
				geoPackageLayer.setCrs(crs);
				geoPackageLayer.setDataTableName(gpkgContent.tableName);
				geoPackageLayer.setDb(geoPackage);

				MapExtent mapExtent = gpkgDb.getLayerExtent(gpkgContent.tableName);
				// The extent read from the GeoPackage table is stored in serialized form on the
				// layer data.
				geoPackageLayer.setDataExtent(mapExtent.serialize());
				getHelper().getDaoFor(LayerRasterGeoPackage.class).create(geoPackageLayer);

				Layer layer = geoPackageLayer.createCorespondingLayer(getHelper(), gpkgContent.tableName);
				Map currentMap = QueryHelper.getCurrentMap(getHelper());
				MapLayer mapLayer = new MapLayer();
				mapLayer.setMap(currentMap);
				mapLayer.setName(layerName);
				mapLayer.setOpacity(100);
				// Prepares the current map's order keys for a GeoPackage raster layer before the
				// new layer takes order key 1.
				QueryHelper.prepareFirstOrderKey(getHelper(), currentMap.getId(), Layer.LayerType.GP_RASTER.toString());
				mapLayer.setOrderKey(1);
				mapLayer.setLayer(layer);
				getHelper().getDaoFor(MapLayer.class).create(mapLayer);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			Log.e(TAG, "Error while creating raster layer: " + e.getMessage());
		} finally {
			gpkgDb.closeDb();
		}
	}

	private void publishFinish(boolean downloadOk) {
		Intent intent = new Intent("map:offlineMapCreated");
		intent.putExtra(CREATED_SUCCESSFULLY_PARAM, downloadOk);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void publishScaleProgress(long currentScale, int endScale) {
		Intent intent = new Intent("map:offlineMapProgressScale");
		// The scale is put as a long, so receivers must read it with getLongExtra, while the end
		// scale is an int.
		intent.putExtra(PROGRESS_CURRENT_SCALE_PARAM, currentScale);
		intent.putExtra(PROGRESS_END_SCALE_PARAM, endScale);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

  private void publishTileCountingProgress(long currentScale, int endScale) {
    Intent intent = new Intent("map:offlineMapProgressCounting");
    intent.putExtra(PROGRESS_CURRENT_SCALE_PARAM, currentScale);
    intent.putExtra(PROGRESS_END_SCALE_PARAM, endScale);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

	/**
	 * Only clears the shared flag; the handler notices at its next per-layer check and sends no
	 * finish broadcast.
	 */
	public static void stopCreatingMap() {
		DOING_WORK.set(false);
	}

	/**
	 * True from the start of a valid request until it ends normally or stopCreatingMap is called.
	 */
	public static boolean isCurrentlyRunning() {
		return DOING_WORK.get();
	}
}
