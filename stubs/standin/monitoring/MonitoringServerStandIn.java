// Stand-in for the monitoring / measurement server: on 127.0.0.1 (port 0 unless a port is asked
// for) it takes a login (POST /monitoring/login with login, password; or GET /login?login=&password=
// as the measurement upload service does) and answers with a session cookie; to the holder of the
// cookie it serves the monitoring definitions (GET /monitoring/measures.def), builds the shapefile
// of a defined layer (GET /monitoring/shp?name=&epsg=&encoding=, a zip) and keeps uploaded files
// (POST /monitoring/upload?name=..., POST /upload).
package standin.monitoring;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each instance keeps its own login and password, a temporary work folder and a set of session
 * ids. Login adds a session id, and every other handler checks the cookie against that set first,
 * answering 401 without a match. Login parameters come from the query and then from the form body,
 * which wins on a duplicate key. The shp handler finds the named layer in the current definitions
 * by regex and takes its type and attribute names. writeShapefile then builds the table in an
 * in-memory SQLite with SpatiaLite and exports it to a new folder, whose files are zipped into the
 * reply. Any failure there, such as a non-numeric epsg, answers 500.
 */
public class MonitoringServerStandIn {

	public static final String COOKIE_NAME = "MONITSESSION";

	/** One point layer "obs_punkty" (group "Obserwacje") with a text attribute and two observation attributes. */
	public static final String DEFAULT_MEASURES_DEF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<measures>\n"
			+ "  <layer name=\"obs_punkty\" file=\"obs_punkty.shp\" group=\"Obserwacje\" visible_name=\"Punkty obserwacji\" type=\"POINT\">\n"
			+ "    <attribute name=\"OPIS\" type=\"STRING\" length=\"50\" visible_name=\"Opis\"/>\n"
			+ "    <mattribute name=\"UUID_\" type=\"STRING\" length=\"36\" visible_name=\"\"/>\n"
			+ "    <mattribute name=\"UUID2\" type=\"STRING\" length=\"36\" visible_name=\"\"/>\n"
			+ "    <mattribute name=\"STAN\" type=\"DICTIONARY\" length=\"20\" visible_name=\"Stan\">\n"
			+ "      <value id=\"1\" kod=\"dobry\"/>\n"
			+ "      <value id=\"2\" kod=\"zly\"/>\n"
			+ "    </mattribute>\n"
			+ "  </layer>\n"
			+ "</measures>\n";

	private static final Pattern LAYER = Pattern.compile("<layer\\s[^>]*?\\bname=\"([^\"]+)\"[^>]*?\\btype=\"([A-Z]+)\"[^>]*>(.*?)</layer>", Pattern.DOTALL);
	private static final Pattern ATTRIBUTE = Pattern.compile("<attribute\\s[^>]*?\\bname=\"([^\"]+)\"");

	private final String login;
	private final String pass;
	private final File workDir;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
	private volatile String measuresDef = DEFAULT_MEASURES_DEF;
	private HttpServer server;

	public MonitoringServerStandIn(String login, String pass) throws IOException {
		this.login = login;
		this.pass = pass;
		this.workDir = Files.createTempDirectory("monitoring-standin").toFile();
	}

	public void setMeasuresDef(String xml) {
		this.measuresDef = xml;
	}

	public int start() throws IOException {
		return start(0);
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/monitoring/login", this::login);
		server.createContext("/login", this::login);
		server.createContext("/monitoring/measures.def", this::measuresDef);
		server.createContext("/monitoring/shp", this::shp);
		server.createContext("/monitoring/upload", this::upload);
		server.createContext("/upload", this::upload);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** The uploaded files by name (the "name" parameter, or "upload-N"). */
	public Map<String, byte[]> getUploads() {
		return uploads;
	}

	private void login(HttpExchange ex) throws IOException {
		Map<String, String> params = query(ex);
		params.putAll(parse(new String(readBody(ex), "UTF-8")));
		if (!login.equals(params.get("login")) || !pass.equals(params.get("password"))) {
			answer(ex, 403, "refused");
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		ex.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + session + "; Path=/");
		answer(ex, 200, "ok");
	}

	private void measuresDef(HttpExchange ex) throws IOException {
		if (!hasSession(ex)) {
			answer(ex, 401, "no session");
			return;
		}
		answer(ex, 200, measuresDef);
	}

	private void shp(HttpExchange ex) throws IOException {
		if (!hasSession(ex)) {
			answer(ex, 401, "no session");
			return;
		}
		Map<String, String> params = query(ex);
		String name = params.get("name");
		Matcher layer = LAYER.matcher(measuresDef);
		String type = null;
		List<String> attributes = new ArrayList<String>();
		while (layer.find()) {
			if (layer.group(1).equals(name)) {
				type = layer.group(2);
				Matcher attribute = ATTRIBUTE.matcher(layer.group(3));
				while (attribute.find()) {
					attributes.add(attribute.group(1));
				}
			}
		}
		if (type == null) {
			answer(ex, 404, "no such layer");
			return;
		}
		try {
			int epsg = Integer.parseInt(params.get("epsg"));
			String encoding = params.get("encoding") == null ? "UTF-8" : params.get("encoding");
			File dir = new File(workDir, name + "_" + System.nanoTime());
			dir.mkdirs();
			writeShapefile(dir, name, type, epsg, encoding, attributes);
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			ZipOutputStream out = new ZipOutputStream(zip);
			for (File f : dir.listFiles()) {
				out.putNextEntry(new ZipEntry(f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
				out.closeEntry();
			}
			out.close();
			ex.getResponseHeaders().add("Content-Type", "application/zip");
			byte[] bytes = zip.toByteArray();
			ex.sendResponseHeaders(200, bytes.length);
			OutputStream o = ex.getResponseBody();
			o.write(bytes);
			o.close();
		} catch (Exception e) {
			answer(ex, 500, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Two observed objects of the layer's type in the asked EPSG, with the general columns of a
	 * measurement layer (guid, add_date, mod_date, user_name, surveytype, hash), the observation keys
	 * (UUID_, DAT_OBS) and the defined attributes.
	 */
	private static void writeShapefile(File dir, String name, String type, int epsg, String encoding,
			List<String> attributes) throws SQLException {
		Properties p = new Properties();
		p.setProperty("enable_load_extension", "true");
		Connection c = DriverManager.getConnection("jdbc:sqlite::memory:", p);
		try {
			Statement s = c.createStatement();
			s.execute("SELECT load_extension('mod_spatialite')");
			s.execute("SELECT InitSpatialMetadata(1)");
			StringBuilder create = new StringBuilder("CREATE TABLE \"" + name + "\" (PK_UID INTEGER PRIMARY KEY, guid TEXT, add_date TEXT, mod_date TEXT, user_name TEXT, surveytype TEXT, hash TEXT, UUID_ TEXT, DAT_OBS TEXT");
			for (String a : attributes) {
				create.append(", \"").append(a).append("\" TEXT");
			}
			s.execute(create.append(")").toString());
			String geomType = "POINT".equals(type) ? "POINT" : "LINE".equals(type) ? "MULTILINESTRING" : "MULTIPOLYGON";
			s.execute("SELECT AddGeometryColumn('" + name + "', 'Geometry', " + epsg + ", '" + geomType + "', 'XY')");
			for (int i = 0; i < 2; i++) {
				double x = 500000 + 100 * i;
				double y = 400000;
				String wkt = "POINT".equals(type) ? String.format(Locale.ENGLISH, "POINT(%f %f)", x, y)
						: "LINE".equals(type) ? String.format(Locale.ENGLISH, "MULTILINESTRING((%f %f, %f %f))", x, y, x + 50, y + 50)
						: String.format(Locale.ENGLISH, "MULTIPOLYGON(((%1$f %2$f, %3$f %2$f, %3$f %4$f, %1$f %4$f, %1$f %2$f)))", x, y, x + 50, y + 50);
				StringBuilder cols = new StringBuilder("UUID_, DAT_OBS, Geometry");
				StringBuilder vals = new StringBuilder("?, ?, GeomFromText(?, " + epsg + ")");
				for (String a : attributes) {
					cols.append(", \"").append(a).append('"');
					vals.append(", ?");
				}
				PreparedStatement ps = c.prepareStatement("INSERT INTO \"" + name + "\" (" + cols + ") VALUES (" + vals + ")");
				ps.setString(1, "obj-" + (i + 1));
				ps.setString(2, "2024-05-0" + (i + 1) + " 10:00:00");
				ps.setString(3, wkt);
				for (int a = 0; a < attributes.size(); a++) {
					ps.setString(4 + a, "obiekt " + (i + 1));
				}
				ps.execute();
				ps.close();
			}
			s.execute("SELECT ExportSHP('" + name + "', 'Geometry', '" + new File(dir, name).getAbsolutePath().replace("'", "''")
					+ "', '" + encoding.replace("'", "''") + "')");
			s.close();
		} finally {
			c.close();
		}
	}

	private void upload(HttpExchange ex) throws IOException {
		if (!hasSession(ex)) {
			answer(ex, 401, "no session");
			return;
		}
		byte[] body = readBody(ex);
		if (body.length == 0) {
			answer(ex, 400, "empty");
			return;
		}
		String name = query(ex).get("name");
		// Without a name the key is upload-N, with N one more than the number of entries stored so
		// far, so after two uploads the next is upload-3. A repeated name replaces the earlier
		// bytes.
		uploads.put(name != null ? name : "upload-" + (uploads.size() + 1), body);
		answer(ex, 200, "ok");
	}

	private boolean hasSession(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies == null) {
			return false;
		}
		for (String header : cookies) {
			for (String cookie : header.split(";")) {
				String[] kv = cookie.trim().split("=", 2);
				if (kv.length == 2 && COOKIE_NAME.equals(kv[0]) && sessions.contains(kv[1])) {
					return true;
				}
			}
		}
		return false;
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		return parse(ex.getRequestURI().getRawQuery());
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		if (form == null || form.isEmpty()) {
			return result;
		}
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			result.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return result;
	}

	private static byte[] readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int r;
		while ((r = in.read(buf)) != -1) {
			out.write(buf, 0, r);
		}
		return out.toByteArray();
	}

	private static void answer(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
