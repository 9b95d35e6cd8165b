package pl.com.norveno.android.libs.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Sends data (RTCM corrections) as UDP datagrams to the tablet's built-in receiver, which takes
 * them on this device's port RECEIVER_PORT.
 */
public class UdpSocketWrapper {

	public static final String RECEIVER_HOST = "127.0.0.1";
	public static final int RECEIVER_PORT = 46435;

	private final DatagramSocket socket;
	private final InetAddress address;

	public UdpSocketWrapper() throws SocketException, UnknownHostException {
		this(new DatagramSocket(), InetAddress.getByName(RECEIVER_HOST));
	}

	/**
	 * For a wrapper that overrides send and close and needs no datagram socket.
	 */
	protected UdpSocketWrapper(DatagramSocket socket, InetAddress address) {
		this.socket = socket;
		this.address = address;
	}

	public void send(byte[] data) throws IOException {
		socket.send(new DatagramPacket(data, data.length, address, RECEIVER_PORT));
	}

	public void close() {
		socket.close();
	}
}
