/*
 * Copies one picked media item into the multimedia directory on a background thread, behind a
 * non-cancelable progress dialog. The destination takes its base name from the request URI's path
 * and its extension from the picked source. An existing file of that name stops the task with the
 * duplicate code. A failed copy deletes the partial file and returns the request code.
 * onPostExecute removes the dialog and reports to the bound activity, which is cast to
 * MultimediaCopyListener.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;

public class MultimediaCopyTask extends AsyncTask<Uri, Void, Integer> {

    /**
     * Used on the UI thread for the dialog and the callback, and in doInBackground for
     * ContentResolver and MIME lookups; setActivity replaces it.
     */
    private Activity activity;
    private File multimediaDir;
    private int requestCode;
    /**
     * Supplies the destination's base name and a fallback extension in determineSrcFileName.
     */
    private Uri requestUri;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs only after
     * doInBackground returns.
     */
    private File dstFile;

    public MultimediaCopyTask(Activity activity, File multimediaDir, int requestCode,
                              Uri requestUri) {
        this.requestCode = requestCode;
        this.requestUri = requestUri;
        this.activity = activity;
        this.multimediaDir = multimediaDir;
    }

    /**
     * Redirects dialog removal and the result callback to another activity instance, which must
     * also implement MultimediaCopyListener.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        ProgressInfoDialogFragment dialogFragment = new ProgressInfoDialogFragment();
        dialogFragment.setCancelable(false);
        dialogFragment.setProgressInfo(activity.getString(R.string.gps_measurment_save_layer_multimedia_tab_preparing_files));
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // An earlier dialog under the same tag is removed in the same transaction, so only one
        // progress dialog is shown.
        Fragment prev = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.add(dialogFragment, ProgressInfoDialogFragment.TAG);
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws once the
        // activity has saved its state.
        fragmentTransaction.commitAllowingStateLoss();
        super.onPreExecute();
    }

    /**
     * Returns null on success, the duplicate code when the target file already exists,
     * or the request code when copying failed.
     */
    @Override
    protected Integer doInBackground(Uri... uris) {
        Uri data = uris[0];
        File srcFile = determineSrcFileName(activity, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File originalFile = new File(requestUri.getPath());
            File selectedFile = srcFile;
            // Example: request path /m/PHOTO_ab.jpg and a source named clip.png give PHOTO_ab.png
            // inside multimediaDir.
            String fileName = FileHelper.getFileWithoutExtension(originalFile) + "." +
                    FileHelper.getExtensionOfFile(selectedFile);
            File finalFile = new File(fileName);

            // getName keeps only the last path segment, so the file lands directly in
            // multimediaDir.
            dstFile = new File(multimediaDir, finalFile.getName());
        } else {
            String fileName = FileHelper.getFileWithoutExtension(new File(requestUri.getPath())) + "." +
                    FileHelper.getExtensionOfFile(srcFile);
            File finalFile = new File(fileName);
            dstFile = new File(multimediaDir, finalFile.getName());
        }

        // The name comparison is exact and case-sensitive, and a match returns before any bytes
        // are written.
        File[] filesInMultimediaDir = multimediaDir.listFiles();
        for (File file : filesInMultimediaDir) {
            if (file.getName().equals(dstFile.getName())) {
                return MultimediaHelper.MULTIMEDIA_DUPLICATE_CODE;
            }
        }
        try {
            // From KitKat on, the data is streamed through the ContentResolver, so a content URI
            // without a file path can be read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                FileHelper.copyWithProgress(activity.getContentResolver(), data, dstFile, null,
                        null);
            } else {
                FileHelper.copy(srcFile, dstFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Deleting the partial output keeps a half-written file from tripping the duplicate
            // check on a retry.
            dstFile.delete();
            // showToastOnResultFailed maps this request code to the matching error message.
            return requestCode;
        }
        return null;
    }

    /**
     * Returns a name-only File. From KitKat on it uses the provider's display name. Without one,
     * it uses a random UUID plus an extension from the MIME type, then from the request path, or
     * ".mp4" if that lookup throws. Older versions take the URI path's last segment.
     */
    private File determineSrcFileName(Activity activity, Uri data) {
        String fileName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            fileName = FilePickerHelper
                    .extractFileNameFromUri(activity.getContentResolver(), data);
            if (StringUtils.isNullOrEmpty(fileName)) {
                fileName = UUID.randomUUID().toString();
                String mime = FilePickerHelper.getMimeType(activity, data);
                String extension = tryToDetermineExtensionByMime(mime);
                if (StringUtils.isNullOrEmpty(extension)) {
                    try {
                        fileName += "." + FileHelper.getExtensionOfFile(new File(requestUri.getPath()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        fileName += ".mp4";
                    }
                } else {
                    fileName += "." + extension;
                }
            }
        } else {
            fileName = new File(data.getPath()).getName();
        }
        return new File(fileName);
    }

    /**
     * Substring match: "image/png" gives "jpg"; null, empty or any other type, such as
     * "audio/3gpp", gives "mp4".
     */
    private String tryToDetermineExtensionByMime(String mime) {
        String extension = "mp4";
        if (StringUtils.isNullOrEmpty(mime)) {
            return "mp4";
        } else {
            String lcMime = mime.toLowerCase();
            if (lcMime.contains("image")) {
                return "jpg";
            }
        }
        return extension;
    }

    /**
     * A null result passes the destination name; any returned code passes null as the name.
     */
    @Override
    protected void onPostExecute(Integer integer) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.commitAllowingStateLoss();
        if (integer == null) {
            ((MultimediaCopyListener) activity).onFinishMultimediaCopyTask(integer, dstFile.getName(),
                    requestCode);
        } else {
            ((MultimediaCopyListener) activity).onFinishMultimediaCopyTask(integer, null,
                    requestCode);
        }
        super.onPostExecute(integer);
    }

    /**
     * result is null on success, otherwise the duplicate code or the request code;
     * multimediaFileName is non-null only on success.
     */
    public interface MultimediaCopyListener {
        void onFinishMultimediaCopyTask(Integer result, String multimediaFileName, int requestCode);
    }
}
