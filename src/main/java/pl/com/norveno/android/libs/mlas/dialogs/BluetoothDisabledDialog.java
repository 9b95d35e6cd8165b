/*
 * A dialog fragment that tells the user Bluetooth is off and offers to turn it on. The positive
 * button asks the default Bluetooth adapter to enable itself; enable only starts the switch, so
 * the radio may still be off when the dialog closes. Cancel just closes the dialog, because it has
 * no listener.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;

public class BluetoothDisabledDialog extends DialogFragment {

    public static final String TAG = BluetoothDisabledDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_action_bluetooth);
        builder.setTitle(getString(R.string.bluetooth_hardware));
        builder.setMessage(R.string.dialog_disabled_bluetooth);
        builder.setPositiveButton(R.string.bluetooth_turn_on, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothAdapter.enable();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
