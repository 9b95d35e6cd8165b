/*
 * Receives picker and permission results and starts the transfer activities for them. It holds
 * three values set by callers through the persistence interfaces: the file to upload, the request
 * code to use after a download, and a Uri kept while a permission request is pending. All three
 * are written to the instance state bundle and read back in onCreate so they survive recreation.
 * An upload pick result launches UploadFileToUriActivity with the stored file and the picked Uri;
 * an auto-download pick result checks file access and either launches DownloadFileFromUriActivity
 * at once or leaves it to onRequestPermissionsResult.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

import java.io.File;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;

/**
 * Base activity for activities that upload/download files by URI.
 */
public class TransferFileCapableActivity extends Activity  implements FileToUploadPersistence, DownloadedFileActionPersistence, PersistedFileUriDuringPermissionRequestHandler {
    private static final String FILE_TO_SAVE_NAME = "file_to_save_name";
    private static final String REQUEST_CODE_AFTER_DOWNLOAD = "request_code_after_download";
    private static final String PERSISTED_FILE_URI_DURING_PERMISSION_REQUEST_KEY = "persisted_file_uri_during_permission_request_key";

    private File fileToSave = null;
    private Integer requestCodeAfterDownload = null;
    private Uri persistedFileUriDuringPermissionRequest = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each value is restored only when its key is present, so values absent when saved stay
        // null.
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
    protected void onActivityResult(final int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are ignored below KitKat, which both transfer activities require.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

        // Relies on fileToSave having been set through setFileToUpload before the picker was
        // opened; it is cleared after launch so a later result cannot reuse it.
        if (requestCode == UploadFileToUriActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, UploadFileToUriActivity.class);
            intent.putExtra(TransferFileByUriBaseActivity.SOURCE_KEY, fileToSave.getAbsolutePath());
            intent.putExtra(TransferFileByUriBaseActivity.DESTINATION_KEY, data.getData());
            startActivity(intent);
            fileToSave = null;
        }
        // The same code AUTO_DOWNLOAD_REQUEST_CODE is used for the pick result and the permission
        // request, so a grant in onRequestPermissionsResult resumes this download.
        if (requestCode == FilePickerHelper.AUTO_DOWNLOAD_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            if (FilePickerHelper.checkFileAccessPermissionAndAskForItIfRequired(this, data.getData(), FilePickerHelper.AUTO_DOWNLOAD_REQUEST_CODE)) {
                autoDownloadFile(data.getData());
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (FilePickerHelper.AUTO_DOWNLOAD_REQUEST_CODE == requestCode) {
            // Any denied entry shows a toast and returns without starting the download or clearing
            // the kept Uri.
            for (int grantResult : grantResults) {
                if (PackageManager.PERMISSION_GRANTED != grantResult) {
                    Toast.makeText(this, R.string.pick_file_permission_denied, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // The Uri kept through persistFileUri is used for the download and then cleared.
            autoDownloadFile(getPersistedFileUri());
            clearPersistedFileUri();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void autoDownloadFile(Uri uri) {
        Intent intent = new Intent(this, DownloadFileFromUriActivity.class);
        intent.putExtra(TransferFileByUriBaseActivity.SOURCE_KEY, uri);
        // The destination is the source's file name with illegal characters replaced by "_",
        // placed in the external cache directory; SaveFileTask deletes any existing file of that
        // name before writing.
        String fileName = FilePickerHelper.extractFileNameFromUri(getContentResolver(), uri);
        fileName = FileHelper.replaceIllegalCharsFromFileName(fileName, "_");
        File destination = new File(getExternalCacheDir(), fileName);
        intent.putExtra(TransferFileByUriBaseActivity.DESTINATION_KEY, destination.getAbsolutePath());
        // The stored request code routes the download activity's result back to the caller, then
        // is cleared so it is used once.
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
    public void persistFileUri(Uri persistedFileUri) {
        this.persistedFileUriDuringPermissionRequest = persistedFileUri;
    }

    @Override
    public Uri getPersistedFileUri() {
        return this.persistedFileUriDuringPermissionRequest;
    }

    @Override
    public void clearPersistedFileUri() {
        this.persistedFileUriDuringPermissionRequest = null;
    }
}
