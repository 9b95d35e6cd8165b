/*
 * Shares a map project in the background: it exports the named project to a file, uploads that
 * file over HTTP and reports the outcome as a local broadcast. The service is marked running
 * before the export starts, and stopped when the export fails or the upload finishes either way. A
 * successful upload broadcasts STATUS_SHARED carrying the server's response body, and any failure
 * broadcasts STATUS_ERROR. The exported file is deleted after the upload succeeds or fails.
 */
package pl.com.norveno.android.libs.mlasextension.sync;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;

import pl.com.norveno.android.libs.mapdata.projects.MapProjectExporter;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.services.ServiceStatusPersister;

public class DatabaseShareService extends IntentService implements MapProjectExporter.OnMapProjectExportedHandler {

	public static final String PROJECT_NAME_PARAM = "projectName";
	public static final String PROJECT_URL_PARTIAL_PARAM = "projectUrlPartial";
	public static final String STATUS_SHARED = "shared";
	public static final String STATUS_ERROR = "sharingError";
	
	private static final String TAG = DatabaseShareService.class.getSimpleName();
	
	/**
	 * This client is static, so every instance of the service shares it and its timeout setting.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public DatabaseShareService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "Received intent: "+intent.toString());
		final String projectName = intent.getStringExtra(PROJECT_NAME_PARAM);
		// An intent with no project name is only logged, and the running status is left unchanged.
		if (projectName != null) {
			ServiceStatusPersister.setShareServiceRunning(this);
			Log.d(TAG, "Exporting project "+projectName);
			// Results arrive through onMapProjectExported or onExportError, because this service
			// is passed as the handler.
			MapProjectExporter.export(projectName, this);
		} else {
			Log.w(TAG, "No project name, ignoring");
		}
	}

	@Override
	public void onMapProjectExported(String projectName, File exportedFile) {
		Log.d(TAG, "Project exported, uploading to server");
		uploadFile(projectName,exportedFile);
	}

	@Override
	public void onExportError() {
		ServiceStatusPersister.setShareServiceStopped(this);
		final Intent intent = new Intent(STATUS_ERROR);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void uploadFile(String projectName, final File zipFile) {
		// 20 × 60 × 1000 = 1,200,000 ms, which allows time to upload large project archives.
		client.setTimeout(20*60*1000); // 20 min timeout
		// Set proper URL
		String url;
		if (MapProjectManager.isProjectShared(projectName)) {
			String partialUrl = MapProjectManager.getProjectSharedUrlPartial(projectName);
			String partialRaw;
			// The placeholder that gets replaced carries the slash only when the partial URL does,
			// so a template "x/{p}" with partial "/abc" gives "x/abc" rather than "x//abc".
			if (partialUrl.startsWith("/")) {
				partialRaw = "/{p}";
			} else {
				partialRaw = "{p}";
			}
			url = getString(R.string.update_url).replace(partialRaw, partialUrl);
		} else {
			// Projects not yet shared go to the share endpoint; the server's reply becomes the
			// partial URL used for later updates.
			url = getString(R.string.share_url);
		}
		Log.d(TAG, "Uploading to "+url);
		// Upload file
		RequestParams params = new RequestParams();
		try {
			params.put("file", zipFile);
			client.post(url, params, new AsyncHttpResponseHandler() {
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			    	final Intent intent = new Intent(STATUS_SHARED);
			    	// The response body is the partial URL that receivers store for later updates
			    	// of this project.
			    	intent.putExtra(PROJECT_URL_PARTIAL_PARAM, new String(responseBody));
			    	LocalBroadcastManager.getInstance(DatabaseShareService.this).sendBroadcast(intent);
			    	zipFile.delete();
					ServiceStatusPersister.setShareServiceStopped(DatabaseShareService.this);
			    }
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			    	// A connection timeout is logged as such; otherwise the server's body is
			    	// logged when one is present.
			    	if (error.getCause() instanceof ConnectTimeoutException) {
			    		Log.e(TAG, "Connection timeout");
			    	} else if (responseBody != null) {
			    		Log.e(TAG, new String(responseBody));
			    	}
			    	final Intent intent = new Intent(STATUS_ERROR);
			    	LocalBroadcastManager.getInstance(DatabaseShareService.this).sendBroadcast(intent);
			    	zipFile.delete();
					ServiceStatusPersister.setShareServiceStopped(DatabaseShareService.this);
			    }
			});
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Cannot upload file: "+zipFile.getName()+" due to error: " + e.getMessage());
		}
	}
}
