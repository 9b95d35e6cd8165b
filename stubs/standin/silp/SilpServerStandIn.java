// Stand-in for the SILP server: on 127.0.0.1 (port 0 unless a port is asked for) it takes a login (POST /mlas/login with login,
// pass, db; answers with a session cookie), builds a project package for a request (POST /mlas/project
// with from, to, layer, data, forestry; negative years ask for an update; no forestry asks for the
// whole district, all of its forest ranges) and serves it (GET /mlas/download/<file>) to the holder
// of the cookie.
package standin.silp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SilpServerStandIn {

	public static final String COOKIE_NAME = "SILPSESSION";

	private final String login;
	private final String pass;
	/** The forest ranges (leśnictwa) of the district the server holds. */
	private final List<String> districtRanges;
	private final File workDir;
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final Map<String, File> packages = new ConcurrentHashMap<String, File>();
	private HttpServer server;

	public SilpServerStandIn(String login, String pass) throws IOException {
		this(login, pass, Arrays.asList("01", "02", "03"));
	}

	public SilpServerStandIn(String login, String pass, List<String> districtRanges) throws IOException {
		this.login = login;
		this.pass = pass;
		this.districtRanges = districtRanges;
		this.workDir = Files.createTempDirectory("silp-standin").toFile();
	}

	public int start() throws IOException {
		return start(0);
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/mlas/login", this::login);
		server.createContext("/mlas/project", this::project);
		server.createContext("/mlas/download/", this::download);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void login(HttpExchange ex) throws IOException {
		Map<String, List<String>> form = readForm(ex);
		if (!login.equals(first(form, "login")) || !pass.equals(first(form, "pass")) || first(form, "db") == null) {
			answer(ex, 403, "refused");
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, first(form, "db"));
		ex.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + session + "; Path=/");
		answer(ex, 200, "ok");
	}

	private void project(HttpExchange ex) throws IOException {
		String dbName = sessionDb(ex);
		if (dbName == null) {
			answer(ex, 401, "no session");
			return;
		}
		Map<String, List<String>> form = readForm(ex);
		try {
			int from = Integer.parseInt(first(form, "from"));
			int to = Integer.parseInt(first(form, "to"));
			boolean update = from < 0 || to < 0;
			List<String> data = form.containsKey("data") ? form.get("data") : new ArrayList<String>();
			List<String> forestries = form.containsKey("forestry") ? form.get("forestry") : districtRanges;
			String name = dbName + "_" + System.nanoTime();
			File dir = new File(workDir, name);
			SilpPackageBuilder.buildPackage(dir, dbName, Math.abs(from), Math.abs(to), update, data, forestries);
			File zip = new File(workDir, name + ".zip");
			SilpPackageBuilder.zip(dir, zip);
			packages.put(zip.getName(), zip);
			answer(ex, 200, "/mlas/download/" + zip.getName());
		} catch (Exception e) {
			answer(ex, 500, String.valueOf(e.getMessage()));
		}
	}

	private void download(HttpExchange ex) throws IOException {
		if (sessionDb(ex) == null) {
			answer(ex, 401, "no session");
			return;
		}
		String path = ex.getRequestURI().getPath();
		File file = packages.get(path.substring(path.lastIndexOf('/') + 1));
		if (file == null) {
			answer(ex, 404, "no such package");
			return;
		}
		ex.getResponseHeaders().add("Content-Type", "application/zip");
		ex.sendResponseHeaders(200, file.length());
		OutputStream out = ex.getResponseBody();
		try {
			SilpPackageBuilder.copy(file, out);
		} finally {
			out.close();
		}
	}

	private String sessionDb(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies == null) {
			return null;
		}
		for (String header : cookies) {
			for (String cookie : header.split(";")) {
				String[] kv = cookie.trim().split("=", 2);
				if (kv.length == 2 && COOKIE_NAME.equals(kv[0]) && sessions.containsKey(kv[1])) {
					return sessions.get(kv[1]);
				}
			}
		}
		return null;
	}

	private static Map<String, List<String>> readForm(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int r;
		while ((r = in.read(b)) != -1) {
			buf.write(b, 0, r);
		}
		Map<String, List<String>> form = new HashMap<String, List<String>>();
		for (String pair : buf.toString("UTF-8").split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				String key = URLDecoder.decode(kv[0], "UTF-8");
				if (!form.containsKey(key)) {
					form.put(key, new ArrayList<String>());
				}
				form.get(key).add(URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		return form;
	}

	private static String first(Map<String, List<String>> form, String key) {
		List<String> values = form.get(key);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private static void answer(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}
}
