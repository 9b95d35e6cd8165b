// Stand-in for the fire-protection tracking server: a small HTTP server on 127.0.0.1. Login with
// user and password gives a token (HTTP 202); position updates with the token are kept per user;
// the list request returns every user's last position. A wrong password or token gets 401.
// Paths match the app's string resources.
package standin.fire;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every request under /fire/ goes through the synchronized dispatch, so the token, position and
 * update maps change one request at a time. Login checks userpasswd against the stored password
 * and maps a fresh UUID token to that login. Later requests carry the token in the userpasswd
 * field, and it must map back to the same userlogin. Each accepted update replaces the user's
 * entry in positions, which list returns in first-update order.
 */
public class FireServerStandIn {
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, String[]> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, ObjectNode> positions = new LinkedHashMap<>();
    private final List<JsonNode> updates = new ArrayList<>();
    private HttpServer server;

    public synchronized FireServerStandIn start() throws IOException {
        return start(0);
    }

    /** port 0: a free port */
    public synchronized FireServerStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/fire/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        server.start();
        return this;
    }

    /**
     * @return the base address to put into the fire settings
     */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addUser(String login, String password, String name) {
        users.put(login, new String[]{password, name});
    }

    /**
     * @return every accepted position update, oldest first
     */
    public synchronized List<JsonNode> updates() {
        return new ArrayList<>(updates);
    }

    private synchronized void dispatch(HttpExchange exchange) throws IOException {
        JsonNode request = mapper.readTree(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        String login = request.path("userlogin").asText();
        String secret = request.path("userpasswd").asText();
        if (path.equals("/fire/login")) {
            String[] user = users.get(login);
            if (user == null || !user[0].equals(secret)) {
                reply(exchange, 401, mapper.createObjectNode());
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, login);
            reply(exchange, 202, mapper.createObjectNode().put("token", token));
            return;
        }
        if (!login.equals(tokens.get(secret))) {
            reply(exchange, 401, mapper.createObjectNode());
            return;
        }
        if (path.equals("/fire/update")) {
            updates.add(request);
            positions.put(login, mapper.createObjectNode().put("userLogin", login).put("userName", users.get(login)[1])
                    .put("latitude", request.path("latitude").asDouble()).put("longitude", request.path("longitude").asDouble())
                    .put("time", System.currentTimeMillis()));
            reply(exchange, 200, mapper.createObjectNode().put("success", true));
        } else if (path.equals("/fire/list")) {
            ObjectNode result = mapper.createObjectNode().put("total", positions.size());
            ArrayNode data = result.putArray("data");
            data.addAll(positions.values());
            reply(exchange, 200, result);
        } else {
            reply(exchange, 404, mapper.createObjectNode());
        }
    }

    private void reply(HttpExchange exchange, int code, JsonNode body) throws IOException {
        byte[] data = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
