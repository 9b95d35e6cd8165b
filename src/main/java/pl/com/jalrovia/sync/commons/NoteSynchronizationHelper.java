package pl.com.jalrovia.sync.commons;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicHeader;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the notes synchronization parts: the session cookie header and the JSON files
 * in which the service keeps the server's lists of disabled and rejected notes until the user
 * decides what to do with them.
 */
public class NoteSynchronizationHelper {
    public static final String DISABLED_JSON = "disabled_notes.json";
    public static final String REJECTED_JSON = "rejected_notes.json";

    private static File jsonDirectory;

    /**
     * Sets the folder of the disabled/rejected notes files (the service's own files folder).
     */
    public static void setJsonDirectory(File directory) {
        jsonDirectory = directory;
    }

    public static File getDisabledJson() {
        return jsonDirectory == null ? null : new File(jsonDirectory, DISABLED_JSON);
    }

    public static File getRejectedJson() {
        return jsonDirectory == null ? null : new File(jsonDirectory, REJECTED_JSON);
    }

    public static void removeDisabledJson() {
        delete(getDisabledJson());
    }

    public static void removeRejectedJson() {
        delete(getRejectedJson());
    }

    private static void delete(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * @return one Cookie header with every stored cookie whose domain matches the server's host
     */
    public static Header[] prepareCookieHeader(CookieStore cookieStore, String serverAddress) throws URISyntaxException {
        String host = new URI(serverAddress).getHost();
        List<String> pairs = new ArrayList<>();
        for (Cookie cookie : cookieStore.getCookies()) {
            String domain = cookie.getDomain();
            if (domain == null || host == null || host.endsWith(domain.startsWith(".") ? domain.substring(1) : domain)) {
                pairs.add(cookie.getName() + "=" + cookie.getValue());
            }
        }
        if (pairs.isEmpty()) {
            return new Header[0];
        }
        StringBuilder value = new StringBuilder();
        for (String pair : pairs) {
            if (value.length() > 0) {
                value.append("; ");
            }
            value.append(pair);
        }
        return new Header[]{new BasicHeader("Cookie", value.toString())};
    }
}
