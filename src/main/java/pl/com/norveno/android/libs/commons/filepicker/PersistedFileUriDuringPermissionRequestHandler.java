package pl.com.norveno.android.libs.commons.filepicker;

import android.net.Uri;

/**
 * An activity that keeps a picked file's Uri while the storage permission is being asked for.
 */
public interface PersistedFileUriDuringPermissionRequestHandler {
    void persistFileUri(Uri persistedFileUri);

    Uri getPersistedFileUri();

    void clearPersistedFileUri();
}
