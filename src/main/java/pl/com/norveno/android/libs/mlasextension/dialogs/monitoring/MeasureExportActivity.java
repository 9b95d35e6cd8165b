/*
 * Runs the upload as a chain of steps, each of which replaces currentTask: a login AsyncTask, then
 * MeasureDefExportTask, then an upload AsyncTask. The receiver turns the export task's broadcasts
 * into progress updates, and the broadcast that carries the file list into a call to
 * onPackagesReady. The session cookie from the login is kept in a field and sent with every
 * upload. Packages are uploaded in list order and the first failure stops the rest, so no layer is
 * marked synced unless every package got HTTP 200. The close button cancels whichever step is
 * current and finishes the activity.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.io.StreamHelper;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefExportTask;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorSync;

/**
 * Export to the monitoring server: logs in, lets MeasureDefExportTask build the packages of the
 * layers changed since their last sync (its progress and result come as the
 * "MeasureExportServiceBroadcast" broadcast), uploads each package with the session cookie and
 * then marks the uploaded layers as synced now.
 */
public class MeasureExportActivity extends Activity {

	private static final String TAG = MeasureExportActivity.class.getSimpleName();
	/**
	 * A package named <layer>.zip maps back to the layer's data table name by dropping this
	 * suffix.
	 */
	private static final String ZIP_EXT = ".zip";
	/**
	 * Sync times are stored as text in this pattern, formatted with the English locale so the
	 * device locale does not change them.
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Connect timeout in milliseconds, that is 10 seconds.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	private TextView statusView;
	private ProgressBar progressBar;
	/**
	 * Holds the session cookie as "name=value" from MonitoringSession.login. It is set before the
	 * export task starts and read by upload on a background thread.
	 */
	private String cookie;
	/**
	 * Holds the step now running so the close button can cancel it. Each step's onPostExecute
	 * replaces it with the next step.
	 */
	private AsyncTask<?, ?, ?> currentTask;

	/**
	 * Handles both kinds of broadcast from MeasureDefExportTask: one that carries the file list
	 * ends the build step, and any other is a progress report.
	 */
	private final BroadcastReceiver exportReceiver = new BroadcastReceiver() {
		@Override
		@SuppressWarnings("unchecked")
		public void onReceive(Context context, Intent intent) {
			// The list extra decides the kind. The cast is unchecked because getSerializableExtra
			// returns a Serializable, and a null list still goes to onPackagesReady, where it
			// counts as a failure.
			if (intent.hasExtra(MeasureDefExportTask.MEASURE_EXPORT_SERVICE_FILES_TO_UPLOAD_KEY)) {
				onPackagesReady((ArrayList<File>) intent.getSerializableExtra(
						MeasureDefExportTask.MEASURE_EXPORT_SERVICE_FILES_TO_UPLOAD_KEY));
			} else {
				// A missing progress value defaults to -1, which switches the bar to
				// indeterminate. A value of 40, for example, shows a determinate bar at 40.
				int progress = intent.getIntExtra(MeasureDefExportTask.MEASURE_EXPORT_SERVICE_PROGRESS_VALUE_KEY, -1);
				progressBar.setIndeterminate(progress < 0);
				if (progress >= 0) {
					progressBar.setProgress(progress);
				}
				String message = intent.getStringExtra(MeasureDefExportTask.MEASURE_EXPORT_SERVICE_PROGRESS_KEY);
				// Only a message that is present replaces the status text, so a report with just a
				// value keeps the previous text.
				if (message != null) {
					statusView.setText(message);
				}
			}
		}
	};

	@Override
	protected void attachBaseContext(Context newBase) {
		// Lets LocaleManager adjust the base context before the activity uses it, so every
		// getString here reads resources through that context.
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.measure_export_title);
		setContentView(R.layout.activity_measure_transfer);
		statusView = (TextView) findViewById(R.id.measure_transfer_status);
		progressBar = (ProgressBar) findViewById(R.id.measure_transfer_progress);
		findViewById(R.id.measure_transfer_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentTask != null) {
					// cancel(true) also keeps onPostExecute from running, so a finished step
					// cannot start the next one after the activity has closed.
					currentTask.cancel(true);
				}
				finish();
			}
		});
		// Registered before the export task can start, so none of its broadcasts is missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(exportReceiver,
				new IntentFilter(MeasureDefExportTask.MEASURE_EXPORT_SERVICE_BROADCAST_KEY));

		statusView.setText(R.string.measure_def_import_login);
		// getServerAddress has already stripped trailing slashes before the login path resource is
		// appended.
		final String url = MonitoringLoginCredentialsPersister.getServerAddress(this) + getString(R.string.measure_login_url);
		final String login = MonitoringLoginCredentialsPersister.getServerLoginString(this);
		final String pass = MonitoringLoginCredentialsPersister.getServerPassString(this);
		// The credentials are read on the main thread and captured as finals; only the network
		// call runs in the background.
		currentTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return MeasureImportActivity.MonitoringSession.login(url, login, pass);
			}

			@Override
			protected void onPostExecute(String sessionCookie) {
				// Null stands for a failed connection, a reply other than 200 and a missing
				// Set-Cookie alike.
				if (sessionCookie == null) {
					finishWith(R.string.measure_import_login_failed);
					return;
				}
				cookie = sessionCookie;
				// The result of this task arrives as the broadcast handled by exportReceiver.
				currentTask = new MeasureDefExportTask(MeasureExportActivity.this).execute();
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		// Unregistering here stops late broadcasts from touching the views of a destroyed
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(exportReceiver);
		super.onDestroy();
	}

	private void onPackagesReady(final ArrayList<File> files) {
		// A null list means the build step failed and an empty list means there is nothing to
		// send. Both end with RESULT_CANCELED.
		if (files == null) {
			finishWith(R.string.measure_export_failed);
			return;
		}
		if (files.isEmpty()) {
			finishWith(R.string.measure_export_nothing);
			return;
		}
		final String serverAddress = MonitoringLoginCredentialsPersister.getServerAddress(this);
		final String uploadUrl = getString(R.string.measure_upload_url);
		// Packages are uploaded one after another on a single background thread.
		currentTask = new AsyncTask<Void, String, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				List<String> uploadedLayers = new ArrayList<String>();
				for (File file : files) {
					// The file name is posted first, so the status shows which package is on its
					// way.
					publishProgress(file.getName());
					// Returning at the first failure skips the remaining packages and markSynced,
					// so layers that were already uploaded keep their old sync time.
					if (!upload(serverAddress, uploadUrl, file)) {
						return false;
					}
					// Only .zip packages name a layer: "roads.zip", for example, gives "roads".
					// Any other file is uploaded but marks nothing.
					if (file.getName().endsWith(ZIP_EXT)) {
						uploadedLayers.add(file.getName().substring(0, file.getName().length() - ZIP_EXT.length()));
					}
				}
				// markSynced runs on this background thread and logs its own SQL failures, so the
				// result stays true even if the sync times could not be stored.
				markSynced(uploadedLayers);
				return true;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				statusView.setText(getString(R.string.measure_export_uploading, values[0]));
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					// The count covers every uploaded file, including those that named no layer.
					Toast.makeText(MeasureExportActivity.this, getString(R.string.measure_export_done, files.size()),
							Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);
					finish();
				} else {
					finishWith(R.string.measure_export_failed);
				}
			}
		}.execute();
	}

	/**
	 * Sends one file as the raw POST body and reports success only for HTTP 200. Any IOException,
	 * including one raised while building the URL, is logged and turned into false.
	 */
	private boolean upload(String serverAddress, String uploadUrl, File file) {
		try {
			// uploadUrl is a format pattern that takes the URL-encoded file name. With the pattern
			// "/upload/%s", for example, "a b.zip" gives "/upload/a+b.zip" after the address.
			URL url = new URL(serverAddress + String.format(Locale.ENGLISH, uploadUrl, URLEncoder.encode(file.getName(), "UTF-8")));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Sends the session from the login step with the request.
			connection.setRequestProperty("Cookie", cookie);
			connection.setRequestProperty("Content-Type", "application/zip");
			// Fixed-length streaming sends the body as it is written instead of buffering the
			// whole file, and declares its exact size as Content-Length.
			connection.setFixedLengthStreamingMode(file.length());
			OutputStream out = connection.getOutputStream();
			InputStream in = new FileInputStream(file);
			try {
				StreamHelper.copyStream(in, out, null, null);
			} finally {
				// Both streams are closed before the response code is requested.
				in.close();
				out.close();
			}
			try {
				return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.e(TAG, "Upload of " + file.getName() + " failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Sets the sync time of the uploaded layers to now, so the next export takes only what is
	 * newer.
	 */
	private void markSynced(List<String> layerNames) {
		// getHelper takes a reference that the finally block gives back with releaseHelper on
		// every path.
		MetaDatabaseHelper helper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
		try {
			Dao<LayerVectorSync, Integer> syncDao = helper.getDaoFor(LayerVectorSync.class);
			// One timestamp is used for all layers of this export.
			String now = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date());
			for (String layerName : layerNames) {
				List<LayerVector> vectors = helper.<LayerVector, Integer>getDaoFor(LayerVector.class)
						.queryForEq("data_table_name", layerName);
				// A name that matches no vector layer is skipped without a message.
				if (vectors.isEmpty()) {
					continue;
				}
				// Only the first vector with this table name is used. Its sync row is updated if
				// it exists, or created otherwise.
				LayerVectorSync sync = syncDao.queryBuilder().where()
						.eq("layer_vector_id", vectors.get(0).getId()).queryForFirst();
				if (sync == null) {
					sync = new LayerVectorSync();
					sync.setLayerVector(vectors.get(0));
					sync.setSyncTime(now);
					syncDao.create(sync);
				} else {
					sync.setSyncTime(now);
					syncDao.update(sync);
				}
			}
		} catch (SQLException e) {
			// An SQL failure ends the loop, so later layers keep their old sync time, while the
			// upload still counts as done.
			Log.e(TAG, "Cannot store the sync time: " + e.getMessage());
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Shows the message and ends with RESULT_CANCELED. Every failed or empty outcome in this
	 * activity ends here.
	 */
	private void finishWith(int messageRes) {
		Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
		setResult(RESULT_CANCELED);
		finish();
	}
}
