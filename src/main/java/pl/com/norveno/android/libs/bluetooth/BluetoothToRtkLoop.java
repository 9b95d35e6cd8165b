package pl.com.norveno.android.libs.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;

import pl.com.norveno.android.libs.udp.UdpRtkLoop;
import pl.com.norveno.android.libs.udp.UdpSocketWrapper;

/**
 * The loop of UdpRtkLoop (one connection from rtklib on loopback port 5618) with the Bluetooth
 * receiver as the destination: what rtklib writes (corrections) goes to the receiver.
 */
public class BluetoothToRtkLoop extends UdpRtkLoop {

	public interface BluetoothToRtkLoopListener extends UdpRtkLoop.UdpRtkLoopListener {
	}

	public BluetoothToRtkLoop(BluetoothToRtkLoopListener listener, BluetoothSocket btSocket) throws IOException {
		super(listener, new BluetoothSink(btSocket.getOutputStream()));
	}

	private static class BluetoothSink extends UdpSocketWrapper {
		private final OutputStream outputStream;

		BluetoothSink(OutputStream outputStream) {
			super(null, null);
			this.outputStream = outputStream;
		}

		@Override
		public void send(byte[] data) throws IOException {
			outputStream.write(data);
			outputStream.flush();
		}

		/**
		 * The Bluetooth socket is closed by its owner.
		 */
		@Override
		public void close() {
		}
	}
}
