// Stand-in for the notes sync server: a small HTTP server on 127.0.0.1 that does the server's
// work for the app's notes synchronization. Users log in with their licence string and keep a
// session cookie; each user registers an RSA public key; uploaded notes are kept with their
// per-recipient wrapped AES keys and handed to those recipients on download. Notes stay
// encrypted here: the server never sees a note's text. Paths match the app's string resources.
package standin.notes;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * All request handling runs through the synchronized dispatch, and the public methods addUser,
 * user, putNote, storedNotes and disable lock the same object, so the maps change one call at a
 * time. Login reads the body as a licence, either plain or as a JSON string, and binds a new
 * cookie session to that user; every other path needs that session. Upload stamps the session user
 * as owner and stores each note under its noteUuid, replacing any earlier note with the same id.
 * The users path lists only users that have registered a public key. A RuntimeException from
 * dispatch, such as a missing field, answers 500.
 */
public class NotesServerStandIn {
    private static final String COOKIE = "NOTESSESSION";
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, User> usersByLicence = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, StoredNote> notes = new LinkedHashMap<>();
    private final List<ObjectNode> disabled = new ArrayList<>();
    private HttpServer server;

    public static class User {
        public final long id;
        public final String licence;
        public final String name;
        public final List<String> forests;
        public String publicKey;
        public String fcmToken;

        User(long id, String licence, String name, List<String> forests) {
            this.id = id;
            this.licence = licence;
            this.name = name;
            this.forests = forests;
        }
    }

    public static class StoredNote {
        public final ObjectNode note;
        public final Map<Long, String> keys = new HashMap<>();
        public final long ownerId;
        public final long storedAt;

        StoredNote(ObjectNode note, long ownerId, long storedAt) {
            this.note = note;
            this.ownerId = ownerId;
            this.storedAt = storedAt;
        }
    }

    /**
     * Starts on 127.0.0.1 at the given port (0 picks a free one).
     */
    public synchronized NotesServerStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/notes/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (RuntimeException e) {
                    reply(exchange, 500, mapper.createObjectNode().put("error", String.valueOf(e)));
                }
            }
        });
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized User addUser(long id, String licence, String name, String... forests) {
        User user = new User(id, licence, name, Arrays.asList(forests));
        usersByLicence.put(licence, user);
        return user;
    }

    public synchronized User user(long id) {
        for (User user : usersByLicence.values()) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    /**
     * Stores a note as if its owner had uploaded it, with its keys by recipient id.
     */
    public synchronized void putNote(ObjectNode note, long ownerId, Map<Long, String> keys) {
        StoredNote stored = new StoredNote(note, ownerId, System.currentTimeMillis());
        stored.keys.putAll(keys);
        notes.put(note.get("noteUuid").asText(), stored);
    }

    public synchronized List<StoredNote> storedNotes() {
        return new ArrayList<>(notes.values());
    }

    public synchronized void disable(String noteUuid, long ownerId) {
        disabled.add(mapper.createObjectNode().put("noteUuid", noteUuid).put("ownerId", ownerId));
    }

    private synchronized void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = read(exchange.getRequestBody());
        if (path.equals("/notes/login")) {
            String licence = new String(body, "UTF-8").trim();
            if (licence.startsWith("\"")) {
                licence = mapper.readValue(licence, String.class);
            }
            User user = usersByLicence.get(licence);
            if (user == null) {
                reply(exchange, 401, mapper.createObjectNode().put("error", "unknown licence"));
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, user);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
            reply(exchange, 200, mapper.createObjectNode().put("id", user.id).put("name", user.name)
                    .put("publicKey", user.publicKey));
            return;
        }
        User user = sessionUser(exchange);
        if (user == null) {
            reply(exchange, 401, mapper.createObjectNode().put("error", "no session"));
            return;
        }
        JsonNode request = body.length == 0 ? mapper.createObjectNode() : mapper.readTree(body);
        long now = System.currentTimeMillis();
        switch (path) {
            case "/notes/key":
                user.publicKey = request.get("publicKey").asText();
                reply(exchange, 200, mapper.createObjectNode());
                break;
            case "/notes/fcm":
                user.fcmToken = request.get("fcmToken").asText();
                reply(exchange, 200, mapper.createObjectNode());
                break;
            case "/notes/users": {
                ArrayNode result = mapper.createArrayNode();
                for (User other : usersByLicence.values()) {
                    if (other.publicKey != null) {
                        ObjectNode details = mapper.createObjectNode().put("publicKey", other.publicKey);
                        ArrayNode forests = details.putArray("addressForest");
                        for (String forest : other.forests) {
                            forests.add(forest);
                        }
                        result.addObject().put("id", other.id).set("userDetails", details);
                    }
                }
                reply(exchange, 200, result);
                break;
            }
            case "/notes/upload": {
                ArrayNode result = mapper.createArrayNode();
                for (JsonNode entry : request) {
                    ObjectNode note = (ObjectNode) entry.get("note");
                    note.put("noteOwner", user.id).put("noteOwnerName", user.name);
                    StoredNote stored = new StoredNote(note, user.id, now);
                    for (JsonNode recipient : entry.get("recipients")) {
                        stored.keys.put(recipient.get("licenceId").asLong(), recipient.get("encryptionKey").asText());
                    }
                    notes.put(note.get("noteUuid").asText(), stored);
                    result.addObject().put("noteUuid", note.get("noteUuid").asText()).put("synchronizationDate", now)
                            .put("noteOwnerID", user.id).put("noteOwnerName", user.name);
                }
                reply(exchange, 200, result);
                break;
            }
            case "/notes/download": {
                long since = request.has("since") ? request.get("since").asLong() : 0;
                ArrayNode result = mapper.createArrayNode();
                for (StoredNote stored : notes.values()) {
                    // A user gets only notes owned by someone else that hold a key for that user's
                    // id and were stored strictly after since. With since 1000, a note stored at
                    // 1000 is left out, and a request without since gets every such note. Each is
                    // sent as a copy, so the fresh noteSynchroDate never touches the stored note.
                    if (stored.ownerId != user.id && stored.keys.containsKey(user.id) && stored.storedAt > since) {
                        ObjectNode note = stored.note.deepCopy();
                        note.put("noteSynchroDate", now);
                        result.addObject().put("encryptionKey", stored.keys.get(user.id)).set("note", note);
                    }
                }
                reply(exchange, 200, result);
                break;
            }
            case "/notes/disabled": {
                ArrayNode result = mapper.createArrayNode();
                result.addAll(disabled);
                reply(exchange, 200, result);
                break;
            }
            default:
                reply(exchange, 404, mapper.createObjectNode().put("error", "unknown path"));
        }
    }

    private User sessionUser(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String header : cookies) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(COOKIE)) {
                    return sessions.get(parts[1]);
                }
            }
        }
        return null;
    }

    private void reply(HttpExchange exchange, int code, JsonNode body) throws IOException {
        byte[] data = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
