/*
 * Drives the import as a chain of steps, each of which replaces currentTask: LoginTask, a
 * MeasureDefDownloadTask for measures.def, a second MeasureDefDownloadTask for the layers' zips,
 * LoadShapesTask and MeasureDefImportTask. The download task calls onDownloadTaskFinished after
 * both downloads, and the layers field tells the two apart because it stays null until the
 * definitions are parsed. The session cookie from the login is held in a field and given to each
 * download task. A failed step ends the activity through fail with RESULT_CANCELED. The import
 * task reports through onMeasureDefProgress and onMeasureDefFinish, and importStarted records
 * whether the helper that task took must be released.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.io.StreamHelper;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefDownloadTask;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefImportTask;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefLayer;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefLayerAttribute;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefParser;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Import from the monitoring server: logs in with the stored credentials, downloads the
 * definitions (measures.def, kept next to the vector database for the later export) and the
 * shapefile of each defined layer, loads the shapefiles of layers the project does not have yet
 * into the vector database, and then builds the layers' tables and meta rows
 * (MeasureDefImportTask). Ends with RESULT_OK when the import succeeded.
 */
public class MeasureImportActivity extends Activity
		implements MeasureDefDownloadTask.DownloadTaskFeedback, MeasureDefImportTask.MeasureDefImportTaskFeedback {

	private static final String TAG = MeasureImportActivity.class.getSimpleName();
	/**
	 * Subfolder of the external cache directory in which downloadedZip looks for the zips.
	 */
	private static final String DOWNLOAD_DIR = "download";
	private static final String MEASURES_DEF = "measures.def";
	/**
	 * Connect timeout in milliseconds, also used by MonitoringSession.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	private TextView statusView;
	private ProgressBar progressBar;
	private String cookie;
	/**
	 * Stays null until measures.def is parsed, which lets onDownloadTaskFinished tell the
	 * definitions download from the zips download.
	 */
	private ArrayList<MeasureDefLayer> layers;
	/**
	 * The name the geometry column gets back after loading; see nameColumnsAsDefined.
	 */
	private static final String GEOMETRY_COLUMN = "Geometry";
	private AsyncTask<?, ?, ?> currentTask;
	/**
	 * True from the start of MeasureDefImportTask until onMeasureDefFinish releases the helper. An
	 * empty definition list finishes without that task, so no helper is released in that case.
	 */
	private boolean importStarted = false;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.measure_import_title);
		setContentView(R.layout.activity_measure_transfer);
		statusView = (TextView) findViewById(R.id.measure_transfer_status);
		progressBar = (ProgressBar) findViewById(R.id.measure_transfer_progress);
		findViewById(R.id.measure_transfer_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling the current step keeps its onPostExecute from starting the next step.
				if (currentTask != null) {
					currentTask.cancel(true);
				}
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		statusView.setText(R.string.measure_def_import_login);
		// Each step starts the next one from its completion callback on the main thread.
		currentTask = new LoginTask().execute();
	}

	/**
	 * Logs in to the monitoring server; the result is the session cookie or null.
	 */
	private class LoginTask extends AsyncTask<Void, Void, String> {
		/**
		 * These fields are set when the task is created on the main thread, so the preferences and
		 * resources are read there and not in doInBackground.
		 */
		private final String url = MonitoringLoginCredentialsPersister.getServerAddress(MeasureImportActivity.this)
				+ getString(R.string.measure_login_url);
		private final String login = MonitoringLoginCredentialsPersister.getServerLoginString(MeasureImportActivity.this);
		private final String pass = MonitoringLoginCredentialsPersister.getServerPassString(MeasureImportActivity.this);

		@Override
		protected String doInBackground(Void... params) {
			return MonitoringSession.login(url, login, pass);
		}

		@Override
		protected void onPostExecute(String sessionCookie) {
			if (sessionCookie == null) {
				fail(R.string.measure_import_login_failed);
				return;
			}
			cookie = sessionCookie;
			// Null requests the definitions download; the zips download gets the layer array
			// later.
			startDownload(null);
		}
	}

	/**
	 * Serves as the entry point for both downloads: no argument fetches measures.def, while an
	 * array fetches each layer's zip. A MalformedURLException from the constructor ends the
	 * import.
	 */
	private void startDownload(MeasureDefLayer[] shpLayers) {
		try {
			MeasureDefDownloadTask task = new MeasureDefDownloadTask(this, this, cookie);
			// Stored before execute so the close button can cancel it.
			currentTask = task;
			if (shpLayers == null) {
				task.execute();
			} else {
				task.execute(shpLayers);
			}
		} catch (MalformedURLException e) {
			fail(R.string.measure_import_download_failed);
		}
	}

	@Override
	public void onFileDownloaded(MeasureDefLayer measureDefLayer) {
		statusView.setText(getString(R.string.measure_import_downloading, measureDefLayer.file));
	}

	@Override
	public void onDownloadTaskFinished(File downloaded) {
		// A callback that arrives after the activity began finishing is dropped.
		if (isFinishing()) {
			return;
		}
		// A null layers field marks the definitions download; the downloaded argument is read only
		// in that case.
		if (layers == null) {
			onDefinitionsDownloaded(downloaded);
		} else {
			currentTask = new LoadShapesTask().execute();
		}
	}

	/**
	 * Parses the downloaded definitions, keeps a copy beside the vector database and starts the
	 * zips download. A missing file, bad XML or a failed copy ends with fail.
	 */
	private void onDefinitionsDownloaded(File measuresDef) {
		if (measuresDef == null || !measuresDef.isFile()) {
			fail(R.string.measure_import_download_failed);
			return;
		}
		try {
			layers = new MeasureDefParser().parseFile(measuresDef);
			// The copy goes to the folder that holds the vector database file and overwrites an
			// older measures.def there.
			File vectorDir = new File(AppProperties.getInstance().getVectorDbPath()).getParentFile();
			FileUtils.copyFile(measuresDef, new File(vectorDir, MEASURES_DEF));
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Bad definitions: " + e.getMessage());
			fail(R.string.measure_import_download_failed);
			return;
		} catch (IOException e) {
			Log.e(TAG, "Cannot keep definitions: " + e.getMessage());
			fail(R.string.measure_import_download_failed);
			return;
		}
		// No layers means there is nothing to load, so the import counts as done without
		// MeasureDefImportTask.
		if (layers.isEmpty()) {
			onMeasureDefFinish(true);
			return;
		}
		startDownload(layers.toArray(new MeasureDefLayer[layers.size()]));
	}

	/**
	 * The place MeasureDefDownloadTask saves a layer's zip to.
	 */
	File downloadedZip(MeasureDefLayer layer) {
		// replace changes every ".shp" in the name, so "plots.shp", for example, becomes
		// "plots.zip", which is looked for in the download folder under the measures shapefile
		// directory from the resources.
		String zipName = layer.file.replace(".shp", ".zip");
		File downloadDir = new File(getExternalCacheDir(), DOWNLOAD_DIR);
		return new File(downloadDir, new File(getString(R.string.measure_def_measures_shp_dir), zipName).getAbsolutePath());
	}

	/**
	 * Loads each downloaded shapefile whose table the project lacks, then starts the import of
	 * the definitions.
	 */
	private class LoadShapesTask extends AsyncTask<Void, String, Boolean> {
		/**
		 * EPSG code of the loaded geometries, read from a resource. A value that is not a number
		 * throws when the task is created.
		 */
		private final int epsg = Integer.parseInt(getString(R.string.default_epsg));
		private final List<File> zips = new ArrayList<File>();

		@Override
		protected void onPreExecute() {
			// The paths are built on the main thread in the same order as layers, so index i pairs
			// a layer with its zip.
			for (MeasureDefLayer layer : layers) {
				zips.add(downloadedZip(layer));
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			AMLDatabase db = AMLDatabase.getInstance();
			for (int i = 0; i < layers.size(); i++) {
				MeasureDefLayer layer = layers.get(i);
				File zip = zips.get(i);
				// A layer whose table already exists is left as it is, even when its zip was
				// downloaded.
				if (db.table_exists(layer.name)) {
					continue;
				}
				// the download task left no zip where a layer's download failed
				if (!zip.isFile()) {
					Log.e(TAG, "Not downloaded: " + zip.getName());
					return false;
				}
				publishProgress(layer.file);
				// Each layer unpacks into its own folder beside the zip, named after the layer,
				// and the finally block deletes that folder whatever the outcome.
				File dir = new File(zip.getParentFile(), layer.name);
				try {
					File shp = unzipShape(zip, dir);
					// A zip without a .shp, or a load that the database refuses, stops the whole
					// task.
					if (shp == null || !db.importShapefile(shp, layer.name, epsg, "UTF-8")) {
						Log.e(TAG, "No shapefile loaded for " + layer.name);
						return false;
					}
					nameColumnsAsDefined(db, layer);
				} catch (Exception e) {
					Log.e(TAG, "Cannot load " + zip.getName() + ": " + e.getMessage());
					return false;
				} finally {
					FileUtils.deleteQuietly(dir);
				}
			}
			// Reached only when every layer either already existed or was loaded.
			return true;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			statusView.setText(getString(R.string.measure_import_downloading, values[0]));
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (!success) {
				fail(R.string.measure_import_failed);
				return;
			}
			// Set before the task is created so that onMeasureDefFinish releases the helper the
			// task takes.
			importStarted = true;
			currentTask = new MeasureDefImportTask(MeasureImportActivity.this)
					.execute(layers.toArray(new MeasureDefLayer[layers.size()]));
		}
	}

	/**
	 * The loader writes the shapefile's column names in lower case; the layer's attributes and its
	 * geometry get back the names the definitions (and the export, which selects by them) use.
	 */
	private static void nameColumnsAsDefined(AMLDatabase db, MeasureDefLayer layer) throws dorvoza.Exception {
		// The wanted names are each attribute name plus the geometry column.
		List<String> names = new ArrayList<String>();
		for (MeasureDefLayerAttribute attribute : layer.getAttributes()) {
			names.add(attribute.name);
		}
		names.add(GEOMETRY_COLUMN);
		// The column names are read once, before any rename.
		List<String> columns = db.getColumnNames(layer.name);
		for (String name : names) {
			for (String column : columns) {
				// A column is renamed only when it differs from the wanted name by case alone.
				// "height", for example, becomes "Height", while an exact match or an unrelated
				// column is left alone.
				if (column.equalsIgnoreCase(name) && !column.equals(name)) {
					db.exec("ALTER TABLE \"" + layer.name + "\" RENAME COLUMN \"" + column + "\" TO \"" + name + "\"",
							null);
				}
			}
		}
	}

	/**
	 * Unpacks the zip's entries (flat, inside dir only) and gives the .shp among them.
	 */
	static File unzipShape(File zip, File dir) throws IOException {
		dir.mkdirs();
		// The canonical path of dir plus a separator, so that the prefix test cannot accept a
		// sibling such as dir2.
		String base = dir.getCanonicalPath() + File.separator;
		File shp = null;
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				// Only the last part of the entry name is kept, so nested entries land flat in
				// dir: "x/y/plots.dbf", for example, becomes dir/plots.dbf.
				File target = new File(dir, new File(entry.getName()).getName());
				// Names that still resolve outside dir, such as "..", are skipped.
				if (!target.getCanonicalPath().startsWith(base)) {
					continue;
				}
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					StreamHelper.copyStream(in, out, null, null);
				} finally {
					out.close();
					in.close();
				}
				// The match ignores case, and when there are several .shp entries the last one
				// written is returned.
				if (target.getName().toLowerCase().endsWith(".shp")) {
					shp = target;
				}
			}
		} finally {
			// The zip is closed even when an entry fails, and the exception then propagates.
			zipFile.close();
		}
		return shp;
	}

	@Override
	public void onMeasureDefProgress(int progress) {
		// the import task reports 100..200
		int percent = Math.max(0, Math.min(100, progress - 100));
		progressBar.setProgress(percent);
		statusView.setText(getString(R.string.measure_import_importing, percent));
	}

	@Override
	public void onMeasureDefFinish(boolean isSuccess) {
		if (importStarted) {
			// the import task took the meta helper when it was made and does not give it back
			OpenHelperManager.releaseHelper();
			importStarted = false;
		}
		Toast.makeText(this, isSuccess ? R.string.measure_import_done : R.string.measure_import_failed,
				Toast.LENGTH_LONG).show();
		setResult(isSuccess ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	/**
	 * Shows the message both in the status view and as a toast, then finishes with
	 * RESULT_CANCELED.
	 */
	private void fail(int messageRes) {
		statusView.setText(messageRes);
		Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * The monitoring server's login: a form POST of login and password; the session cookie
	 * ("name=value") comes back in Set-Cookie.
	 */
	static class MonitoringSession {
		/**
		 * Returns the name=value part of the cookie, or null when the connection fails, the reply
		 * is not 200 or no Set-Cookie header comes. "SID=abc; Path=/", for example, gives
		 * "SID=abc".
		 */
		static String login(String url, String login, String pass) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Both values are URL-encoded as UTF-8, so characters such as & or = in the
				// password cannot break the form.
				byte[] form = ("login=" + URLEncoder.encode(login, "UTF-8") + "&password="
						+ URLEncoder.encode(pass, "UTF-8")).getBytes("UTF-8");
				OutputStream out = connection.getOutputStream();
				try {
					out.write(form);
				} finally {
					out.close();
				}
				try {
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return null;
					}
					// When several Set-Cookie headers arrive, getHeaderField gives only the last
					// one.
					String setCookie = connection.getHeaderField("Set-Cookie");
					if (setCookie == null) {
						return null;
					}
					int end = setCookie.indexOf(';');
					return end < 0 ? setCookie : setCookie.substring(0, end);
				} finally {
					// Disconnects after the headers are read, whether or not a cookie was found.
					connection.disconnect();
				}
			} catch (IOException e) {
				Log.e(TAG, "Login failed: " + e.getMessage());
				return null;
			}
		}
	}
}
