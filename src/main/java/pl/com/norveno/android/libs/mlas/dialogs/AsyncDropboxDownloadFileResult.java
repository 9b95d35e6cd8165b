/*
 * Single-method callback through which a finished operation hands its String output back.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

public interface AsyncDropboxDownloadFileResult {

    void processFinish(String output);
}
