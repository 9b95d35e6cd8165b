/*
 * Tests RtkP300GpsComponent with the device name set to P300 and the GPS provider enabled. A
 * loopback TCP server writes CORRECTIONS once to its first client, and a DatagramSocket bound at
 * UdpSocketWrapper's receiver host and port catches the corrections the component forwards. One
 * test supplies NMEA through LocationManager; the other sends it as datagrams to the reader's port
 * 46434. Both wait for the forwarded corrections first and then expect FLOAT_RTK at 50.06, 19.92.
 */
package pl.com.norveno.android.libs.rtk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.libs.gps.GpsTestSupport.nmea;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import pl.com.norveno.android.libs.gps.GpsTestSupport;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.udp.UdpSocketWrapper;

/**
 * RTK on the tablets (job 17): position from the built-in receiver's NMEA, corrections from a
 * direct TCP server passed on to the receiver as UDP datagrams.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowRtklibManager.class)
public class RtkP300GpsComponentTest {

	private static final byte[] CORRECTIONS = { (byte) 0xD3, 0x00, 0x02, 0x44, 0x55, 0x01, 0x02, 0x03 };

	private ServerSocket correctionsServer;
	private DatagramSocket receiver;
	private RtkP300GpsComponent component;

	@Before
	public void setUp() throws Exception {
		// Set before the component is created, so that it sees the P300 device name.
		ShadowBuild.setDevice("P300");
		Application app = RuntimeEnvironment.getApplication();
		GpsTestSupport.initGps(app);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// a direct corrections server: sends its stream to whoever connects
		correctionsServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Accepts a single client and writes the stream once. If the server is closed in tearDown
		// before any client connects, accept throws and the thread simply ends.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Socket client = correctionsServer.accept();
					client.getOutputStream().write(CORRECTIONS);
					client.getOutputStream().flush();
				} catch (IOException e) {
					// server closed
				}
			}
		}).start();
		int port = correctionsServer.getLocalPort();
		// Connection type 1 takes only the address and port of a direct server, with no mount
		// point or credentials.
		GpsProperties.getInstance().putPreference(RtkConstants.rtkNTRIPConnection, 1);
		GpsProperties.getInstance().putPreference(RtkConstants.rtkAddress, "127.0.0.1");
		GpsProperties.getInstance().putPreference(RtkConstants.rtkPort, String.valueOf(port));
		receiver = new DatagramSocket(UdpSocketWrapper.RECEIVER_PORT, InetAddress.getByName(UdpSocketWrapper.RECEIVER_HOST));
		// The 10000 ms timeout makes receive throw instead of hanging the test when no corrections
		// are forwarded.
		receiver.setSoTimeout(10000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		component = new RtkP300GpsComponent(app);
		component.setAppContext(app);
	}

	@After
	public void tearDown() throws Exception {
		component.stopReading();
		// the reader's port 46434 is freed once its blocking receive returns and sees the stop
		DatagramSocket wake = new DatagramSocket();
		// An empty datagram is enough to make the blocking receive return.
		wake.send(new DatagramPacket(new byte[0], 0, InetAddress.getByName("127.0.0.1"), 46434));
		wake.close();
		receiver.close();
		correctionsServer.close();
	}

	@Test
	public void tabletPositionComesWithCorrectionsSentToItsReceiver() throws Exception {
		component.startReading();
		DatagramPacket datagram = new DatagramPacket(new byte[4096], 4096);
		// Blocks until the component has connected to the server and forwarded the corrections as
		// a datagram.
		receiver.receive(datagram);

		ShadowLocationManager locationManager = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		GpsPacketData packet = component.getLastGpsPacketData();
		long end = System.currentTimeMillis() + 10000;
		while (packet.state.type != GpsComponentStateType.FIX && System.currentTimeMillis() < end) {
			// The sentence is resent on each pass and the main looper is idled, so the location
			// manager's NMEA listener delivers it to the component. The fix quality field is 5
			// here, against FLOAT_RTK asserted below.
			locationManager.simulateNmeaMessage(nmea("GNGGA,101500.00,5003.60000,N,01955.20000,E,5,14,0.7,220.1,M,40.2,M,2.0,0042"),
					System.currentTimeMillis());
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			packet = component.getLastGpsPacketData();
		}

		// The datagram's buffer is 4096 bytes, so it is trimmed to its length before being
		// compared with the exact correction bytes.
		assertArrayEquals(CORRECTIONS, Arrays.copyOf(datagram.getData(), datagram.getLength()));
		assertEquals("FLOAT_RTK", packet.state.exactState);
		assertEquals(50.06, packet.latitude, 1e-9);
		assertEquals(19.92, packet.longitude, 1e-9);
	}

	@Test
	public void sentencesSentTogetherToTheReaderPortGiveThePosition() throws Exception {
		component.startReading();
		DatagramPacket datagram = new DatagramPacket(new byte[4096], 4096);
		receiver.receive(datagram);

		// one datagram of three sentences, as the receiver sends them to the reader's port 46434
		byte[] sentences = (nmea("GNGSA,A,3,04,05,09,12,17,,,,,,,,1.4,0.7,1.2,1") + "\r\n"
				+ nmea("GNGSA,A,3,65,66,72,,,,,,,,,,1.4,0.7,1.2,2") + "\r\n"
				+ nmea("GNGGA,101500.00,5003.60000,N,01955.20000,E,5,14,0.7,220.1,M,40.2,M,2.0,0042") + "\r\n")
				.getBytes(StandardCharsets.US_ASCII);
		// An unbound sending socket that plays the receiver's output towards the reader port on
		// loopback. It is closed in finally.
		DatagramSocket receiverOutput = new DatagramSocket();
		GpsPacketData packet = component.getLastGpsPacketData();
		try {
			long end = System.currentTimeMillis() + 10000;
			while (packet.state.type != GpsComponentStateType.FIX && System.currentTimeMillis() < end) {
				// All three sentences go out in a single datagram, so the reader has to split them
				// on their line endings to reach the GGA that carries the position.
				receiverOutput.send(new DatagramPacket(sentences, sentences.length, InetAddress.getByName("127.0.0.1"), 46434));
				Thread.sleep(20);
				packet = component.getLastGpsPacketData();
			}
		} finally {
			receiverOutput.close();
		}

		assertEquals("FLOAT_RTK", packet.state.exactState);
		assertEquals(50.06, packet.latitude, 1e-9);
		assertEquals(19.92, packet.longitude, 1e-9);
	}
}
