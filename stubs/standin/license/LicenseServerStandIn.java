// Stand-in for the licence server: a local HTTP server on 127.0.0.1 (port chosen by the system)
// that reads the licence request of the app's licence client and always refuses it.
package standin.license;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * start registers one handler that calls answer, and answer records each request body before
 * checking it, so getRequests also holds malformed and non-POST calls. Regexes, not a JSON parser,
 * look for deviceId and appCode string fields. A POST with both gets 403, with both values escaped
 * into the message. A POST missing either gets 400, and any other method gets 405.
 */
public final class LicenseServerStandIn {

    public static final String PATH = "/license/check";
    private static final Pattern DEVICE_ID = Pattern.compile("\"deviceId\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern APP_CODE = Pattern.compile("\"appCode\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private LicenseServerStandIn(HttpServer server) {
        this.server = server;
    }

    public static LicenseServerStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final LicenseServerStandIn standIn = new LicenseServerStandIn(server);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                standIn.answer(exchange);
            }
        });
        server.start();
        return standIn;
    }

    /** The address the app's licence setting must point at. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** The request bodies received so far. */
    public List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        requests.add(body);
        int status;
        String json;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            json = "{\"status\":\"ERROR\",\"message\":\"POST only\"}";
        } else {
            Matcher device = DEVICE_ID.matcher(body);
            Matcher app = APP_CODE.matcher(body);
            if (!device.find() || !app.find()) {
                status = 400;
                json = "{\"status\":\"ERROR\",\"message\":\"Brak identyfikatora urz\\u0105dzenia lub aplikacji\"}";
            } else {
                status = 403;
                json = "{\"status\":\"REFUSED\",\"message\":\"Brak licencji " + escape(app.group(1))
                        + " dla urz\\u0105dzenia " + escape(device.group(1)) + "\"}";
            }
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        try {
            os.write(out);
        } finally {
            os.close();
        }
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
