/*
 * Dialog that shows the stored fire tracking settings, lets them be edited, and saves them through
 * FireSettingsPersister when the positive button is pressed. After saving, it starts a login-only
 * run of FireSyncService if both credentials are non-empty and the service is not already running.
 * It then sends a local broadcast so the map refreshes its tracking toggle. Cancel closes the
 * dialog without writing anything.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import pl.com.jaldetra.android.libs.fireprotectionsupport.R;
import pl.com.jaldetra.android.libs.fireprotectionsupport.service.FireSyncService;
import pl.com.norveno.android.libs.commons.android.ServiceUtils;

/**
 * The fire protection entry of the settings: server address, login, password, the interval of
 * position updates and whether the tracking toggle shows on the map.
 */
public class FireSettingsDialog extends DialogFragment {
    /**
     * Intent extra key that tells FireSyncService this start is only for checking the login.
     */
    private static final String LOGIN_ONLY = "firelog_login_only";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        final View view = getActivity().getLayoutInflater().inflate(R.layout.fire_settings_dialog, null);
        final EditText server = (EditText) view.findViewById(R.id.fire_settings_server);
        final EditText login = (EditText) view.findViewById(R.id.fire_settings_login);
        final EditText password = (EditText) view.findViewById(R.id.fire_settings_password);
        final EditText interval = (EditText) view.findViewById(R.id.fire_settings_interval);
        final CheckBox shortcut = (CheckBox) view.findViewById(R.id.fire_settings_shortcut);
        // The fields are filled from the stored settings only on first creation. After a
        // recreation they keep whatever state the views restore, so edits typed before a rotation
        // are not overwritten.
        if (savedInstanceState == null) {
            server.setText(FireSettingsPersister.getServerAddress(context));
            login.setText(FireSettingsPersister.getLogin(context));
            password.setText(FireSettingsPersister.getPass(context));
            interval.setText(String.valueOf(FireSettingsPersister.getIntervalSeconds(context)));
            shortcut.setChecked(FireSettingsPersister.isFireShortcutEnabled(context));
        }
        return new AlertDialog.Builder(context)
                .setTitle(R.string.fire_settings_title)
                .setView(view)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int seconds;
                        try {
                            // Empty or non-numeric text falls back to the stored interval, and a
                            // number below one becomes one. So "0" or "-5" saves 1 second, and "
                            // 45 " saves 45 after trimming.
                            seconds = Math.max(1, Integer.parseInt(interval.getText().toString().trim()));
                        } catch (NumberFormatException e) {
                            seconds = FireSettingsPersister.getIntervalSeconds(context);
                        }
                        // Server and login are trimmed, but the password is kept exactly as typed,
                        // spaces included.
                        FireSettingsPersister.saveSettings(context, server.getText().toString().trim(),
                                login.getText().toString().trim(), password.getText().toString(), seconds,
                                shortcut.isChecked());
                        // The credentials are checked at once: the service logs in only, keeps the
                        // token for the next start and stops.
                        if (!FireSettingsPersister.getLogin(context).isEmpty() && !FireSettingsPersister.getPass(context).isEmpty()
                                && !ServiceUtils.isServiceRunning(context, FireSyncService.class)) {
                            // The check reads the credentials back from storage, so it sees the
                            // values just saved. A running service is left alone rather than
                            // started a second time.
                            context.startService(new Intent(context, FireSyncService.class).putExtra(LOGIN_ONLY, true));
                        }
                        // the map's tracking toggle follows the shortcut setting
                        LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(new Intent(FireSyncService.ACTION_UPDATE_SHORTCUT));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
