/*
 * Uses the platform's one-line row, whose text is each WmsServer's toString, so the name shown
 * depends on that method.
 */
package pl.com.norveno.android.wms;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;

/**
 * List of the stored WMS servers (by name).
 */
public class WMSServerListAdapter extends ArrayAdapter<WmsServer> {

	public WMSServerListAdapter(Context context, List<WmsServer> servers) {
		super(context, android.R.layout.simple_list_item_1, servers);
	}
}
