/*
 * Extracts a zip archive in the background into a fresh directory under the app's cache, and
 * reports per-entry progress and the outcome to a feedback object. On success the result message
 * carries the extraction directory's absolute path rather than display text. Every returned result
 * carries the archive as inFile, so onPostExecute can delete it when asked and when it lies in the
 * cache. Screen orientation is locked for the task's duration.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mlasextension.R;

public class MeasureMngUnzipTask extends AsyncTask<File,String,  MeasureMngTaskResult> implements MeasureMngCommonTask{


    private static final String TempDirName = "temp";
    private static MeasureMngTaskTag TAG = MeasureMngTaskTag.UNZIP_TASK;
    private Activity activity;
    private MeasureMngTaskFeedback measureMngFeedback;
    private boolean removeAfterUnzip = false;

    public MeasureMngUnzipTask(Activity activity, MeasureMngTaskFeedback measureMngFeedback, boolean removeAfterUnzip) {
        this.removeAfterUnzip = removeAfterUnzip;
        updateContext(activity, measureMngFeedback);
    }

    @Override
    public void updateContext(Activity activity, MeasureMngTaskFeedback measureMngFeedback) {
        this.activity = activity;
        this.measureMngFeedback = measureMngFeedback;
    }

    @Override
    protected void onPreExecute() {

        ScreenOrientationHelper.lockScreenOrientation(activity);
        super.onPreExecute();
    }

    @Override
    protected MeasureMngTaskResult doInBackground(File... params) {

        File unzipDir = null;
        try {

                // External cache can be unavailable, in which case getExternalCacheDir returns
                // null and the internal cache is used instead.
                File externalCacheDir = activity.getExternalCacheDir();

                if(externalCacheDir == null)
                    externalCacheDir = activity.getCacheDir();

                // A random UUID with its dashes removed gives a 32-character name, so separate
                // runs extract into separate directories.
                unzipDir =
                        new File(externalCacheDir, UUID.randomUUID().toString().replace("-", ""));

                if (unzipDir.exists())
                    FileHelper.deleteDirectoryWithContent(unzipDir);

                unzipDir.mkdirs();

            // The archive is opened once only to count its entries, directories included; that
            // count is the denominator of the progress percentage.
            ZipFile zipFile = new ZipFile(params[0]);
            int sizeOfFiles = zipFile.size();
            zipFile.close();

            FileInputStream fis = new FileInputStream(params[0]);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            int counterOfFiles = 0;


                try {

                    ZipEntry ze;
                    FileOutputStream fileOutputStream;
                    byte[] buffer = new byte[1024];
                    int length;

                    while ((ze = zis.getNextEntry()) != null) {
                        File file = new File(unzipDir, ze.getName());
                        // Entries whose canonical path falls outside unzipDir, such as a name
                        // starting with ../, are rejected before anything is written.
                        String canonicalPath = file.getCanonicalPath();
                        if (!canonicalPath.startsWith(unzipDir.getAbsolutePath())) {
                            throw new SecurityException(
                                    "Traversal Zip Path    canonical: " + canonicalPath + "   target: " + unzipDir.getAbsolutePath());
                        }

                        // Need to create directories if not exists, or
                        // it will generate an Exception...
                        if (ze.isDirectory()) {
                            file.mkdirs();
                        } else {

                            // An archive may list files without their directory entries, so the
                            // parent is created on demand.
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }

                            fileOutputStream = new FileOutputStream(file);
                            try {
                                // ZipInputStream.read returns -1 at the end of the current entry,
                                // so this copies exactly one entry's bytes.
                                while ((length = zis.read(buffer)) != -1) {
                                    fileOutputStream.write(buffer, 0, length);
                                }

                            } finally {
                                fileOutputStream.close();

                            }
                            zis.closeEntry();

                        }

                        counterOfFiles++;
                        // For an archive of 8 entries, the third entry reports 3 * 100 / 8 = 37.
                        // An empty archive never enters the loop, so this division is never
                        // reached with a zero count.
                        publishProgress(String.format(Locale.ENGLISH, activity.getString(
                                R.string.measurement_import_zip_extract_progress_format),
                                (counterOfFiles * 100) / sizeOfFiles));

                    }
                } finally {
                    zis.close();
                }


        } catch (FileNotFoundException e) {
            // Every handled failure returns the same unzip-failed message together with the
            // archive, so the cleanup in onPostExecute still applies.
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.import_data_service_unzip_failed), params[0]);

        } catch (ZipException e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.import_data_service_unzip_failed), params[0]);

        } catch (IOException e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.import_data_service_unzip_failed), params[0]);

        }


        // On success the feedback receives this path, not a message, as resultMsg.
        return new MeasureMngTaskResult(true, unzipDir.getAbsolutePath(), params[0]);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        measureMngFeedback.onTaskProgressChange(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(MeasureMngTaskResult measureMngTaskResult) {

        // Runs on both success and failure; only archives inside the app's cache are deleted.
        if(removeAfterUnzip && FileHelper.isThisFileInCache(activity, measureMngTaskResult.inFile)){
            FileHelper.justDeleteItProperly(measureMngTaskResult.inFile);
        }



        // Orientation is unlocked before the feedback is called, which is the reverse of the order
        // in the remove task.
        ScreenOrientationHelper.unlockScreenOrientation(activity);
        measureMngFeedback.onTaskFinish(TAG, measureMngTaskResult.success, measureMngTaskResult.resultMsg);
        super.onPostExecute(measureMngTaskResult);
    }



}
