/*
 * Copies one file in the background between a local File and a content Uri through the
 * ContentResolver, in the direction named by the first request, and reports percent progress and
 * the final result to a SaveFileFeedback on the UI thread. doInBackground validates the request,
 * then calls downloadFile or uploadFile, each of which returns null on success or a FAILURE result
 * with a message; a null becomes a SUCCESS result. The resolver and feedback are swapped together
 * through updateContext, so a task kept across recreation reports to the new activity. Each UI
 * callback is skipped once the task is cancelled.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.com.norveno.android.libs.commons.io.FileHelper;

@RequiresApi(Build.VERSION_CODES.KITKAT)
class SaveFileTask extends AsyncTask<SaveFileRequest, SaveFileTaskProgress, SaveFileResult> {

    /**
     * 16 KiB per read; one progress update is published per chunk copied.
     */
    private static final int BUFFER_SIZE = 16384;

    private ContentResolver contentResolver;
    private SaveFileFeedback feedback;


    public SaveFileTask(ContentResolver contentResolver, SaveFileFeedback feedback) {
        this.updateContext(contentResolver, feedback);
    }

    /**
     * Called from the constructor and again after a configuration change, so later callbacks and
     * resolver calls go to the live activity instead of the destroyed one.
     */
    public void updateContext(ContentResolver contentResolver, SaveFileFeedback feedback) {
        this.contentResolver = contentResolver;
        this.feedback = feedback;
    }

    @Override
    protected void onPreExecute() {
        if(!isCancelled()) {
            feedback.onPreExecute();
        }
    }

    @Override
    protected SaveFileResult doInBackground(SaveFileRequest... params) {
        // A missing or empty params array throws; an invalid first request yields FAILURE with no
        // message before any stream is opened. Only params[0] is ever used.
        SaveFileResult validationResult = validateInputParams(params);
        if(validationResult != null) {
            return validationResult;
        }
        SaveFileResult toReturn = null;
        SaveFileResult downloadResult = null;

        // Each helper returns null to mean the copy finished, so a non-null downloadResult is
        // always a failure passed through unchanged.
        switch (params[0].direction) {
            case DOWNLOAD_FILE:
                downloadResult = downloadFile(params[0].sourceUri, params[0].destinationFile);
                if(downloadResult == null) {
                    // Only the download success carries the destination file; the upload success
                    // result has none.
                    toReturn = new SaveFileResult(SaveFileResult.SaveFileResultEnum.SUCCESS, null,
                        params[0].destinationFile);
                }
                break;
            case UPLOAD_FILE:
                downloadResult = uploadFile(params[0].sourceFile, params[0].destinationUri);
                if(downloadResult == null) {
                    toReturn = new SaveFileResult(SaveFileResult.SaveFileResultEnum.SUCCESS, null);
                }
                break;
            default:
                throw new IllegalStateException("SaveFileTaskDirection inconsistent");
        }
        if(downloadResult != null) {
            return downloadResult;
        } else {
            return toReturn;
        }

    }

    @Nullable
    private SaveFileResult uploadFile(File sourceFile, Uri destinationUri) {
        // The size is read before copying; a length of 0 makes calcAndBroadcastProgress return
        // early, so no progress is published.
        Long totalSize = sourceFile.length();
        InputStream is;
        try {
            is = new FileInputStream(sourceFile);
        } catch (IOException e) {
            e.printStackTrace();
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się otworzyć pliku wejściowego");
        }

        OutputStream os;
        try {
            os = contentResolver.openOutputStream(destinationUri);
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(is);
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się otworzyć pliku wyjściowego");
        }
        // A null stream is handled like an open failure, closing the already opened input first.
        if(os == null) {
            closeQuietly(is);
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się otworzyć pliku wyjściowego");
        }

        byte[] buffer = new byte[BUFFER_SIZE];
        long pos = 0;
        int read = -1;
        try {
            // If every read fills the buffer, a 40000 byte file copies as 16384, 16384 and 7232
            // bytes and publishes 40, 81 and 100 percent. Cancellation is checked after each
            // write, so at most one more chunk is written after cancel.
            while((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
                pos += read;
                calcAndBroadcastProgress(totalSize, pos);
                if(isCancelled()) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(os);
            closeQuietly(is);
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się zapisać pliku");
        }

        // Output is flushed and closed before the input so buffered bytes reach the destination
        // before null is returned as success.
        try {
            os.flush();
            os.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się zapisać pliku");
        }
        return null;
    }
    private SaveFileResult downloadFile(Uri sourceUri, File destinationFile) {
        InputStream is;
        try {
            is = contentResolver.openInputStream(sourceUri);
        } catch (IOException e) {
            e.printStackTrace();
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się otworzyć pliku wejściowego");
        }
        if(is == null) {
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się otworzyć pliku wejściowego");
        }

        // Any existing destination is removed first and missing parent directories are created so
        // the FileOutputStream can be opened.
        FileHelper.justDeleteItProperly(destinationFile);
        if(!destinationFile.getParentFile().exists()) {
            destinationFile.getParentFile().mkdirs();
        }

        // The provider may not report a size; with a null size no progress is published and the
        // activity's bar stays indeterminate.
        Integer totalSize = FilePickerHelper.getFileSize(contentResolver, sourceUri);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(destinationFile);
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(is);
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się otworzyć pliku wyjściowego");
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        long pos = 0;
        int read = -1;
        try {
            while((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
                pos += read;
                if(totalSize != null) {
                    calcAndBroadcastProgress((long) totalSize.intValue(), pos);
                }
                if(isCancelled()) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(fos);
            closeQuietly(is);
            // A partly written destination is deleted when a write fails.
            FileHelper.justDeleteItProperly(destinationFile);
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się zapisać pliku");
        }

        try {
            fos.flush();
            fos.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się zapisać pliku");
        }
        // After a cancelled copy the streams are still closed first, then the partial destination
        // file is deleted.
        if(isCancelled()) {
            FileHelper.justDeleteItProperly(destinationFile);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(SaveFileTaskProgress... values) {
        // Only the first progress value is forwarded.
        if(!isCancelled()) {
            feedback.onProgressChanged(values[0]);
        }
    }

    @Override
    protected void onPostExecute(SaveFileResult result) {
        if(!isCancelled()) {
            feedback.onPostExecute(result);
        }
    }

    /**
     * Integer division gives a whole percentage; a null or zero total returns early to avoid
     * dividing by zero, and values above 100 are clamped in case more bytes arrive than the
     * reported size.
     */
    private void calcAndBroadcastProgress(Long totalSize, long pos) {
        if(totalSize == null || totalSize == 0) {
            return;
        }
        int progress = (int)(pos * 100 /totalSize);
        if(progress > 100) {
            progress = 100;
        }
        publishProgress(new SaveFileTaskProgress(progress, null, null));
    }
    private SaveFileResult validateInputParams(SaveFileRequest[] params) {
        if(params == null || params.length == 0) {
            throw new IllegalArgumentException("No input params");
        }
        if(!params[0].isValid()) {
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, null);
        }
        return null;
    }

    /**
     * Close errors are printed and swallowed; used on error paths where a failure result is
     * already being returned.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
