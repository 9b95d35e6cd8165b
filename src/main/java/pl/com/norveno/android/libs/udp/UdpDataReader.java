package pl.com.norveno.android.libs.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.com.norveno.android.libs.bluetooth.BluetoothDataReader;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Thread that listens on UDP port 46434 and joins line-split text sentences across datagrams. When
 * the loop stops it closes the socket and calls handler.onReadFinished.
 */
public class UdpDataReader extends Thread{

	private static final String TAG = BluetoothDataReader.class.getSimpleName();
	private final UdpDataReadHandler handler;

	private final AtomicBoolean running;
	private final AtomicBoolean cancelled = new AtomicBoolean(false);

	public UdpDataReader(UdpDataReadHandler handler) {
		this.handler = handler;
		this.running = new AtomicBoolean(false);
	}

	/**
	 * Only clears the flag. The loop checks it again only after the current blocking receive
	 * returns.
	 */
	public void cancel() {
		cancelled.set(true);
		running.set(false);
	}

	public boolean isReading() {
		return running.get();
	}

	@Override
	public void run() {

		running.set(true);
		if (cancelled.get()) {
			running.set(false);
		}

		StringBuilder buff = new StringBuilder();
		String suffix = "";

		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket(46434);
		} catch (SocketException e) {
			e.printStackTrace();
			running.set(false);
		}

		while(running.get()) {

			// Datagrams longer than 512 bytes are cut to the buffer size by receive.
			byte[] recBuffer = new byte[512];

			DatagramPacket packet = new DatagramPacket(recBuffer, recBuffer.length);

			try {
				socket.receive(packet);
			} catch (IOException e) {
				e.printStackTrace();
				running.set(false);
			}

			byte[] recData = new byte[packet.getLength()];
			System.arraycopy(recBuffer, 0, recData, 0, packet.getLength());

			// Decodes with the platform default charset.
			final String s = new String(recData, 0, recData.length);

			// skip UBX binary messages (sync chars 0xB5 0x62)
			if (recData.length >= 2) {
				int tempByte1 = recData[0] & 0xFF;
				int tempByte2 = recData[1] & 0xFF;
				if (tempByte1 == 0xb5 && tempByte2 == 0x62) {
					continue;
				}
			}

			// Text before the first line break extends the current sentence, and text after the
			// last one becomes the suffix that starts the next sentence. Parts between breaks are
			// handled as sentences of their own.
			String[] allParts = splitLines(s);

			// An empty split leaves nothing to collect.
			if (allParts.length == 0) {
				continue;
			}

			if (allParts.length == 1) {
				if (!StringUtils.isNullOrEmpty(allParts[0])) {
					buff.append(allParts[0]);
				}
			} else if (allParts.length == 2) {
				if (!StringUtils.isNullOrEmpty(allParts[0])) {
					buff.append(allParts[0]);
				}
				if (!StringUtils.isNullOrEmpty(allParts[1])) {
					suffix = allParts[1];
				}
			} else {
				if (!StringUtils.isNullOrEmpty(allParts[0])) {
					buff.append(allParts[0]);
				}
				for (int i = 1; i < allParts.length - 1; i++) {
					String line = buff.toString();
					if (line.matches(".*\\*..$")) {
						handler.onDataRead(line);
						buff = new StringBuilder();
					}
					buff.append(allParts[i].trim());
				}
				if (!StringUtils.isNullOrEmpty(allParts[allParts.length - 1])) {
					suffix = allParts[allParts.length - 1];
				}
			}

			String nmeaGGa = buff.toString();

			// complete sentence ends with checksum: start collecting the next one
			if (nmeaGGa.matches(".*\\*..$")) {
				handler.onDataRead(nmeaGGa);
				buff = new StringBuilder();
				buff.append(suffix.trim());
				suffix = "";
			}
		}
		
		if (socket != null) {
			socket.close();
		}
		running.set(false);

		handler.onReadFinished();
	}
	
	/**
	 * Checks "\r\n" first so that it is not split as two separate breaks. Trailing empty parts
	 * are kept, so a datagram that ends with a break ends its last sentence: "abc\r\n" gives
	 * ["abc", ""].
	 */
	private String[] splitLines(final String s) {
		String[] result;
		final String doubleMarker = "\r\n";
		final String unixMarker = "\n";
		final String winMarker = "\r";

		if (s.contains(doubleMarker)) {
			result = s.split(doubleMarker, -1);
		} else if(s.contains(unixMarker)) {
			result = s.split(unixMarker, -1);
		} else if(s.contains(winMarker)) {
			result = s.split(winMarker, -1);
		} else {
			result = new String[]{s};
		}

		return result;
	}

	public interface UdpDataReadHandler {
		void onDataRead(String data);
		void onReadFinished();
	}

}
