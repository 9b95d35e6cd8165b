/*
 * Fetches the location of a SILP project package in two POSTs over plain HttpURLConnection. The
 * first POST sends the login form, and a session cookie is read from its Set-Cookie header. The
 * second POST sends the project form with that cookie and reads the package path from the body.
 * Any non-200 answer, a missing cookie, an empty body or an IOException ends the call with null.
 * Each connection is disconnected in a finally block, so this also happens on the early returns.
 */
package pl.com.norveno.android.amldata.silp;

import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Client of the SILP web service. It logs in (POST /mlas/login with login, pass and db; the
 * server answers with a session cookie), then asks for a project package (POST /mlas/project
 * with the same cookie). The answer's body is the path of the package on the same server.
 */
public class MLasForestryService {

	private static final String TAG = MLasForestryService.class.getSimpleName();

	static final String LOGIN_PATH = "/mlas/login";
	static final String PROJECT_PATH = "/mlas/project";

	private static final String CHARSET = "UTF-8";
	private static final int CONNECT_TIMEOUT = 30000;
	// Building a project on the server can take minutes.
	private static final int READ_TIMEOUT = 600000;

	/**
	 * @return the link and session cookie, or null when the server refused or was not reached
	 */
	public SilpPackageLink getProjectLink(String address, int port, String login, String pass, String dbName,
			String from, String to, String[] layers, String[] dataOptions, String[] forestries) {
		String base = address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
		if (!base.contains("://")) {
			base = "http://" + base;
		}
		base = base + ":" + port;
		try {
			StringBuilder loginForm = new StringBuilder();
			appendParam(loginForm, "login", login);
			appendParam(loginForm, "pass", pass);
			appendParam(loginForm, "db", dbName);
			HttpURLConnection loginConnection = post(new URL(base + LOGIN_PATH), loginForm.toString(), null);
			Pair<String, String> cookie;
			try {
				// Calling getResponseCode sends the request written in post and reads the answer.
				if (loginConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, "Login refused: HTTP " + loginConnection.getResponseCode());
					return null;
				}
				cookie = readSessionCookie(loginConnection);
			} finally {
				loginConnection.disconnect();
			}
			// Without a cookie the project request could not be tied to the login session, so it
			// is never sent.
			if (cookie == null) {
				Log.e(TAG, "No session cookie in the login answer");
				return null;
			}

			StringBuilder projectForm = new StringBuilder();
			appendParam(projectForm, "from", from);
			appendParam(projectForm, "to", to);
			// Each array value becomes its own pair under the same name, e.g. layers {a, b} gives
			// layer=a&layer=b; a null array adds nothing.
			appendParams(projectForm, "layer", layers);
			appendParams(projectForm, "data", dataOptions);
			appendParams(projectForm, "forestry", forestries);
			HttpURLConnection projectConnection = post(new URL(base + PROJECT_PATH), projectForm.toString(), cookie);
			try {
				if (projectConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, "Project refused: HTTP " + projectConnection.getResponseCode());
					return null;
				}
				String link = readBody(projectConnection.getInputStream()).trim();
				if (link.isEmpty()) {
					return null;
				}
				// The path gets a leading slash when it has none, e.g. pkg/p.zip becomes
				// /pkg/p.zip.
				return new SilpPackageLink(link.startsWith("/") ? link : "/" + link, cookie);
			} finally {
				projectConnection.disconnect();
			}
		} catch (IOException e) {
			// MalformedURLException and read or connect timeouts are IOExceptions too, so they
			// also end here.
			Log.e(TAG, "SILP service error: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Writes the form and returns the open connection unread; the caller reads the answer and must
	 * disconnect.
	 */
	private static HttpURLConnection post(URL url, String form, Pair<String, String> cookie) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie.first + "=" + cookie.second);
		}
		OutputStream out = connection.getOutputStream();
		try {
			out.write(form.getBytes(CHARSET));
		} finally {
			out.close();
		}
		return connection;
	}

	private static Pair<String, String> readSessionCookie(HttpURLConnection connection) {
		List<String> cookies = null;
		// header names are case-insensitive ("Set-Cookie", "Set-cookie")
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			// If several header keys match ignoring case, the last one's list is kept.
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				cookies = header.getValue();
			}
		}
		if (cookies == null || cookies.isEmpty()) {
			return null;
		}
		// "NAME=VALUE; Path=/" gives the pair (NAME, VALUE).
		String first = cookies.get(0).split(";", 2)[0];
		int eq = first.indexOf('=');
		// A value with no '=' or with an empty name gives no cookie.
		if (eq <= 0) {
			return null;
		}
		return new Pair<String, String>(first.substring(0, eq).trim(), first.substring(eq + 1).trim());
	}

	private static void appendParams(StringBuilder form, String name, String[] values) throws IOException {
		if (values == null) {
			return;
		}
		for (String value : values) {
			appendParam(form, name, value);
		}
	}

	private static void appendParam(StringBuilder form, String name, String value) throws IOException {
		// Null values are skipped, and '&' is added only between pairs, so the form never starts
		// with one.
		if (value == null) {
			return;
		}
		if (form.length() > 0) {
			form.append('&');
		}
		form.append(URLEncoder.encode(name, CHARSET)).append('=').append(URLEncoder.encode(value, CHARSET));
	}

	private static String readBody(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int read;
			while ((read = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, read);
			}
			// The whole body is decoded as UTF-8; the finally block closes the stream even when a
			// read fails.
			return buffer.toString(CHARSET);
		} finally {
			in.close();
		}
	}
}
