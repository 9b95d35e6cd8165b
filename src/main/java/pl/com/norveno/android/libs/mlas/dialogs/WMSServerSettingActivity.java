/*
 * Builds a four-field form and writes a WmsServer row through the meta database's DAO. onCreate
 * wires the views and, when an id was passed, loads that server so that OK updates it; otherwise
 * OK creates a new row. OK runs validate first and calls save only when every check passes. Cancel
 * leaves with RESULT_CANCELED and writes nothing.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Adds a WMS server, or edits the one whose id comes in extra "selectedWmsId": name, address and
 * optional login. Closes with RESULT_OK after saving.
 */
public class WMSServerSettingActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements View.OnClickListener {

	private static final String TAG = WMSServerSettingActivity.class.getSimpleName();
	public static final String SELECTED_WMS_ID_KEY = "selectedWmsId";

	private EditText nameEdit;
	private EditText urlEdit;
	private EditText userEdit;
	private EditText passwordEdit;
	private WmsServer wmsServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wms_server_setting);
		setTitle(R.string.wms_setting_dialog);
		nameEdit = (EditText) findViewById(R.id.wms_server_name);
		urlEdit = (EditText) findViewById(R.id.wms_server_url);
		userEdit = (EditText) findViewById(R.id.wms_server_user);
		passwordEdit = (EditText) findViewById(R.id.wms_server_password);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		// -1 means no id was passed. The field then stays null and save creates a new row. A
		// failed read also leaves it null, so the edit becomes an add.
		int wmsId = getIntent().getIntExtra(SELECTED_WMS_ID_KEY, -1);
		if (wmsId != -1) {
			try {
				wmsServer = getHelper().getDaoFor(WmsServer.class).queryForId(wmsId);
			} catch (SQLException e) {
				Log.e(TAG, "Cannot read WMS server " + wmsId + ": " + e.getMessage());
			}
		}
		// The fields are filled only on a first start. After a recreation savedInstanceState is
		// non-null and the EditTexts restore what the user typed, which this would overwrite.
		if (wmsServer != null && savedInstanceState == null) {
			nameEdit.setText(wmsServer.getName());
			urlEdit.setText(wmsServer.getUrl());
			userEdit.setText(wmsServer.getUser());
			passwordEdit.setText(wmsServer.getPassword());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			if (validate()) {
				save();
			}
		} else if (v.getId() == R.id.cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private boolean validate() {
		// Both checks run even when the first fails, so every bad field gets its error mark in one
		// pass.
		boolean valid = true;
		if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
			nameEdit.setError(getString(R.string.empty_value_error));
			valid = false;
		}
		String url = urlEdit.getText().toString().trim();
		try {
			URL parsed = new URL(url);
			if (!("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol()))
					|| TextUtils.isEmpty(parsed.getHost())) {
				throw new MalformedURLException(url);
			}
		} catch (MalformedURLException e) {
			urlEdit.setError(getString(R.string.wms_invalid_url));
			valid = false;
		}
		return valid;
	}

	private void save() {
		try {
			Dao<WmsServer, Integer> dao = getHelper().getDaoFor(WmsServer.class);
			// isNew is read before the object is created below, because it decides between create
			// and update at the end.
			boolean isNew = wmsServer == null;
			if (isNew) {
				wmsServer = new WmsServer();
			}
			wmsServer.setName(nameEdit.getText().toString().trim());
			wmsServer.setUrl(urlEdit.getText().toString().trim());
			String user = userEdit.getText().toString().trim();
			// A blank user clears both login fields, so a password is stored only together with a
			// user. The password is kept untrimmed, while name, address and user are trimmed.
			wmsServer.setUser(user.isEmpty() ? null : user);
			wmsServer.setPassword(user.isEmpty() ? null : passwordEdit.getText().toString());
			if (isNew) {
				dao.create(wmsServer);
			} else {
				dao.update(wmsServer);
			}
			setResult(RESULT_OK);
			finish();
		} catch (SQLException e) {
			Log.e(TAG, "Cannot save WMS server: " + e.getMessage());
			Toast.makeText(this, R.string.wms_server_save_failed, Toast.LENGTH_LONG).show();
		}
	}
}
