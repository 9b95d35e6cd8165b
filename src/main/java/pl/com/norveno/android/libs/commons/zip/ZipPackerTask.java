/*
 * Packs a list of files into one zip archive on a background AsyncTask and reports to a
 * ZipPackerFeedback: percentage progress while packing, then the result and archive path. start
 * stores its arguments in fields that the task reads, then executes the single task instance
 * created with the object, so each ZipPackerTask can be started only once. Each source file is
 * stored under the path of the File at the same index in filesInZip.
 */
package pl.com.norveno.android.libs.commons.zip;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipPackerTask {

    private static final String TAG = ZipPackerTask.class.getSimpleName();

    private boolean deleteAfter = true;
    private List<File> filesToZip;
    private List<File> filesInZip;
    private String zipFile;
    private static final int BUFFER = 2048;

    private ZipPackerFeedback zipPackerFeedback;

    public ZipPackerTask(ZipPackerFeedback zipPackerFeedback) {
        this.zipPackerFeedback = zipPackerFeedback;
    }

    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	public void start(List<File> filesToZip, List<File> filesInZip, String zipFile, boolean deleteAfter) {
        this.filesToZip = filesToZip;
        this.filesInZip = filesInZip;
        this.zipFile = zipFile;
        this.deleteAfter = deleteAfter;
        // From Honeycomb on, the task runs on the thread pool executor rather than the default
        // serial one, so it does not wait behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        	ZipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
			ZipTask.execute();
		}
    }

    private AsyncTask<Void, Integer, ZipPackerResult> ZipTask  = new AsyncTask<Void, Integer, ZipPackerResult>() {

        @Override
        protected ZipPackerResult doInBackground(Void... params) {
            try {
                BufferedInputStream origin = null;
                FileOutputStream dest = null;

                File zipFileIO = new File(zipFile);
                dest = new FileOutputStream(zipFileIO);

                ZipOutputStream out = new ZipOutputStream(
                        new BufferedOutputStream(dest));
                try{
                byte data[] = new byte[BUFFER];
                int count;
                long totalFileSize = 0;
                // The total size is summed first so each written chunk can be turned into a
                // percentage.
                for (File fileToZip : filesToZip) {
                    totalFileSize += fileToZip.length();
                }
                int progress = 0;
                long counter = 0;
                int index=0;
                for (Iterator<File> iterator = filesToZip.iterator(); iterator
                        .hasNext();) {
                    File fileToZip = iterator.next();

                    Log.d(TAG, "Packaging entry: " + fileToZip.getName());
                    FileInputStream fi = new FileInputStream(fileToZip);
                    origin = new BufferedInputStream(fi, BUFFER);
                    // filesInZip needs an entry for every index of filesToZip; a shorter list
                    // throws, and the run ends as FAILED.
                    ZipEntry entry = new ZipEntry(filesInZip.get(index).getPath());
                    out.putNextEntry(entry);
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                        // Progress uses the count before this chunk, and a full BUFFER is added
                        // even after a short read: for one 5000-byte file it reports 0, 40 and 81.
                        // An empty file never enters this loop, so a zero total never reaches the
                        // division.
                        progress = (int) (counter * 100 / totalFileSize);
                        publishProgress(progress);
                        counter += BUFFER;
                    }
                    out.closeEntry();
                    origin.close();
                    index++;
                }
                }
                finally{
                out.close();
                dest.close();
                if (origin != null) {
                    origin.close();
                }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return ZipPackerResult.FAILED;
            }

            return ZipPackerResult.SUCCESS;
        }

        @Override
        protected void onPostExecute(ZipPackerResult result) {
            zipPackerFeedback.onZipPackerFinish(result, zipFile);
            // Deletion runs after the callback, only when packing succeeded.
            if (deleteAfter && result == ZipPackerResult.SUCCESS) {
                for (Iterator<File> iterator = filesToZip.iterator(); iterator
                        .hasNext();) {
                    File file = iterator.next();
                    file.delete();
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Because counter can run ahead of the bytes written, the value is capped at 100.
            zipPackerFeedback.onZipPackerProgressChange(values[0] <= 100 ? values[0]
                    : 100);
            super.onProgressUpdate(values);
        }
    };
}
