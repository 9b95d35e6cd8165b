package pl.com.norveno.android.libs.mlas.dialogs.utils;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;

/**
 * A new WMS layer to create: its title, the server's layers it shows and the server.
 */
public class WMSLayerParams {
	public final String title;
	public final List<WmsServerLayer> selectedLayers;
	public final WmsServer wmsServer;

	public WMSLayerParams(String title, List<WmsServerLayer> selectedLayers, WmsServer wmsServer) {
		this.title = title;
		this.selectedLayers = selectedLayers;
		this.wmsServer = wmsServer;
	}
}
