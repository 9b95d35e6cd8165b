/*
 * Background task with two modes. With no parameters it downloads the measure definition file.
 * With one or more MeasureDefLayer parameters it downloads one zipped shapefile per layer. All
 * files go under the external cache's "download" directory, and every request carries the given
 * cookie. After each layer, onProgressUpdate reports it through onFileDownloaded. onPostExecute
 * then passes the final file, or null, to onDownloadTaskFinished. cancelDownload cancels the task,
 * and both the layer loop and the byte copy check isCancelled().
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MonitoringLoginCredentialsPersister;

/**
 * Zadanie pobierające plik pomiarów z serwera
 * 
 * 
 */
public class MeasureDefDownloadTask extends AsyncTask<MeasureDefLayer, MeasureDefLayer, File> {
	private static final int MIN_CONTENT_LENGTH_DEFAULT = 16000;
	private static final String DEFAULT_ENCODING = "UTF-8";
	private static final int BUFFER_SIZE_DEFAULT = 64000;
	private static final String DOWNLOAD_DIR = "download";
	private static final String ZIP_FILE_EXTENSION = ".zip";
	private static final String SHP_FILE_EXTENSION = ".shp";

	/**
	 * Callbacks invoked through onProgressUpdate and onPostExecute, i.e. on the UI thread.
	 */
	public interface DownloadTaskFeedback {
		void onDownloadTaskFinished(File downloadedShapesZip);

		void onFileDownloaded(MeasureDefLayer measureDefLayer);
	}

	/**
	 * Full definition URL: server address plus the definition path resource.
	 */
	private String measureDef = null;
	/**
	 * Local definition path: <external cache>/download/<definition file name resource>.
	 */
	private File measureDefLocation = null;
	private String shpPath;
	private String shpDownloadUrl;
	private String defaultEpsg;
	private String serverAddress;
	private String cookie;

	private boolean isCanceled = false;
	private DownloadTaskFeedback feedback;
	private File cacheLocation;

	public MeasureDefDownloadTask(Context context, DownloadTaskFeedback onDownloadTaskListener, String cookie)
			throws MalformedURLException {
		feedback = onDownloadTaskListener;

		shpPath = context.getString(R.string.measure_def_measures_shp_dir);
		shpDownloadUrl = context.getString(R.string.measure_shp_download_url);
		defaultEpsg = context.getString(R.string.default_epsg);

		serverAddress = MonitoringLoginCredentialsPersister.getServerAddress(context);

		measureDef = MonitoringLoginCredentialsPersister.getServerAddress(context)
				+ context.getString(R.string.measure_def_download_url);
		cacheLocation = context.getExternalCacheDir();
		measureDefLocation = new File(cacheLocation, DOWNLOAD_DIR);
		measureDefLocation = new File(measureDefLocation, context.getString(R.string.measure_def_measures_def));

		this.cookie = cookie;

	}

	/**
	 * cancel(true) makes isCancelled() true, so a running copy stops at the next buffer and the
	 * loop skips the remaining layers.
	 */
	public void cancelDownload() {
		isCanceled = true;
		this.cancel(true);
	}

	@Override
	protected File doInBackground(MeasureDefLayer... params) {
		File result = null;
		if (params != null && params.length != 0) {
			for (MeasureDefLayer shpLayer : params) {
				if (isCancelled())
					break;

				// e.g. layer file "plots.shp" is saved as "plots.zip".
				String zipFileName = shpLayer.file.replace(SHP_FILE_EXTENSION, ZIP_FILE_EXTENSION);
				String shpUrl = getShpUrl(shpLayer.name);
				Log.w("dmesg", shpUrl);
				try {
					File downloadDir = new File(cacheLocation, DOWNLOAD_DIR);
					// The absolute form of shpPath/zipFileName is nested under the download
					// directory rather than used directly.
					File target = new File(downloadDir, new File(shpPath, zipFileName)
							.getAbsolutePath());

					// Names that resolve outside the download directory, e.g. with "../", are not
					// downloaded, and result keeps its previous value.
					if (isInsideDirectory(downloadDir, target)) {
						result = target;

						if (!result.getParentFile().exists()) {
							result.getParentFile().mkdirs();
						}

						downloadFile(new URL(shpUrl), result);
						// A file that is not a readable zip is deleted and result becomes null.
						// result reflects only the last layer that passed the directory check.
						if (!isValidZip(result)) {
							result.delete();
							result = null;
						}
					}
					// Progress is published for every layer, whether its download succeeded,
					// failed or was skipped.
					publishProgress(shpLayer);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

			}
		} else {
			try {
				result = measureDefLocation;

				if (!measureDefLocation.getParentFile().exists()) {
					measureDefLocation.getParentFile().mkdirs();
				}

				// A failed definition download returns null immediately.
				if (!downloadFile(new URL(measureDef), measureDefLocation)) {
					result = null;
					return result;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns true only for HTTP 200 with the body fully copied. Any other status or an
	 * IOException gives false. The target is overwritten, not appended, and only a 10 s connect
	 * timeout is set.
	 */
	private boolean downloadFile(URL url, File target) {
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setRequestProperty("Cookie", cookie);

			urlConnection.setConnectTimeout(10000);
			urlConnection.connect();
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try {
					InputStream downloadReader = urlConnection.getInputStream();
					try {
						FileOutputStream target2 = new FileOutputStream(target, false);

						try {
							copyStream(downloadReader, target2);
							return true;
						} finally {
							target2.close();
						}
					} finally {
						downloadReader.close();
					}
				} finally {
					urlConnection.disconnect();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return false;
	}

	@Override
	protected void onProgressUpdate(MeasureDefLayer... values) {
		feedback.onFileDownloaded(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(File result) {
		feedback.onDownloadTaskFinished(result);
		super.onPostExecute(result);
	}

	private void copyStream(InputStream downloadReader, OutputStream target2) throws IOException {
		int readed;
		byte[] buffer = new byte[BUFFER_SIZE_DEFAULT];
		// Copies in 64000-byte chunks until read reports no more data or the task is cancelled.
		while ((readed = downloadReader.read(buffer)) > 0 && !isCancelled()) {
			target2.write(buffer, 0, readed);
		}
	}

	/**
	 * Only checks that the file opens as a zip with at least one entry; entry contents are not
	 * read.
	 */
	private boolean isValidZip(File result) {
		if (!result.exists()) {
			return false;
		}

		try {
			FileInputStream file = new FileInputStream(result);
			ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(file));

			try {
				ZipEntry entry = zipInputStream.getNextEntry();
				return entry != null;
			} finally {
				zipInputStream.close();
				file.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The trailing separator prevents a sibling with the same prefix, e.g. /cache/download2 versus
	 * /cache/download, from passing; a path that cannot be resolved counts as outside.
	 */
	private boolean isInsideDirectory(File directory, File file) {
		try {
			String basePath = directory.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * shpDownloadUrl is a format string filled with layer name, default EPSG and "UTF-8" in that
	 * order, then prefixed with the server address.
	 */
	private String getShpUrl(String name) {
		return serverAddress + String.format(shpDownloadUrl, name, defaultEpsg, DEFAULT_ENCODING);
	}

}
