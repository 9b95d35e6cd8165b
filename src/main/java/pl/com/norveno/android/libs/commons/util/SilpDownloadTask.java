/*
 * Downloads one URL into a local file on an AsyncTask. execute builds the worker. Its background
 * step picks the target with openOutput, connects with openConnection (optional own TLS context,
 * session Cookie header, timeouts) and copies the body in chunks. Progress and the result go to
 * the DownloadFeedback on the UI thread, as AsyncTask does. outputFile is filled only after a
 * complete download, and cancel stops the copy and removes the partial file.
 */
package pl.com.norveno.android.libs.commons.util;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Downloads one file from the SILP server with the session cookies. The file is written to the
 * first of the given output files whose folder can be written.
 */
public class SilpDownloadTask {

	private static final String TAG = SilpDownloadTask.class.getSimpleName();
	/**
	 * Upper bound of bytes taken per read; each read, whatever its size, publishes one progress
	 * update.
	 */
	private static final int BUFFER_SIZE = 16384;

	/**
	 * Outcome handed to onDownloadFinish; SUCCESS only when the whole body was written to the
	 * output file.
	 */
	public enum DownloadResult {
		SUCCESS, FAILED, CANCELLED
	}

	/**
	 * Receives bytes written so far with the Content-Length, which is -1 when the server sends
	 * none, and one finish call per run, from either onPostExecute or onCancelled.
	 */
	public interface DownloadFeedback {
		void onDownloadProgress(int downloaded, int total);

		void onDownloadFinish(SilpDownloadTask silpDownloadTask, DownloadResult downloadStatus);
	}

	private final URL url;
	private final File[] outputFiles;
	private final List<Pair<String, String>> cookies;
	private final DownloadFeedback feedback;
	/**
	 * Read by openConnection on the worker thread, so it must be set before execute to take
	 * effect.
	 */
	private boolean sslAllowAll = false;
	/**
	 * Set by the first execute and never reset, also when that run fails or is cancelled.
	 */
	private boolean executed = false;
	/**
	 * Stays null until a run ends in SUCCESS.
	 */
	private File outputFile;
	/**
	 * Null until execute; cancel and getTaskState act on the latest task only.
	 */
	private DownloadAsyncTask task;

	public SilpDownloadTask(URL url, File[] outputFiles, List<Pair<String, String>> cookies, DownloadFeedback feedback) {
		this.url = url;
		this.outputFiles = outputFiles;
		this.cookies = cookies;
		this.feedback = feedback;
	}

	/**
	 * true gives the connection its own TLS context; the server certificate and host name are
	 * still checked against the system's trusted authorities, as without it.
	 */
	public void sslAllowAll(boolean allow) {
		this.sslAllowAll = allow;
	}

	public void execute() {
		executed = true;
		// Each call makes a fresh AsyncTask, since one AsyncTask instance runs only once; an
		// earlier task is no longer reachable through cancel.
		task = new DownloadAsyncTask();
		task.execute();
	}

	public void cancel() {
		if (task != null) {
			// cancel(true) also interrupts the worker thread; AsyncTask then calls onCancelled
			// instead of onPostExecute, so the feedback gets CANCELLED from there. Before execute
			// this does nothing.
			task.cancel(true);
		}
	}

	public boolean isExecuted() {
		return executed;
	}

	public AsyncTask.Status getTaskState() {
		// Reports PENDING before execute, the same state as a task not yet started.
		return task == null ? AsyncTask.Status.PENDING : task.getStatus();
	}

	public File getOutputFile() {
		return outputFile;
	}

	private HttpURLConnection openConnection() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// The own context is only set up for https URLs; plain http connections skip it.
		if (sslAllowAll && connection instanceof HttpsURLConnection) {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the system's default trusted authorities,
				// and the manager below hands every server check to them.
				tmf.init((KeyStore) null);
				final X509TrustManager systemTrust = (X509TrustManager) tmf.getTrustManagers()[0];
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, new TrustManager[] { new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						systemTrust.checkServerTrusted(chain, authType);
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return systemTrust.getAcceptedIssuers();
					}
				} }, new SecureRandom());
				((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
				((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
					}
				});
			} catch (Exception e) {
				// Any failure while building the context becomes an IOException, which
				// doInBackground turns into FAILED.
				throw new IOException(e);
			}
		}
		// Joins non-null pairs as name=value separated by "; ", e.g. (a, 1) and (b, 2) give a=1;
		// b=2; values are not encoded, and no header is set when nothing remains.
		if (cookies != null && !cookies.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Pair<String, String> cookie : cookies) {
				if (cookie == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(cookie.first).append('=').append(cookie.second);
			}
			if (sb.length() > 0) {
				connection.setRequestProperty("Cookie", sb.toString());
			}
		}
		// 30 s to connect and 60 s between reads; hitting either throws an IOException that ends
		// the run as FAILED.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(60000);
		return connection;
	}

	/**
	 * Returns the first candidate whose parent folder exists or can be made and is writable,
	 * creating missing folders on the way; a candidate with no parent folder is skipped, and null
	 * means none fits.
	 */
	private File openOutput(File[] candidates) {
		for (File candidate : candidates) {
			File parent = candidate.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			if (parent != null && parent.canWrite()) {
				return candidate;
			}
		}
		return null;
	}

	private class DownloadAsyncTask extends AsyncTask<Void, Integer, DownloadResult> {

		@Override
		protected DownloadResult doInBackground(Void... params) {
			// With no usable location the run ends before any network access.
			File target = openOutput(outputFiles);
			if (target == null) {
				return DownloadResult.FAILED;
			}
			HttpURLConnection connection = null;
			boolean opened = false;
			try {
				connection = openConnection();
				// Only 200 counts; any other status, e.g. 204 or 404, ends the run as FAILED
				// without touching the output file.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, "HTTP " + connection.getResponseCode() + " for " + url);
					return DownloadResult.FAILED;
				}
				// getContentLength gives -1 when the length is unknown or beyond int, and that
				// value is passed on as total.
				int total = connection.getContentLength();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(target);
				// From here on the target file has been created or truncated, so the failure and
				// cancel paths delete it.
				opened = true;
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					int read;
					int downloaded = 0;
					while ((read = in.read(buffer)) != -1) {
						// Checked after each read, so the chunk just read when cancel arrives is
						// not written.
						if (isCancelled()) {
							break;
						}
						out.write(buffer, 0, read);
						downloaded += read;
						publishProgress(downloaded, total);
					}
				} finally {
					out.close();
					in.close();
				}
				// A cancelled copy leaves a partial file, which is deleted; AsyncTask calls
				// onCancelled for cancelled tasks, so this result does not reach onPostExecute.
				if (isCancelled()) {
					target.delete();
					return DownloadResult.CANCELLED;
				}
				// Set on the worker thread before onPostExecute runs, so getOutputFile called
				// inside onDownloadFinish sees it.
				outputFile = target;
				return DownloadResult.SUCCESS;
			} catch (IOException e) {
				Log.e(TAG, "Download failed: " + e.getMessage());
				// Only a file this run opened is deleted; when the failure came earlier, an
				// existing file at the target is left as it was.
				if (opened) {
					target.delete();
				}
				return DownloadResult.FAILED;
			} finally {
				// Runs on every exit, including the early FAILED and CANCELLED returns.
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// values holds downloaded, then total, in the order publishProgress was called with.
			feedback.onDownloadProgress(values[0], values[1]);
		}

		@Override
		protected void onPostExecute(DownloadResult result) {
			feedback.onDownloadFinish(SilpDownloadTask.this, result);
		}

		@Override
		protected void onCancelled() {
			feedback.onDownloadFinish(SilpDownloadTask.this, DownloadResult.CANCELLED);
		}
	}
}
