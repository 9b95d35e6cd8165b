package pl.com.norveno.android.tileproviders;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;

/**
 * Picks the service and layer of a scale-dependent WMTS layer (type 1). Its services and layers
 * are ';'-separated lists of "resolution=value" entries: an entry serves the map resolutions
 * (map units per pixel) up to its resolution, the entry with the smallest such resolution wins.
 * An entry without "=" serves every resolution.
 */
public final class WMTSHelper {

	private WMTSHelper() {
	}

	public static WMTSServiceAndLayer getMatchingServiceAndLayer(LayerWmts layer, double scaleResolution) {
		return new WMTSServiceAndLayer(pick(layer.getServices(), scaleResolution),
				pick(layer.getWmtsLayers(), scaleResolution));
	}

	static String pick(String list, double resolution) {
		if (list == null)
			return "";
		String best = null;
		double bestRes = Double.MAX_VALUE;
		String fallback = null;
		for (String entry : list.split(";")) {
			String e = entry.trim();
			if (e.isEmpty())
				continue;
			int eq = e.indexOf('=');
			if (eq < 0) {
				if (fallback == null)
					fallback = e;
				continue;
			}
			try {
				double res = Double.parseDouble(e.substring(0, eq).trim());
				if (resolution <= res && res < bestRes) {
					bestRes = res;
					best = e.substring(eq + 1).trim();
				}
			} catch (NumberFormatException ex) {
				if (fallback == null)
					fallback = e;
			}
		}
		if (best != null)
			return best;
		return fallback != null ? fallback : "";
	}

	public static class WMTSServiceAndLayer {
		private final String service;
		private final String layer;

		public WMTSServiceAndLayer(String service, String layer) {
			this.service = service;
			this.layer = layer;
		}

		public String getService() {
			return service;
		}

		public String getLayer() {
			return layer;
		}
	}
}
