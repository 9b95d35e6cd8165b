/*
 * Builds the settings form in code as three stacked fields filled from
 * MonitoringLoginCredentialsPersister, and saves the values back only when Save is pressed. Cancel
 * closes the dialog without writing anything.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Asks for the monitoring server's address, login and password and keeps them.
 */
public class MonitoringLoginSettingsDialog extends DialogFragment {

    /**
     * The class's simple name, usable as the tag when the fragment is shown.
     */
    public static final String TAG = MonitoringLoginSettingsDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // The field shows the raw stored address, not the slash-stripped form, so the user edits
        // exactly what was saved.
        final EditText address = addField(layout, R.string.monitoring_server_address,
                MonitoringLoginCredentialsPersister.getServerAddressString(getActivity()),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        final EditText login = addField(layout, R.string.monitoring_server_login,
                MonitoringLoginCredentialsPersister.getServerLoginString(getActivity()), InputType.TYPE_CLASS_TEXT);
        // The password input type masks the typed characters.
        final EditText pass = addField(layout, R.string.monitoring_server_password,
                MonitoringLoginCredentialsPersister.getServerPassString(getActivity()),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.server_login_credentials_title)
                .setView(layout)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The address and login are trimmed, but the password is saved exactly as
                        // typed, since spaces may be part of it. Empty fields are saved as empty
                        // strings.
                        MonitoringLoginCredentialsPersister.saveCredentials(getActivity(),
                                login.getText().toString().trim(), pass.getText().toString(),
                                address.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Creates a field with the given hint resource, input type and starting text, appends it to
     * the layout and returns it so the Save handler can read it.
     */
    private EditText addField(LinearLayout layout, int hint, String value, int inputType) {
        EditText field = new EditText(getActivity());
        field.setHint(hint);
        field.setInputType(inputType);
        field.setText(value);
        layout.addView(field);
        return field;
    }
}
