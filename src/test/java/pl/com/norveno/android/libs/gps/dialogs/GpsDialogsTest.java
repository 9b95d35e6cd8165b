/*
 * Tests the configuration dialogs of the GPS sources against Robolectric's Bluetooth and location
 * shadows. setUp resets the GPS singletons, grants the Bluetooth permissions and bonds one
 * receiver named "SP60 1234". It then builds a plain host activity for the dialogs. One test picks
 * that receiver from the Bluetooth source's list and checks the stored address. One turns GPS off
 * and follows the internal source's warning to the location settings. One runs the init dialog and
 * reads the commands it writes to the receiver's socket.
 */
package pl.com.norveno.android.libs.gps.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.UUID;

import pl.com.norveno.android.libs.gps.GpsTestSupport;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsReader;

/**
 * Configuration dialogs of the GPS sources: picking the Bluetooth receiver (job 5), the GPS-off
 * warning (job 6) and sending the SP60 command set (job 7).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GpsDialogsTest {

	/**
	 * The bonded receiver's address. The first test expects the dialog to store it, and the third
	 * stores it beforehand.
	 */
	private static final String ADDRESS = "00:11:22:33:44:55";

	private Activity activity;
	/**
	 * Set by the feedback when a dialog reports that it closed.
	 */
	private boolean dismissed;
	private final GpsComponentConfigDialogFeedback feedback = new GpsComponentConfigDialogFeedback() {
		@Override
		public void onDismissConfigDialog() {
			dismissed = true;
		}
	};

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// Clears the GPS singletons, which outlive each test's application, so stored preferences
		// do not leak between tests.
		GpsTestSupport.initGps(app);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice receiver = adapter.getRemoteDevice(ADDRESS);
		shadowOf(receiver).setName("SP60 1234");
		// The bonded set holds only this device, so the device list must show exactly one row.
		shadowOf(adapter).setBondedDevices(Collections.singleton(receiver));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void pickingAPairedReceiverConfiguresTheBluetoothSource() {
		GpsReader reader = GpsComponentFactory.getInstance().getGpsComponentByResId(R.string.bluetoothGPS);
		// No receiver address has been stored yet, so the Bluetooth source is not configured.
		assertTrue(!reader.isConfigured());

		show(reader.getConfigDialog(activity, feedback));
		ListView devices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.gps_settings_bluetoothDiscoverList);
		assertEquals(1, devices.getAdapter().getCount());
		View row = devices.getAdapter().getView(0, null, devices);
		assertEquals("SP60 1234", ((TextView) row.findViewById(R.id.bluetooth_device_deviceName)).getText().toString());
		// Clicking the row picks the receiver, and idling the main looper runs the work the click
		// posts.
		devices.performItemClick(row, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();

		// The address is stored under the preference key gpsBluetoohtAddress, spelled as it
		// stands. The dialog reports its dismissal, the source now counts as configured, and the
		// init dialog reports itself applicable.
		assertEquals(ADDRESS, GpsProperties.getInstance().getPreference("gpsBluetoohtAddress"));
		assertTrue(dismissed);
		assertTrue(reader.isConfigured());
		assertTrue(GpsInitDialog.isApplicable());
	}

	@Test
	public void withGpsOffTheInternalSourceOffersTheLocationSettings() {
		// With the GPS provider off, the default source's dialog must be the warning rather than a
		// configuration form.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		GpsReader reader = GpsComponentFactory.getInstance().getDefaultGpsComponent();

		show(reader.getConfigDialog(activity, feedback));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button must start the system location source settings.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
	}

	@Test
	public void sp60InitSendsTheCommandSetToTheReceiver() throws Exception {
		// The init dialog reaches the receiver through the stored address.
		GpsProperties.getInstance().putPreference("gpsBluetoohtAddress", ADDRESS);
		// The socket is created for the same device and the serial port UUID. Its output sink is
		// where the test expects the dialog's commands to arrive.
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// Commands are read back as US-ASCII lines, one per readLine.
		BufferedReader sent = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink(), "US-ASCII"));

		GpsInitDialog dialog = new GpsInitDialog();
		show(dialog);
		// OK starts sending. The text view shows gps_init_done once the whole set has been
		// written.
		dialog.getView().findViewById(R.id.ok).performClick();
		TextView message = (TextView) dialog.getView().findViewById(R.id.text);
		// Polls for up to 10 s, sleeping 50 ms and idling the main looper each round so the work
		// in the background and its posts to the UI can finish. The assert after the loop reports
		// a timeout.
		long end = System.currentTimeMillis() + 10000;
		while (!message.getText().toString().equals(activity.getString(R.string.gps_init_done))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(activity.getString(R.string.gps_init_done), message.getText().toString());
		// Only the first two commands are checked, GGA and then GSA output switched on.
		assertEquals("$PASHS,NME,GGA,C,ON,1", sent.readLine());
		assertEquals("$PASHS,NME,GSA,C,ON,1", sent.readLine());
	}

	/**
	 * executePendingTransactions creates the dialog at once, so its views can be looked up right
	 * after show.
	 */
	private void show(DialogFragment dialog) {
		dialog.show(activity.getFragmentManager(), "config");
		activity.getFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
