/*
 * Callbacks that receive a zip packing run's progress and its result with the zip file's path.
 */
package pl.com.norveno.android.libs.commons.zip;

public interface ZipPackerFeedback {
    void onZipPackerFinish(ZipPackerResult result, String zipFile);

    void onZipPackerProgressChange(int progress);
}
