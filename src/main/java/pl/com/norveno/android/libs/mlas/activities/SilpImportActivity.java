package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.sql.SQLException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.silp.SilpConfiguration;
import pl.com.norveno.android.amldata.silp.SilpDataTab;
import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.amldata.silp.SilpImportConfig;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Scope of a project to download from the SILP server (extra silpConfig: the connection, with the
 * password): the data kinds and years picked on the data tab, every layer of R.array.silp_import_layers
 * and the whole forest district (no forestries named); with a project of stands on the device it
 * may also be an update of that project. "Download" hands the task to
 * SilpDownloadService, which downloads in the background and tells the map screen when the
 * project is ready.
 */
public class SilpImportActivity extends Activity {

	public static final String SILP_CONFIG = "silpConfig";
	private static final String DATA_TAB_TAG = "silpDataTab";

	private SilpConfiguration silpConfig;
	private boolean update;
	private SilpImportConfig pendingTask;
	private boolean bound;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			bound = true;
			if (pendingTask != null) {
				((SilpDownloadService.LocalBinder) service).getService().addTask(pendingTask);
				pendingTask = null;
				Toast.makeText(SilpImportActivity.this, R.string.screens_silp_download_started, Toast.LENGTH_LONG).show();
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bound = false;
		}
	};

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleManager.updateResources(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_silp_import);
		setTitle(R.string.screens_silp_import_title);
		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		silpConfig = getIntent().getParcelableExtra(SILP_CONFIG);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.silp_import_container, new SilpDataTab(), DATA_TAB_TAG).commit();
		}
	}

	/**
	 * The data tab's view exists from here on; its "update" box is offered only when the current
	 * project holds stands that an update could add to.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		SilpDataTab tab = getDataTab();
		if (tab != null && tab.getView() != null)
			tab.setEnabledIsUpdate(projectHasStands());
	}

	private boolean projectHasStands() {
		DatabaseOpenHelper helper = new DatabaseOpenHelper(AMLDatabase.getDbPathDefault(), 17);
		try {
			if (helper.getConnectionSource() == null)
				return false;
			String[] count = helper.getDao(Layer.class).queryRaw("SELECT COUNT(*) FROM f_arodes").getFirstResult();
			return Integer.parseInt(count[0]) > 0;
		} catch (SQLException e) {
			return false;
		} finally {
			helper.close();
		}
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public boolean isUpdate() {
		return update;
	}

	private SilpDataTab getDataTab() {
		return (SilpDataTab) getFragmentManager().findFragmentByTag(DATA_TAB_TAG);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.silp_import_menu, menu);
		SilpDataTab tab = getDataTab();
		menu.findItem(R.id.silp_import_download).setEnabled(tab != null && tab.getView() != null
				&& !tab.getSelectedAndVisibleOptions().isEmpty());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (item.getItemId() == R.id.silp_import_download) {
			startDownload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void startDownload() {
		SilpDataTab tab = getDataTab();
		if (tab == null || silpConfig == null)
			return;
		SilpImportConfig config = tab.getDataRange();
		config.setSilpConfig(silpConfig);
		config.setForestries(new String[0]);
		config.setSelectedLayers(getResources().getStringArray(R.array.silp_import_layers));
		pendingTask = config;
		Intent service = new Intent(this, SilpDownloadService.class);
		startService(service);
		bindService(service, connection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		if (bound) {
			unbindService(connection);
			bound = false;
		}
		super.onDestroy();
	}
}
