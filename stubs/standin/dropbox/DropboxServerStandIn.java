// Stand-in for the Dropbox API v2 (its api and content hosts in one): JDK HttpsServer on 127.0.0.1,
// serving a local folder as the Dropbox of the one user whose access token it is given. The calls
// the app makes through the Dropbox SDK:
// POST /2/files/list_folder {"path": ""|"/dir"} answers {"entries":[metadata...],"cursor","has_more":false};
// POST /2/files/get_metadata {"path"} answers one metadata;
// POST /2/files/download with header Dropbox-API-Arg {"path"} answers the file's bytes, its metadata
// in header Dropbox-API-Result.
// Metadata: {".tag":"file"|"folder","name","id","path_lower","path_display"} and, for files,
// "client_modified","server_modified","rev","size". Paths are matched without regard to case; a
// missing path answers 409 {"error_summary","error":{".tag":"path","path":{".tag":"not_found"}}},
// a wrong token 401 {"error":{".tag":"invalid_access_token"}}.
// The SDK always speaks https, so the server takes the SSLContext of its certificate from its starter.
package standin.dropbox;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

public class DropboxServerStandIn {

	private static final ObjectMapper JSON = new ObjectMapper();

	private final File root;
	private final String accessToken;
	private HttpsServer server;

	/** root: the local folder shown as the Dropbox root. */
	public DropboxServerStandIn(File root, String accessToken) {
		this.root = root;
		this.accessToken = accessToken;
	}

	public DropboxServerStandIn start(SSLContext ssl) throws IOException {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/2/files/list_folder", new Route() {
			@Override
			void answer(HttpExchange exchange, File file, String path) throws IOException {
				if (file == null || !file.isDirectory()) {
					sendJson(exchange, 409, pathError(file != null ? "not_folder" : "not_found"));
					return;
				}
				ObjectNode result = JSON.createObjectNode();
				ArrayNode entries = result.putArray("entries");
				File[] children = file.listFiles();
				Arrays.sort(children);
				for (File child : children)
					entries.add(metadata(child, path + "/" + child.getName()));
				result.put("cursor", Long.toHexString(System.nanoTime()));
				result.put("has_more", false);
				sendJson(exchange, 200, result);
			}
		});
		server.createContext("/2/files/get_metadata", new Route() {
			@Override
			void answer(HttpExchange exchange, File file, String path) throws IOException {
				if (file == null) {
					sendJson(exchange, 409, pathError("not_found"));
					return;
				}
				sendJson(exchange, 200, metadata(file, path));
			}
		});
		server.createContext("/2/files/download", new Route() {
			@Override
			String argument(HttpExchange exchange) {
				return exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
			}

			@Override
			void answer(HttpExchange exchange, File file, String path) throws IOException {
				if (file == null || !file.isFile()) {
					sendJson(exchange, 409, pathError(file != null ? "not_file" : "not_found"));
					return;
				}
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Dropbox-API-Result",
						JSON.writer().with(JsonGenerator.Feature.ESCAPE_NON_ASCII).writeValueAsString(metadata(file, path)));
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	/** One endpoint: checks the token, reads the "path" argument and finds its file. */
	private abstract class Route implements HttpHandler {

		String argument(HttpExchange exchange) throws IOException {
			return new String(readAll(exchange), StandardCharsets.UTF_8);
		}

		/** file: null when the path names nothing. */
		abstract void answer(HttpExchange exchange, File file, String path) throws IOException;

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					ObjectNode error = JSON.createObjectNode();
					error.put("error_summary", "invalid_access_token/");
					error.putObject("error").put(".tag", "invalid_access_token");
					sendJson(exchange, 401, error);
					return;
				}
				String argument = argument(exchange);
				JsonNode path = argument == null ? null : JSON.readTree(argument).get("path");
				if (path == null) {
					byte[] message = "Error in call: missing argument \"path\"".getBytes(StandardCharsets.UTF_8);
					exchange.sendResponseHeaders(400, message.length);
					exchange.getResponseBody().write(message);
					return;
				}
				File file = find(path.asText());
				answer(exchange, file, displayPath(file, path.asText()));
			} finally {
				exchange.close();
			}
		}
	}

	private static byte[] readAll(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = exchange.getRequestBody().read(buffer)) > 0)
			body.write(buffer, 0, read);
		return body.toByteArray();
	}

	/** The local file of a Dropbox path ("" is the root), each part matched without regard to case. */
	private File find(String path) {
		File file = root;
		for (String part : path.split("/")) {
			if (part.isEmpty())
				continue;
			File match = null;
			File[] children = file.listFiles();
			if (children != null)
				for (File child : children)
					if (child.getName().equalsIgnoreCase(part))
						match = child;
			if (match == null)
				return null;
			file = match;
		}
		return file;
	}

	/** The path as the Dropbox shows it: the names as stored, "" for the root. */
	private String displayPath(File file, String asked) {
		if (file == null)
			return asked;
		String path = "";
		for (File f = file; !f.equals(root); f = f.getParentFile())
			path = "/" + f.getName() + path;
		return path;
	}

	private ObjectNode metadata(File file, String path) {
		ObjectNode node = JSON.createObjectNode();
		node.put(".tag", file.isDirectory() ? "folder" : "file");
		node.put("name", file.getName());
		node.put("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()));
		if (file.isFile()) {
			SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
			time.setTimeZone(TimeZone.getTimeZone("UTC"));
			String modified = time.format(new Date(file.lastModified()));
			node.put("client_modified", modified);
			node.put("server_modified", modified);
			node.put("rev", String.format(Locale.ROOT, "%012x", file.lastModified()));
			node.put("size", file.length());
		}
		node.put("path_lower", path.toLowerCase(Locale.ROOT));
		node.put("path_display", path);
		return node;
	}

	private static ObjectNode pathError(String lookupError) {
		ObjectNode error = JSON.createObjectNode();
		error.put("error_summary", "path/" + lookupError + "/");
		ObjectNode body = error.putObject("error");
		body.put(".tag", "path");
		body.putObject("path").put(".tag", lookupError);
		return error;
	}

	private static void sendJson(HttpExchange exchange, int status, ObjectNode json) throws IOException {
		byte[] body = JSON.writeValueAsBytes(json);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}
}
