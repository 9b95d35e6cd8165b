/*
 * Configures a WMSProvider whose thread pool is sized for the device, with a bounded queue that
 * drops the oldest waiting tile task when full. prepareVisibleLayers builds a standalone preview
 * MapLayer with a fixed negative layer id, full opacity, a display name and WMS server settings.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.mapview.MapViewSettings;

public class TCloudWMSProvider extends WMSProvider {

	private static final int ID = -42;
	private MapLayer previewLayer;

	public TCloudWMSProvider(Context context,
							 MetaDatabaseHelper dbHelper,
							 MapViewSettings mvSettings,
							 TileProviderCallbackHandler handler) {
		// Core and maximum pool sizes both come from getThreadCountForDevice, so the pool does not
		// grow. With 50 queue slots and DiscardOldestPolicy, a burst of requests evicts the
		// longest-waiting tasks instead of rejecting new tiles.
		super(context, dbHelper,
				MainTileProvider.getThreadCountForDevice(),
				MainTileProvider.getThreadCountForDevice(),
				1, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(50),
				mvSettings,
				new ThreadPoolExecutor.DiscardOldestPolicy(),
				handler,
				DeviceMemoryClass.getInstance().getPercentageCacheSize(10),
				true);

	}

	private void prepareVisibleLayers() {
		// TODO: how should the WMS properties be passed here?
		MapLayer preview = new MapLayer();
		preview.setOpacity(100);
		preview.setName("Podgl\u0105d tCloud");
		Layer layer = new Layer();
		// The layer gets the constant ID rather than an id read from the metadata database.
		layer.setId(ID);
		LayerWms wmsData = new LayerWms();
		WmsServer server = new WmsServer();
		server.setUrl("http://172...");
		server.setVersion("1.3.0");
		server.setCrsToQuery("2180");
		layer.setData(wmsData);
		preview.setLayer(layer);
	}
}
