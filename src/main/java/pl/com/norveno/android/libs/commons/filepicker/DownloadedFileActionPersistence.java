package pl.com.norveno.android.libs.commons.filepicker;

/**
 * An activity that keeps the request code under which a picked and copied file is handed on.
 */
public interface DownloadedFileActionPersistence {
    void setRequestCodeAfterFileDownload(Integer requestCode);
}
