/*
 * Fetches the online map imagery needed for a print extent and returns, for each handled layer,
 * the tiles to draw. downloadOnlineTiles walks the active layers. For TMS (256-pixel) and WMTS
 * (512-pixel) layers it computes a tile grid with calculateTilesToDownload and hands one worker
 * per tile to a fixed thread pool. A WMS layer gets a single worker that requests one image the
 * size of the map frame. Each layer step blocks on a CountDownLatch until its workers count down,
 * so layers are fetched one after another. Layers of any other type are skipped, and the pool is
 * shut down at the end, so an instance serves one call.
 */
package pl.com.jaldetra.pdfprint.downloaders;

import android.content.Context;

import com.loopj.android.http.SyncHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.model.Item_;
import pl.com.norveno.android.services.DownloadTMSWorker;
import pl.com.norveno.android.services.DownloadWMSWorker;
import pl.com.norveno.android.services.DownloadWMTSWorker;

/**
 * Klasa funkcyjna, odpowiedzialna za pozyskanie kafelków map online
 */

public class OnlineTilesDownloader {

    /**
     * There is one thread per available processor and an unbounded queue, so execute does not
     * block. For example, with 4 cores, 4 workers run at once and the rest wait in the queue.
     */
    private ExecutorService executorService;

    /**
     * A single SyncHttpClient shared by all workers of this instance.
     */
    private SyncHttpClient httpClient;

    private Context context;

    public OnlineTilesDownloader(Context context) {
        this.context = context;
        int processors = Runtime.getRuntime().availableProcessors();
        executorService = new ThreadPoolExecutor(processors, processors, 1L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        httpClient = new SyncHttpClient();
    }

    public HashMap<MapLayer, List<TileUrl>> downloadOnlineTiles(Item_ mapContainer,
                                                                List<MapLayer> activeMapLayers,
                                                                MapExtent tileMapExtentG,
                                                                MapViewSettings mapViewSettings,
                                                                int scale,
                                                                MapReferenceSystem mapReferenceSystem
    ) throws InterruptedException {
        // A single flag, starting false, given to every worker created in this call, so they all
        // read and write the same value.
        AtomicBoolean atomicBoolean = new AtomicBoolean();

        // Keyed by layer. Layers of an unhandled type, and tile layers whose grid is empty, get no
        // entry.
        HashMap<MapLayer, List<TileUrl>> tilesToDraw = new HashMap<>();

        try {
        for (MapLayer layer : activeMapLayers) {
            //Kafle dla TMS
            if (Layer.LayerType.TMS.toString().equals(layer.getLayer().getType())) {
                // TMS grids use 256-pixel tiles.
                List<TileUrl> tiles = calculateTilesToDownload(tileMapExtentG, scale, 256, mapReferenceSystem);

                tilesToDraw.putAll(downloadTMSTiles(executorService,
                        layer, mapViewSettings, tiles,
                        atomicBoolean));

                //Pobieranie kafli dla WMS ale zawsze w pełnej rozdzielczości mapy, więc zwracamy 1 kafel
            } else if (Layer.LayerType.WMS.toString().equals(layer.getLayer().getType())) {
                /**
                 * WMS jest wysyłany w pełnej rozdzielczości staramy się pobrac dokładnie jeden kafel,
                 * stąd sztuczny kafel z -1 jako skalą
                 */
                TileUrl fakeTileWms = new TileUrl(-1, 0, 0);

                // The entry holds only the placeholder tile, even though the worker requests the
                // whole frame.
                tilesToDraw.putAll(downloadWMSImage(executorService,
                        layer,
                        mapViewSettings, tileMapExtentG, mapContainer, fakeTileWms,
                        atomicBoolean)
                );
                //Pobieranie kafli dla WMTS
            } else if (Layer.LayerType.WMTS.toString().equals(layer.getLayer().getType())) {
                // WMTS grids use 512-pixel tiles, so one tile spans twice the map distance of a
                // TMS tile on each axis at the same scale.
                List<TileUrl> tiles = calculateTilesToDownload(tileMapExtentG, scale, 512, mapReferenceSystem);

                tilesToDraw.putAll(downloadWMTSTiles(executorService,
                                layer, mapViewSettings, tiles,
                                atomicBoolean)
                );
            }

        }

        } finally {
        // Runs once layer processing ends, normally or by an exception. Later execute calls on this pool are
        // rejected, so an instance serves a single downloadOnlineTiles call.
        executorService.shutdownNow();
        }

        return tilesToDraw;
    }

    /**
     * Starts one worker that requests an image of the map frame's width and height over the
     * extent, then waits on a one-count latch. The entry is added after the latch is released, and
     * this method does not check whether the download succeeded.
     */
    private Map<MapLayer, List<TileUrl>> downloadWMSImage(ExecutorService executor,
                                                          MapLayer layer,
                                                          MapViewSettings mapViewSettings,
                                                          MapExtent tileMapExtentG,
                                                          Item_ mapContainer, TileUrl fakeTile,
                                                          AtomicBoolean dbAccess) throws InterruptedException {
        Map<MapLayer, List<TileUrl>> result = new HashMap<>();
        if (fakeTile == null) {
            return result;
        }
        CountDownLatch countDownLatch = new CountDownLatch(1);
        LayerWms layerParams = (LayerWms) layer.getLayer().getData();
        // Each worker gets its own AtomicBoolean(true) and a new counter at 0. Only the flag
        // passed in is shared across layers.
        DownloadWMSWorker downloadWMSWorker = new DownloadWMSWorker(context, httpClient, new AtomicBoolean(true), dbAccess, new AtomicLong(0), layer.getLayer().getId(), layerParams,
                mapViewSettings, tileMapExtentG, mapContainer.getFrame().getWidth().intValue(), mapContainer.getFrame().getHeight().intValue(),
                countDownLatch);
        executor.execute(downloadWMSWorker);
        countDownLatch.await();
        result.put(layer, Collections.singletonList(fakeTile));
        return result;


    }

    /**
     * Submits one worker per tile, all counting down one latch sized to the tile count. The method
     * returns only after all of them have counted down; for example, 12 tiles need 12 countdowns.
     * An empty list returns an empty map, so the layer gets no entry.
     */
    private Map<MapLayer, List<TileUrl>> downloadWMTSTiles(ExecutorService executor,
                                                           MapLayer layer,
                                                           MapViewSettings mapViewSettings,
                                                           List<TileUrl> tiles, AtomicBoolean aquiredAccess) throws InterruptedException {
        Map<MapLayer, List<TileUrl>> result = new HashMap<>();

        if (tiles.size() == 0) {
            return result;
        }

        CountDownLatch countDownLatch = new CountDownLatch(tiles.size());
        LayerWmts layerWmts = (LayerWmts)layer.getLayer().getData();
        // One counter shared by all of this layer's tile workers.
        AtomicLong downloadedCounter = new AtomicLong(0);

        for (TileUrl tile : tiles) {
            DownloadWMTSWorker downloadWMTSWorker = new DownloadWMTSWorker(context, httpClient, new AtomicBoolean(true), aquiredAccess, downloadedCounter,
                    layer.getLayer().getId(), layerWmts, tile,
                    mapViewSettings,
                    countDownLatch
            );
            executor.execute(downloadWMTSWorker);
        }
        countDownLatch.await();
        result.put(layer,tiles);
        return result;

    }

    /**
     * Uses the same scheme as downloadWMTSTiles, with TMS layer data and workers: one latch count
     * per tile, and an empty list gives an empty map.
     */
    private Map<MapLayer, List<TileUrl>> downloadTMSTiles(ExecutorService executor,
                                                          MapLayer layer,
                                                          MapViewSettings mapViewSettings,
                                                          List<TileUrl> tiles, AtomicBoolean aquiredAccess) throws InterruptedException{
        Map<MapLayer,List<TileUrl>> result = new HashMap<>();

        if (tiles.size() == 0) {
            return result;
        }
        LayerTms layerTms = (LayerTms)layer.getLayer().getData();
        CountDownLatch countDownLatch = new CountDownLatch(tiles.size());
        AtomicLong downloadedCounter = new AtomicLong(0);
        for (TileUrl tiletmstodownload : tiles) {
            DownloadTMSWorker downloadTMSWorker = new DownloadTMSWorker(context, httpClient, new AtomicBoolean(true), aquiredAccess, downloadedCounter, layer.getLayer().getId(), layerTms, tiletmstodownload,
                    mapViewSettings,
                    countDownLatch);
            executor.execute(downloadTMSWorker);
        }
        countDownLatch.await();
        result.put(layer, tiles);

        return result;

    }

    /**
     * Turns the extent into column and row ranges. One tile spans tileSize times the scale's
     * resolution in map units. Columns are measured from the full extent's minX and rows downward
     * from its maxY, with (int) truncation, so the extent's maxY gives the smallest row. For
     * example, with full minX 0, full maxY 1000, resolution 2 and tileSize 256, the span is 512.
     * An extent of x 100..1100 and y 200..900 then gives columns 0..2 and rows 0..1, six tiles in
     * all.
     */
    private List<TileUrl> calculateTilesToDownload(MapExtent tileMapExtentG, int scale, int tileSize, MapReferenceSystem defaultSystem) {
        List<TileUrl> tiles = new ArrayList<>();
        //TODO FIX OR CONCERN: LEA X JEST LEGIT, A Y INTERPRETUJEMY AKO W OSMDROID Z WSP PRAWEGO GORNEGO ROGU
        int minX = (int) ((tileMapExtentG.getMinX() - (defaultSystem.getFullExtent().getMinX())) / (tileSize * defaultSystem.getScaleResolution(scale)));
        int maxX = (int) ((tileMapExtentG.getMaxX() - (defaultSystem.getFullExtent().getMinX())) / (tileSize * defaultSystem.getScaleResolution(scale)));

        int minLegitY = (int) ((defaultSystem.getFullExtent().getMaxY() - tileMapExtentG.getMinY()) / (tileSize * defaultSystem.getScaleResolution(scale)));
        int maxLegitY = (int) ((defaultSystem.getFullExtent().getMaxY() - tileMapExtentG.getMaxY()) / (tileSize * defaultSystem.getScaleResolution(scale)));


        // Columns form the outer loop and rows the inner loop, so the list runs column by column
        // from the top row down.
        for (int x = minX; x <= maxX; x++) {
            for (int y = maxLegitY; y <= minLegitY; y++) {
                TileUrl tileUrl = new TileUrl(scale, x, y);
                tiles.add(tileUrl);
            }
        }
        return tiles;
    }
}
