package pl.com.norveno.android.libs.commons.filepicker;

import java.io.File;

/**
 * An activity that keeps the local file to upload while the system picker chooses where.
 */
public interface FileToUploadPersistence {
    void setFileToUpload(File fileToSave);
}
