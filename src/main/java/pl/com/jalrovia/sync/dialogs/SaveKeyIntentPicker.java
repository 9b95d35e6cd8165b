/*
 * Moves a saved key file from its current location into the directory the user picked. If a
 * different file with the same name is already there, the duplicate dialog handles it instead. The
 * source path and success message come from the inherited zipFilePath and successMsg fields.
 */
package pl.com.jalrovia.sync.dialogs;

import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.io.FileHelper;

public class SaveKeyIntentPicker extends ShareIntentPicker {

    @Override
    public void onFilePicked(File directory) {
        // The target keeps the source file name; for example, source /tmp/x/key.zip and picked
        // directory /sdcard give /sdcard/key.zip.
        File newTxtFile = new File(directory, new File(zipFilePath).getName());
        try {
            // When the target is the source itself, the paths are equal, so the else branch runs
            // even though the file exists.
            if (newTxtFile.exists() && !newTxtFile.getAbsolutePath().equals(zipFilePath)) {
                File currentFile = new File(zipFilePath);
                showFileDuplicateDialog(currentFile, newTxtFile);
            } else {

                File currentFile = new File(zipFilePath);
                FileHelper.move(currentFile, newTxtFile);
                Toast.makeText(getActivity(), successMsg, Toast.LENGTH_SHORT).show();
                // After the move, the source's parent directory is removed with everything in it,
                // unless the file was saved in place.
                if (!newTxtFile.getAbsolutePath().equals(currentFile.getAbsolutePath())) {
                    FileHelper.deleteDirectoryWithContent(currentFile.getParentFile());
                }
                dismiss();
            }
        } catch (IOException e) {
            // On failure the picker is not dismissed; only a long toast is shown.
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.intent_picker_save_on_device_failed, Toast.LENGTH_LONG).show();
        }
    }
}
