/*
 * Relays a byte stream from one local TCP client to UDP through the given UdpSocketWrapper. The
 * constructor binds the loopback server socket. run waits for a client, forwards what it reads
 * until the stream ends, then reports onFinishedLoop, or onError on any IOException. cancel can be
 * called from another thread: it closes both sockets and clears the running flag.
 */
package pl.com.norveno.android.libs.udp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

public class UdpRtkLoop extends Thread{

	public static final int BT_SOCKET_PORT = 5618;
	private static final String TAG = "UdpRtkLoop";
	
	private final UdpRtkLoopListener listener;
	private final UdpSocketWrapper udpSocket;
	private final ServerSocket localServerSocket;

	private final AtomicBoolean running;

	private Socket localSocket;
	
	public UdpRtkLoop(UdpRtkLoopListener listener, UdpSocketWrapper udpSocket) throws IOException {
		this.listener = listener;
		this.udpSocket = udpSocket;
		this.running = new AtomicBoolean(false);
		
		localServerSocket = new ServerSocket();	
		localServerSocket.setReuseAddress(true);
		SocketAddress sockaddr = new InetSocketAddress(
				InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), BT_SOCKET_PORT);
		
		localServerSocket.bind(sockaddr);
		
	}
	
	public synchronized void cancel() {
		
		if (!localServerSocket.isClosed()) {
			try {
				localServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "Error closing server socket: " + e.getMessage());
			}
		}
		
		running.set(false);
		
		// try to close socket
		if (localSocket != null) {
			try {
				localSocket.close();
				localSocket = null;
			} catch (IOException e) {
				Log.e(TAG, "Error closing socket: " + e.getMessage());
			}
		}
	}
	
	public boolean isRunning() {
		return running.get();
	}
	

	@Override
	public void run() {
		
		
		byte[] buffer = new byte[2048];
		
		try {			
			
			running.set(true);
			//block waiting for incoming connections
			localSocket = localServerSocket.accept();
			
			InputStream instr = localSocket.getInputStream();
			
			try {
				// read returns -1 at end of stream, which ends the loop; a zero-byte read sends
				// nothing.
				for (int bytesRead; (bytesRead = instr.read(buffer, 0, buffer.length)) >= 0;) {
						if (bytesRead > 0) {
							//write incoming data to output stream
							udpSocket.send(java.util.Arrays.copyOf(buffer, bytesRead));
						}
					}
			} finally {
				instr.close();	
				// The flag is still set only if cancel has not run, so only then is the server
				// socket closed here.
				if(running.get()) {
					localServerSocket.close();
					running.set(false);
				}
			}
			
			listener.onFinishedLoop();
		} catch (IOException e) {
			Log.e(TAG, "Error handling socket: " + e.getMessage());
			e.printStackTrace();
			listener.onError();
		}
	
	}

	public interface UdpRtkLoopListener {
		void onError();

		void onFinishedLoop();
	}
}
