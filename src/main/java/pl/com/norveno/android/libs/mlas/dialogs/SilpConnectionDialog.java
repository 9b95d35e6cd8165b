/*
 * Collects SILP connection settings (address, port, login, password, RDLP number and inspectorate
 * number), prefills them from AppProperties, and opens SilpImportActivity with them. On Connect
 * the form passes through prepareAddress, validateForm and getSilpConfigFromForm. A valid
 * configuration is saved to AppProperties without the password, then the password is checked, and
 * only then is the password added to the configuration passed as the "silpConfig" extra.
 * allowRdlpAsText, read from a string resource, decides whether the RDLP field takes text and
 * whether an empty inspectorate is accepted.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import pl.com.norveno.android.amldata.silp.SilpConfiguration;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SilpConnectionDialog extends DialogFragment {

    private static final boolean DEBUG = false;

    public static final String TAG = "SilpConnectionDialog";

    private EditText addressEdit;
    private EditText portEdit;
    private EditText loginEdit;
    private EditText passEdit;
    private EditText nrRdlpEdit;
    private EditText nrInspectorate;

    private static final String HTTPS_PREFIX = "https://";
    private static final String HTTP_PREFIX = "http://";

    private boolean allowRdlpAsText;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Boolean.valueOf gives true only for the text "true", in any letter case. Any other
        // resource value turns text RDLP off.
        allowRdlpAsText = Boolean.valueOf( getString( R.string.allow_rdlp_as_text ) );
        View layout = inflater.inflate(R.layout.silp_config_dialog, null);
        addressEdit = (EditText) layout.findViewById(R.id.silp_config_address);
        portEdit = (EditText) layout.findViewById( R.id.silp_config_port );
        loginEdit = (EditText) layout.findViewById(R.id.silp_config_login);
        passEdit = (EditText) layout.findViewById(R.id.silp_config_pass);
        nrRdlpEdit = (EditText) layout.findViewById(R.id.silp_config_base_nr_rdlp);
        if( !allowRdlpAsText ) {
            // With text RDLP off, the field gets a numeric keyboard and validateForm also requires
            // the inspectorate.
            nrRdlpEdit.setInputType( InputType.TYPE_CLASS_NUMBER );
        }
        nrInspectorate = (EditText) layout.findViewById(R.id.silp_config_base_nr_inspectorate);


       // The positive button gets a null listener here; its real handler is set in onShow, so
       // invalid input leaves the dialog open instead of triggering the default auto-dismiss.
       AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.silp_config_dialog_silp_title)
                .setView(layout)
                .setPositiveButton(R.string.connect, null)
                .setNegativeButton( R.string.cancel, null )
                .create();

        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button b = ((AlertDialog)dialog).getButton( DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener( new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SilpConfiguration silpConfig = getSilpConfigFromForm();
                        // Settings are saved before the password check, so an empty password still
                        // keeps the other fields. A null config, produced by an invalid form,
                        // saves nothing and stops here.
                        if(putSilpConfigToPrefs(silpConfig)) {
                            if(isPassCorrect()) {
                                // The password goes only into the configuration handed to the
                                // activity, never into AppProperties.
                                silpConfig.setPass( passEdit.getText().toString() );
                                dialog.dismiss();
                                Intent intent = new Intent(getActivity(), SilpImportActivity.class);
                                intent.putExtra("silpConfig", silpConfig);
                                startActivity(intent);
                            }
                        }
                    }
                });
            }
        });

        SilpConfiguration previousSilpConfig = getSilpConfigFromPrefs();
        loadSilpConfigToForm( previousSilpConfig );
        // Touching outside does not close the form, so typed values are not lost by accident.
        dialog.setCanceledOnTouchOutside( false );
        return dialog;
    }

    private boolean isPassCorrect() {
        // An empty password shows an error alert and yields false; anything else yields true.
        if( StringUtils.isNullOrEmpty( passEdit.getText().toString() ) ) {
            new AlertDialog.Builder( getActivity() )
               .setIcon( R.drawable.ic_action_warning)
               .setTitle( R.string.dialog_title_error )
               .setMessage( R.string.silp_config_dialog_pass_warning_message )
               .setNeutralButton( R.string.ok, null )
               .show();
        } else {
            return true;
        }
        
        return false;
    }

    private SilpConfiguration getSilpConfigFromForm() {
        // prepareAddress must run before validateForm, because validateForm rejects an address
        // without a scheme.
        prepareAddress();
        SilpConfiguration config = null;
        if(validateForm()) {
            // The inspectorate becomes null only when it is empty and text RDLP is allowed.
            // Otherwise it is parsed as an integer.
            if( StringUtils.isNullOrEmpty( nrInspectorate.getText().toString() ) && allowRdlpAsText ) {
                config = new SilpConfiguration(
                        addressEdit.getText().toString(),
                        getPortFromForm(),
                        loginEdit.getText().toString(),
                        nrRdlpEdit.getText().toString(),
                        null
                );
            } else {
                config = new SilpConfiguration(
                        addressEdit.getText().toString(),
                        getPortFromForm(),
                        loginEdit.getText().toString(),
                        nrRdlpEdit.getText().toString(),
                        Integer.valueOf( nrInspectorate.getText().toString() )
                );
            }
        } else {
            showInvalidFormMessage();
        }
        return config;
    }

    private void prepareAddress() {
        String address = addressEdit.getText().toString();
        String portString = portEdit.getText().toString();
        if( !address.contains( HTTPS_PREFIX ) && !address.contains( HTTP_PREFIX ) ) {
            if (!StringUtils.isNullOrEmpty( portString ) && !portString.equals( "443" )) {
                addressEdit.setText( HTTP_PREFIX + address );
            } else {
                addressEdit.setText( HTTPS_PREFIX + address );
            }
        }
    }

    private int getPortFromForm() {
        int port;
        if(StringUtils.isNullOrEmpty(portEdit.getText().toString())) {
            if(addressEdit.getText().toString().contains( HTTPS_PREFIX )) {
                port = 443;
            } else {
                port = 80;
            }
        } else {
            port = Integer.valueOf( portEdit.getText().toString() );
        }
        return port;
    }


    private void loadSilpConfigToForm( SilpConfiguration silpConfig ) {
        if( silpConfig == null ){
            return;
        }

        addressEdit.setText( silpConfig.getAddress() );
        // A stored port of -1 is shown as an empty field.
        portEdit.setText( String.valueOf( silpConfig.getPort() == -1 ? "" : silpConfig.getPort() ) );
        loginEdit.setText( silpConfig.getLogin() );
        if( allowRdlpAsText ) {
            nrRdlpEdit.setText( silpConfig.getDbNrRdlp() );
        } else {
            // With numeric RDLP, the stored text "-1" is shown as empty. Any other value is parsed
            // and zero-padded to two digits, so "7" becomes "07".
            nrRdlpEdit.setText(String.valueOf( "-1".equals( silpConfig.getDbNrRdlp() ) ? "" : String.format("%02d",  Integer.valueOf( silpConfig.getDbNrRdlp() ) ) ) );
        }
        // An inspectorate of -1, which putSilpConfigToPrefs stores for a null value, is shown as
        // empty. Otherwise it is padded to two digits, so 3 becomes "03".
        nrInspectorate.setText( String.valueOf( ( silpConfig.getDbNrInspectorate() == -1 ? "" : String.format( "%02d", silpConfig.getDbNrInspectorate() ) ) ) );

        // The password is never loaded, so when the stored fields already pass validation, focus
        // goes straight to it.
        if( validateForm() ) {
            passEdit.requestFocus();
        }
    }

    private void showInvalidFormMessage() {
        AlertDialog.Builder adb = new AlertDialog.Builder( getActivity() )
            .setIcon( R.drawable.ic_action_warning)
            .setMessage( getText( R.string.silp_config_dialog_invalid_form_message ) )
            .setTitle( R.string.dialog_title_error )
            .setNeutralButton( R.string.ok, null );

        adb.create();
        adb.show();
    }

    private boolean validateForm() {
        String address = addressEdit.getText().toString();
        if( StringUtils.isNullOrEmpty( address ) || ( !address.contains( HTTP_PREFIX ) && !address.contains( HTTPS_PREFIX ) ) ){
            return false;
        }
        if( StringUtils.isNullOrEmpty(nrRdlpEdit.getText().toString())){
            return false;
        }
        // An empty inspectorate is accepted only when text RDLP is allowed.
        if( StringUtils.isNullOrEmpty( nrInspectorate.getText().toString() ) && !allowRdlpAsText ) {
            return false;
        }

        return true;
    }

    private SilpConfiguration getSilpConfigFromPrefs(){
        AppProperties appProperties = AppProperties.getInstance();

        // No stored address means nothing was saved yet, and the form stays empty.
        if( StringUtils.isNullOrEmpty( appProperties.getSilpAddress() ) ) {
            return null;

        } else if(StringUtils.isNullOrEmpty( appProperties.getSilpDbName())){
            return new SilpConfiguration(
                    appProperties.getSilpAddress(), appProperties.getSilpPort(), appProperties.getSilpLogin(),
                    appProperties.getSilpRdlp(), Integer.valueOf( appProperties.getSilpInspectorate() )

            );

        } else {
            return new SilpConfiguration(
                    appProperties.getSilpAddress(), appProperties.getSilpPort(), appProperties.getSilpLogin(),
                    appProperties.getSilpDbName()
            );
        }
    }

    private boolean putSilpConfigToPrefs(SilpConfiguration silpConfig){
        // A null config, from an invalid form, saves nothing and makes the Connect handler stop.
        if( silpConfig == null ){
            return false;
        }

        AppProperties appProperties = AppProperties.getInstance();

        appProperties.setSilpAddress( silpConfig.getAddress() );
        appProperties.setSilpPort( silpConfig.getPort() );
        appProperties.setSilpLogin( silpConfig.getLogin() );
        appProperties.setSilpRdlp( silpConfig.getDbNrRdlp() );
        // A null inspectorate is stored as -1, which loadSilpConfigToForm turns back into an empty
        // field.
        appProperties.setSilpInspectorate( silpConfig.getDbNrInspectorate() == null? -1 : silpConfig.getDbNrInspectorate() );

        return true;
    }
}
