// Stand-in for the application update server: JDK HttpServer on 127.0.0.1. It serves the update
// descriptor (GET /update/<name>.xml: <ROOT><apk><version_code/><app_version/><app_code/><address/></apk>...</ROOT>,
// one entry per APK it holds, ROOT being the app's R.string.xml_tag_name), the APK files themselves
// (GET /apk/<app_code>-<version_code>.apk) and the user manual PDF (GET /manual/<name>.pdf). The app
// finds it through R.string.app_update_descriptor_url and R.string.app_manual_source_url (port 47212);
// a test may start it on port 0 and hand its address to the caller.
package standin.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateServerStandIn {

	private static class Apk {
		final String appCode;
		final int versionCode;
		final String version;
		final byte[] data;

		Apk(String appCode, int versionCode, String version, byte[] data) {
			this.appCode = appCode;
			this.versionCode = versionCode;
			this.version = version;
			this.data = data;
		}

		String path() {
			return "/apk/" + appCode + "-" + versionCode + ".apk";
		}
	}

	private final String rootTag;
	private final List<Apk> apks = Collections.synchronizedList(new ArrayList<Apk>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private volatile byte[] manual;
	private HttpServer server;

	public UpdateServerStandIn(String rootTag) {
		this.rootTag = rootTag;
	}

	public void addApk(String appCode, int versionCode, String version, byte[] data) {
		apks.add(new Apk(appCode, versionCode, version, data));
	}

	public void setManual(byte[] pdf) {
		manual = pdf;
	}

	public UpdateServerStandIn start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				requests.add(exchange.getRequestMethod() + " " + path);
				if (!"GET".equals(exchange.getRequestMethod())) {
					send(exchange, 405, "text/plain", new byte[0]);
				} else if (path.startsWith("/update/") && path.endsWith(".xml")) {
					send(exchange, 200, "text/xml; charset=utf-8", descriptor().getBytes(StandardCharsets.UTF_8));
				} else if (path.startsWith("/manual/") && manual != null) {
					send(exchange, 200, "application/pdf", manual);
				} else {
					Apk found = null;
					synchronized (apks) {
						for (Apk apk : apks)
							if (apk.path().equals(path))
								found = apk;
					}
					if (found != null)
						send(exchange, 200, "application/vnd.android.package-archive", found.data);
					else
						send(exchange, 404, "text/plain", new byte[0]);
				}
			}
		});
		server.start();
		return this;
	}

	private String descriptor() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<").append(rootTag).append(">\n");
		synchronized (apks) {
			for (Apk apk : apks) {
				sb.append("  <apk>\n")
						.append("    <version_code>").append(apk.versionCode).append("</version_code>\n")
						.append("    <app_version>").append(apk.version).append("</app_version>\n")
						.append("    <app_code>").append(apk.appCode).append("</app_code>\n")
						.append("    <address>").append(baseUrl()).append(apk.path()).append("</address>\n")
						.append("  </apk>\n");
			}
		}
		return sb.append("</").append(rootTag).append(">\n").toString();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String descriptorUrl() {
		return baseUrl() + "/update/mlaspro.xml";
	}

	public List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}
}
