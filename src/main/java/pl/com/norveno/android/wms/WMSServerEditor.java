package pl.com.norveno.android.wms;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.Callable;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;

/**
 * Prepares the GetCapabilities requests of a server's address and stores what the answer says
 * about the server: its version and the lists of its layers and reference systems, replacing the
 * stored lists.
 */
public final class WMSServerEditor {

	private static final String TAG = WMSServerEditor.class.getSimpleName();

	private WMSServerEditor() {
	}

	/**
	 * The addresses of a server: the 1.3.0 GetCapabilities request ({@link #finalInputUrl}), and
	 * the server's own address without request parameters, which is stored with the parsed server
	 * ({@link #serverUrl}) and from which the 1.1.1 request is made ({@link #baseInputUrl}).
	 */
	public static class WmsServerUrls {
		public final String finalInputUrl;
		public final String serverUrl;
		public final String baseInputUrl;

		WmsServerUrls(String finalInputUrl, String serverUrl, String baseInputUrl) {
			this.finalInputUrl = finalInputUrl;
			this.serverUrl = serverUrl;
			this.baseInputUrl = baseInputUrl;
		}
	}

	/**
	 * @return true for an http or https address with a host
	 */
	public static boolean isUrlValid(String url) {
		if (url == null)
			return false;
		try {
			URL u = new URL(url.trim());
			String protocol = u.getProtocol().toLowerCase(Locale.ENGLISH);
			return ("http".equals(protocol) || "https".equals(protocol)) && u.getHost() != null
					&& !u.getHost().isEmpty();
		} catch (MalformedURLException e) {
			return false;
		}
	}

	public static WmsServerUrls prepareUrls13(String url) {
		String base = baseUrl(url);
		return new WmsServerUrls(capabilitiesUrl(base, "1.3.0"), base, base);
	}

	/**
	 * @param url the server's address, as {@link WmsServerUrls#baseInputUrl}
	 * @return the 1.1.1 GetCapabilities request of the server
	 */
	public static String prepareUrls11(String url) {
		return capabilitiesUrl(baseUrl(url), "1.1.1");
	}

	/**
	 * @return the address without the SERVICE, REQUEST and VERSION parameters (others, e.g. a map
	 * file, stay), ending with "?" or "&" so that parameters can be appended
	 */
	private static String baseUrl(String url) {
		String u = url.trim();
		int q = u.indexOf('?');
		if (q < 0)
			return u + "?";
		StringBuilder sb = new StringBuilder(u.substring(0, q + 1));
		for (String param : u.substring(q + 1).split("&")) {
			if (param.isEmpty())
				continue;
			String name = param.split("=", 2)[0].toUpperCase(Locale.ENGLISH);
			if ("SERVICE".equals(name) || "REQUEST".equals(name) || "VERSION".equals(name))
				continue;
			sb.append(param).append('&');
		}
		return sb.toString();
	}

	private static String capabilitiesUrl(String base, String version) {
		return base + "SERVICE=WMS&REQUEST=GetCapabilities&VERSION=" + version;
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
