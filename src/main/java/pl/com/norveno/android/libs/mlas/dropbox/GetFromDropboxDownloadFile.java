/*
 * Downloads a list of Dropbox files one by one on a background thread into the public Downloads
 * directory while a GetFromDropboxDownloadingDialog shows progress. The constructor adds the
 * dialog and sets its maximum to the batch total in kB. doInBackground streams each file through a
 * ProgressOutputStream and publishes a byte count across the whole batch, which onProgressUpdate
 * turns into kB on the UI thread. onPostExecute removes the dialog and, on success, passes a local
 * path to the activity. The cancel button and downloadCancel share a flag and the current output
 * stream with the background loop.
 */
package pl.com.norveno.android.libs.mlas.dropbox;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.AsyncDropboxDownloadFileResult;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlas.dialogs.utils.FileType;
import pl.com.norveno.android.libs.properties.AppProperties;

public class GetFromDropboxDownloadFile extends AsyncTask<Void, Long, Boolean> {

    /**
     * Every item is cast to FileMetadata in the constructor and in doInBackground, so the list
     * must hold files only, and getFilePath needs at least one.
     */
    private final ArrayList<Metadata> mfilesToDownload;
    private final FileType mFileType;
    DbxClientV2 mApiClient = null;
    public GetFromDropboxDownloadingDialog downloadingDialog;
    private Activity mActivity;
    /**
     * Written on the UI thread by cancel and read by the background loop, hence volatile.
     */
    private volatile boolean mCanceled;
    private String mErrorMsg = "";
    private AsyncDropboxDownloadFileResult resultListener;
    /**
     * The stream of the file being written now, shared so that a cancel can close it and make the
     * running download fail out.
     */
    private FileOutputStream outputStream;

    public GetFromDropboxDownloadFile(Activity activity, DbxClientV2 apiClient,
                                      ArrayList<Metadata> filesToDownload,
                                      FileType mFileType) {
        this.mActivity = activity;
        this.mApiClient = apiClient;
        this.mfilesToDownload = filesToDownload;
        this.mFileType = mFileType;

        // The activity receives the result, so it must implement AsyncDropboxDownloadFileResult;
        // otherwise construction throws before any dialog is shown.
        if (activity instanceof AsyncDropboxDownloadFileResult) {
            resultListener = (AsyncDropboxDownloadFileResult) activity;
        } else {
            throw new IllegalArgumentException();
        }

        Bundle args = new Bundle(1);
        downloadingDialog = new GetFromDropboxDownloadingDialog();
        downloadingDialog.setArguments(args);
        FragmentTransaction ft = this.mActivity.getFragmentManager().beginTransaction();
        if (this.mActivity.getFragmentManager().getFragment(args,
                GetFromDropboxDownloadingDialog.class.getSimpleName()) == null) {
            ft.add(downloadingDialog, GetFromDropboxDownloadingDialog.class.getSimpleName());
            ft.commitAllowingStateLoss();
        }

        // Runs the add now, so the dialog's view and Dialog exist before setMessage, setMax and
        // setButtonOnClickListener below use them.
        mActivity.getFragmentManager().executePendingTransactions();
        downloadingDialog.setMessage(this.mActivity.getString(R.string.dropbox_download_dialog_title));
        downloadingDialog.setProgressNumberFormat("%1d/%2d kB");

        // Example: files of 2097152 and 1048576 bytes sum to 3145728, which gives a maximum of
        // 3072.
        long sum = 0;
        for (Metadata metadata : mfilesToDownload) {
            sum = sum + ((FileMetadata) metadata).getSize();
        }

        // The bar maximum is the total size in kB of all files, narrowed to int.
        downloadingDialog.setMax((int) (sum / 1024));
        downloadingDialog.setProgress(0);

        downloadingDialog.setCancelable(false);
        // Replaces the dialog's default close handler with the same steps as downloadCancel.
        downloadingDialog.setButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCanceled = true;
                mErrorMsg = "Canceled";
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    public FileType getFileType() {
        return mFileType;
    }

    /**
     * Rebinds the task to a new activity, with the constructor's listener check, so results go to
     * the current one.
     */
    public void setActivity(Activity activity) {
        this.mActivity = activity;
        if (activity instanceof AsyncDropboxDownloadFileResult) {
            resultListener = (AsyncDropboxDownloadFileResult) activity;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public void downloadCancel() {
        mCanceled = true;
        mErrorMsg = "Canceled";
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // A cancel before the task starts skips every download.
        if (mCanceled) {
            return false;
        }


        // Running offset from the sizes of earlier files, so progress counts bytes across the
        // whole batch. Example with sizes 100 and 50: the second file reports from an offset of
        // 100.
        long percent = 0;
        for (int counter = 0; counter < mfilesToDownload.size() && !mCanceled; counter++) {
            final FileMetadata fileMetadata = (FileMetadata) mfilesToDownload.get(counter);
            if (counter != 0) {
                percent = percent + ((FileMetadata) mfilesToDownload.get(counter - 1)).getSize();
            }
            final long finalPercent = percent;

            // The local file takes the Dropbox name and is overwritten if it exists.
            File file = new File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    fileMetadata.getName());

            try {
                outputStream = new FileOutputStream(file);
                DbxDownloader<FileMetadata> downloader
                        = mApiClient.files().download(fileMetadata.getPathLower());
                downloader.download(new ProgressOutputStream(outputStream,
                        downloader.getResult().getSize(),
                        new ProgressOutputStream.Listener() {
                            @Override
                            public void progress(long bytesWritten, long totalSize) {
                                publishProgress(bytesWritten + finalPercent);
                            }
                        }));

            } catch (FileNotFoundException e) {
                // Failing to create a local file ends the whole batch, and the remaining files are
                // not tried.
                mErrorMsg = mActivity.getApplicationContext()
                        .getString(R.string.dropbox_error_create_local_file);
                return false;

            } catch (DbxException e) {
                // Dropbox and I/O errors, including the one caused by closing the stream on
                // cancel, are only logged, and the loop moves on to the next file unless canceled.
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A canceled run reports false even if every file finished.
        if (mCanceled) {
            return false;
        }

        return true;
    }

    @Override
    protected void onProgressUpdate(Long... percent) {
        // Example: 153600 bytes become 150 on a bar whose max was set in kB.
        downloadingDialog.setProgress((int) (percent[0] / 1024));
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // The dialog is removed on both outcomes.
        FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
        Fragment prev = mActivity.getFragmentManager()
                .findFragmentByTag(GetFromDropboxDownloadingDialog.class.getSimpleName());
        if (prev != null) {
            ft.remove(prev);
            ft.commitAllowingStateLoss();
        }

        if (result) {
            if (!mErrorMsg.isEmpty()) {
                Toast.makeText(mActivity, mErrorMsg, Toast.LENGTH_LONG).show();
            }

            // The listener is called only on success. A failed or canceled run instead shows
            // mErrorMsg if set and calls GetFromDropboxDialog.setAsyncTaskNull.
            resultListener.processFinish(getFilePath());

        } else {
            if (!mErrorMsg.isEmpty()) {
                Toast.makeText(mActivity, mErrorMsg, Toast.LENGTH_LONG).show();
            }
            GetFromDropboxDialog.setAsyncTaskNull();
        }
    }

    public String getProjectsPath() {
        return AppProperties.getInstance().getProjectsPath();
    }

    /**
     * Builds the path in Downloads from the last segment of the first item's getPathLower. For SHP
     * the extension is replaced with .shp, so "/maps/roads.dbf" gives "roads.shp". Other items in
     * the batch play no part.
     */
    public String getFilePath() {
        if (getFileType() == FileType.SHP) {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    FilenameUtils.removeExtension(new File(mfilesToDownload.get(0).getPathLower()).getName()) + ".shp").toString();
        } else {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    new File(mfilesToDownload.get(0).getPathLower()).getName()).toString();
        }
    }

}
