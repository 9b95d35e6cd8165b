/*
 * Checks that a measurement read from the Bluetooth socket of the rangefinder saved in the app's
 * properties reaches listeners of the map's rangefinder component. Setup enables the Bluetooth
 * adapter with that one address bonded and grants the connect and scan permissions before the
 * activity starts. The test saves the address, registers a listener, starts the component's
 * listening, feeds one PLTIT sentence into the socket's input stream and waits until the listener
 * has it. Teardown stops the listening before the activity is destroyed.
 */
package pl.com.norveno.android.rangefinder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.gps.GpsTestSupport;
import pl.com.norveno.android.libs.gps.nmea.PLTIT;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The chosen rangefinder hands its PLTIT measurements to the map's rangefinder component, which the
 * survey tool's rangefinder source listens to.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RangefinderFromStartTest {
	/**
	 * The same address is bonded in setUp and saved as the chosen rangefinder, so the two must
	 * match.
	 */
	private static final String RANGEFINDER = "00:11:22:33:44:66";
	private ActivityController<MLasProMainActivity> main;

	@Before
	public void setUp() throws Exception {
		Application app = AppStart.freshStart();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The bonded set holds exactly this one device, created from the adapter so it matches the
		// address looked up in the test.
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(RANGEFINDER)));
		main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
	}

	@After
	public void tearDown() {
		// The component is reached through MapComponent.getInstance() rather than the activity, so
		// its listening is stopped here explicitly and not left to the activity's destroy.
		MapComponent.getInstance().getRangefinderComponent().stopRangefinderListener();
		main.pause().stop().destroy();
	}

	@Test
	public void chosenRangefinderGivesItsMeasurementsToTheMap() throws Exception {
		// the address the settings' rangefinder picker (RangefinderDialog) stores; the settings list
		// shows no row for it yet
		AppProperties.getInstance().setMeasurementToolLastRangeFinderAddress(RANGEFINDER);

		// the rangefinder's serial port, as the survey's rangefinder source opens it
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(RANGEFINDER);
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// Bytes written to this feeder are what reading the socket's input stream returns, so
		// writing to it plays the rangefinder's side of the link.
		OutputStream rangefinder = shadowOf(socket).getInputStreamFeeder();
		final List<PLTIT> points = new ArrayList<>();
		RangefinderComponent component = MapComponent.getInstance().getRangefinderComponent();
		component.registerRangefinderListener(new OnRangefinderNewPoint() {
			@Override
			public void onRangefinderPoint(PLTIT measurement) {
				points.add(measurement);
			}
		});
		// The listener is registered before listening starts, so the one measurement cannot arrive
		// with nobody to receive it.
		component.startRangefinderListener();
		// The sentence goes out as ASCII with a CRLF ending; it carries 40.0 with unit F and 123.5
		// with unit D, the values checked below.
		rangefinder.write((GpsTestSupport.nmea("PLTIT,HV,40.0,F,123.5,D,-2.0,D,40.1,F") + "\r\n").getBytes(StandardCharsets.US_ASCII));

		// The wait uses wall-clock time and a real sleep, idling the main looper each round so
		// anything posted to it runs; after 10 s it gives up and the size check fails.
		long end = System.currentTimeMillis() + 10000;
		while (points.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, points.size());
		// 12.192 is 40.0 feet × 0.3048 m; the later 40.1 would give 12.22248, so the distance
		// taken is the first one in the sentence.
		assertEquals(12.192, points.get(0).getDistanceInMeters(), 1e-9);
		assertEquals(123.5, points.get(0).getAzimuth(), 1e-9);
	}
}
