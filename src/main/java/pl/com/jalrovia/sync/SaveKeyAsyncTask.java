package pl.com.jalrovia.sync;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import pl.com.jalrovia.R;
import pl.com.jalrovia.sync.commons.NoteEncryptionHelper;
import pl.com.jalrovia.sync.dialogs.SaveKeyIntentPicker;

/**
 * Writes the key pair to a key file in a temporary folder, then lets the user pick where to keep
 * it (SaveKeyIntentPicker moves it there). Parameters: private key, public key.
 */
public class SaveKeyAsyncTask extends AsyncTask<String, Void, File> {
    private static final String KEY_FILE_NAME = "notes_key.crt";
    private static final String PICKER_TAG = "saveKeyPickerDialogFragment";
    private final Activity activity;

    public SaveKeyAsyncTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected File doInBackground(String... keys) {
        File folder = new File(activity.getCacheDir(), "TemporaryKeyFiles");
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        File file = new File(folder, KEY_FILE_NAME);
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                writer.write(NoteEncryptionHelper.keyFileContent(keys[0], keys[1]));
            } finally {
                writer.close();
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            Toast.makeText(activity, R.string.notes_key_save_failed, Toast.LENGTH_LONG).show();
            return;
        }
        SaveKeyIntentPicker picker = new SaveKeyIntentPicker();
        Bundle args = new Bundle();
        args.putString("fileUriKey", file.toString());
        args.putString("fileMimePicker", "application/x-x509-ca-cert");
        picker.setArguments(args);
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        Fragment previous = activity.getFragmentManager().findFragmentByTag(PICKER_TAG);
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.add(picker, PICKER_TAG);
        transaction.commitAllowingStateLoss();
    }
}
