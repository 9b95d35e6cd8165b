/*
 * Dialog warning that either GPS or Bluetooth is off, with a button to turn it on. onCreateDialog
 * reads dialogContent, so setDialogType must run before the dialog is created, or the type must
 * come from the saved bundle. For GPS, the positive button opens location settings. For Bluetooth,
 * it registers a state-change receiver, shows a startup dialog and enables the adapter; the
 * receiver closes both dialogs once the adapter reports on. The feedback listener is notified when
 * the fragment stops and when the startup dialog is dismissed.
 */
package pl.com.norveno.android.libs.gps.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import pl.com.norveno.android.libs.gps.R;

public class GpsWarningDialogs extends DialogFragment {

    public static final String TAG = GpsWarningDialogs.class.getSimpleName();
    private static final String INSTANCE_WARNING_TYPE_KEY = "WarningType";

    private BluetoothAdapter bluetoothAdapter;
    private AlertDialog bluetootStartUpDialog;

    private DialogContent dialogContent;

    private GpsComponentConfigDialogFeedback dialogFeedback;

    /**
     * Lets onStop unregister the receiver only if startBluetooth registered it, and only once.
     */
    private boolean receiverRegistered=false;

    /**
     * Int codes passed to setDialogType. Any value other than DISABLED_GPS is shown with the
     * Bluetooth texts.
     */
    public static class WarningType {
        public static final int DISABLED_GPS = 0;
        public static final int DISABLED_BLUETOOTH = 1;
    }


    /**
     * Reacts only to the adapter reaching STATE_ON, and only while the startup dialog is still
     * showing. dismissAllowingStateLoss is used because the broadcast can arrive after the state
     * has been saved.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // -1 is the fallback when the extra is missing, so the STATE_ON check fails.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON) {
                    if (bluetootStartUpDialog != null && bluetootStartUpDialog.isShowing()) {
                        bluetootStartUpDialog.dismiss();
                        bluetootStartUpDialog = null;
                        dismissAllowingStateLoss();
                    }
                }
            }
        }
    };


    //Set type of disabled component
    public void setDialogType(int warningType) {
        // Picks the resource ids from the type. For example, DISABLED_BLUETOOTH (1) gives the
        // disabled-Bluetooth message and the bluetooth_turn_on label; the negative button is
        // always cancel.
        this.dialogContent = new DialogContent(warningType == WarningType.DISABLED_GPS
                ? R.string.dialog_disabled_GPS
                : R.string.dialog_disabled_bluetooth,
                warningType == WarningType.DISABLED_GPS
                        ? R.string.dialog_enable_internal_GPS
                        : R.string.bluetooth_turn_on,
                R.string.cancel,
                warningType);
    }

    public void setDialogFeedback(GpsComponentConfigDialogFeedback dialogFeedback) {
        this.dialogFeedback = dialogFeedback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Bundle.getInt returns 0 when the key is absent, which rebuilds the dialog as
        // DISABLED_GPS.
        if (savedInstanceState != null) {
            setDialogType(savedInstanceState.getInt(INSTANCE_WARNING_TYPE_KEY));
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without Bluetooth hardware a toast is shown here. The dialog is still built and is
        // dismissed in onShow.
        if (this.dialogContent.getWarningType() == WarningType.DISABLED_BLUETOOTH && bluetoothAdapter == null) { //This device don't have bluetooth hardware.
            showNoBluetoothMessage();
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Null listeners here; the real ones are set in onShow. A builder-managed button closes
        // the dialog on every click, while a listener set on the button itself lets the Bluetooth
        // path keep it open.
        builder.setMessage(this.dialogContent.getMessage())
                .setPositiveButton(this.dialogContent.getPositiveButton(), null)
                .setNegativeButton(this.dialogContent.getNegativeButton(), null);

        final AlertDialog dialog = builder.create();

        // On Show Listener
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // AlertDialog buttons exist only once the dialog is shown, which is why the
                // listeners are attached in onShow.
                Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialogContent.getWarningType() == WarningType.DISABLED_GPS) {
                            getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            dismissAllowingStateLoss();
                        } else if (dialogContent.getWarningType() == WarningType.DISABLED_BLUETOOTH) {
                            // The dialog stays open here; the receiver dismisses it when the
                            // adapter turns on.
                            if (bluetoothAdapter != null) {  // This device have bluetooth hardware.
                                startBluetooth();
                            } else { //This device don't have bluetooth hardware.
                                showNoBluetoothMessage();
                            }
                        }
                    }
                });

                Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getDialog().dismiss();

                    }
                });

                // Closes the dialog as soon as it appears when Bluetooth was requested but the
                // device has no adapter.
                if (dialogContent.getWarningType() == WarningType.DISABLED_BLUETOOTH && bluetoothAdapter == null) {
                    dialog.dismiss();
                }
            }
        });
        return dialog;
    }

    private void showNoBluetoothMessage() {
        Toast.makeText(getActivity(), R.string.lack_of_bluetooth_hardware, Toast.LENGTH_LONG).show();
    }

    private void startBluetooth() {
        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered before enable() so the STATE_ON broadcast cannot arrive unobserved.
        getActivity().registerReceiver(mReceiver, filter);
        receiverRegistered=true;

        showBluetoothStartupDialog();
        // enable() returns at once; the finished state change arrives only through the broadcast.
        bluetoothAdapter.enable();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        putDialogContentToBundle(this.dialogContent, outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(mReceiver);
            receiverRegistered=false;
        }

        // Notified on every stop of the fragment, not only when the user closes the dialog.
        if (dialogFeedback!=null)
            dialogFeedback.onDismissConfigDialog();

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (bluetootStartUpDialog != null) {
            // The listener is cleared first so tearing down the view does not trigger the dismiss
            // feedback a second time.
            bluetootStartUpDialog.setOnDismissListener(null);
            bluetootStartUpDialog.dismiss();
            bluetootStartUpDialog = null;
        }
        super.onDestroyView();
    }


    /**
     * Resource ids for the message and both buttons, together with the warning type they were
     * derived from.
     */
    private class DialogContent {
        private int messageResource;
        private int positiveButtonResource;
        private int negativeButtonResource;
        private int warningType;


        public DialogContent(int messageResource, int positiveButtonResource, int negativeButtonResource, int warningType) {

            this.messageResource = messageResource;
            this.positiveButtonResource = positiveButtonResource;
            this.negativeButtonResource = negativeButtonResource;
            this.warningType = warningType;
        }

        public int getMessage() {
            return messageResource;
        }

        public int getPositiveButton() {
            return positiveButtonResource;
        }

        public int getNegativeButton() {
            return negativeButtonResource;
        }

        public int getWarningType() {
            return warningType;
        }

    }

    /**
     * Only the type is saved; onCreateDialog rebuilds the resource ids from it through
     * setDialogType. With null content nothing is written.
     */
    private void putDialogContentToBundle(DialogContent content, Bundle bundle) {

        if (bundle == null || content == null)
            return;

        bundle.putInt(INSTANCE_WARNING_TYPE_KEY, content.warningType);
    }

    private void showBluetoothStartupDialog() {
        AlertDialog.Builder startupDialogBuilder = new AlertDialog.Builder(getActivity());
        startupDialogBuilder.setMessage(R.string.bluetooth_startup_dialog);

        bluetootStartUpDialog = startupDialogBuilder.create();
        // Window features must be requested before the dialog is shown.
        bluetootStartUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The user can cancel the startup dialog by back or outside touch, which fires the dismiss
        // listener and the feedback.
        bluetootStartUpDialog.setCancelable(true);
        bluetootStartUpDialog.setCanceledOnTouchOutside(true);

        bluetootStartUpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialogFeedback!=null) dialogFeedback.onDismissConfigDialog();
            }
        });

        bluetootStartUpDialog.show();
    }
}
