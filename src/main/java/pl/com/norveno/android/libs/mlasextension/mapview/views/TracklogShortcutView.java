/*
 * An image button that toggles the track log background service and mirrors its state. A tap stops
 * the service if it is running. Otherwise it either asks for fine location permission or, once
 * that permission is granted, checks GPS and starts the service. A long tap shows the current hint
 * as a toast. updateState derives the selected flag, visibility and hint from whether the service
 * is running and whether the shortcut is enabled in track log settings. Neither the clicks nor the
 * permission request refresh the view, so the host must call updateState afterwards.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.commons.android.ServiceUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.services.TrackLogService;

public class TracklogShortcutView extends ImageButton implements
        View.OnClickListener, View.OnLongClickListener {

    /**
     * Request code passed with the permission request; the hosting activity receives the result
     * under this number.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 51424;

    /**
     * Registers the view as both of its own listeners and sets its first state from the current
     * service and settings.
     */
    public TracklogShortcutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
        updateState();
    }

    public void updateState() {
        // Selected only when the shortcut is enabled and the service runs.
        setSelected(amIVisible() && isTracklogWorking());
        updateVisibility();
        updateHint();
    }

    private void updateHint() {
        // The long tap shows this same text.
        setContentDescription(getContext().getString(
                isTracklogWorking() ? R.string.tracklog_is_working_hint
                        : R.string.tracklog_is_not_working_hiny));
    }

    private void updateVisibility() {
        // GONE, so a disabled shortcut leaves no empty slot in the layout.
        setVisibility(amIVisible() ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        if (isTracklogWorking()) {
            stopTracklog();
        } else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // The view's context must be an Activity here or the cast throws ClassCastException;
            // the result is not handled in this class, so after a grant the user taps again to
            // start.
            ActivityCompat.requestPermissions(((Activity) getContext()),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            startTracklog();
        }
    }

    private void startTracklog() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService( Context.LOCATION_SERVICE );
        // With GPS off the service is not started and the settings dialog is shown instead.
        if (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            buildAlertMessageNoGps();
        } else {
            // Starts the service with a plain startService call whatever the API level.
            getContext().startService(new Intent(getContext(), TrackLogService.class));
        }
    }

    private void buildAlertMessageNoGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
        // Title, message and button texts come from the tracklog library's resources, not from
        // this module's R.
        builder.setTitle(pl.com.norveno.android.libs.tracklog.R.string.gps_is_disable);
        builder.setMessage(pl.com.norveno.android.libs.tracklog.R.string.gps_turn_on)
               .setCancelable( false )
               .setPositiveButton(pl.com.norveno.android.libs.tracklog.R.string.yes, new DialogInterface.OnClickListener() {

                   public void onClick(final DialogInterface dialog, final int id) {
                       getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                   }
               } )
               .setNegativeButton(pl.com.norveno.android.libs.tracklog.R.string.no, new DialogInterface.OnClickListener() {

                   public void onClick(final DialogInterface dialog, final int id) {
                       dialog.cancel();
                   }
               } );
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void stopTracklog() {
        Intent switchOffIntent = new Intent(getContext(), TrackLogService.SwitchOffTrackLogBroadcastReceiver.class);
        switchOffIntent.setAction("switchOffTrackLogBroadcast");
        // Explicit broadcast to the service's nested receiver, wrapped with request code 0 and
        // sent at once.
        PendingIntent pendingSwitchOffIntent = PendingIntent.getBroadcast(getContext(), 0, switchOffIntent, 0);
        try {
            pendingSwitchOffIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Toast.makeText(getContext(), getContext().getString( R.string.tracklog_switch_off_old_version ), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    private boolean isTracklogWorking() {
        // Queried on every call, never cached.
        return ServiceUtils
                .isServiceRunning(getContext(),
                        TrackLogService.class);
    }

    private boolean amIVisible() {
        // Persisted track log setting deciding whether the shortcut appears.
        return TrackLogSettingPersister.isTracklogShortcutEnabled(getContext());
    }


    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so onClick does not also fire.
        Toast.makeText(getContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
        return true;
    }
}
