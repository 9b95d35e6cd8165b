package pl.com.norveno.android.libs.mlas.activities;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import java.sql.SQLException;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.fragments.WMSDetailsFragment;
import pl.com.norveno.android.libs.mlas.fragments.WMSListFragment;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Adds an online (WMS) layer: the list of WMS servers, then the layers of the picked server. With
 * extras selectedWmsId and selectedWmsLayers (a LayerWms) it edits the layers of that map layer
 * instead. RESULT_OK when a layer was added or changed.
 */
public class AddWMSActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements WMSListFragment.OnWMSActionListener {

	public static final String SELECTED_WMS_ID_KEY = "selectedWmsId";
	public static final String SELECTED_WMS_LAYERS = "selectedWmsLayers";
	private static final int ADD_WMS_SERVER_REQUEST = 111;
	private static final String LIST_TAG = "wmsList";
	private static final String DETAILS_TAG = "wmsDetails";

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_wms);
		setTitle(R.string.screens_add_wms_title);
		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState != null)
			return;

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey(SELECTED_WMS_ID_KEY)) {
			try {
				WmsServer server = getHelper().getDaoFor(WmsServer.class).queryForId(extras.getInt(SELECTED_WMS_ID_KEY));
				Object layers = extras.get(SELECTED_WMS_LAYERS);
				if (server != null) {
					WMSDetailsFragment details = new WMSDetailsFragment();
					details.setSelectedWMS(server, (LayerWms) layers);
					details.setInEditMode();
					getFragmentManager().beginTransaction().add(R.id.add_wms_container, details, DETAILS_TAG).commit();
					return;
				}
			} catch (SQLException e) {
				// falls back to the server list
			}
		}
		showServerList();
	}

	private void showServerList() {
		getFragmentManager().beginTransaction().replace(R.id.add_wms_container, new WMSListFragment(), LIST_TAG).commit();
	}

	@Override
	public void onWMSSelected(WmsServer wmsServer, LayerWms layerWms) {
		WMSDetailsFragment details = new WMSDetailsFragment();
		details.setSelectedWMS(wmsServer, layerWms);
		getFragmentManager().beginTransaction().replace(R.id.add_wms_container, details, DETAILS_TAG)
				.addToBackStack(DETAILS_TAG).commit();
	}

	/**
	 * Back from a server's layers to the server list.
	 */
	public void onCancel() {
		if (getFragmentManager().getBackStackEntryCount() > 0)
			getFragmentManager().popBackStack();
		else
			showServerList();
	}

	/**
	 * The layers of a map layer changed: drops the tiles drawn so far and has the map reloaded.
	 */
	public void clearCache() {
		MapComponent component = MapComponent.getInstance();
		if (component != null)
			component.clearMemoryCache(false);
		AppProperties.getInstance().setMapNeedsReload(true);
		setResult(RESULT_OK);
	}

	/**
	 * The server's capabilities could not be read from its address.
	 */
	public void incorrectURL() {
		Toast.makeText(this, R.string.screens_wms_incorrect_url, Toast.LENGTH_LONG).show();
		onCancel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ADD_WMS_SERVER_REQUEST && resultCode == RESULT_OK) {
			Fragment list = getFragmentManager().findFragmentByTag(LIST_TAG);
			if (list != null && list.isVisible())
				showServerList();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
