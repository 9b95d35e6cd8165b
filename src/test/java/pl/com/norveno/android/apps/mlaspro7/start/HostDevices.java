package pl.com.norveno.android.apps.mlaspro7.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part for the field devices paired with the phone, as a shadow of BluetoothDevice: a
 * GPS receiver named as an SP60 (so the app's SP60 set-up runs for it) and a laser rangefinder.
 * Bluetooth is on and both are paired. Each serial port socket the app opens to one of them is a
 * socket of its own (Robolectric hands out one socket for every device); the receiver sends on
 * it, once a second, the NMEA sentences of the session's last {@code gps} fix, the rangefinder one
 * PLTIT measurement for each {@code range} command, and what the app writes to them (set-up
 * commands, RTK corrections) is kept; with corrections of the last 10 s the receiver reports an RTK
 * fix, as a receiver does that takes them. A socket the app closes ends its reading. The phone's own
 * GPS hands the same sentences, with a GPS fix, to the app's NMEA listeners, also once a second.
 */
@Implements(BluetoothDevice.class)
public class HostDevices extends ShadowBluetoothDevice {

	private static final String RECEIVER = "00:07:80:60:00:01";
	private static final String RANGEFINDER = "00:07:80:60:00:02";
	/** How long the receiver keeps its RTK fix after the last corrections, in ms. */
	private static final long CORRECTION_TIMEOUT = 10000;
	/** What Robolectric's socket streams buffer. */
	private static final int PIPE_SIZE = 1024;

	/** One paired device and what the app wrote to it. */
	private static final class Device {
		final String name;
		final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<BluetoothSocket>();
		final List<String> commands = new ArrayList<String>();
		final StringBuilder line = new StringBuilder();
		boolean afterCr;
		long correctionBytes;
		volatile long correctionTime;

		Device(String name) {
			this.name = name;
		}
	}

	private static final Map<String, Device> DEVICES = new LinkedHashMap<String, Device>();
	private static Application app;
	private static volatile Location fix;

	@RealObject
	private BluetoothDevice realDevice;

	/**
	 * Switches Bluetooth on, pairs the devices and lets them run; the session calls it as it sets
	 * up.
	 */
	static void start(Application application) {
		app = application;
		DEVICES.put(RECEIVER, new Device("SP60 GPS"));
		DEVICES.put(RANGEFINDER, new Device("Dalmierz laserowy"));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> paired = new LinkedHashSet<BluetoothDevice>();
		for (String address : DEVICES.keySet()) {
			paired.add(adapter.getRemoteDevice(address));
		}
		shadowOf(adapter).setBondedDevices(paired);
		Thread devices = new Thread(new Runnable() {
			@Override
			public void run() {
				runDevices();
			}
		}, "host-devices");
		devices.setDaemon(true);
		devices.start();
		System.out.println("[host] Bluetooth on; paired: " + describe().replace("\n", "; "));
	}

	/** The fix the session's gps command gave, sent at once and then every second. */
	static void gps() {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		report();
	}

	/** "DISTANCE [AZIMUTH [INCLINATION]]": metres along the line of sight, degrees. */
	static void range(String arg) {
		String[] p = arg.split("\\s+");
		double distance = Double.parseDouble(p[0]);
		double azimuth = p.length > 1 ? Double.parseDouble(p[1]) : 0;
		double inclination = p.length > 2 ? Double.parseDouble(p[2]) : 0;
		String pltit = HostNmea.sentence(String.format(Locale.ROOT, "PLTIT,HV,%.2f,M,%.1f,D,%.1f,D,%.2f,M",
				distance * Math.cos(Math.toRadians(inclination)), azimuth, inclination, distance));
		int sent = send(DEVICES.get(RANGEFINDER), pltit + "\r\n");
		System.out.println(sent > 0 ? "[host] the rangefinder sent " + pltit
				: "[host] the app holds no connection to the rangefinder; the measurement is lost");
	}

	/** The paired devices, their connections and what the app wrote to them, one line each. */
	static String describe() {
		StringBuilder sb = new StringBuilder();
		synchronized (DEVICES) {
			for (Map.Entry<String, Device> e : DEVICES.entrySet()) {
				Device d = e.getValue();
				int open = 0;
				for (BluetoothSocket s : d.sockets) {
					open += s.isConnected() ? 1 : 0;
				}
				sb.append(sb.length() > 0 ? "\n" : "").append(d.name).append(" (").append(e.getKey()).append("): ")
						.append(open).append(" connection(s)");
				if (!d.commands.isEmpty()) {
					sb.append(", commands received: ").append(String.join(" ", d.commands));
				}
				if (d.correctionBytes > 0) {
					sb.append(", correction bytes received: ").append(d.correctionBytes);
				}
			}
		}
		return sb.toString();
	}

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		Device device = DEVICES.get(realDevice.getAddress());
		if (device == null) {
			return super.createRfcommSocketToServiceRecord(uuid);
		}
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		device.sockets.add(socket);
		return socket;
	}

	@Implementation
	@Override
	protected String getName() {
		Device device = DEVICES.get(realDevice.getAddress());
		return device != null ? device.name : super.getName();
	}

	@Implementation
	@Override
	protected int getBondState() {
		return DEVICES.containsKey(realDevice.getAddress()) ? BluetoothDevice.BOND_BONDED : super.getBondState();
	}

	/** Every 100 ms the devices take what the app wrote; every second the receiver reports. */
	private static void runDevices() {
		try {
			for (int tick = 1; ; tick++) {
				Thread.sleep(100);
				for (Device device : DEVICES.values()) {
					send(device, "");
				}
				if (tick % 10 == 0) {
					report();
				}
			}
		} catch (InterruptedException e) {
			// the session ended
		}
	}

	/** The fix as the phone's GPS and the receiver report it. */
	private static void report() {
		Location location = fix;
		if (location == null) {
			return;
		}
		long now = System.currentTimeMillis();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String sentence : HostNmea.sentences(location, now, -1)) {
			shadowOf(manager).simulateNmeaMessage(sentence, now);
		}
		Device receiver = DEVICES.get(RECEIVER);
		long age = now - receiver.correctionTime;
		StringBuilder stream = new StringBuilder();
		for (String sentence : HostNmea.sentences(location, now, age < CORRECTION_TIMEOUT ? age / 1000.0 : -1)) {
			stream.append(sentence).append("\r\n");
		}
		send(receiver, stream.toString());
	}

	/**
	 * Sends text on each connected socket of the device, keeps what the app wrote to it, and ends
	 * the reading of sockets the app closed; the number of sockets that took the text.
	 */
	private static int send(Device device, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		int sent = 0;
		synchronized (DEVICES) {
			for (BluetoothSocket socket : device.sockets) {
				ShadowBluetoothSocket shadow = Shadow.extract(socket);
				Object state = ReflectionHelpers.getField(shadow, "state");
				try {
					keepWritten(device, shadow.getOutputStreamSink());
					if ("CLOSED".equals(state.toString())) {
						device.sockets.remove(socket);
						shadow.getInputStreamFeeder().close();
					} else if ("CONNECTED".equals(state.toString())) {
						// A serial link drops what the reader has no room for.
						if (bytes.length > 0 && socket.getInputStream().available() + bytes.length <= PIPE_SIZE) {
							OutputStream feeder = shadow.getInputStreamFeeder();
							feeder.write(bytes);
							feeder.flush();
						}
						sent++;
					}
				} catch (IOException e) {
					// the app closed its end of the stream
					device.sockets.remove(socket);
				}
			}
		}
		return sent;
	}

	/**
	 * Set-up commands (text lines "$..." ending in CR LF) are kept, anything else is counted as
	 * corrections.
	 */
	private static void keepWritten(Device device, InputStream sink) throws IOException {
		while (sink.available() > 0) {
			int b = sink.read();
			boolean afterCr = device.afterCr;
			device.afterCr = false;
			if (device.line.length() > 0 ? b >= ' ' && b <= '~' : b == '$') {
				device.line.append((char) b);
			} else if (device.line.length() > 0 && (b == '\r' || b == '\n')) {
				device.commands.add(device.line.toString());
				device.line.setLength(0);
				device.afterCr = b == '\r';
			} else if (!(afterCr && b == '\n')) {
				device.correctionBytes += device.line.length() + 1;
				device.correctionTime = System.currentTimeMillis();
				device.line.setLength(0);
			}
		}
	}
}
