// Stand-in for an NTRIP caster (RTK corrections server), NTRIP version 1 over plain TCP on 127.0.0.1
// with a free port or the port asked for. It answers "GET /" and "GET /sourcetable.txt" with its sourcetable
// ("SOURCETABLE 200 OK", one STR line a mount point, "ENDSOURCETABLE"), and "GET /<mount>" with
// "ICY 200 OK" followed by the mount point's correction bytes, sent again every second until the
// client leaves. Mount point streams check Basic authentication when a user is set. NMEA lines the
// client sends (its position, for mount points that need it) are kept. A raw socket and not the JDK's
// HttpServer, because NTRIP 1 answers do not start with an HTTP status line.
package standin.ntrip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NtripCasterStandIn {

	private final Map<String, String> sourcetable = new LinkedHashMap<String, String>();
	private final Map<String, byte[]> streams = new LinkedHashMap<String, byte[]>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> receivedNmea = Collections.synchronizedList(new ArrayList<String>());
	private final String user;
	private final String password;
	private ServerSocket serverSocket;
	private volatile boolean running;

	/**
	 * user null: no authentication.
	 */
	public NtripCasterStandIn(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/**
	 * strLine: the sourcetable line, starting "STR;mount;..."; corrections: the bytes the mount
	 * point streams.
	 */
	public NtripCasterStandIn addMountPoint(String strLine, byte[] corrections) {
		String mount = strLine.split(";")[1];
		sourcetable.put(mount, strLine);
		streams.put(mount, corrections);
		return this;
	}

	public int start() throws IOException {
		return start(0);
	}

	/** port 0: a free port */
	public int start(int port) throws IOException {
		serverSocket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		running = true;
		Thread acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (running) {
					try {
						final Socket client = serverSocket.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(client);
							}
						}, "ntrip-client").start();
					} catch (IOException e) {
						running = false;
					}
				}
			}
		}, "ntrip-caster");
		acceptThread.setDaemon(true);
		acceptThread.start();
		return serverSocket.getLocalPort();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		running = false;
		serverSocket.close();
	}

	/**
	 * Request lines received ("GET / HTTP/1.0", ...), in order.
	 */
	public List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	public List<String> getReceivedNmea() {
		return new ArrayList<String>(receivedNmea);
	}

	private void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
			String requestLine = reader.readLine();
			if (requestLine == null) {
				return;
			}
			requests.add(requestLine);
			String authorization = null;
			String line;
			while ((line = reader.readLine()) != null && line.length() > 0) {
				if (line.toLowerCase().startsWith("authorization:")) {
					authorization = line.substring("authorization:".length()).trim();
				}
			}
			String[] parts = requestLine.split(" ");
			String path = parts.length > 1 ? parts[1] : "/";
			String mount = path.startsWith("/") ? path.substring(1) : path;
			if (!streams.containsKey(mount)) {
				out.write(sourcetableAnswer());
				out.flush();
				return;
			}
			if (!authorized(authorization)) {
				out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				return;
			}
			out.write("ICY 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			stream(client, reader, out, streams.get(mount));
		} catch (IOException e) {
			// the client left
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}

	private void stream(Socket client, final BufferedReader reader, OutputStream out, byte[] corrections) throws IOException {
		Thread nmeaReader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.startsWith("$")) {
							receivedNmea.add(line);
						}
					}
				} catch (IOException e) {
					// the client left
				}
			}
		}, "ntrip-nmea");
		nmeaReader.setDaemon(true);
		nmeaReader.start();
		try {
			while (running && !client.isClosed()) {
				out.write(corrections);
				out.flush();
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (SocketException e) {
			// the client left
		}
	}

	private boolean authorized(String authorization) {
		if (user == null) {
			return true;
		}
		String expected = "Basic " + Base64.getEncoder()
				.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		return expected.equals(authorization);
	}

	private byte[] sourcetableAnswer() {
		StringBuilder body = new StringBuilder();
		for (String str : sourcetable.values()) {
			body.append(str).append("\r\n");
		}
		body.append("ENDSOURCETABLE\r\n");
		byte[] bodyBytes = body.toString().getBytes(StandardCharsets.US_ASCII);
		String header = "SOURCETABLE 200 OK\r\n"
				+ "Server: NTRIP caster stand-in\r\n"
				+ "Content-Type: text/plain\r\n"
				+ "Content-Length: " + bodyBytes.length + "\r\n\r\n";
		byte[] headerBytes = header.getBytes(StandardCharsets.US_ASCII);
		byte[] answer = new byte[headerBytes.length + bodyBytes.length];
		System.arraycopy(headerBytes, 0, answer, 0, headerBytes.length);
		System.arraycopy(bodyBytes, 0, answer, headerBytes.length, bodyBytes.length);
		return answer;
	}
}
