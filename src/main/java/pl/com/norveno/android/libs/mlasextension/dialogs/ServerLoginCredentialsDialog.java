/*
 * Edits the measurement server login and password kept in AppProperties. onCreateDialog fills both
 * fields from the stored values. On save, both values are stored at once if neither is empty;
 * otherwise a warning dialog asks whether to save anyway. When saving changes either value, the
 * current project is marked as needing synchronisation.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ServerLoginCredentialsDialog extends DialogFragment {
    
    public static final String TAG = ServerLoginCredentialsDialog.class.getSimpleName();

    private EditText loginEdit;
    private EditText passEdit;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.server_login_credentials_title);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_server_login_credentials, null);
        
        loginEdit = (EditText) layout.findViewById(R.id.server_login_credentials_login_field);
        passEdit = (EditText) layout.findViewById(R.id.server_login_credentials_password_field);
        
        loadValues();
        
        builder.setView(layout);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty input is not rejected outright: the warning dialog still lets the user
                // save it.
                if (validateFields()) {
                    saveValues();
                } else {
                    showWarningDialog();
                }
            }
        });
        
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
    
    private void loadValues() {
        loginEdit.setText(AppProperties.getInstance().getMeasurementServerLoginCredentials());
        passEdit.setText(AppProperties.getInstance().getMeasurementServerPassCredentials());
    }
    
    private boolean validateFields() {
        // True only when both fields contain text; an empty login or an empty password fails.
        return !(StringUtils.isNullOrEmpty(loginEdit.getText().toString()) ||
        StringUtils.isNullOrEmpty(passEdit.getText().toString()));
    }
    
    private void saveValues() {
        // The previous values are read before they are overwritten, so the change check below can
        // compare old and new.
        String oldLogin = AppProperties.getInstance().getMeasurementServerLoginCredentials();
        String oldPass = AppProperties.getInstance().getMeasurementServerPassCredentials();
        
        AppProperties.getInstance().setMeasurementServerLoginCredentials(loginEdit.getText().toString());
        AppProperties.getInstance().setMeasurementServerPassCredentials(passEdit.getText().toString());
        
        // The project is flagged only when the login or the password actually differs, so saving
        // the same values again leaves the sync state alone. The activity check skips this step
        // when the fragment is detached, because the application context comes from the activity.
        if (getActivity() != null && (!oldPass.equals(passEdit.getText().toString()) || !oldLogin.equals(loginEdit.getText().toString()))) {
            MapProjectManager.setProjectNeedsSync(getActivity().getApplicationContext(), AppProperties.getInstance().getCurrentProjectName());
        }
    }
    
    private void showWarningDialog() {
        new AlertDialog.Builder(getActivity())
        .setTitle(R.string.common_warning)
        .setIcon(R.drawable.ic_action_warning)
        .setMessage(R.string.server_login_credentials_empty_warning)
        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves the fields as they are, empty ones included.
                saveValues();
            }
        })
        .setNeutralButton(R.string.cancel, null)
        .show();
    }
}
