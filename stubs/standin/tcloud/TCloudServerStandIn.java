// Stand-in for the tCloud server: JDK HttpServer on 127.0.0.1. POST <servicesPath> with a JSON body
// holding the area as WKT (any string member that reads as WKT) and its "srid" answers
// {"services":[{"name","getDataPath","getCapabilitiesPath"}]} with the services whose data extent
// meets that area (the area is brought into the service's CRS with proj4j when they differ: EPSG 4326,
// 2180 and 3857).
// GET <capabilities path> answers {"layers":[{"name","title","description","size","type","geometryType"}]}.
// POST <getDataPath> with {"geometry": WKT, "srid", "layers": [names]} answers a ZIP with one shapefile
// per requested vector layer (<name>.shp/.shx/.dbf, in the service's CRS), whose one object is drawn
// from the requested area's extent: the extent itself (POLYGON), its diagonal (LINE) or its centre
// (POINT), with the layer's title in column "nazwa".
// The app finds it through R.string.tcloud_url (port 47211) and R.string.tcloud_get_services_path.
package standin.tcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TCloudServerStandIn {

	public static class Layer {
		final String name, title, description, type, geometryType;
		final long size;

		/** type "vector" (with geometryType POINT, LINE or POLYGON) or "raster". */
		public Layer(String name, String title, String description, long size, String type, String geometryType) {
			this.name = name;
			this.title = title;
			this.description = description;
			this.size = size;
			this.type = type;
			this.geometryType = geometryType;
		}
	}

	private static class Service {
		final String id, name;
		final int srid;
		final Envelope extent;
		final List<Layer> layers;

		Service(String id, String name, int srid, Envelope extent, List<Layer> layers) {
			this.id = id;
			this.name = name;
			this.srid = srid;
			this.extent = extent;
			this.layers = layers;
		}
	}

	private final String servicesPath;
	private final List<Service> services = Collections.synchronizedList(new ArrayList<Service>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;

	public TCloudServerStandIn(String servicesPath) {
		this.servicesPath = servicesPath;
	}

	public void addService(String id, String name, int srid, double minX, double minY, double maxX, double maxY, List<Layer> layers) {
		services.add(new Service(id, name, srid, new Envelope(minX, maxX, minY, maxY), layers));
	}

	public TCloudServerStandIn start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String body = read(exchange.getRequestBody());
				requests.add(exchange.getRequestMethod() + " " + path + " " + body);
				try {
					if ("POST".equals(exchange.getRequestMethod()) && path.equals(servicesPath)) {
						send(exchange, 200, servicesFor(new JSONObject(body)).toString());
						return;
					}
					synchronized (services) {
						for (Service s : services) {
							if ("GET".equals(exchange.getRequestMethod()) && path.equals(capabilitiesPath(s))) {
								send(exchange, 200, layersOf(s).toString());
								return;
							}
							if ("POST".equals(exchange.getRequestMethod()) && path.equals("/tcloud/" + s.id + "/data")) {
								byte[] zip = dataOf(s, new JSONObject(body));
								exchange.getResponseHeaders().set("Content-Type", "application/zip");
								exchange.sendResponseHeaders(200, zip.length);
								OutputStream out = exchange.getResponseBody();
								out.write(zip);
								out.close();
								return;
							}
						}
					}
					send(exchange, 404, "{}");
				} catch (JSONException e) {
					send(exchange, 400, "{\"error\":\"bad request\"}");
				} catch (ParseException e) {
					send(exchange, 400, "{\"error\":\"bad geometry\"}");
				} catch (RuntimeException e) {
					send(exchange, 500, "{\"error\":\"" + e + "\"}");
				}
			}
		});
		server.start();
		return this;
	}

	private static String capabilitiesPath(Service s) {
		return "/tcloud/" + s.id + "/layers";
	}

	private JSONObject servicesFor(JSONObject request) throws JSONException, ParseException {
		Geometry area = null;
		for (Iterator<String> it = request.keys(); it.hasNext(); ) {
			Object v = request.get(it.next());
			if (v instanceof String) {
				try {
					area = new WKTReader().read((String) v);
					break;
				} catch (ParseException e) {
					// not the geometry
				}
			}
		}
		if (area == null)
			throw new ParseException("no WKT in request");
		int srid = request.getInt("srid");
		JSONArray list = new JSONArray();
		synchronized (services) {
			for (Service s : services) {
				if (s.extent.intersects(envelopeIn(area.getEnvelopeInternal(), srid, s.srid))) {
					list.put(new JSONObject().put("name", s.name)
							.put("getDataPath", "/tcloud/" + s.id + "/data")
							.put("getCapabilitiesPath", capabilitiesPath(s)));
				}
			}
		}
		return new JSONObject().put("services", list);
	}

	private static Envelope envelopeIn(Envelope e, int fromSrid, int toSrid) {
		if (fromSrid == toSrid)
			return e;
		CoordinateReferenceSystem from = crs(fromSrid);
		CoordinateReferenceSystem to = crs(toSrid);
		CoordinateTransform t = new CoordinateTransformFactory().createTransform(from, to);
		Envelope result = new Envelope();
		double[][] corners = {{e.getMinX(), e.getMinY()}, {e.getMinX(), e.getMaxY()}, {e.getMaxX(), e.getMinY()}, {e.getMaxX(), e.getMaxY()}};
		for (double[] c : corners) {
			ProjCoordinate out = new ProjCoordinate();
			t.transform(new ProjCoordinate(c[0], c[1]), out);
			result.expandToInclude(out.x, out.y);
		}
		return result;
	}

	/** The CRSs of Polish forest data and of the map views (proj4j carries no EPSG list). */
	private static CoordinateReferenceSystem crs(int srid) {
		String def;
		switch (srid) {
			case 4326: def = "+proj=longlat +datum=WGS84 +no_defs"; break;
			case 2180: def = "+proj=tmerc +lat_0=0 +lon_0=19 +k=0.9993 +x_0=500000 +y_0=-5300000 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"; break;
			case 3857: def = "+proj=merc +a=6378137 +b=6378137 +lat_ts=0 +lon_0=0 +x_0=0 +y_0=0 +k=1 +units=m +no_defs"; break;
			default: throw new IllegalArgumentException("Unsupported EPSG:" + srid);
		}
		return new CRSFactory().createFromParameters("EPSG:" + srid, def);
	}

	private static JSONObject layersOf(Service s) throws JSONException {
		JSONArray list = new JSONArray();
		for (Layer l : s.layers) {
			JSONObject o = new JSONObject().put("name", l.name).put("title", l.title).put("description", l.description)
					.put("size", l.size).put("type", l.type);
			if (l.geometryType != null)
				o.put("geometryType", l.geometryType);
			list.put(o);
		}
		return new JSONObject().put("layers", list);
	}

	private static byte[] dataOf(Service s, JSONObject request) throws JSONException, ParseException, IOException {
		Envelope e = envelopeIn(new WKTReader().read(request.getString("geometry")).getEnvelopeInternal(),
				request.getInt("srid"), s.srid);
		JSONArray names = request.getJSONArray("layers");
		File dir = Files.createTempDirectory("tcloud-data").toFile();
		Properties p = new Properties();
		p.setProperty("enable_load_extension", "true");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:", p); Statement st = c.createStatement()) {
			st.execute("SELECT load_extension('mod_spatialite')");
			st.execute("SELECT InitSpatialMetadata(1)");
			for (int i = 0; i < names.length(); i++) {
				for (Layer l : s.layers) {
					if (!l.name.equals(names.getString(i)) || !"vector".equals(l.type))
						continue;
					String type;
					String wkt;
					if ("POINT".equals(l.geometryType)) {
						type = "POINT";
						wkt = String.format(Locale.ENGLISH, "POINT(%f %f)", e.centre().x, e.centre().y);
					} else if ("LINE".equals(l.geometryType)) {
						type = "LINESTRING";
						wkt = String.format(Locale.ENGLISH, "LINESTRING(%f %f, %f %f)", e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY());
					} else {
						type = "POLYGON";
						wkt = String.format(Locale.ENGLISH, "POLYGON((%1$f %2$f, %3$f %2$f, %3$f %4$f, %1$f %4$f, %1$f %2$f))",
								e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY());
					}
					st.execute("CREATE TABLE " + l.name + " (PK_UID INTEGER PRIMARY KEY, nazwa TEXT)");
					st.execute("SELECT AddGeometryColumn('" + l.name + "', 'Geometry', " + s.srid + ", '" + type + "', 'XY')");
					try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + l.name + " (nazwa, Geometry) VALUES (?, GeomFromText(?, ?))")) {
						ps.setString(1, l.title);
						ps.setString(2, wkt);
						ps.setInt(3, s.srid);
						ps.executeUpdate();
					}
					st.execute("SELECT ExportSHP('" + l.name + "', 'Geometry', '"
							+ new File(dir, l.name).getAbsolutePath().replace("'", "''") + "', 'UTF-8')");
				}
			}
		} catch (SQLException ex) {
			throw new IOException(ex);
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(buf)) {
			for (File f : dir.listFiles()) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				Files.copy(f.toPath(), zip);
				zip.closeEntry();
				f.delete();
			}
		}
		dir.delete();
		return buf.toByteArray();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}
}
