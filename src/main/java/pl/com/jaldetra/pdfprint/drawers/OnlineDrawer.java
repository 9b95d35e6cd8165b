/*
 * Draws the tiles of every visible online layer into the page's map frame in three steps. First it
 * reads the layers from the map database. Then it picks a scale index from the print's map units
 * per page point and has OnlineTilesDownloader fetch that scale's tiles into the caches. Finally
 * it reads each tile back and places it through a FrameProjection. Drawing is clipped to the
 * frame, with the canvas state saved before the loop and restored after it.
 */
package pl.com.jaldetra.pdfprint.drawers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.jaldetra.pdfprint.downloaders.OnlineTilesDownloader;
import pl.com.jaldetra.pdfprint.model.PrintRequestParams;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.model.Frame;
import pl.com.norveno.android.mapview.maptools.model.Item_;

/**
 * Draws the visible online layers (TMS, WMTS, WMS) of the printed extent into the map frame. The
 * tiles are fetched by OnlineTilesDownloader at the scale whose resolution best fits the frame,
 * then read from the tile caches.
 */
public class OnlineDrawer {
    private static final String TAG = OnlineDrawer.class.getSimpleName();
    private final MetaDatabaseHelper helper;

    public OnlineDrawer(MetaDatabaseHelper helper) {
        this.helper = helper;
    }

    public void putOnlineTilesOnCanvas(Item_ mapContainer, Canvas canvas, PrintRequestParams params,
                                       MapViewSettings mapViewSettings) throws InterruptedException {
        List<MapLayer> layers;
        try {
            layers = QueryHelper.getVisibleNonVectorNonRasterLayers(helper);
            for (MapLayer layer : layers) {
                QueryHelper.getLayerData(helper, layer.getLayer());
            }
        } catch (SQLException e) {
            Log.e(TAG, "Online layers unreadable", e);
            return;
        }
        if (layers.isEmpty()) {
            return;
        }
        MapReferenceSystem system = mapViewSettings.getMapReferenceSystem();
        FrameProjection projection = new FrameProjection(mapContainer.getFrame(), params.extent);
        // Tiles are requested at the scale whose resolution roughly matches one page point, so
        // they are neither much coarser nor needlessly finer than the frame needs.
        int scale = fittingScale(system, projection.unitsPerPoint());
        HashMap<MapLayer, List<TileUrl>> tiles = new OnlineTilesDownloader(helper.getContext())
                .downloadOnlineTiles(mapContainer, layers, params.extent, mapViewSettings, scale, system);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Frame frame = mapContainer.getFrame();
        canvas.save();
        canvas.clipRect(frame.getPositionx(), frame.getPositiony(), frame.getPositionx() + frame.getWidth(),
                frame.getPositiony() + frame.getHeight());
        for (MapLayer layer : layers) {
            List<TileUrl> layerTiles = tiles.get(layer);
            // A layer for which the downloader returned no tiles is skipped.
            if (layerTiles == null) {
                continue;
            }
            String type = layer.getLayer().getType();
            int layerId = layer.getLayer().getId();
            for (TileUrl tile : layerTiles) {
                // WMS images are read from the WMS cache in the map's SRID; a read error or an
                // undecodable blob is skipped. Each WMS image is drawn over the whole printed
                // extent.
                if (Layer.LayerType.WMS.toString().equals(type)) {
                    byte[] image;
                    try {
                        image = WMSDatabaseCache.getBlobFileFromDB(tile, layerId, system.getSRID(), false);
                    } catch (IOException e) {
                        image = null;
                    }
                    Bitmap bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
                    if (bitmap != null) {
                        MapExtent e = params.extent;
                        canvas.drawBitmap(bitmap, null, projection.rect(e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY()), paint);
                    }
                } else {
                    // WMTS tiles are taken as 512 pixels wide, and all other tiled layers as 256.
                    int tileSize = Layer.LayerType.WMTS.toString().equals(type) ? 512 : 256;
                    JniBitmapHolder holder = TMSDatabaseCache.getInstance().getHolderFromDB(tile, layerId);
                    Bitmap bitmap = holder == null ? null : holder.getBitmapAndFree();
                    if (bitmap != null) {
                        // Places the tile on the reference system's grid. span is the tile's side
                        // in map units; columns count rightward from the full extent's left edge
                        // and rows count downward from its top. For example, 256 px at 2 units per
                        // pixel gives span 512, so tile (3, 1) starts at x = fullMinX + 1536 and
                        // extends down from y = fullMaxY - 512.
                        double span = tileSize * system.getScaleResolution(scale);
                        double minX = system.getFullExtent().getMinX() + tile.getTileX() * span;
                        double maxY = system.getFullExtent().getMaxY() - tile.getTileY() * span;
                        canvas.drawBitmap(bitmap, null, projection.rect(minX, maxY - span, minX + span, maxY), paint);
                    }
                }
            }
        }
        canvas.restore();
    }

    /**
     * @return the coarsest scale index whose resolution is at least as fine as the print's
     */
    static int fittingScale(MapReferenceSystem system, double unitsPerPoint) {
        Map<Integer, Double> checked = new HashMap<>();
        for (int scale = 0; scale <= system.getMaxScaleIndex(); scale++) {
            double resolution = system.getScaleResolution(scale);
            checked.put(scale, resolution);
            // The first index, counting up from 0, whose resolution does not exceed the units per
            // point wins. With resolutions 8, 4 and 2 and 3 units per point, the result is 2. If
            // no index qualifies, the last index is used.
            if (resolution <= unitsPerPoint) {
                return scale;
            }
        }
        return system.getMaxScaleIndex();
    }
}
