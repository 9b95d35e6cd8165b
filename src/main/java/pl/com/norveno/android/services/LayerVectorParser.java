/*
 * Reads a layer structure XML file with a pull parser and fills a LayerVector, its attribute list
 * and per-attribute dictionaries. Only the first layer element is read: readLayer descends into
 * attribute elements, which descend into dictionary and dictionary_item elements, each checking
 * its tags with require. Other results live in static fields that parserLayersVectorsParameters
 * and readEpsg reset, so the getters report the latest such call. A file is valid when the SHA-256
 * of its text up to the layer end matches the validation element's check_sum.
 */
package pl.com.norveno.android.services;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.properties.AppProperties;

public class LayerVectorParser {
	// We don't use namespaces
	private static final String nameSpace = null;
	/**
	 * Stays -1 until a layer element's crs is read; readEpsg returns it unchanged when the file
	 * has no layer element.
	 */
	private static int crs = -1;
	private static LayerVector.SurveyWriteMode surveyWriteMode = LayerVector.SurveyWriteMode.READ_WRITE;
	private static String lName = "";
	private static String visibleName = "";
	/**
	 * Set only by parserLayersVectorsParameters and read through isFileValid(), which ignores it
	 * when import validation is disabled.
	 */
	private static boolean isFileValid = false;
	/**
	 * Becomes true once readLayer has read at least one attribute element, and decides whether the
	 * checksum is checked.
	 */
	private static boolean isTaxusXMLFile = false;

	/**
	 * A null or false flag gives READ_WRITE and true gives EXPORT_ONLY, but readLayer then
	 * overwrites surveyWriteMode from the file's survey_write_mode. Returns null instead of an
	 * empty map when no dictionary items were found.
	 */
	public static HashMap<String, ArrayList<LayerVectorAttributeDict>> parserLayersVectorsParameters(File file,
			LayerVector currentLayer, List<LayerVectorAttribute> attributeList, String tableName, Boolean flag)
					throws XmlPullParserException, IOException, NoSuchAlgorithmException {
		isTaxusXMLFile = false;
		HashMap<String, ArrayList<LayerVectorAttributeDict>> dictionary = new HashMap<String, ArrayList<LayerVectorAttributeDict>>();
		InputStream in = new FileInputStream(file);
		try {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding lets the parser detect the encoding from the document.
		parser.setInput(in, null);
		parser.nextTag();
		crs = -1;
		surveyWriteMode = flag != null ? (flag ? LayerVector.SurveyWriteMode.EXPORT_ONLY : LayerVector.SurveyWriteMode.READ_WRITE)
				: LayerVector.SurveyWriteMode.READ_WRITE;
		lName = "";
		visibleName = "";
		int token = parser.getEventType();
		// Advances event by event to the first element named layer, ignoring case; any later layer
		// elements are not read.
		while (token != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();
			// Starts by looking for the layer tag
			if (name != null && name.equalsIgnoreCase(LayerTags.LAYER)) {
				readLayer(parser, currentLayer, attributeList, dictionary, tableName);
				break;
			} else {
				token = parser.next();
			}
		}
		// Following start tags are scanned up to the next end tag, taking check_sum from a
		// validation element, and the rest of the document is drained. The raw text is then reread
		// for hashing. A file without attribute elements is marked invalid.
		if (isTaxusXMLFile) {
			String plainSource = null;
			String checkSum = null;
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				if (parser.getName().equalsIgnoreCase(LayerTags.LAYERS_LIST_VALIDATION))
					checkSum = readCheckSum(parser);
				else
					parser.next();
			}
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
			}
			in.close();
			plainSource = readFile(file.getAbsolutePath());
			isFileValid = verifyChecksum(plainSource, checkSum);
		} else {
			isFileValid = false;
		}
		return dictionary.size() == 0 ? null : dictionary;
		} finally {
			in.close();
		}
	}

	/**
	 * Reads only the first layer element: table name (falling back to name), visible name, crs and
	 * survey write mode. Returns the crs, or -1 when there is no layer element. A layer without
	 * crs makes Integer.valueOf throw NumberFormatException.
	 */
	public static Integer readEpsg(File file) throws IOException, XmlPullParserException {
		InputStream in = new FileInputStream(file);
		try {
			XmlPullParser parser;
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			crs = -1;
			surveyWriteMode = LayerVector.SurveyWriteMode.READ_WRITE;
			lName = "";
			visibleName = "";
			int token = parser.getEventType();
			while (token != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				// Starts by looking for the layer tag
				if (name != null && name.equalsIgnoreCase(LayerTags.LAYER)) {
					parser.require(XmlPullParser.START_TAG, nameSpace, LayerTags.LAYER);
					lName = parser.getAttributeValue(null, LayerTags.LAYER_TABLE_NAME);
					visibleName = parser.getAttributeValue(null, LayerTags.LAYER_NAME);
					if (lName == null)
						lName = parser.getAttributeValue(null, LayerTags.LAYER_NAME);
					crs = Integer.valueOf(parser.getAttributeValue(null, LayerTags.LAYER_CRS));
					surveyWriteMode = LayerVector.SurveyWriteMode
							.nullableValueOf(parser.getAttributeValue(null, LayerTags.LAYER_SURVEY_WRITE_MODE));
					return crs;
				} else {
					token = parser.next();
				}
			}
			return crs;
		} finally {
			in.close();
		}
	}

	/**
	 * Returns the character_encoding attribute of the first layer element, or null when that
	 * attribute or the element is missing.
	 */
	public static String readEncoding(File file) throws IOException, XmlPullParserException {
		InputStream in = new FileInputStream(file);
		try {
			XmlPullParser parser;
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			int token = parser.getEventType();
			while (token != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				// Starts by looking for the layer tag
				if (name != null && name.equalsIgnoreCase(LayerTags.LAYER)) {
					parser.require(XmlPullParser.START_TAG, nameSpace, LayerTags.LAYER);
					return parser.getAttributeValue(null, LayerTags.LAYER_CHAR_ENCODING);
				} else {
					token = parser.next();
				}
			}
			return null;
		} finally {
			in.close();
		}
	}

	/**
	 * Rebuilds the hashed text by joining lines with CRLF, whatever line ends the file used.
	 * Reading stops after the first line containing </layer>, and that line gets no line break.
	 * For lines <layer> and </layer> the result is <layer>\r\n</layer>.
	 */
	private static String readFile(String fileName) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		StringBuilder sb = new StringBuilder();
		String line = null;
		String ls = System.getProperty("line.separator");
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				if (!line.contains("</layer>"))
					sb.append('\r').append('\n');
				else
					return sb.toString();
			}
			return sb.toString();
		} finally {
			reader.close();
		}
	}

	/**
	 * Sets the layer's table name, write mode, CRS and editable flag, then reads each attribute
	 * child. The table name comes from layer_name, else from name, and tableName replaces it when
	 * they differ ignoring case. That final name also prefixes the dictionary keys.
	 */
	private static void readLayer(XmlPullParser parser, LayerVector currentLayer,
			List<LayerVectorAttribute> attributeList, HashMap<String, ArrayList<LayerVectorAttributeDict>> dictionary,
			String tableName) throws IOException, XmlPullParserException {
		String name;
		parser.require(XmlPullParser.START_TAG, nameSpace, LayerTags.LAYER);
		String layerName = parser.getAttributeValue(null, LayerTags.LAYER_TABLE_NAME);
		String currLName = parser.getAttributeValue(null, LayerTags.LAYER_NAME);
		if (layerName == null)
			layerName = currLName;
		if (tableName == null || layerName.equalsIgnoreCase(tableName))
			;
		else {
			layerName = tableName;
		}
		currentLayer.setDataTableName(layerName);
		crs = Integer.valueOf(parser.getAttributeValue(null, LayerTags.LAYER_CRS));
		surveyWriteMode = LayerVector.SurveyWriteMode
				.nullableValueOf(parser.getAttributeValue(null, LayerTags.LAYER_SURVEY_WRITE_MODE));
		currentLayer.setSurveyWriteMode(surveyWriteMode);
		lName = currentLayer.getDataTableName();
		visibleName = currLName;
		// Both branches yield the current project's CRS, so the file's crs is kept only in the
		// static crs field.
		currentLayer.setCrs(crs == AppProperties.getInstance()
				.getCrsForProject(AppProperties.getInstance().getCurrentProjectName()) ? crs
						: AppProperties.getInstance().getCrsForProject(AppProperties.getInstance().getCurrentProjectName()));
		currentLayer.setEditable(true);
		// Reads children up to the next end tag. Attribute elements are parsed fully, while any
		// other start tag is passed by one event.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			name = parser.getName();
			// Looks for the attribute tags
			if (name.equalsIgnoreCase(LayerTags.ATTRIBUTE)) {
				readAttribute(parser, attributeList, dictionary, layerName);
				isTaxusXMLFile = true;
			}
		}
		// Skips forward to the layer end tag, so the caller resumes just past this element even
		// when some children were left unread.
		while (!(LayerTags.LAYER.equalsIgnoreCase(parser.getName()))
				|| (parser.getEventType() != XmlPullParser.END_TAG)) {
			parser.next();
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, LayerTags.LAYER);
	}

	/**
	 * Returns the check_sum attribute, or null when it is missing. It then skips to the next end
	 * tag, which require insists closes the validation element.
	 */
	private static String readCheckSum(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, LayerTags.LAYERS_LIST_VALIDATION);
		String checkSum = parser.getAttributeValue(null, LayerTags.CHECK_SUM);
		while (parser.next() != XmlPullParser.END_TAG) {
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, LayerTags.LAYERS_LIST_VALIDATION);
		return checkSum;
	}

	/**
	 * Hashes source as UTF-8 and compares the lowercase hex form to checkSum exactly, so an
	 * uppercase or null checkSum never matches.
	 */
	public static boolean verifyChecksum(String source, String checkSum) throws NoSuchAlgorithmException, IOException {
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		byte[] chargeBytes = source.getBytes(Charsets.UTF_8);
		byte[] digest = messageDigest.digest(chargeBytes);
		StringBuffer hexString = new StringBuffer();

		for (int i = 0; i < digest.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) keeps the last two, so byte
			// 0x0A becomes 10a and then 0a, keeping the leading zero.
			hexString.append(
					Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
		}
		return hexString.toString().equals(checkSum);
	}

	/**
	 * name, column_name and type are copied as given, and requirement is false unless it reads
	 * true in any case. length and order_key must be integers or parseInt throws, and searchable
	 * is set only when non-empty. Dictionary items are stored under tableName#name only when at
	 * least one was read.
	 */
	private static void readAttribute(XmlPullParser parser, List<LayerVectorAttribute> attributeList,
			HashMap<String, ArrayList<LayerVectorAttributeDict>> dictionary, String tableName)
					throws IOException, XmlPullParserException {
		String name;
		parser.require(XmlPullParser.START_TAG, nameSpace, LayerTags.ATTRIBUTE);
		LayerVectorAttribute attribute = new LayerVectorAttribute();
		String attName = parser.getAttributeValue(null, LayerTags.ATTRIBUTE_NAME);
		attribute.setName(attName);
		attribute.setColumnName(parser.getAttributeValue(null, LayerTags.ATTRIBUTE_COLUMN_NAME));
		attribute.setType(parser.getAttributeValue(null, LayerTags.ATTRIBUTE_TYPE));
		attribute.setRequired(Boolean.parseBoolean(parser.getAttributeValue(null, LayerTags.ATTRIBUTE_IS_REQUIRED)));
		attribute.setLength(Integer.parseInt(parser.getAttributeValue(null, LayerTags.ATTRIBUTE_LENGHT)));
		attribute.setOrderKey(Integer.parseInt(parser.getAttributeValue(null, LayerTags.ATTRIBUTE_ORDER_KEY)));
		String searchable = parser.getAttributeValue(null, LayerTags.ATTRIBUTE_SEARCHABLE);
		if (!StringUtils.isNullOrEmpty(searchable)) {
			attribute.setSearchable(Boolean.parseBoolean(searchable));
		}

		ArrayList<LayerVectorAttributeDict> dictionaryItems = new ArrayList<LayerVectorAttributeDict>();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			name = parser.getName();
			// Looks for the dictionary tags
			if (name.equalsIgnoreCase(LayerTags.ATTRIBUTE_DICTIONARY)) {
				readAttributeDictionary(parser, dictionaryItems);
			}
		}
		if (!dictionaryItems.isEmpty())
			dictionary.put(tableName + "#" + attName, dictionaryItems);
		attributeList.add(attribute);
		parser.require(XmlPullParser.END_TAG, nameSpace, LayerTags.ATTRIBUTE);
	}

	private static void readAttributeDictionary(XmlPullParser parser, ArrayList<LayerVectorAttributeDict> dictionaryItems)
			throws IOException, XmlPullParserException {
		String name;
		parser.require(XmlPullParser.START_TAG, nameSpace, LayerTags.ATTRIBUTE_DICTIONARY);
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			name = parser.getName();
			// Looks for the dictionary item tags
			if (name.equalsIgnoreCase(LayerTags.ATTRIBUTE_DICTIONARY_VALUE)) {
				readAttributeDictionaryItem(parser, dictionaryItems);
			}
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, LayerTags.ATTRIBUTE_DICTIONARY);
	}

	/**
	 * Items without an order_key attribute are skipped, and value may be null. Any content inside
	 * the element is passed over up to its end tag.
	 */
	private static void readAttributeDictionaryItem(XmlPullParser parser, ArrayList<LayerVectorAttributeDict> dictionaryItems)
			throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, LayerTags.ATTRIBUTE_DICTIONARY_VALUE);
		if (parser.getAttributeValue(null, LayerTags.DICTIONARY_ID) != null) {
			LayerVectorAttributeDict item = new LayerVectorAttributeDict();
			item.setOrderKey(Integer.parseInt(parser.getAttributeValue(null, LayerTags.DICTIONARY_ID)));
			item.setValue(parser.getAttributeValue(null, LayerTags.DICTIONARY_VALUE));
			dictionaryItems.add(item);
		}
		while (parser.next() != XmlPullParser.END_TAG) {
		}
		parser.require(XmlPullParser.END_TAG, nameSpace, LayerTags.ATTRIBUTE_DICTIONARY_VALUE);
	}

	/**
	 * Reports valid whenever the layer import validation feature is not enabled.
	 */
	public static boolean isFileValid() {
		return isValidationEnabled() ? isFileValid : true;
	}

	public static boolean isTaxusXMLFile() {
		return isTaxusXMLFile;
	}

	private static boolean isValidationEnabled() {
		return AppFeatures.getInstance().stateOfLayerImportValidation().equals(AppFeatureState.ENABLED);
	}

	/**
	 * Table name from the latest readEpsg or parserLayersVectorsParameters call, or empty when
	 * that call found no layer element.
	 */
	public static String getlName() {
		return lName;
	}

	public static String getVisibleName() {
		return visibleName;
	}

	public static LayerVector.SurveyWriteMode getSurveyWriteMode() {
		return surveyWriteMode;
	}

	public static int getCrs() {
		return crs;
	}

}
