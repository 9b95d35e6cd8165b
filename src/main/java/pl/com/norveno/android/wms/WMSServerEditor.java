package pl.com.norveno.android.wms;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;

/**
 * Stores what a GetCapabilities answer says about a server: its version and the lists of its
 * layers and reference systems, replacing the stored lists.
 */
public final class WMSServerEditor {

	private static final String TAG = WMSServerEditor.class.getSimpleName();

	private WMSServerEditor() {
	}

	public static void insertWmsLayersAndUpdateServer(final MetaDatabaseHelper helper, final WmsServer server,
			final WmsServerDTO parsed) {
		try {
			TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws SQLException {
					Dao<WmsServerLayer, Integer> layerDao = helper.getDaoFor(WmsServerLayer.class);
					Dao<WmsServerCrs, Integer> crsDao = helper.getDaoFor(WmsServerCrs.class);
					layerDao.delete(layerDao.queryForEq("wms_server_id", server.getId()));
					crsDao.delete(crsDao.queryForEq("wms_server_id", server.getId()));
					for (WmsServerLayer layer : parsed.getWmsLayers())
						layerDao.create(new WmsServerLayer(server, layer.getName(), layer.getTitle()));
					for (WmsServerCrs crs : parsed.getCrsList())
						crsDao.create(new WmsServerCrs(server, crs.getCrs(), crs.getCrsText()));
					server.setVersion(parsed.getWmsServer().getVersion());
					helper.getDaoFor(WmsServer.class).update(server);
					return null;
				}
			});
		} catch (SQLException e) {
			Log.e(TAG, "Cannot store the server's layers: " + e.getMessage());
		}
	}
}
