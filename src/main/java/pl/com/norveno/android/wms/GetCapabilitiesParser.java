/*
 * Streams the answer bytes through one XmlPullParser pass: it first checks the root element and
 * its version attribute, then walks every later event. Two flags (inside Service, inside Style or
 * Attribution) and a stack of name and title pairs, one per open Layer element, decide where each
 * Title, Name and CRS or SRS text belongs. A layer is added on its end tag, so nested layers come
 * before the layers that contain them. Malformed XML and too deep nesting surface as the two
 * nested exceptions.
 */
package pl.com.norveno.android.wms;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;

/**
 * Reads a WMS GetCapabilities answer (versions 1.1.1 and 1.3.0): the server title, the named
 * layers and the EPSG reference systems.
 */
public final class GetCapabilitiesParser {

	/** deepest layer nesting supported */
	static final int MAX_LAYER_DEPTH = 3;

	public static class NotWMSServerException extends Exception {
		private static final long serialVersionUID = 1L;

		public NotWMSServerException(String message) {
			super(message);
		}
	}

	public static class TooManySubLayersException extends Exception {
		private static final long serialVersionUID = 1L;

		public TooManySubLayersException() {
			super("Layer nesting deeper than " + MAX_LAYER_DEPTH);
		}
	}

	private GetCapabilitiesParser() {
	}

	/**
	 * @return the server, or null for an unsupported version
	 */
	public static WmsServerDTO parseResponse(byte[] response, String url)
			throws NotWMSServerException, TooManySubLayersException {
		if (response == null)
			throw new NotWMSServerException("No answer");
		try {
			XmlPullParser p = Xml.newPullParser();
			// With namespaces processed, getName returns local names, so prefixed and
			// default-namespace documents match the same tag names.
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(new ByteArrayInputStream(response), null);
			int ev = p.next();
			// Skips whitespace and anything else before the first element.
			while (ev != XmlPullParser.START_TAG && ev != XmlPullParser.END_DOCUMENT)
				ev = p.next();
			if (ev != XmlPullParser.START_TAG)
				throw new NotWMSServerException("Empty answer");
			String root = p.getName();
			if (!"WMS_Capabilities".equals(root) && !"WMT_MS_Capabilities".equals(root))
				throw new NotWMSServerException("Not a WMS capabilities document: " + root);
			String version = p.getAttributeValue(null, "version");
			// An unknown version is not an error: the caller gets null and no exception.
			if (!"1.1.1".equals(version) && !"1.3.0".equals(version))
				return null;
			WmsServer server = new WmsServer();
			server.setUrl(url);
			server.setVersion(version);
			List<WmsServerLayer> layers = new ArrayList<WmsServerLayer>();
			// A set, because parent and child layers often repeat the same systems: EPSG:4326
			// listed by both is stored once, in first-seen order.
			Set<Integer> crsCodes = new LinkedHashSet<Integer>();
			String serviceTitle = null;
			int layerDepth = 0;
			boolean inService = false;
			// Covers Style and Attribution alike, so their own Title and Name children are not
			// taken for the layer's.
			boolean inStyle = false;
			List<String[]> layerStack = new ArrayList<String[]>();
			for (ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				if (ev == XmlPullParser.START_TAG) {
					String tag = p.getName();
					if ("Service".equals(tag)) {
						inService = true;
					} else if ("Style".equals(tag) || "Attribution".equals(tag)) {
						inStyle = true;
					} else if ("Layer".equals(tag)) {
						layerDepth++;
						// Counts open Layer elements; the fourth nested Layer throws.
						if (layerDepth > MAX_LAYER_DEPTH)
							throw new TooManySubLayersException();
						// Slot 0 holds the name, slot 1 the title; Name and Title always go to the
						// innermost open layer.
						layerStack.add(new String[2]);
					} else if ("Title".equals(tag) && !inStyle) {
						String title = p.nextText().trim();
						// The service title is taken only while no Layer is open.
						if (inService && layerDepth == 0)
							serviceTitle = title;
						else if (!layerStack.isEmpty())
							layerStack.get(layerStack.size() - 1)[1] = title;
					} else if ("Name".equals(tag) && !inStyle && !layerStack.isEmpty()) {
						layerStack.get(layerStack.size() - 1)[0] = p.nextText().trim();
					} else if (("CRS".equals(tag) || "SRS".equals(tag)) && layerDepth > 0) {
						// The codes of every layer go into one shared set; one element may list
						// several codes separated by spaces.
						for (String code : p.nextText().trim().split("\\s+")) {
							Integer epsg = parseEpsg(code);
							if (epsg != null)
								crsCodes.add(epsg);
						}
					}
				} else if (ev == XmlPullParser.END_TAG) {
					String tag = p.getName();
					if ("Service".equals(tag)) {
						inService = false;
					} else if ("Style".equals(tag) || "Attribution".equals(tag)) {
						inStyle = false;
					} else if ("Layer".equals(tag)) {
						String[] layer = layerStack.remove(layerStack.size() - 1);
						// Layers without a name, such as pure groups, are dropped; a layer without
						// a title shows its name.
						if (layer[0] != null && !layer[0].isEmpty())
							layers.add(new WmsServerLayer(server, layer[0], layer[1] == null ? layer[0] : layer[1]));
						layerDepth--;
					}
				}
			}
			server.setName(serviceTitle == null ? url : serviceTitle);
			List<WmsServerCrs> crsList = new ArrayList<WmsServerCrs>();
			for (Integer code : crsCodes)
				crsList.add(new WmsServerCrs(server, code, "EPSG:" + code));
			return new WmsServerDTO(server, layers, crsList);
		} catch (XmlPullParserException | IOException e) {
			// Parser and read failures carry the parser's message.
			throw new NotWMSServerException(e.getMessage());
		}
	}

	static Integer parseEpsg(String code) {
		// Case is ignored: "epsg:2180" gives 2180, while "CRS:84" or "EPSG:abc" give null and are
		// skipped.
		String c = code.trim().toUpperCase(java.util.Locale.ENGLISH);
		if (!c.startsWith("EPSG:"))
			return null;
		try {
			return Integer.parseInt(c.substring(5));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
