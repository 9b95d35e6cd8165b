/*
 * Receives the start, percent progress and result of an ImportGpkgTask.
 */
package pl.com.norveno.android.amldata.geopackage;

import java.io.File;

public interface ImportGpkgTaskHandler {
    public void onPreImport();

    public void onPostImport(File file);

    public void onImportUpdate(Integer... progress);
}
