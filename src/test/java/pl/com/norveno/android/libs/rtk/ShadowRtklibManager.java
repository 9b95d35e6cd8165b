/*
 * Under Robolectric each @Implementation method runs in place of RtklibManager's method of the
 * same signature, and none of them uses the handle's value. StartNative opens both sockets on the
 * calling thread, then starts a daemon thread in relay that copies the stream and updates the byte
 * count and arrival time. UpdateStateNative copies those fields, and the position
 * ManuallyUpdatePositionNative stored, into the RtkState on the caller's thread. StopNative clears
 * running and closes both sockets, which also ends a relay blocked in read.
 */
package pl.com.norveno.android.libs.rtk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import pl.com.norveno.android.libs.udp.UdpRtkLoop;

/**
 * Stand-in for the native RTK engine (libtaxusrtk), as a Robolectric shadow of RtklibManager: it
 * skips loading the library and does the engine's relay work. Started without rover data (the
 * receiver computes the position), it opens the corrections stream (NTRIP "user:pass@host:port/mount"
 * or direct "host:port") and passes every byte on to the receiver through the local loop on port
 * 5618, counting them. The state it reports is the last position handed in by
 * ManuallyUpdatePositionNative, with status SINGLE; it computes no RTK solution.
 */
@Implements(value = RtklibManager.class, isInAndroidSdk = false)
public class ShadowRtklibManager {

	/**
	 * Milliseconds allowed for each of the two connects in StartNative; a connect that takes
	 * longer throws, and StartNative returns 0.
	 */
	private static final int CONNECT_TIMEOUT = 2000;

	private volatile boolean running;
	/**
	 * Latitude and longitude in degrees, then height; replaced as a whole array so a reader never
	 * sees a half-written position. Null until the first manual update.
	 */
	private volatile double[] position;
	/**
	 * Written only by the relay thread and read by UpdateStateNative on another thread, hence
	 * volatile; the same holds for lastCorrectionTime, where 0 means no byte has arrived yet.
	 */
	private volatile int baseBytesRead;
	private volatile long lastCorrectionTime;
	private Socket correctionSocket;
	private Socket receiverSocket;

	@Implementation
	protected static void __staticinitializer__() {
		// no native library to load
	}

	@Implementation
	protected long InitializeNative() {
		return 1;
	}

	@Implementation
	protected void DestroyNative(long srvPointer) {
		StopNative(srvPointer);
	}

	@Implementation
	protected int StartNative(long srvPointer, String conStr, RtkServerConfig serverOptions, RtkSignalConfig signalOptions) {
		try {
			// Everything after the last '@' is the address: "u:p@host:2101/MNT" gives
			// "host:2101/MNT". With no '@', lastIndexOf returns -1 and the whole string is taken.
			String hostPort = conStr.substring(conStr.lastIndexOf('@') + 1);
			String mount = null;
			// connectionType 0 is the NTRIP case: "host:2101/MNT" splits into mount "MNT" and
			// "host:2101". A missing '/' makes the substring throw, and the catch returns 0.
			if (serverOptions.connectionType == 0) {
				mount = hostPort.substring(hostPort.indexOf('/') + 1);
				hostPort = hostPort.substring(0, hostPort.indexOf('/'));
			}
			// Split at the last ':': "host:2101" gives host "host" and port 2101; a non-numeric
			// port throws NumberFormatException and ends as 0.
			String host = hostPort.substring(0, hostPort.lastIndexOf(':'));
			int port = Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(':') + 1));
			correctionSocket = new Socket();
			correctionSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			final InputStream corrections = correctionSocket.getInputStream();
			if (mount != null) {
				String credentials = conStr.substring(0, conStr.lastIndexOf('@'));
				String request = "GET /" + mount + " HTTP/1.0\r\nUser-Agent: NTRIP rtklib stand-in\r\n"
						+ "Authorization: Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))
						+ "\r\n\r\n";
				correctionSocket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
				// Only the exact line "ICY 200 OK" counts as accepted; any other reply closes the
				// socket before the receiver is ever connected.
				if (!"ICY 200 OK".equals(readLine(corrections))) {
					correctionSocket.close();
					return 0;
				}
				readLine(corrections);
			}
			receiverSocket = new Socket();
			receiverSocket.connect(new InetSocketAddress("127.0.0.1", UdpRtkLoop.BT_SOCKET_PORT), CONNECT_TIMEOUT);
			final OutputStream toReceiver = receiverSocket.getOutputStream();
			running = true;
			Thread relay = new Thread(new Runnable() {
				@Override
				public void run() {
					relay(corrections, toReceiver);
				}
			}, "rtklib-standin");
			relay.setDaemon(true);
			relay.start();
			return 1;
		} catch (IOException | RuntimeException e) {
			return 0;
		}
	}

	private void relay(InputStream corrections, OutputStream toReceiver) {
		byte[] buffer = new byte[1024];
		try {
			int n;
			// Each chunk is written and flushed as it arrives. The loop ends when running is
			// cleared, when read returns -1 at end of stream, or when a read or write throws, as
			// after StopNative closes a socket.
			while (running && (n = corrections.read(buffer)) >= 0) {
				toReceiver.write(buffer, 0, n);
				toReceiver.flush();
				baseBytesRead += n;
				lastCorrectionTime = System.currentTimeMillis();
			}
		} catch (IOException e) {
			// stopped
		}
	}

	/**
	 * Reads one byte at a time, so no byte past the line is taken from the stream that relay reads
	 * next. Every '\r' is dropped, so "ICY 200 OK\r\n" gives "ICY 200 OK".
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	@Implementation
	protected int StopNative(long srvPointer) {
		// Clearing running alone would leave the relay blocked in read; closing the correction
		// socket makes that read throw. closeQuietly skips a socket that was never opened.
		running = false;
		closeQuietly(correctionSocket);
		closeQuietly(receiverSocket);
		return 1;
	}

	private static void closeQuietly(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}

	@Implementation
	protected int GetServerStateNative(long srvPointer) {
		return running ? 1 : 0;
	}

	@Implementation
	protected int UpdateStateNative(long srvPointer, RtkState solution) {
		// The volatile array is read once, so all three values come from the same update.
		double[] p = position;
		if (p != null) {
			// Latitude and longitude go in as radians, height unchanged: 52, 21, 110 becomes about
			// 0.9076, 0.3665, 110.
			ReflectionHelpers.setField(solution, "_position", new double[] { Math.toRadians(p[0]), Math.toRadians(p[1]), p[2] });
			ReflectionHelpers.setField(solution, "_solutionStatus", SolutionStatus.SINGLE.ordinal());
		}
		ReflectionHelpers.setField(solution, "baseBytesRead", baseBytesRead);
		if (lastCorrectionTime > 0) {
			// Seconds since the last chunk, as a float: 2500 ms after it gives 2.5. Left unset
			// until a first chunk arrives.
			ReflectionHelpers.setField(solution, "ageOfDifferential", (System.currentTimeMillis() - lastCorrectionTime) / 1000f);
		}
		return 1;
	}

	@Implementation
	protected int GetNumberOfSatelitesNative(long srvPointer, int rtklibSentype) {
		return 0;
	}

	@Implementation
	protected void ManuallyUpdatePositionNative(long srvPointer, double x, double y, double height) {
		position = new double[] { x, y, height };
	}

	@Implementation
	protected void SetMeasureModeNative(long srvPointer, int mode) {
	}

	@Implementation
	protected void stopLoggingRoverData() {
	}

	@Implementation
	protected void startLoggingRoverData(String filePath) {
	}
}
