/*
 * Asks the user whether to back up the sync encryption key and, on OK, exports it in the
 * background. onCreateView builds the view and sends both buttons to onClick. onClick records the
 * answer in a private preferences file, and on OK also the state of the backup-copy checkbox. It
 * then calls exportKey and dismisses the dialog. exportKey reads the private and public keys
 * through NoteSettingsPersister and hands them, in that order, to a SaveKeyAsyncTask.
 */
package pl.com.jalrovia.sync.dialogs;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import pl.com.jalrovia.R;
import pl.com.jalrovia.sync.SaveKeyAsyncTask;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;

public class SaveEncryptionKeyDialog extends DialogFragment implements View.OnClickListener {

    private static final String CREATE_COPY_OF_ENCRYPTION_KEY_VALUE = "create_a_copy_of_encryption_key_value";
    private static final String ENCRYPTION_KEY_PREFERENCES = "encryption_preferences_key";
    private static final String ENCRYPTION_KEY_QUESTION = "encryption_key_question";
    public static final String TAG = "SaveEncryptionKeyDialog";

    /**
     * The last export task started, kept so that a second OK press does not start another export
     * while one is pending or running.
     */
    SaveKeyAsyncTask saveAsyncTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.note_synchronization_backup_key, container, false);
        getDialog().setTitle(R.string.backup_encryption_key_title);
        TextView warningMsgView = (TextView) dialogView.findViewById(R.id.warning_msg);
        warningMsgView.setText(R.string.backup_encryption_key_message);
        // Both buttons use this fragment as their listener, and onClick tells them apart by view
        // id.
        dialogView.findViewById(R.id.ok).setOnClickListener(this);
        dialogView.findViewById(R.id.cancel).setOnClickListener(this);
        return dialogView;
    }

    @Override
    public void onClick(View v) {
        // Either button writes false under the question key, so Cancel also records an answer.
        SharedPreferences prefs = getActivity().getSharedPreferences(ENCRYPTION_KEY_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(ENCRYPTION_KEY_QUESTION, false);
        if (v.getId() == R.id.ok) {
            // getView() must be read before the dismiss() at the end of onClick. The checkbox
            // state goes both to the persister and to the local preference.
            CheckBox checkBox = (CheckBox) getView().findViewById(R.id.create_backup_key_copy);
            NoteSettingsPersister.setKeyAutoBackup(getActivity(), checkBox.isChecked());
            edit.putBoolean(CREATE_COPY_OF_ENCRYPTION_KEY_VALUE, checkBox.isChecked());
            exportKey();
        }
        // apply() writes asynchronously, and on OK the export task has already been started by
        // this point.
        edit.apply();
        dismiss();

    }

    /**
     * NewApi is suppressed because executeOnExecutor is reached only behind the SDK check below.
     */
    @SuppressLint("NewApi")
    private void exportKey() {
        Log.d(TAG, "Saving private key for sync");
        // A null or FINISHED task means no export is in flight; otherwise this call does nothing.
        if (saveAsyncTask == null || saveAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            saveAsyncTask = new SaveKeyAsyncTask(getActivity());
            String privateKey = NoteSettingsPersister.getPrivateKey(getActivity());
            String publicKey = NoteSettingsPersister.getPublicKey(getActivity());
            // From Honeycomb on, the task runs on the shared thread pool, with the private key
            // first and the public key second; older versions use execute() with the same
            // arguments.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                saveAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, privateKey, publicKey);
            } else {
                saveAsyncTask.execute(privateKey, publicKey);
            }
        }
    }
}
