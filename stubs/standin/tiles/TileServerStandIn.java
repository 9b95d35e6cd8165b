// Stand-in for the online map servers named by TMS, WMTS and WMS layer records: JDK HttpServer on
// 127.0.0.1 (port 0, or the port asked for). Layer records used in tests and at the start point their address here.
//   GET /tms/{z}/{x}/{y}.png                       one 256 px PNG tile
//   GET /wmts?SERVICE=WMTS&REQUEST=GetTile&...      one 512 px PNG tile (TileMatrix, TileCol, TileRow): the
//                                                  app's WMTS layers have 512 px tiles, each the 2x2 map tiles
//                                                  under it, every quarter coloured as that 256 px map tile
//   GET /wms?SERVICE=WMS&REQUEST=GetCapabilities    capabilities (1.3.0, or 1.1.1 with VERSION=1.1.1)
//   GET /wms?SERVICE=WMS&REQUEST=GetMap&...         PNG of WIDTH x HEIGHT for LAYERS
// Every image is one opaque colour worked out from the request (tile address or layer names), so
// a caller can tell which request a pixel came from. Unknown WMS layers get a ServiceException.
package standin.tiles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class TileServerStandIn {

	/** the layers the WMS serves */
	public static final String[] WMS_LAYERS = { "lasy", "drogi" };

	private final HttpServer server;
	private final AtomicInteger requestCount = new AtomicInteger();

	public TileServerStandIn() throws IOException {
		this(0);
	}

	/** port 0: a free port */
	public TileServerStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/tms/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requestCount.incrementAndGet();
				String[] parts = exchange.getRequestURI().getPath().substring("/tms/".length()).replace(".png", "").split("/");
				if (parts.length != 3) {
					send(exchange, 404, "text/plain", "no such tile".getBytes(StandardCharsets.UTF_8));
					return;
				}
				try {
					int z = Integer.parseInt(parts[0]), x = Integer.parseInt(parts[1]), y = Integer.parseInt(parts[2]);
					send(exchange, 200, "image/png", png(256, 256, tileColor(z, x, y)));
				} catch (NumberFormatException e) {
					send(exchange, 404, "text/plain", "no such tile".getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		server.createContext("/wmts", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requestCount.incrementAndGet();
				Map<String, String> q = query(exchange);
				try {
					String matrix = q.get("TILEMATRIX");
					int z = Integer.parseInt(matrix.substring(matrix.lastIndexOf(':') + 1).replaceAll("\\D", ""));
					int x = Integer.parseInt(q.get("TILECOL"));
					int y = Integer.parseInt(q.get("TILEROW"));
					send(exchange, 200, "image/png", quarters(256, tileColor(z, 2 * x, 2 * y), tileColor(z, 2 * x + 1, 2 * y),
							tileColor(z, 2 * x, 2 * y + 1), tileColor(z, 2 * x + 1, 2 * y + 1)));
				} catch (RuntimeException e) {
					send(exchange, 400, "text/plain", "bad GetTile request".getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		server.createContext("/wms", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requestCount.incrementAndGet();
				Map<String, String> q = query(exchange);
				String request = q.get("REQUEST");
				if ("GetCapabilities".equalsIgnoreCase(request)) {
					send(exchange, 200, "text/xml", capabilities(q.get("VERSION"), baseUrl() + "/wms").getBytes(StandardCharsets.UTF_8));
				} else if ("GetMap".equalsIgnoreCase(request)) {
					String layers = q.get("LAYERS");
					for (String layer : layers == null ? new String[] { "" } : layers.split(",")) {
						if (!known(layer)) {
							send(exchange, 200, "application/vnd.ogc.se_xml",
									("<ServiceExceptionReport><ServiceException code=\"LayerNotDefined\">" + layer
											+ "</ServiceException></ServiceExceptionReport>").getBytes(StandardCharsets.UTF_8));
							return;
						}
					}
					int w = Integer.parseInt(q.get("WIDTH")), h = Integer.parseInt(q.get("HEIGHT"));
					send(exchange, 200, "image/png", png(w, h, layerColor(layers)));
				} else {
					send(exchange, 400, "text/plain", "unsupported request".getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		server.start();
	}

	/** @return "http://127.0.0.1:PORT" */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** @return the TMS URL template of layer records */
	public String tmsUrlTemplate() {
		return baseUrl() + "/tms/{z}/{x}/{y}.png";
	}

	public int getRequestCount() {
		return requestCount.get();
	}

	public void stop() {
		server.stop(0);
	}

	/** colour of the tile z/x/y */
	public static int tileColor(int z, int x, int y) {
		return 0xFF000000 | ((z * 40 + 30) & 0xFF) << 16 | ((x * 50 + 60) & 0xFF) << 8 | ((y * 70 + 90) & 0xFF);
	}

	/** colour of a GetMap of the layer list */
	public static int layerColor(String layers) {
		return 0xFF000000 | ((layers == null ? 0 : layers.hashCode()) & 0x00FFFFFF);
	}

	private static boolean known(String layer) {
		for (String l : WMS_LAYERS) {
			if (l.equals(layer))
				return true;
		}
		return false;
	}

	private static String capabilities(String version, String url) {
		boolean v111 = "1.1.1".equals(version);
		String crsTag = v111 ? "SRS" : "CRS";
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append(v111 ? "<WMT_MS_Capabilities version=\"1.1.1\">" : "<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\">");
		sb.append("<Service><Name>WMS</Name><Title>Serwer testowy</Title></Service>");
		sb.append("<Capability><Request><GetMap><Format>image/png</Format><DCPType><HTTP><Get><OnlineResource href=\"")
				.append(url).append("\"/></Get></HTTP></DCPType></GetMap></Request>");
		sb.append("<Layer><Title>Warstwy</Title>");
		for (String code : new String[] { "EPSG:2180", "EPSG:4326", "EPSG:3857" })
			sb.append('<').append(crsTag).append('>').append(code).append("</").append(crsTag).append('>');
		for (String layer : WMS_LAYERS)
			sb.append("<Layer queryable=\"1\"><Name>").append(layer).append("</Name><Title>")
					.append(layer.substring(0, 1).toUpperCase(Locale.ENGLISH)).append(layer.substring(1))
					.append("</Title><Style><Name>default</Name><Title>Domyślny</Title></Style></Layer>");
		sb.append("</Layer></Capability>");
		sb.append(v111 ? "</WMT_MS_Capabilities>" : "</WMS_Capabilities>");
		return sb.toString();
	}

	private static byte[] png(int w, int h, int argb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new Color(argb, true));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** a 2 x 2 image of side x side quarters: top left, top right, bottom left, bottom right */
	private static byte[] quarters(int side, int... argb) throws IOException {
		BufferedImage image = new BufferedImage(2 * side, 2 * side, BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = image.createGraphics();
		for (int i = 0; i < 4; i++) {
			g.setColor(new Color(argb[i], true));
			g.fillRect(i % 2 * side, i / 2 * side, side, side);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> result = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null)
			return result;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0)
				continue;
			try {
				result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8").toUpperCase(Locale.ENGLISH),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				// UTF-8 is always there
			}
		}
		return result;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
