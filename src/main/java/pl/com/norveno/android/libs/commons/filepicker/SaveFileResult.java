/*
 * Outcome of a file copy: success or failure, a message, and the File produced, which the
 * two-argument constructor leaves null.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import java.io.File;

class SaveFileResult {

    enum SaveFileResultEnum {
        SUCCESS, FAILURE
    }

    final SaveFileResultEnum result;
    final String message;
    final File file;

    SaveFileResult(SaveFileResultEnum result, String message) {
        this(result, message, null);
    }

    SaveFileResult(SaveFileResultEnum result, String message, File file) {
        this.result = result;
        this.message = message;
        this.file = file;
    }
}
