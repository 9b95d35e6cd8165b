/*
 * Runs an update check through a background service and shows its outcome. onCreate wires the
 * button and registers a local broadcast receiver. startCheck then sends the installed version to
 * AppUpdateService and shows a progress dialog. The service's broadcast carries a result and, when
 * there is one, the remote version. showResult turns these into status text and, for a newer
 * release, an offer dialog. The receiver stays registered from onCreate to onDestroy, so replies
 * that arrive while the activity exists reach showResult.
 */
package pl.com.norveno.android.apps.mlaspro7.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.com.norveno.android.apps.mlaspro7.R;
import pl.com.norveno.android.libs.commons.android.AppRelease;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlas.dialogs.ApplicationUpdateAvailableDialog;
import pl.com.norveno.android.libs.mlas.dialogs.UpdateProgressDialog;
import pl.com.norveno.android.libs.mlas.updates.ApkVersion;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateResult;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateService;

/**
 * Checks for a newer release of this edition: asks AppUpdateService to read the update descriptor
 * (R.string.app_update_descriptor_url) and shows the answer; a newer release is offered for
 * download.
 */
public class UpdateActivity extends Activity {

    private TextView statusView;
    private Button checkButton;

    /**
     * Unpacks the service's reply. The remote version may be absent, for example after a
     * connection error, and showResult accepts null for it.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUpdateResult result = (AppUpdateResult) intent.getSerializableExtra(AppUpdateService.RESULT_STATE_KEY);
            ApkVersion remote = intent.getParcelableExtra(ApkVersion.TAG);
            showResult(result, remote);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's chosen locale, so the status strings and dialogs
        // use that language.
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        statusView = (TextView) findViewById(R.id.update_status);
        checkButton = (Button) findViewById(R.id.update_check);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCheck();
            }
        });
        // Registered before the first check starts, so the service's reply cannot arrive while
        // there is no receiver to take it.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                new IntentFilter(AppUpdateService.BROADCAST_UPDATE_KEY));
        // A new check starts only on first creation. A recreated activity, for example after
        // rotation, does not start another one by itself.
        if (savedInstanceState == null) {
            startCheck();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the registration in onCreate, so a finished activity gets
        // no more results.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * The installed release as the descriptor names it: this package's version code and name
     * under the registered release code.
     */
    ApkVersion getInstalledVersion() {
        int versionCode = 0;
        String versionName = null;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keeps version 0, so any release found is newer
        }
        // The descriptor address goes with the installed version, so the service knows which
        // descriptor to read and what to compare against.
        return new ApkVersion(versionCode, versionName, AppRelease.getVersion().code,
                getString(R.string.app_update_descriptor_url));
    }

    void startCheck() {
        // The button stays disabled until a broadcast reaches showResult. If no reply ever comes,
        // it stays disabled.
        checkButton.setEnabled(false);
        statusView.setText(R.string.update_checking);
        // The dialog is tagged so that showResult can find it again and dismiss it.
        new UpdateProgressDialog().show(getFragmentManager(), UpdateProgressDialog.TAG);
        Intent intent = new Intent(this, AppUpdateService.class);
        intent.putExtra(ApkVersion.TAG, getInstalledVersion());
        startService(intent);
    }

    void showResult(AppUpdateResult result, ApkVersion remote) {
        // State loss is allowed because the broadcast may arrive after the activity has saved its
        // state. A plain dismiss would then throw.
        DialogFragment connecting = (DialogFragment) getFragmentManager().findFragmentByTag(UpdateProgressDialog.TAG);
        if (connecting != null) {
            connecting.dismissAllowingStateLoss();
        }
        checkButton.setEnabled(true);
        // Both conditions are needed. An UPDATE_AVAILABLE result with no remote version falls
        // through to the last branch and shows "not available".
        if (result == AppUpdateResult.UPDATE_AVAILABLE && remote != null) {
            statusView.setText(getString(R.string.update_available, remote.version));
            ApplicationUpdateAvailableDialog dialog = new ApplicationUpdateAvailableDialog();
            Bundle args = new Bundle();
            args.putParcelable(ApkVersion.TAG, remote);
            dialog.setArguments(args);
            // The dialog is added through a transaction committed with state loss allowed, for the
            // same reason as the dismissal above.
            getFragmentManager().beginTransaction()
                    .add(dialog, ApplicationUpdateAvailableDialog.TAG)
                    .commitAllowingStateLoss();
        } else if (result == AppUpdateResult.CONNECTION_ERROR) {
            statusView.setText(R.string.update_connection_error);
        } else {
            statusView.setText(R.string.update_not_available);
        }
    }
}
