/*
 * Carries a server with its layer and reference system lists; null lists become empty ones so
 * callers can loop without checks, while given lists are kept as they are, not copied.
 */
package pl.com.norveno.android.wms;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;

/**
 * A WMS server with its layers and reference systems (stored or read from GetCapabilities).
 */
public class WmsServerDTO {

	private final WmsServer wmsServer;
	private final List<WmsServerLayer> wmsLayers;
	private final List<WmsServerCrs> crsList;
	/**
	 * Stays null until setWmsServerId is called; it is kept apart from the server object.
	 */
	private Integer wmsServerId = null;

	public WmsServerDTO(WmsServer wmsServer, List<WmsServerLayer> wmsLayers, List<WmsServerCrs> crsList) {
		this.wmsServer = wmsServer;
		this.wmsLayers = wmsLayers == null ? new ArrayList<WmsServerLayer>() : wmsLayers;
		this.crsList = crsList == null ? new ArrayList<WmsServerCrs>() : crsList;
	}

	public WmsServer getWmsServer() {
		return wmsServer;
	}

	public List<WmsServerLayer> getWmsLayers() {
		return wmsLayers;
	}

	public List<WmsServerCrs> getCrsList() {
		return crsList;
	}

	public Integer getWmsServerId() {
		return wmsServerId;
	}

	public void setWmsServerId(Integer wmsServerId) {
		this.wmsServerId = wmsServerId;
	}
}
