/*
 * Uploads a local file named by the path in SOURCE_KEY to the Uri in DESTINATION_KEY and, once the
 * task reports back, deletes the source file if it lies in the app's cache. REQUEST_CODE marks the
 * destination-pick result that TransferFileCapableActivity answers by launching this activity.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.io.File;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class UploadFileToUriActivity extends TransferFileByUriBaseActivity {

    public static final int REQUEST_CODE = 5575;

    @Override
    protected SaveFileRequest prepareParams() {
        String sourceFilePath = getIntent().getStringExtra(SOURCE_KEY);
        Uri destinationUri = getIntent().getParcelableExtra(DESTINATION_KEY);
        // Called from onCreate through startSaveTask, so missing extras make the activity fail to
        // start.
        if(sourceFilePath == null || destinationUri == null) {
            throw new IllegalArgumentException("No input params");
        }
        File sourceFile = new File(sourceFilePath);
        return new SaveFileRequest(sourceFile, destinationUri);
    }

    @Override
    public void onPostExecute(SaveFileResult result) {
        // The cached source is deleted whether the upload succeeded or failed, before the base
        // class sets the result and finishes; files outside the cache are kept.
        File fileToDelete = null;
        if(getIntent() != null && getIntent().hasExtra(SOURCE_KEY)) {
            fileToDelete = new File(getIntent().getStringExtra(SOURCE_KEY));
        }
        if(fileToDelete != null && FileHelper.isThisFileInCache(UploadFileToUriActivity.this, fileToDelete)) {
            FileHelper.justDeleteItProperly(fileToDelete);
        }
        super.onPostExecute(result);
    }

    @Override
    protected Integer getTitleText() {
        return R.string.save_file;
    }
}
