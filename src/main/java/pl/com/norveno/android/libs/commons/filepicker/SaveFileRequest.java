/*
 * Each constructor fixes the direction and sets the other direction's two fields to null, so a
 * request holds one source and one destination. isValid checks only the fields of its own
 * direction.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.net.Uri;

import java.io.File;

/**
 * One copy for SaveFileTask: a local file to a content Uri (upload) or a content Uri to a local
 * file (download).
 */
class SaveFileRequest {

    enum SaveFileTaskDirection {
        DOWNLOAD_FILE, UPLOAD_FILE
    }

    final SaveFileTaskDirection direction;
    final File sourceFile;
    final Uri destinationUri;
    final Uri sourceUri;
    final File destinationFile;

    SaveFileRequest(File sourceFile, Uri destinationUri) {
        this.direction = SaveFileTaskDirection.UPLOAD_FILE;
        this.sourceFile = sourceFile;
        this.destinationUri = destinationUri;
        this.sourceUri = null;
        this.destinationFile = null;
    }

    SaveFileRequest(Uri sourceUri, File destinationFile) {
        this.direction = SaveFileTaskDirection.DOWNLOAD_FILE;
        this.sourceUri = sourceUri;
        this.destinationFile = destinationFile;
        this.sourceFile = null;
        this.destinationUri = null;
    }

    boolean isValid() {
        switch (direction) {
            case UPLOAD_FILE:
                // An upload needs an existing regular file to read from.
                return sourceFile != null && sourceFile.isFile() && destinationUri != null;
            case DOWNLOAD_FILE:
                // A download only needs the destination's parent path to be known; neither the
                // parent nor the file is checked to exist.
                return sourceUri != null && destinationFile != null && destinationFile.getParentFile() != null;
            default:
                return false;
        }
    }
}
