/*
 * Chooses one of three outcomes from the device's default Bluetooth adapter. It shows a toast when
 * there is no adapter, the enable prompt when the adapter is off, and otherwise the rangefinder
 * picker. Both dialogs go through the activity's FragmentManager under fixed tags.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.Toast;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.BluetoothDisabledDialog;
import pl.com.norveno.android.libs.mlas.dialogs.RangefinderDialog;

/**
 * Opens the rangefinder picker when Bluetooth is on, or the prompt to turn it on.
 */
public class RangefinderDialogHelper {

	public static final String RANGEFINDER_DIALOG_TAG = RangefinderDialog.class.getSimpleName();

	public static void showRangefinderDialogOrBluetoothConfig(Activity activity) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on devices without Bluetooth.
		if (adapter == null) {
			Toast.makeText(activity, R.string.bluetooth_not_available, Toast.LENGTH_LONG).show();
		} else if (!adapter.isEnabled()) {
			new BluetoothDisabledDialog().show(activity.getFragmentManager(), BluetoothDisabledDialog.TAG);
		} else {
			new RangefinderDialog().show(activity.getFragmentManager(), RANGEFINDER_DIALOG_TAG);
		}
	}
}
