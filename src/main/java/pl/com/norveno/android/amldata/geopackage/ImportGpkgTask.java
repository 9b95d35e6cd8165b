/*
 * Copies a GeoPackage file on a background thread, either to a path the caller gives or into the
 * current project's directory, and can delete the source afterwards. The handler gets onPreImport
 * before the copy and onImportUpdate with percentages from 0 to 100 while it runs. It then gets
 * onPostImport with the destination file, or with null if the copy threw IOException. The handler
 * is called directly from onPreExecute, so it must be set before execute.
 */
package pl.com.norveno.android.amldata.geopackage;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.io.StreamHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ImportGpkgTask extends AsyncTask<String, Integer, File> {

    /**
     * Not final so that updateActivity can swap in a new handler, and later callbacks then reach
     * the new one.
     */
    private ImportGpkgTaskHandler handler;
    private final boolean moveFile;
    private final String extDstFile;

    public ImportGpkgTask(ImportGpkgTaskHandler handler, boolean moveFile) {
        updateActivity(handler);
        this.moveFile = moveFile;
        this.extDstFile = null;
    }

    public ImportGpkgTask(ImportGpkgTaskHandler activity, boolean moveFile, String extDstFile) {
        updateActivity(activity);
        this.moveFile = moveFile;
        this.extDstFile = extDstFile;
    }

    public void updateActivity(ImportGpkgTaskHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        handler.onPreImport();
    }

    @Override
    protected File doInBackground(String... params) {
        File src = new File(params[0]);
        // A caller-given path is used as it is, without the existence check that
        // prepareLocalGpkgName applies.
        File dst = extDstFile == null ? prepareLocalGpkgName(src) : new File(extDstFile);
        try {

            FileHelper.copyWithProgress(src, dst, new StreamHelper.CopyProgress() {

                @Override
                public void publishProgress(long progress, Long max) {
                    // For example, 512 of 2048 bytes gives 51200 / 2048 = 25, and the result is
                    // then clamped to 0..100.
                    int progressPercent = Long.valueOf(progress * 100L / max).intValue();
                    if (progressPercent < 0) {
                        progressPercent = 0;
                    }
                    if (progressPercent > 100) {
                        progressPercent = 100;
                    }
                    ImportGpkgTask.this.publishProgress(progressPercent);
                }
            });

            // Reached only if copyWithProgress returned without throwing, so the source is never
            // removed after a failed copy.
            if (moveFile) {
                src.delete();
            }

            return dst;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null tells onPostImport that the copy failed.
        return null;
    }

    @Override
    protected void onPostExecute(File dstFile) {
        handler.onPostImport(dstFile);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        handler.onImportUpdate(progress);
    }

    private File prepareLocalGpkgName(File src) {

        // The target directory is the projects path joined with the current project name, both
        // read from AppProperties.
        File projectDir = new File(AppProperties.getInstance().getProjectsPath(), AppProperties
                .getInstance().getCurrentProjectName());
        File dstFile = new File(projectDir, src.getName());
        if (dstFile.exists()) {
            dstFile = getNextFreeFileName(dstFile);
        }
        return dstFile;
    }

    private File getNextFreeFileName(File dstFile) {

        // Each pass strips the extension from the current candidate and appends a
        // day-month-year_hour-minute-second stamp, so a second pass within the same second yields
        // base_stamp_stamp.ext rather than the same name again.
        SimpleDateFormat sdf = new SimpleDateFormat("_ddMMyyyy_HHmmss");
        while (dstFile.exists()) {
            dstFile = new File(dstFile.getParent(), FileHelper.getFileWithoutExtension(dstFile
                    .getName())
                    + sdf.format(new Date())
                    + "." + FileHelper.getExtensionOfFile(dstFile));
        }
        return dstFile;
    }

}
