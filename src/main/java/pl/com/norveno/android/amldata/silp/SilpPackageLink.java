/*
 * Pairs the link path and cookie returned by the server with a full URL that ProjectCreatorTask
 * sets later.
 */
package pl.com.norveno.android.amldata.silp;

import android.util.Pair;

import java.net.URL;

public class SilpPackageLink {
	private final String link;
	private final Pair<String, String> cookie;
	/**
	 * Null until setUrl is called; the download code reads it only after the URL has been built.
	 */
	private URL url;

	public SilpPackageLink(String link, Pair<String, String> cookie) {
		super();
		this.link = link;
		this.cookie = cookie;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public String getLink() {
		return link;
	}

	public Pair<String, String> getCookie() {
		return cookie;
	}
}
