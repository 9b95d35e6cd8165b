/*
 * Callbacks for a file copy: before start, progress, result.
 */
package pl.com.norveno.android.libs.commons.filepicker;

interface SaveFileFeedback {
    void onPreExecute();

    void onProgressChanged(SaveFileTaskProgress progressInfo);

    void onPostExecute(SaveFileResult result);
}
