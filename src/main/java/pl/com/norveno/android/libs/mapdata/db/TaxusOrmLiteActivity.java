package pl.com.norveno.android.libs.mapdata.db;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.filepicker.DownloadFileFromUriActivity;
import pl.com.norveno.android.libs.commons.filepicker.DownloadedFileActionPersistence;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FileToUploadPersistence;
import pl.com.norveno.android.libs.commons.filepicker.PersistedFileUriDuringPermissionRequestHandler;
import pl.com.norveno.android.libs.commons.filepicker.UploadFileToUriActivity;
import pl.com.norveno.android.libs.commons.io.FileHelper;

/**
 * Base activity that holds one OrmLite helper from onCreate to onDestroy. It also keeps
 * file-picker state across instance-state saves: the file to upload, the request code to use after
 * a download, and a URI waiting for a permission answer.
 */
public abstract class TaxusOrmLiteActivity<H extends OrmLiteSqliteOpenHelper>
        extends Activity
        implements
            FileToUploadPersistence,
            DownloadedFileActionPersistence,
            PersistedFileUriDuringPermissionRequestHandler {

    private static final String FILE_TO_SAVE_NAME = "file_to_save_name";
    private static final String REQUEST_CODE_AFTER_DOWNLOAD = "request_code_after_download";
    private static final String PERSISTED_FILE_URI_DURING_PERMISSION_REQUEST_KEY = "persisted_file_uri_during_permission_request_key";

    private static final int PICK_FILE_TO_SAVE_REQUEST_CODE = 5575;
    private static final int PICK_FILE_TO_DOWNLOAD_REQUEST_CODE = 5576;

    private static final String SOURCE_KEY = "source_key";
    private static final String DESTINATION_KEY = "destination_key";

    /**
     * The helper and the two lifecycle flags are volatile, so getHelper on another thread sees
     * what the lifecycle methods wrote.
     */
    private volatile H helper;

    private volatile boolean created = false;
    private volatile boolean destroyed = false;

    private File fileToSave = null;

    private Integer requestCodeAfterDownload = null;

    private Uri persistedFileUriDuringPermissionRequest = null;

    /**
     * Get a helper for this action.
     */
    public H getHelper() {
        // A helper is acquired lazily only between onCreate and onDestroy. Before onCreate or
        // after onDestroy this throws instead of acquiring a helper that would never be released.
        if (helper == null) {
            if (!created) {
                throw new IllegalStateException("A call has not been made to onCreate() yet so the helper is null");
            } else if (destroyed) {
                throw new IllegalStateException(
                        "A call to onDestroy has already been made and the helper cannot be used after that point");
            } else {
                helper = getHelperInternal(this);
                return helper;
            }
        } else {
            return helper;
        }
    }

    /**
     * Get a connection source for this action.
     */
    public ConnectionSource getConnectionSource() {
        return getHelper().getConnectionSource();
    }

    // ================================================================================================================
    // Activity lifecycle
    // ================================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helper is obtained before super.onCreate, so it is ready for anything the base class
        // runs while creating.
        if (helper == null) {
            helper = getHelperInternal(this);
            created = true;
        }
        super.onCreate(savedInstanceState);
        // Each key exists only if its field was non-null at save time. A missing key leaves the
        // field null.
        if (savedInstanceState != null && savedInstanceState.containsKey(FILE_TO_SAVE_NAME)) {
            fileToSave = new File(savedInstanceState.getString(FILE_TO_SAVE_NAME));
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(REQUEST_CODE_AFTER_DOWNLOAD)) {
            requestCodeAfterDownload = savedInstanceState.getInt(REQUEST_CODE_AFTER_DOWNLOAD);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(PERSISTED_FILE_URI_DURING_PERMISSION_REQUEST_KEY)) {
            persistedFileUriDuringPermissionRequest = savedInstanceState.getParcelable(PERSISTED_FILE_URI_DURING_PERMISSION_REQUEST_KEY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null fields are written, which matches the containsKey checks in onCreate.
        if (fileToSave != null) {
            outState.putString(FILE_TO_SAVE_NAME, fileToSave.getAbsolutePath());
        }
        if (requestCodeAfterDownload != null) {
            outState.putInt(REQUEST_CODE_AFTER_DOWNLOAD, requestCodeAfterDownload);
        }
        if (persistedFileUriDuringPermissionRequest != null) {
            outState.putParcelable(PERSISTED_FILE_URI_DURING_PERMISSION_REQUEST_KEY, persistedFileUriDuringPermissionRequest);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is released, and then destroyed is set, so any later getHelper throws rather
        // than acquiring again.
        releaseHelper(helper);
        destroyed = true;
    }

    /**
     * This is called internally by the class to populate the helper object instance. This should not be called directly
     * by client code unless you know what you are doing. Use {@link #getHelper()} to get a helper instance. If you are
     * managing your own helper creation, override this method to supply this activity with a helper instance.
     * <p>
     * <p>
     * <b> NOTE: </b> If you override this method, you most likely will need to override the
     * {@link #releaseHelper(OrmLiteSqliteOpenHelper)} method as well.
     * </p>
     */
    protected H getHelperInternal(Context context) {
        @SuppressWarnings("unchecked")
        H newHelper = (H) OpenHelperManager.getHelper(context);
        return newHelper;
    }

    /**
     * Release the helper that was previously returned by a call to {@link #getHelper()}. Failure to call this once for
     * every {@link #getHelper()} will effectively be a memory leak.
     * <p>
     * <p>
     * <b> WARNING: </b> This should be called for every call to {@link #getHelper()}.
     * </p>
     * <p>
     * <p>
     * <b> NOTE: </b> If you override {@link #getHelperInternal(Context)}, you will have to override this method as well.
     * </p>
     */
    protected void releaseHelper(H helper) {
        // One release per acquired helper. A null helper skips the release, but the field is
        // always cleared.
        if (helper != null) {
            OpenHelperManager.releaseHelper();
        }
        this.helper = null;
    }

    @Override
    public String toString() {
        // Uses Object's identity hash, so the text does not depend on any hashCode override in a
        // subclass.
        return getClass().getSimpleName() + "@" + Integer.toHexString(super.hashCode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both picker flows are handled only on KitKat and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // fileToSave comes from setFileToUpload. It is cleared once handed off, so a later
            // result cannot upload it again.
            if (requestCode == PICK_FILE_TO_SAVE_REQUEST_CODE && resultCode == RESULT_OK) {
                Intent intent = new Intent(this, UploadFileToUriActivity.class);
                intent.putExtra(SOURCE_KEY, fileToSave.getAbsolutePath());
                intent.putExtra(DESTINATION_KEY, data.getData());
                startActivity(intent);
                fileToSave = null;
            }

            // When the permission check returns false, the URI has been kept through
            // persistFileUri, and the download resumes in onRequestPermissionsResult.
            if (requestCode == PICK_FILE_TO_DOWNLOAD_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null
                    && FilePickerHelper.checkFileAccessPermissionAndAskForItIfRequired(this, data.getData(), PICK_FILE_TO_DOWNLOAD_REQUEST_CODE)) {
                autoDownloadFile(data.getData());
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (PICK_FILE_TO_DOWNLOAD_REQUEST_CODE == requestCode) {
            // A single denied result aborts the download with a toast. An empty grantResults array
            // means the request was cancelled, so nothing is downloaded.
            if (grantResults.length == 0) {
                return;
            }
            for (int result : grantResults) {
                if (PackageManager.PERMISSION_GRANTED != result) {
                    Toast.makeText(this, R.string.pick_file_permission_denied, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // The URI is read before it is cleared, because autoDownloadFile needs it.
            autoDownloadFile(getPersistedFileUri());
            clearPersistedFileUri();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void autoDownloadFile(Uri fileFromUri) {
        // The file is copied into the external cache under its own name, with illegal characters
        // replaced by "_".
        Intent intent = new Intent(this, DownloadFileFromUriActivity.class);
        intent.putExtra(SOURCE_KEY, fileFromUri);
        //noinspection ConstantConditions
        File destinationFile = new File(
                getExternalCacheDir(),
                FileHelper.replaceIllegalCharsFromFileName(FilePickerHelper.extractFileNameFromUri(getContentResolver(), fileFromUri), "_")
        );
        intent.putExtra(DESTINATION_KEY, destinationFile.getAbsolutePath());
        // Uses the request code set through setRequestCodeAfterFileDownload. Clearing it
        // afterwards makes each code serve a single download.
        startActivityForResult(intent, requestCodeAfterDownload);
        requestCodeAfterDownload = null;
    }

    @Override
    public void setFileToUpload(File fileToSave) {
        this.fileToSave = fileToSave;
    }

    @Override
    public void setRequestCodeAfterFileDownload(Integer requestCode) {
        this.requestCodeAfterDownload = requestCode;
    }

    @Override
    public void persistFileUri(Uri fileUri) {
        persistedFileUriDuringPermissionRequest = fileUri;
    }

    @Override
    public Uri getPersistedFileUri() {
        return persistedFileUriDuringPermissionRequest;
    }

    @Override
    public void clearPersistedFileUri() {
        persistedFileUriDuringPermissionRequest = null;
    }
}
