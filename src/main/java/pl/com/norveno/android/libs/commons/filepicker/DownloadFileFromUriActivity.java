/*
 * Download side of TransferFileByUriBaseActivity: its overrides build the request from the
 * launching intent's SOURCE_KEY Uri and DESTINATION_KEY path, give the title text, and on success
 * return the copied File under DOWNLOADED_FILE_RESULT_KEY.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.io.File;

import pl.com.norveno.android.libs.commons.R;

/**
 * Copies a picked content Uri into a local file; on success the file goes back under
 * DOWNLOADED_FILE_RESULT_KEY.
 */
@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class DownloadFileFromUriActivity extends TransferFileByUriBaseActivity {

    public static final String DOWNLOADED_FILE_RESULT_KEY = "downloaded_file_result_key";

    @Override
    protected SaveFileRequest prepareParams() {
        Uri sourceUri = getIntent().getParcelableExtra(SOURCE_KEY);
        String destinationPath = getIntent().getStringExtra(DESTINATION_KEY);
        // Both extras are required; a missing one throws rather than building a request with no
        // source or destination.
        if (sourceUri == null || destinationPath == null) {
            throw new IllegalArgumentException("No input params");
        }
        return new SaveFileRequest(sourceUri, new File(destinationPath));
    }

    @Override
    protected Intent prepareSuccessResultIntentData(SaveFileResult result) {
        Intent data = new Intent();
        // The File goes in as a Serializable extra, since File implements Serializable.
        data.putExtra(DOWNLOADED_FILE_RESULT_KEY, result.file);
        return data;
    }

    @Override
    protected Integer getTitleText() {
        return R.string.download_file;
    }
}
