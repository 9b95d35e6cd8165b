/*
 * An image button that toggles a fire-sync background service and mirrors its state. A tap starts
 * the service (after checking that GPS is on) or sends it a switch-off broadcast, and a long tap
 * shows the current hint as a toast. updateState derives the selected flag, visibility and content
 * description from two live queries: whether the service is running and whether the shortcut is
 * enabled in the fire settings. The click handlers never call updateState, so the host must call
 * it again after a start or stop for the button to catch up.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.views;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import pl.com.jaldetra.android.libs.fireprotectionsupport.service.FireSyncService;
import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import pl.com.norveno.android.libs.commons.android.ServiceUtils;
import pl.com.norveno.android.libs.mlasextension.R;

public class FirelogShortcutView extends ImageButton implements
        View.OnClickListener, View.OnLongClickListener {

    /**
     * Registers the view as its own click and long-click listener, then sets its first state from
     * the current service and settings.
     */
    public FirelogShortcutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
        updateState();
    }

    public void updateState() {
        // Selected only when the shortcut is enabled and the service runs, so a running service
        // behind a disabled shortcut never shows as selected.
        setSelected(amIVisible() && isFirelogWorking());
        updateVisibility();
        updateHint();
    }

    private void updateHint() {
        // This text is also what the long tap shows, so it must stay a readable sentence.
        setContentDescription(getContext().getString(
                isFirelogWorking() ? R.string.firelog_is_working_hint
                        : R.string.firelog_is_not_working_hiny));
    }

    private void updateVisibility() {
        // GONE rather than INVISIBLE, so a disabled shortcut takes no layout space.
        setVisibility(amIVisible() ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        // The running state is queried afresh on each tap, so a service stopped elsewhere is
        // started again here rather than stopped.
        if (isFirelogWorking()) {
            stopFirelog();
        } else {
            startFirelog();
        }
    }

    private void startFirelog() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService( Context.LOCATION_SERVICE );
        // With the GPS provider off the service is not started at all; the user gets the settings
        // dialog and must tap again after turning GPS on.
        if (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            buildAlertMessageNoGps();
        } else {
        	// From API 26 (Android 8.0) a service is started with startForegroundService, which
        	// obliges the service to call startForeground soon after it starts.
        	if (Build.VERSION.SDK_INT < 26) {
				getContext().startService(new Intent(getContext(), FireSyncService.class));
			} else {
				getContext().startForegroundService(new Intent(getContext(), FireSyncService.class));
			}

            NotificationManager notiManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears the notification posted under this string resource's id as its notification
            // id, once tracking has been started.
            notiManager.cancel(R.string.fire_notification_new_fire_with_address);
        }
    }

    /**
     * A non-cancelable dialog: Yes opens the system location settings, No only dismisses it.
     */
    private void buildAlertMessageNoGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
        builder.setTitle(R.string.gps_is_disable);
        builder.setMessage(R.string.gps_turn_on)
                .setCancelable( false )
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int id) {
                        getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                } )
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                } );
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void stopFirelog() {
        Intent switchOffIntent = new Intent(getContext(), FireSyncService.SwitchOffFireTrackingBroadcastReceiver.class);
        switchOffIntent.setAction("switchOffFireTrackBroadcast");
        // Wraps the explicit broadcast to the service's nested receiver in a PendingIntent with
        // request code 0 and sends it at once.
        PendingIntent pendingSwitchOffIntent = PendingIntent.getBroadcast(getContext(), 0, switchOffIntent, 0);
        try {
            pendingSwitchOffIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Toast.makeText(getContext(), getContext().getString( R.string.firelog_switch_off_old_version ), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    private boolean isFirelogWorking() {
        // Running state comes from ServiceUtils on each call; it is never cached in a field.
        return ServiceUtils
                .isServiceRunning(getContext(),
                        FireSyncService.class);
    }

    private boolean amIVisible() {
        // Whether the shortcut shows at all is a persisted user setting from the fire settings.
        return FireSettingsPersister.isFireShortcutEnabled(getContext());
    }


    @Override
    public boolean onLongClick(View v) {
        Toast.makeText(getContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
        // Returning true consumes the long press, so no click follows it and the service is not
        // toggled.
        return true;
    }
}
