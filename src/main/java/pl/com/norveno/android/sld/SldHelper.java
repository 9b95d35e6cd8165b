/*
 * Converts between SLD XML and Rule objects, and stores the results as Style rows in the meta
 * database. For reading, parseRules walks the whole document and passes each Rule element to
 * readRule. readRule hands Filter elements to readFilterInto and symbolizer elements to
 * readSymbolizer, which in turn uses readStroke, readFill and readLabel. Every reader moves the
 * parser forward with next(), which stops at the end tag of the element the reader started in, so
 * the caller resumes right after it. For writing, createSldXml builds one string through
 * writeRule, writeFilterGroup, writeFill and writeStroke, with css, hex, num and esc doing the
 * formatting, so that a written style can be parsed back.
 */
package pl.com.norveno.android.sld;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.sld.filter.BinaryComparisonOperator;
import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;

/**
 * Reads and writes layer styles as SLD 1.0 XML (rules with filters, scale ranges and polygon,
 * line, point and text symbolizers).
 */
public final class SldHelper {

	private static final String TAG = SldHelper.class.getSimpleName();
	/**
	 * Colour of the stroke, point and fill in every style made by createSimpleStyleForLayer.
	 */
	private static final String DEFAULT_COLOR = "#1565C0";

	private SldHelper() {
	}

	/**
	 * Stores the style of an .sld file in the meta database.
	 *
	 * @return the stored style, or null when the file is missing or is not a valid SLD
	 */
	public static Style createStyleFromSldFile(MetaDatabaseHelper helper, File sldFile) {
		// A missing path or a directory returns null before anything is read.
		if (sldFile == null || !sldFile.isFile())
			return null;
		try {
			String xml = new String(Files.readAllBytes(sldFile.toPath()), StandardCharsets.UTF_8);
			// Parses only to validate, and the rules are discarded. A parse failure jumps to the
			// catch below, so nothing is stored for an invalid file.
			parseRules(xml, null);
			// Strips only the last extension: "roads.v2.sld" becomes "roads.v2", and a name
			// without a dot stays unchanged.
			String name = sldFile.getName().replaceFirst("\\.[^.]*$", "");
			Style style = new Style(name, xml);
			helper.getDaoFor(Style.class).create(style);
			return style;
		} catch (IOException | XmlPullParserException | SQLException | RuntimeException e) {
			Log.e(TAG, "Cannot read style " + sldFile + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Stores a one-rule style for the geometry type of a layer in the meta database.
	 */
	public static Style createSimpleStyleForLayer(LayerVector.LayerVectorType type, MetaDatabaseHelper helper)
			throws SQLException, IOException {
		Rule rule = new Rule();
		// For example, LINE gives "simple_line" and a null type gives "simple_layer". This name is
		// used as the rule name, the symbolizer name and the document name.
		String name = "simple_" + (type == null ? "layer" : type.name().toLowerCase(Locale.ENGLISH));
		rule.setName(name);
		Stroke stroke = new Stroke();
		stroke.setStrokeColor(DEFAULT_COLOR);
		// Built for every type, but only the line and polygon branches use it.
		stroke.setStrokeWidth(2);
		// Any type other than POINT or LINE, including null, falls through to the polygon branch.
		if (type == LayerVector.LayerVectorType.POINT) {
			PointSymbolizer ps = new PointSymbolizer(name, 0, Float.MAX_VALUE);
			ps.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
			ps.setPointColor(DEFAULT_COLOR);
			ps.setPointSize(12, null);
			ps.setMarksBorderWidth(1, null);
			rule.addPointSymbolizer(ps);
		} else if (type == LayerVector.LayerVectorType.LINE) {
			LineSymbolizer ls = new LineSymbolizer(name, 0, Float.MAX_VALUE);
			ls.setStroke(stroke);
			rule.addLineSymbolizer(ls);
		} else {
			PolygonSymbolizer ps = new PolygonSymbolizer(name, 0, Float.MAX_VALUE);
			Fill fill = new Fill();
			fill.setFillColor(DEFAULT_COLOR);
			// Opacity is on a 0–255 scale here, because writeFill divides it by 255, so 64 is
			// written as a fill-opacity of about 0.25.
			fill.setFillOpacity(64);
			ps.setFill(fill);
			ps.setStroke(stroke);
			rule.addPolygonSymbolizer(ps);
		}
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(rule);
		// The XML comes from createSldXml, so parseRules can read the stored style back.
		Style style = new Style(name, createSldXml(name, rules));
		helper.getDaoFor(Style.class).create(style);
		return style;
	}

	/**
	 * @return the rules of the style; an empty list when the style cannot be parsed
	 * @throws IOException when the style cannot be read
	 */
	public static List<Rule> getRulesForStyle(Context context, Style style, DisplayMetrics displayMetrics)
			throws IOException {
		// A style without XML yields no rules instead of an exception.
		if (style == null || style.getSldXml() == null)
			return new ArrayList<Rule>();
		try {
			return parseRules(style.getSldXml(), displayMetrics);
		} catch (XmlPullParserException | RuntimeException e) {
			Log.e(TAG, "Cannot parse style " + style.getName() + ": " + e.getMessage());
			return new ArrayList<Rule>();
		}
	}

	// ------------------------------------------------------------------ reading

	static List<Rule> parseRules(String xml, DisplayMetrics dm) throws XmlPullParserException, IOException {
		XmlPullParser p = Xml.newPullParser();
		// With namespaces on, getName returns local names, so "ogc:Filter" and "Filter" both match
		// "Filter" below.
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(new StringReader(xml));
		List<Rule> rules = new ArrayList<Rule>();
		boolean sawRoot = false;
		// readRule consumes each Rule up to its end tag, so the loop goes on after it. Rule
		// elements are collected at any depth, in document order.
		for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
			if (ev == XmlPullParser.START_TAG) {
				if ("StyledLayerDescriptor".equals(p.getName()))
					sawRoot = true;
				else if ("Rule".equals(p.getName()))
					rules.add(readRule(p, dm));
			}
		}
		// Checked only after the whole walk: input with Rule elements but no StyledLayerDescriptor
		// element is still rejected.
		if (!sawRoot)
			throw new XmlPullParserException("Not an SLD document");
		return rules;
	}

	private static Rule readRule(XmlPullParser p, DisplayMetrics dm) throws XmlPullParserException, IOException {
		Rule rule = new Rule();
		// Symbolizers are held back because the rule's name and scale range are only final once
		// the whole Rule element has been read.
		List<Object> pending = new ArrayList<Object>();
		int depth = p.getDepth();
		while (next(p, depth)) {
			if (p.getEventType() != XmlPullParser.START_TAG)
				continue;
			String tag = p.getName();
			// Only direct children count, so a Name or Title nested in some other unrecognised
			// child cannot replace the rule's own.
			if ("Name".equals(tag) && p.getDepth() == depth + 1) {
				rule.setName(p.nextText());
			} else if ("Title".equals(tag) && p.getDepth() == depth + 1) {
				rule.setTitle(p.nextText());
			} else if ("Filter".equals(tag)) {
				rule.setFilter(readFilter(p));
			} else if ("MinScaleDenominator".equals(tag)) {
				// Uses Float.parseFloat directly, not the lenient helper, so "1,5" or empty text
				// throws and aborts the whole parse.
				rule.setMinScale(Float.parseFloat(p.nextText().trim()));
			} else if ("MaxScaleDenominator".equals(tag)) {
				rule.setMaxScale(Float.parseFloat(p.nextText().trim()));
			} else if ("PolygonSymbolizer".equals(tag) || "LineSymbolizer".equals(tag)
					|| "PointSymbolizer".equals(tag) || "TextSymbolizer".equals(tag)) {
				pending.add(readSymbolizer(p, tag, dm));
			}
		}
		// symbolizers take the rule's scale range
		for (Object s : pending) {
			if (s instanceof BaseSymbolizer) {
				((BaseSymbolizer) s).setMinScale(rule.getMinScale());
				((BaseSymbolizer) s).setMaxScale(rule.getMaxScale());
				((BaseSymbolizer) s).setSldName(rule.getName());
			}
			// Symbolizers are regrouped by kind. Order within a kind is kept, but the interleaving
			// of different kinds in the XML is lost.
			if (s instanceof PolygonSymbolizer)
				rule.addPolygonSymbolizer((PolygonSymbolizer) s);
			else if (s instanceof LineSymbolizer)
				rule.addLineSymbolizer((LineSymbolizer) s);
			else if (s instanceof PointSymbolizer)
				rule.addPointSymbolizer((PointSymbolizer) s);
			else if (s instanceof TextSymbolizer)
				rule.addTextSymbolizer((TextSymbolizer) s);
		}
		return rule;
	}

	private static FilterExpression readFilter(XmlPullParser p) throws XmlPullParserException, IOException {
		FilterExpression filter = new FilterExpression();
		// The Filter element itself is the top level, so its first And/Or can become the
		// expression's own operator.
		readFilterInto(p, filter, true);
		return filter;
	}

	/**
	 * Reads the children of the current element into the group; an And/Or child becomes the group
	 * itself when it is the filter's top element, a nested group otherwise.
	 */
	private static void readFilterInto(XmlPullParser p, FilterExpression filter, boolean top)
			throws XmlPullParserException, IOException {
		int depth = p.getDepth();
		while (next(p, depth)) {
			// Only direct children of the current element are handled; deeper elements belong to
			// the operators that own them.
			if (p.getEventType() != XmlPullParser.START_TAG || p.getDepth() != depth + 1)
				continue;
			String tag = p.getName();
			if ("And".equals(tag) || "Or".equals(tag)) {
				BinaryLogicOperator logic = "And".equals(tag) ? BinaryLogicOperator.AND : BinaryLogicOperator.OR;
				// For <Filter><And><A/><B/></And></Filter>, the And becomes the top expression's
				// operator and A and B go straight into it. Later or deeper And/Or elements become
				// nested groups instead.
				if (top && filter.isEmpty()) {
					filter.addBinaryLogicOperator(logic);
					readFilterInto(p, filter, false);
				} else {
					FilterExpression group = new FilterExpression();
					group.addBinaryLogicOperator(logic);
					readFilterInto(p, group, false);
					filter.addExpression(group);
				}
				continue;
			}
			// Element names it doesn't map to an operator are skipped together with their whole
			// subtree.
			BinaryComparisonOperator op = BinaryComparisonOperator.forOgcName(tag);
			if (op == null) {
				skip(p);
				continue;
			}
			int opDepth = p.getDepth();
			// PropertyName and Literal are found at any depth inside the comparison, and a later
			// one overwrites an earlier one.
			while (next(p, opDepth)) {
				if (p.getEventType() != XmlPullParser.START_TAG)
					continue;
				// The property name is trimmed but the literal is not, so leading and trailing
				// spaces in compared values survive.
				if ("PropertyName".equals(p.getName()))
					op.setPropertyName(p.nextText().trim());
				else if ("Literal".equals(p.getName()))
					op.setPropertyValue(p.nextText());
			}
			// A comparison without a Literal still gets a non-null value, which writeFilterGroup
			// then writes as an empty Literal.
			if (op.getPropertyValue() == null)
				op.setPropertyValue("");
			filter.addBinaryComparisonOperator(op);
		}
	}

	private static Object readSymbolizer(XmlPullParser p, String kind, DisplayMetrics dm)
			throws XmlPullParserException, IOException {
		// Values are gathered flat from anywhere inside the symbolizer. The object built at the
		// end depends only on kind.
		int depth = p.getDepth();
		Stroke stroke = null;
		Fill fill = null;
		String wellKnownName = null;
		Float size = null;
		Float rotation = null;
		String rotationAttribute = null;
		Float anchorX = null, anchorY = null;
		Float haloRadius = null;
		Integer haloColor = null;
		LabelContent label = null;
		String fontSize = null, fontWeight = null, fontStyle = null;
		String graphicFile = null;
		// inHalo routes a Fill found inside Halo to the halo colour. haloDepth is the Halo start
		// depth, which its end tag reports again.
		boolean inHalo = false;
		int haloDepth = -1;
		while (next(p, depth)) {
			int ev = p.getEventType();
			if (ev == XmlPullParser.END_TAG) {
				// readStroke, readFill, readLabel and nextText consume their own end tags, so an
				// end tag seen here belongs to an element this loop is not reading.
				if (p.getDepth() == haloDepth) {
					inHalo = false;
					haloDepth = -1;
				}
				continue;
			}
			if (ev != XmlPullParser.START_TAG)
				continue;
			String tag = p.getName();
			if ("Stroke".equals(tag)) {
				stroke = readStroke(p);
			} else if ("Fill".equals(tag)) {
				Fill f = readFill(p);
				if (inHalo) {
					// Keeps the RGB and puts the opacity in the top byte. For example, fill
					// "#336699" with fill-opacity 0.5 is stored by readFill as 128, giving
					// 0x80336699.
					haloColor = f.getFillColor() == null ? null
							: (f.getFillColor() & 0x00FFFFFF) | (f.getFillOpacity() << 24);
				} else if (fill == null || !"PointSymbolizer".equals(kind)) {
					fill = f;
				}
			} else if ("WellKnownName".equals(tag)) {
				wellKnownName = p.nextText().trim();
			} else if ("OnlineResource".equals(tag)) {
				// Tries the href attribute without a namespace first, then the one in the xlink
				// namespace.
				graphicFile = p.getAttributeValue(null, "href");
				if (graphicFile == null)
					graphicFile = p.getAttributeValue("http://www.w3.org/1999/xlink", "href");
			} else if ("Size".equals(tag)) {
				size = parseFloat(p.nextText());
			} else if ("Rotation".equals(tag)) {
				// Rotation is either text, a fixed angle, or a PropertyName whose attribute
				// supplies the angle. "<Rotation>45</Rotation>" gives a fixed 45, and if a
				// PropertyName is present, the attribute wins.
				int rDepth = p.getDepth();
				StringBuilder text = new StringBuilder();
				while (next(p, rDepth)) {
					if (p.getEventType() == XmlPullParser.TEXT)
						text.append(p.getText());
					else if (p.getEventType() == XmlPullParser.START_TAG && "PropertyName".equals(p.getName()))
						rotationAttribute = p.nextText().trim();
				}
				if (rotationAttribute == null)
					rotation = parseFloat(text.toString());
			} else if ("AnchorPointX".equals(tag)) {
				anchorX = parseFloat(p.nextText());
			} else if ("AnchorPointY".equals(tag)) {
				anchorY = parseFloat(p.nextText());
			} else if ("Halo".equals(tag)) {
				// Only marks the start of the halo; its Radius and Fill are picked up by later
				// passes of this loop.
				inHalo = true;
				haloDepth = p.getDepth();
			} else if ("Radius".equals(tag)) {
				haloRadius = parseFloat(p.nextText());
			} else if ("Label".equals(tag)) {
				label = readLabel(p);
			} else if ("CssParameter".equals(tag) || "SvgParameter".equals(tag)) {
				// CssParameters inside Stroke or Fill are already consumed by readStroke and
				// readFill, so the ones that reach here are mostly font settings.
				String name = p.getAttributeValue(null, "name");
				String value = p.nextText().trim();
				if ("font-size".equals(name))
					fontSize = value;
				else if ("font-weight".equals(name))
					fontWeight = value;
				else if ("font-style".equals(name))
					fontStyle = value;
			}
		}
		if ("PolygonSymbolizer".equals(kind)) {
			// Scale range and name are placeholders; readRule fills them from the enclosing rule.
			PolygonSymbolizer ps = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
			ps.setFill(fill);
			ps.setStroke(stroke);
			return ps;
		} else if ("LineSymbolizer".equals(kind)) {
			LineSymbolizer ls = new LineSymbolizer(null, 0, Float.MAX_VALUE);
			// A line symbolizer always gets a stroke; without a Stroke element it gets the Stroke
			// defaults.
			ls.setStroke(stroke == null ? new Stroke() : stroke);
			return ls;
		} else if ("PointSymbolizer".equals(kind)) {
			PointSymbolizer ps = new PointSymbolizer(null, 0, Float.MAX_VALUE);
			// An OnlineResource overrides any well-known mark and switches the point to the
			// graphics file.
			PointSymbolizer.Marks mark = markFor(wellKnownName, fill);
			if (graphicFile != null) {
				mark = PointSymbolizer.Marks.GRAPHICS;
				ps.setPointGraphicsFileName(graphicFile);
			}
			ps.setPointStyle(mark);
			// The fill colour and opacity take precedence over the stroke colour; the stroke
			// supplies only the colour, never the opacity.
			if (fill != null && fill.getFillColor() != null) {
				ps.setPointColor(fill.getFillColor());
				ps.setPointOpacity(fill.getFillOpacity());
			} else if (stroke != null && stroke.getStrokeColor() != null) {
				ps.setPointColor(stroke.getStrokeColor());
			}
			if (stroke != null)
				ps.setMarksBorderWidth(stroke.getStrokeWidth(), dm);
			// A missing or unparsable Size falls back to 6 before it goes to setPointSize together
			// with the display metrics.
			ps.setPointSize(size == null ? 6 : size, dm);
			return ps;
		} else {
			TextSymbolizer ts = new TextSymbolizer(null, 0, Float.MAX_VALUE);
			ts.setLabelContent(label);
			if (fill != null && fill.getFillColor() != null)
				ts.setLabelFillColor((fill.getFillColor() & 0x00FFFFFF) | (fill.getFillOpacity() << 24));
			// The lenient parse accepts "12,5" as 12.5; unparsable text leaves the symbolizer's
			// default size.
			if (fontSize != null && parseFloat(fontSize) != null)
				ts.setLabelFontSize(parseFloat(fontSize));
			ts.setLabelFontWeight(fontWeight);
			ts.setLabelFontStyle(fontStyle);
			if (haloRadius != null)
				ts.setLabelHaloRadius(haloRadius);
			if (haloColor != null)
				ts.setLabelHaloFill(haloColor);
			if (anchorX != null)
				ts.setLabelAnchorPointX(String.valueOf(anchorX));
			if (anchorY != null)
				ts.setLabelAnchorPointY(String.valueOf(anchorY));
			// An attribute-driven rotation takes priority over a fixed one; with neither, no
			// rotation is set, and Rule.getTextRotationType then reports AUTO.
			if (rotationAttribute != null)
				ts.setRotationType(new LabelRotation.ValueFromAttribute(rotationAttribute));
			else if (rotation != null)
				ts.setRotationType(new LabelRotation.FixedValue(rotation));
			return ts;
		}
	}

	private static PointSymbolizer.Marks markFor(String wellKnownName, Fill fill) {
		// No WellKnownName means a filled circle.
		if (wellKnownName == null)
			return PointSymbolizer.Marks.CIRCLE_WITH_FILL;
		String n = wellKnownName.toLowerCase(Locale.ENGLISH);
		// "circle" is filled or not depending only on whether the symbolizer had a Fill element,
		// which is how writeRule's output is read back.
		if (n.equals("circle"))
			return fill == null ? PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL : PointSymbolizer.Marks.CIRCLE_WITH_FILL;
		// Any other name must equal a Marks constant ignoring case; an unknown name falls back to
		// a filled circle.
		for (PointSymbolizer.Marks m : PointSymbolizer.Marks.values()) {
			if (m.name().equalsIgnoreCase(n))
				return m;
		}
		return PointSymbolizer.Marks.CIRCLE_WITH_FILL;
	}

	/**
	 * Builds alternating columns and connectors. For example, PropertyName "name", Literal " - ",
	 * PropertyName "ref" gives columns [name, ref] and connectors [" - "].
	 */
	private static LabelContent readLabel(XmlPullParser p) throws XmlPullParserException, IOException {
		LabelContent content = new LabelContent();
		int depth = p.getDepth();
		StringBuilder connector = null;
		while (next(p, depth)) {
			int ev = p.getEventType();
			if (ev == XmlPullParser.START_TAG && "PropertyName".equals(p.getName())) {
				// A connector is stored only once the next column starts, so text before the first
				// column or after the last one is dropped.
				if (connector != null && !content.getLabelColumns().isEmpty())
					content.addLabelConnector(connector.toString());
				connector = new StringBuilder();
				content.addLabelColumn(p.nextText().trim());
			} else if (ev == XmlPullParser.START_TAG && "Literal".equals(p.getName())) {
				if (connector != null)
					connector.append(p.nextText());
			} else if (ev == XmlPullParser.TEXT && connector != null && !p.isWhitespace()) {
				connector.append(p.getText());
			}
		}
		// A label without any PropertyName counts as no label.
		return content.getLabelColumns().isEmpty() ? null : content;
	}

	private static Stroke readStroke(XmlPullParser p) throws XmlPullParserException, IOException {
		Stroke stroke = new Stroke();
		int depth = p.getDepth();
		Float opacity = null;
		while (next(p, depth)) {
			if (p.getEventType() != XmlPullParser.START_TAG)
				continue;
			if (!"CssParameter".equals(p.getName()) && !"SvgParameter".equals(p.getName()))
				continue;
			String name = p.getAttributeValue(null, "name");
			String value = p.nextText().trim();
			// The colour text goes to the setter unchanged, without being parsed here.
			if ("stroke".equals(name)) {
				stroke.setStrokeColor(value);
			} else if ("stroke-width".equals(name)) {
				Float w = parseFloat(value);
				if (w != null)
					stroke.setStrokeWidth(w);
			} else if ("stroke-opacity".equals(name)) {
				opacity = parseFloat(value);
			} else if ("stroke-dasharray".equals(name)) {
				// "5, 3" splits into [5, 3]. A part that cannot be parsed, such as the empty first
				// part of ",5", becomes 0.
				String[] parts = value.split("[\\s,]+");
				float[] dash = new float[parts.length];
				for (int i = 0; i < parts.length; i++) {
					Float f = parseFloat(parts[i]);
					dash[i] = f == null ? 0 : f;
				}
				stroke.setStrokeDashArray(dash);
			}
		}
		// Applied after the loop, so the parameter order does not matter. An opacity of 0.5
		// becomes round(127.5) = 128 on the 0–255 scale.
		if (opacity != null)
			stroke.setStrokeOpacity(Math.round(opacity * 255));
		return stroke;
	}

	private static Fill readFill(XmlPullParser p) throws XmlPullParserException, IOException {
		Fill fill = new Fill();
		int depth = p.getDepth();
		Float opacity = null;
		while (next(p, depth)) {
			if (p.getEventType() != XmlPullParser.START_TAG)
				continue;
			String tag = p.getName();
			if ("WellKnownName".equals(tag)) {
				ShapeSymbols mark = ShapeSymbols.fromWellKnownName(p.nextText());
				if (mark != null)
					fill.setFillMark(mark.name());
			} else if ("Size".equals(tag)) {
				Float size = parseFloat(p.nextText());
				if (size != null)
					fill.setGraphicsFillSize(size);
			} else if ("Stroke".equals(tag)) {
				// This Stroke belongs to the pattern mark, not to the polygon outline. Its width
				// is copied even when it only holds the Stroke default.
				Stroke markStroke = readStroke(p);
				if (markStroke.getStrokeColor() != null)
					fill.setFillMarkStrokeColor(markStroke.getStrokeColor());
				fill.setFillMarkStrokeWidth(markStroke.getStrokeWidth());
			} else if ("CssParameter".equals(tag) || "SvgParameter".equals(tag)) {
				String name = p.getAttributeValue(null, "name");
				String value = p.nextText().trim();
				if ("fill".equals(name))
					fill.setFillColor(value);
				else if ("fill-opacity".equals(name))
					opacity = parseFloat(value);
			}
		}
		if (opacity != null)
			fill.setFillOpacity(Math.round(opacity * 255));
		return fill;
	}

	/**
	 * Steps to the next event inside the element opened at depth; false at its end tag.
	 */
	private static boolean next(XmlPullParser p, int depth) throws XmlPullParserException, IOException {
		// Returns false at END_DOCUMENT too, so a reader on truncated input stops instead of
		// looping. This relies on an end tag reporting the same depth as its start tag.
		int ev = p.next();
		if (ev == XmlPullParser.END_DOCUMENT)
			return false;
		return !(ev == XmlPullParser.END_TAG && p.getDepth() == depth);
	}

	private static void skip(XmlPullParser p) throws XmlPullParserException, IOException {
		// Consumes everything up to and including the current element's end tag.
		int depth = p.getDepth();
		while (next(p, depth)) {
			// skip the element's content
		}
	}

	private static Float parseFloat(String s) {
		if (s == null)
			return null;
		try {
			// Accepts a comma as the decimal mark: "2,5" gives 2.5, and "1,000" gives 1.0. Null or
			// unparsable text gives null.
			return Float.parseFloat(s.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ writing

	/**
	 * @return the SLD document of the rules
	 */
	public static String createSldXml(String name, List<Rule> rules) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// Declares the ogc and xlink prefixes that writeRule uses in filters, labels and external
		// graphics.
		sb.append("<StyledLayerDescriptor version=\"1.0.0\" xmlns=\"http://www.opengis.net/sld\"")
				.append(" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n");
		// The same escaped name is written as both the layer Name and the style Title.
		sb.append("<NamedLayer><Name>").append(esc(name)).append("</Name><UserStyle><Title>")
				.append(esc(name)).append("</Title><FeatureTypeStyle>\n");
		for (Rule rule : rules)
			writeRule(sb, rule);
		sb.append("</FeatureTypeStyle></UserStyle></NamedLayer>\n</StyledLayerDescriptor>\n");
		return sb.toString();
	}

	private static void writeRule(StringBuilder sb, Rule rule) {
		sb.append("<Rule>");
		if (rule.getName() != null)
			sb.append("<Name>").append(esc(rule.getName())).append("</Name>");
		if (rule.getTitle() != null)
			sb.append("<Title>").append(esc(rule.getTitle())).append("</Title>");
		FilterExpression filter = rule.getFilter();
		if (filter != null && !filter.isEmpty())
			writeFilter(sb, filter);
		// The defaults, 0 and Float.MAX_VALUE, are omitted, and readRule restores exactly these
		// values when the elements are absent.
		if (rule.getMinScale() > 0)
			sb.append("<MinScaleDenominator>").append(num(rule.getMinScale())).append("</MinScaleDenominator>");
		if (rule.getMaxScale() < Float.MAX_VALUE)
			sb.append("<MaxScaleDenominator>").append(num(rule.getMaxScale())).append("</MaxScaleDenominator>");
		for (PolygonSymbolizer ps : rule.getPolygonSymbolizers()) {
			sb.append("<PolygonSymbolizer>");
			writeFill(sb, ps.getFill());
			// writeFill writes nothing for a null fill, and the stroke is left out when the
			// symbolizer reports hasNoStroke.
			if (!ps.hasNoStroke())
				writeStroke(sb, ps.getStroke());
			sb.append("</PolygonSymbolizer>");
		}
		for (LineSymbolizer ls : rule.getLineSymbolizers()) {
			sb.append("<LineSymbolizer>");
			if (ls.getStroke() != null)
				writeStroke(sb, ls.getStroke());
			sb.append("</LineSymbolizer>");
		}
		for (PointSymbolizer ps : rule.getPointSymbolizers()) {
			sb.append("<PointSymbolizer><Graphic>");
			PointSymbolizer.Marks mark = ps.getPointStyle();
			// The graphics path goes into an ExternalGraphic whose format is always written as
			// image/png.
			if (mark == PointSymbolizer.Marks.GRAPHICS && ps.getPointGraphicsFilePath() != null) {
				sb.append("<ExternalGraphic><OnlineResource xlink:type=\"simple\" xlink:href=\"")
						.append(esc(ps.getPointGraphicsFilePath())).append("\"/><Format>image/png</Format></ExternalGraphic>");
			} else {
				// Both circle variants are written as "circle". On reading, markFor tells them
				// apart by whether a Fill is present, and here that depends on the mark's hasFill.
				String wkn = mark == null || mark == PointSymbolizer.Marks.CIRCLE_WITH_FILL
						|| mark == PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL ? "circle" : mark.name().toLowerCase(Locale.ENGLISH);
				sb.append("<Mark><WellKnownName>").append(wkn).append("</WellKnownName>");
				if (mark == null || mark.hasFill) {
					sb.append("<Fill>").append(css("fill", hex(ps.getPointColor())))
							.append(css("fill-opacity", num(ps.getPointOpacity() / 255f))).append("</Fill>");
				}
				// The mark outline reuses the point colour and has no width. On reading, the fill
				// colour takes precedence.
				sb.append("<Stroke>").append(css("stroke", hex(ps.getPointColor()))).append("</Stroke>");
				sb.append("</Mark>");
			}
			sb.append("<Size>").append(num(ps.getPointSize())).append("</Size></Graphic></PointSymbolizer>");
		}
		for (TextSymbolizer ts : rule.getTextSymbolizers()) {
			sb.append("<TextSymbolizer>");
			LabelContent content = ts.getLabelContent();
			if (content != null) {
				sb.append("<Label>");
				for (int i = 0; i < content.getLabelColumns().size(); i++) {
					// Connector i-1 goes before column i, matching readLabel. Connectors beyond
					// the columns are not written.
					if (i > 0 && i - 1 < content.getLabelsConnectors().size())
						sb.append("<ogc:Literal>").append(esc(content.getLabelsConnectors().get(i - 1))).append("</ogc:Literal>");
					sb.append("<ogc:PropertyName>").append(esc(content.getLabelColumns().get(i))).append("</ogc:PropertyName>");
				}
				sb.append("</Label>");
			}
			sb.append("<Font>").append(css("font-size", num(ts.getLabelFontSize())));
			// An empty font weight or style is left out of the Font element.
			if (!ts.getLabelFontWeight().isEmpty())
				sb.append(css("font-weight", ts.getLabelFontWeight()));
			if (!ts.getLabelFontStyle().isEmpty())
				sb.append(css("font-style", ts.getLabelFontStyle()));
			sb.append("</Font>");
			// AnchorPointX is written as its stored text, AnchorPointY as a number.
			sb.append("<LabelPlacement><PointPlacement><AnchorPoint><AnchorPointX>")
					.append(esc(ts.getLabelAnchorPointX())).append("</AnchorPointX><AnchorPointY>")
					.append(num(ts.getLabelAnchorPointY())).append("</AnchorPointY></AnchorPoint>");
			LabelRotation.RotationType rotation = ts.getRotationType();
			if (rotation instanceof LabelRotation.FixedValue)
				sb.append("<Rotation>").append(num(((LabelRotation.FixedValue) rotation).getValue())).append("</Rotation>");
			else if (rotation instanceof LabelRotation.ValueFromAttribute)
				sb.append("<Rotation><ogc:PropertyName>").append(esc(((LabelRotation.ValueFromAttribute) rotation).getAttribute()))
						.append("</ogc:PropertyName></Rotation>");
			sb.append("</PointPlacement></LabelPlacement>");
			// The halo is written only for a positive radius. hex drops the alpha, so the halo
			// opacity is not written.
			if (ts.getLabelHaloRadius() > 0) {
				sb.append("<Halo><Radius>").append(num(ts.getLabelHaloRadius())).append("</Radius><Fill>")
						.append(css("fill", hex(ts.getLabelHaloColor()))).append("</Fill></Halo>");
			}
			// An alpha of 128 is written as about 0.5019608, and readSymbolizer rounds that times
			// 255 back to 128.
			sb.append("<Fill>").append(css("fill", hex(ts.getLabelColor())))
					.append(css("fill-opacity", num(Color.alpha(ts.getLabelColor()) / 255f))).append("</Fill>");
			sb.append("</TextSymbolizer>");
		}
		sb.append("</Rule>\n");
	}

	private static void writeFilter(StringBuilder sb, FilterExpression filter) {
		sb.append("<ogc:Filter>");
		writeFilterGroup(sb, filter);
		sb.append("</ogc:Filter>");
	}

	/**
	 * Empty nested groups are dropped. An And/Or wrapper is written only when more than one child
	 * remains, so a single comparison is written bare, and readFilterInto reads that back as a
	 * plain comparison.
	 */
	private static void writeFilterGroup(StringBuilder sb, FilterExpression filter) {
		List<FilterExpression> groups = new ArrayList<FilterExpression>();
		for (FilterExpression e : filter.getExpressions()) {
			if (!e.isEmpty())
				groups.add(e);
		}
		boolean wrap = filter.getBinaryComparisonOperators().size() + groups.size() > 1;
		String logic = "ogc:" + filter.getLogicOperator().getOgcName();
		if (wrap)
			sb.append('<').append(logic).append('>');
		// Comparisons are written before nested groups, so their order in the original XML is not
		// kept.
		for (BinaryComparisonOperator op : filter.getBinaryComparisonOperators()) {
			sb.append("<ogc:").append(op.getOgcName()).append("><ogc:PropertyName>").append(esc(op.getPropertyName()))
					.append("</ogc:PropertyName><ogc:Literal>").append(esc(op.getPropertyValue()))
					.append("</ogc:Literal></ogc:").append(op.getOgcName()).append(">");
		}
		for (FilterExpression e : groups)
			writeFilterGroup(sb, e);
		if (wrap)
			sb.append("</").append(logic).append('>');
	}

	private static void writeFill(StringBuilder sb, Fill fill) {
		if (fill == null)
			return;
		sb.append("<Fill>");
		if (fill.isPatternFill()) {
			ShapeSymbols mark = ShapeSymbols.fromWellKnownName(fill.getFillMark());
			sb.append("<GraphicFill><Graphic><Mark><WellKnownName>")
					.append(mark == null ? esc(fill.getFillMark()) : mark.getWellKnownName())
					.append("</WellKnownName><Stroke>").append(css("stroke", hex(fill.getFillMarkStrokeColor())))
					.append(css("stroke-width", num(fill.getFillMarkStrokeWidth()))).append("</Stroke></Mark><Size>")
					.append(num(fill.getGraphicsFillSize())).append("</Size></Graphic></GraphicFill>");
		}
		// Without a colour, only the pattern, if any, is written.
		if (fill.getFillColor() != null) {
			sb.append(css("fill", hex(fill.getFillColor())));
			sb.append(css("fill-opacity", num(fill.getFillOpacity() / 255f)));
		}
		sb.append("</Fill>");
	}

	private static void writeStroke(StringBuilder sb, Stroke stroke) {
		// Width and opacity are always written; the colour only when set, and the dash array only
		// for a dashed line.
		sb.append("<Stroke>");
		if (stroke.getStrokeColor() != null)
			sb.append(css("stroke", hex(stroke.getStrokeColor())));
		sb.append(css("stroke-width", num(stroke.getStrokeWidth())));
		sb.append(css("stroke-opacity", num(stroke.getStrokeOpacity() / 255f)));
		if (!stroke.isSolidLine()) {
			StringBuilder dash = new StringBuilder();
			for (float f : stroke.getStrokeDashArray()) {
				if (dash.length() > 0)
					dash.append(' ');
				dash.append(num(f));
			}
			sb.append(css("stroke-dasharray", dash.toString()));
		}
		sb.append("</Stroke>");
	}

	private static String css(String name, String value) {
		return "<CssParameter name=\"" + name + "\">" + esc(value) + "</CssParameter>";
	}

	private static String hex(int color) {
		// The mask drops the alpha, so 0x80336699 becomes "#336699", and negative ARGB ints work
		// too.
		return String.format(Locale.ENGLISH, "#%06X", color & 0x00FFFFFF);
	}

	private static String num(float f) {
		// Whole values print without a decimal part, so 2.0 gives "2". The 1e9 bound keeps huge
		// values such as Float.MAX_VALUE from being cast to long; they are formatted as floats
		// instead.
		if (f == Math.rint(f) && Math.abs(f) < 1e9)
			return String.valueOf((long) f);
		return String.format(Locale.ENGLISH, "%s", f);
	}

	private static String esc(String s) {
		if (s == null)
			return "";
		// The ampersand is replaced first, so the entities added afterwards are not escaped again.
		// Null becomes an empty string.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
