/*
 * Runs a check on a fresh start, or shows the module's stored state and message when the screen is
 * recreated. While a check runs, the button stays disabled and CHECKING is shown. The answer
 * arrives through onLicenseChecked, which re-enables the button and shows the state text with the
 * server's message.
 */
package pl.com.norveno.android.libs.applicenseclient.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule.LicenseState;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Licence screen: shows this device's id and the licence server's last answer, and asks the
 * server again on opening and on request.
 */
public class AppLicenseActivity extends Activity implements AppLicenseRegistrationModule.LicenseCheckListener {

    private TextView deviceIdView;
    private TextView stateView;
    private TextView messageView;
    private Button checkButton;

    /**
     * Wrapping the base context here makes every string this screen loads, from onCreate on,
     * resolve through the context LocaleManager.updateResources returns.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_license);
        deviceIdView = (TextView) findViewById(R.id.app_license_device_id);
        stateView = (TextView) findViewById(R.id.app_license_state);
        messageView = (TextView) findViewById(R.id.app_license_message);
        checkButton = (Button) findViewById(R.id.app_license_check);

        // This activity is registered before the module is fetched on the next line. That module
        // is the one used for the device id, the button and the first check.
        AppLicenseRegistrationModule.registerInstance(this);
        final AppLicenseRegistrationModule module = AppLicenseRegistrationModule.getInstance();
        deviceIdView.setText(getString(R.string.app_license_device_id, module.getDeviceId()));
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check(module);
            }
        });
        // A null bundle means a fresh start, so the server is asked. After recreation, such as a
        // rotation, the last stored answer is shown instead of checking again.
        if (savedInstanceState == null) {
            check(module);
        } else {
            show(module.getState(), module.getMessage());
        }
    }

    /**
     * The button is disabled so no second check starts before onLicenseChecked re-enables it. The
     * message is cleared while the state reads CHECKING.
     */
    private void check(AppLicenseRegistrationModule module) {
        checkButton.setEnabled(false);
        show(LicenseState.CHECKING, "");
        module.checkLicense(this);
    }

    @Override
    public void onLicenseChecked(LicenseState state, String message) {
        // An answer arriving while the activity is finishing is dropped, so no views are touched
        // and the button stays disabled.
        if (isFinishing()) {
            return;
        }
        checkButton.setEnabled(true);
        show(state, message);
    }

    private void show(LicenseState state, String message) {
        int stateText;
        switch (state) {
            case GRANTED:
                stateText = R.string.app_license_state_granted;
                break;
            case REFUSED:
                stateText = R.string.app_license_state_refused;
                break;
            case CHECKING:
                stateText = R.string.app_license_state_checking;
                break;
            case ERROR:
                stateText = R.string.app_license_state_error;
                break;
            // Any state not named above shows the unknown-state text.
            default:
                stateText = R.string.app_license_state_unknown;
                break;
        }
        stateView.setText(stateText);
        messageView.setText(message);
    }
}
