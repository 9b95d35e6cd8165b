package pl.com.norveno.android.libs.commons.filepicker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Opens the system (Storage Access Framework) file picker to read a file or to choose where to
 * save one, and reads what it hands back.
 */
public class FilePickerHelper {

    /**
     * Request code of the pick that is then copied to the cache by DownloadFileFromUriActivity
     * (handled by TransferFileCapableActivity and TaxusOrmLiteActivity).
     */
    public static final int AUTO_DOWNLOAD_REQUEST_CODE = 5576;

    public static Intent prepareIntentForOpenFile(FilePickerTypes type, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type.getDefaultMime());
        if (type.getMimeTypes().length > 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, type.getMimeTypes());
        }
        return intent;
    }

    /**
     * Asks the system picker where to save the file; the activity (a FileToUploadPersistence)
     * keeps the file and copies it when the picker returns under UploadFileToUriActivity.REQUEST_CODE.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void selectFileToAutoUpload(Activity activity, File file, FilePickerTypes type) {
        if (activity instanceof FileToUploadPersistence) {
            ((FileToUploadPersistence) activity).setFileToUpload(file);
        } else {
            throw new IllegalStateException("Activity must implement FileToUploadPersistence");
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type == FilePickerTypes.ALL ? "application/octet-stream" : type.getDefaultMime());
        intent.putExtra(Intent.EXTRA_TITLE, file.getName());
        activity.startActivityForResult(intent, UploadFileToUriActivity.REQUEST_CODE);
    }

    /**
     * Lets the user pick a file, which is then copied to the cache; the copy comes back to the
     * activity (a DownloadedFileActionPersistence) under requestCode.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void selectFileToAutoDownload(Activity activity, FilePickerTypes type, int requestCode) {
        if (activity instanceof DownloadedFileActionPersistence) {
            ((DownloadedFileActionPersistence) activity).setRequestCodeAfterFileDownload(requestCode);
        } else {
            throw new IllegalStateException("Activity must implement DownloadedFileActionPersistence");
        }
        activity.startActivityForResult(prepareIntentForOpenFile(type, Intent.ACTION_OPEN_DOCUMENT),
                AUTO_DOWNLOAD_REQUEST_CODE);
    }

    /**
     * Lets the user pick a file; its Uri comes back to the activity under requestCode.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void selectFileToDownload(Activity activity, FilePickerTypes type, int requestCode) {
        activity.startActivityForResult(prepareIntentForOpenFile(type, Intent.ACTION_OPEN_DOCUMENT), requestCode);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isSystemFilePickerForSaveAvailable(Context context) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * A plain file Uri needs the storage permission. When it is missing, the Uri is kept by the
     * activity (a PersistedFileUriDuringPermissionRequestHandler), the permission is asked for
     * under requestCode and false is returned; the caller goes on in onRequestPermissionsResult.
     */
    public static boolean checkFileAccessPermissionAndAskForItIfRequired(Activity activity, Uri uri, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return true;
        }
        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (activity instanceof PersistedFileUriDuringPermissionRequestHandler) {
            ((PersistedFileUriDuringPermissionRequestHandler) activity).persistFileUri(uri);
        }
        activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    /**
     * The display name the provider gives, or the last path segment; null when neither is known.
     */
    public static String extractFileNameFromUri(ContentResolver contentResolver, Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) {
                        name = cursor.getString(idx);
                    }
                }
            } catch (RuntimeException e) {
                name = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
            if (name != null && name.contains("/")) {
                name = name.substring(name.lastIndexOf('/') + 1);
            }
        }
        return name;
    }

    /**
     * Size in bytes, or null when the provider does not tell it or it does not fit in an Integer.
     */
    public static Integer getFileSize(ContentResolver contentResolver, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return file.exists() ? toIntegerOrNull(file.length()) : null;
        }
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (idx >= 0 && !cursor.isNull(idx)) {
                    return toIntegerOrNull(cursor.getLong(idx));
                }
            }
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static Integer toIntegerOrNull(long size) {
        return size <= Integer.MAX_VALUE ? Integer.valueOf((int) size) : null;
    }

    /**
     * The provider's MIME type, else the one of the file name's extension.
     */
    public static String getMimeType(Context context, Uri uri) {
        String mime = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            mime = context.getContentResolver().getType(uri);
        }
        if (mime == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null) {
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
        }
        return mime;
    }
}
