/*
 * Runs one export per intent on the IntentService worker thread. onHandleIntent validates the path
 * and credentials, stores the path and a fresh cookie store in fields, and posts the login. The
 * login handler reads those fields, checks that the file exists, and posts it with the login
 * cookies. The upload handler reports the outcome. The HTTP client is static, so every service
 * instance shares it, and each intent sets its cookie store and timeout again before posting.
 */
package pl.com.norveno.android.libs.mlasextension.dataexport;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicHeader;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.sync.SyncUtils;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Uploads a measurement file by logging in with a POST and, on success, posting the file with the
 * session cookies. Every path ends in exactly one local broadcast of BROADCAST_EXPORT_KEY carrying
 * a MeasurementExportResult.
 */
public class ExportMeasurementService extends IntentService {
  /**
   * Intent extra key holding the path of the file to upload. A missing or empty value fails
   * without any network request.
   */
  public static final String FILE_PATH_TAG = "filePathTag";
  public static final String RESULT_STATE_KEY = "resultStateKey";
  public static final String BROADCAST_EXPORT_KEY = "broadcastExportKey";
  /**
   * 1000 * 60 * 20 = 1,200,000 ms, or 20 minutes. It is applied to the shared client, so it covers
   * both the login and the upload.
   */
  private static final int UPLOAD_TIMEOUT = 1000 * 60 * 20;
  private static final String TAG = ExportMeasurementService.class.getSimpleName();
  private static final boolean DEBUG = false;
  private static SyncHttpClient httpClient = new SyncHttpClient();
  /**
   * Set on the client before the login so cookies from the login response are stored here. The
   * login handler then reads them to build the upload headers.
   */
  private CookieStore cookieJar;
  private String filePath;

  @Override
  protected void attachBaseContext(Context base) {
    // Wraps the base context so strings looked up through getString, such as URLs, header names
    // and MIME types, come from the resources returned by LocaleManager.updateResources.
    super.attachBaseContext(LocaleManager.updateResources(base));
  }

  public ExportMeasurementService() {
    super(ExportMeasurementService.class.getSimpleName());
  }

  /**
   * Final step of the chain, with exactly one broadcast per outcome.
   */
  AsyncHttpResponseHandler uploadResponse = new AsyncHttpResponseHandler() {
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
      broadcastResult(MeasurementExportResult.FAILED);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
      broadcastResult(MeasurementExportResult.SUCCESS);
    }
  };

  AsyncHttpResponseHandler loginResponse = new AsyncHttpResponseHandler() {
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
      broadcastResult(MeasurementExportResult.FAILED);
    }

    // Runs only after the login POST succeeds, so a missing file is detected only after one login
    // round trip.
    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
      String urlUpload = prepareUploadUrl();
      File file = new File(filePath);
      if (!file.exists()) {
        broadcastResult(MeasurementExportResult.FAILED);
        return;
      }
      // The same MIME string is used for the entity and for the content type argument of post.
      FileEntity uploadEntry = new FileEntity(file, getString(R.string.synchronization_zip_mime_type));

      // Takes every cookie the store holds, including those saved from the login response.
      Header[] cookie = prepareCookie(cookieJar.getCookies());

      ExportMeasurementService.httpClient.post(getApplicationContext(), urlUpload,
        cookie, uploadEntry, getString(R.string.synchronization_zip_mime_type), uploadResponse);
    }

    // Builds one header per cookie, all with the same name from resources and the value
    // "name=value". For example, a cookie named session with value abc gives "session=abc". An
    // empty store gives an empty array.
    private Header[] prepareCookie(List<Cookie> cookies) {
      Header[] cookie = new Header[cookies.size()];

      for (int i = 0; i < cookies.size(); i++) {
        Cookie c = cookies.get(i);
        cookie[i] = new BasicHeader(getString(R.string.synchronization_cookie_header_name), c.getName() + "=" + c.getValue());
      }

      return cookie;
    }
  };

  @Override
  protected void onHandleIntent(Intent intent) {
    // Kept in a field because the login handler, which runs later, needs the path.
    filePath = intent.getStringExtra(FILE_PATH_TAG);
    if (StringUtils.isNullOrEmpty(filePath)) {
      broadcastResult(MeasurementExportResult.FAILED);
      return;
    }
    if (!hasLoginCredentials()) {
      broadcastResult(MeasurementExportResult.FAILED);
      return;
    }

    String urlLogin = SyncUtils.prepareLoginUrl(getApplicationContext());

    // A new store for each intent, so the client does not keep the previous intent's store object.
    cookieJar = new PersistentCookieStore(getApplicationContext());
    ExportMeasurementService.httpClient.setCookieStore(cookieJar);
    ExportMeasurementService.httpClient.setTimeout(UPLOAD_TIMEOUT);
    // Synchronous mode makes both handlers run on this worker thread before onHandleIntent
    // returns. It must be set before the login is posted.
    loginResponse.setUseSynchronousMode(true);
    uploadResponse.setUseSynchronousMode(true);
    ExportMeasurementService.httpClient.post(urlLogin, SyncUtils.prepareLoginParams(), loginResponse);
  }

  /**
   * Both login and password must be non-empty. Otherwise the export fails before any request is
   * made.
   */
  private boolean hasLoginCredentials() {
    if (StringUtils.isNullOrEmpty(AppProperties.getInstance().getMeasurementServerLoginCredentials())) return false;
    if (StringUtils.isNullOrEmpty(AppProperties.getInstance().getMeasurementServerPassCredentials())) return false;
    return true;
  }

  private String prepareUploadUrl() {
    // Joins the base URL and the upload path exactly as they are, with no separator added.
    return getString(R.string.synchronization_url) + getString(R.string.synchronization_upload);
  }

  private void broadcastResult(MeasurementExportResult result) {
    Intent intent = new Intent(BROADCAST_EXPORT_KEY);
    intent.putExtra(RESULT_STATE_KEY, result);
    // The broadcast stays within this app's process. Receivers filter on BROADCAST_EXPORT_KEY and
    // read RESULT_STATE_KEY.
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
