/*
 * Tests RtkBluetoothGpsComponent, using Robolectric's Bluetooth shadows, a local NTRIP caster that
 * serves CORRECTIONS on mount point KRAK_RTCM3, and ShadowRtklibManager in place of the engine.
 * setUp grants the Bluetooth permissions, enables the adapter and starts the caster on a free
 * port. It then writes the GPS preferences the component reads: receiver address, NTRIP connection
 * type, caster host, port, credentials and serialized mount point. The main test reads the bytes
 * the component writes to the receiver socket, feeds it a GGA sentence, and polls for a fix.
 * tearDown stops reading before stopping the caster.
 */
package pl.com.norveno.android.libs.rtk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.libs.gps.GpsTestSupport.nmea;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import pl.com.norveno.android.libs.gps.GpsTestSupport;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;
import standin.ntrip.NtripCasterStandIn;

/**
 * RTK with a Bluetooth receiver (jobs 15, 16, 20): the receiver's NMEA gives the position while the
 * RTK engine passes the caster's corrections on to the receiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowRtklibManager.class)
public class RtkBluetoothGpsComponentTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * Compared only as a whole, byte for byte, against what reaches the receiver.
	 */
	private static final byte[] CORRECTIONS = { (byte) 0xD3, 0x00, 0x13, 0x3E, (byte) 0xD0, 0x00, 0x03 };

	private NtripCasterStandIn caster;
	private RtkBluetoothGpsComponent component;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GpsTestSupport.initGps(app);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The caster accepts the same user and password that are written into the rtkUser and
		// rtkPassword preferences below.
		caster = new NtripCasterStandIn("jan", "tajne");
		caster.addMountPoint("STR;KRAK_RTCM3;Krakow;RTCM 3.1;1004(1);2;GPS+GLO;ASG-EUPOS;POL;50.06;19.92;1;0;sNTRIP;none;B;N;9600;", CORRECTIONS);
		int port = caster.start();
		GpsProperties properties = GpsProperties.getInstance();
		properties.putPreference("gpsBluetoohtAddress", ADDRESS);
		// Connection type 0 goes through the caster with a mount point, which the caster's
		// recorded "GET /KRAK_RTCM3" request confirms. The P300 test uses 1 instead, with a bare
		// TCP server.
		properties.putPreference(RtkConstants.rtkNTRIPConnection, 0);
		properties.putPreference(RtkConstants.rtkAddress, "127.0.0.1");
		properties.putPreference(RtkConstants.rtkPort, String.valueOf(port));
		properties.putPreference(RtkConstants.rtkUser, "jan");
		properties.putPreference(RtkConstants.rtkPassword, "tajne");
		// The mount point preference holds the serialized NTripService, whose name matches the
		// mount point the caster serves.
		properties.putPreference(RtkConstants.rtkMountpoint, new NTripService("KRAK_RTCM3", "Krakow",
				NTripService.Protocol.RTCM31, NTripService.GNSS.GPS_GLO, 50.06, 19.92, true).serialize());
		component = new RtkBluetoothGpsComponent();
		component.setAppContext(app);
	}

	@After
	public void tearDown() throws Exception {
		component.stopReading();
		caster.stop();
	}

	@Test
	public void receiverPositionComesWithCorrectionsFromTheCaster() throws Exception {
		assertTrue(component.isConfigured());
		// The shadow socket for ADDRESS exposes two sides: the feeder supplies what the component
		// reads as receiver NMEA, and the sink returns what the component writes to the receiver.
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		OutputStream receiverNmea = shadowOf(socket).getInputStreamFeeder();
		InputStream toReceiver = shadowOf(socket).getOutputStreamSink();

		component.startReading();
		byte[] received = new byte[CORRECTIONS.length];
		int n = 0;
		// A single read may return fewer bytes than requested, so the loop reads until all
		// CORRECTIONS.length bytes have arrived.
		while (n < received.length) {
			n += toReceiver.read(received, n, received.length - n);
		}
		// In GGA, 5003.60000 N is 50° plus 3.6/60, which gives 50.06, and 01955.20000 E is 19°
		// plus 55.2/60, which gives 19.92. These are the latitude and longitude asserted below.
		// The fix quality field is 4.
		receiverNmea.write((nmea("GNGGA,101500.00,5003.60000,N,01955.20000,E,4,14,0.5,220.1,M,40.2,M,1.0,0042") + "\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		GpsPacketData packet = component.getLastGpsPacketData();
		// Polls for up to 10000 ms every 20 ms, since the sentence is parsed on another thread.
		long end = System.currentTimeMillis() + 10000;
		while (packet.state.type != GpsComponentStateType.FIX && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			packet = component.getLastGpsPacketData();
		}

		assertArrayEquals(CORRECTIONS, received);
		assertEquals(GpsReaderAdapter.GpsReadingStatus.READING, component.isReading());
		assertEquals("RTK", packet.state.exactState);
		assertEquals(50.06, packet.latitude, 1e-9);
		assertEquals(19.92, packet.longitude, 1e-9);
		// The base byte counter must cover at least the correction bytes the caster sent.
		assertTrue(((GpsAdvancedPacketData) packet).bytesReadFromBase >= CORRECTIONS.length);
		assertEquals("GET /KRAK_RTCM3 HTTP/1.0", caster.getRequests().get(0));
		// the engine stand-in reports the receiver's position as a single solution
		assertEquals("SINGLE", component.getState().exactState);
	}

	@Test
	public void theSatelliteSystemsSettingGivesTheEngineMask() {
		// The default selected GNSS setting gives the full mask 0xFF, while an explicit list ORs
		// the flag of each named system.
		assertEquals(0xFF, RtkHelper.getRtkSatelliteSystems(GpsProperties.getInstance().getSetPreference(RtkConstants.rtkSelectedGNSS)));
		assertEquals(RtklibManager.SYS_GPS | RtklibManager.SYS_GLO | RtklibManager.SYS_CMP,
				RtkHelper.getRtkSatelliteSystems(Arrays.asList("GPS", "GLONASS", "BeiDou")));
	}
}
