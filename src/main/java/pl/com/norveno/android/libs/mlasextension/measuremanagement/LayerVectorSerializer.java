/*
 * Builds an XML description of one vector layer, found by its data table name in the meta
 * database. The output covers the layer's own attributes, one element per column attribute and,
 * for dictionary and string attributes, their dictionary items. serialize writes everything into a
 * StringWriter, hashes the text written so far with SHA-256 and appends the hex digest in a
 * validation element before closing the root. The checksum therefore covers the XML declaration,
 * the opening root tag and the layer element, but not the validation element or the closing root
 * tag.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.util.Xml;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.xmlpull.v1.XmlSerializer;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.properties.AppProperties;

class LayerVectorSerializer {


    /**
     * Encoding named in the XML declaration and used for the bytes that are hashed.
     */
    private static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * Appended to the table name for the style attribute, so table "roads" yields "roads.sld".
     */
    private static final String SLD_EXTENTION = ".sld";

    /**
     * Returns the whole document as a string; database, XML and digest errors all propagate to the
     * caller.
     */
    public String serialize(MetaDatabaseHelper metaDb, String dataTableName, boolean encascheckSum) throws IllegalArgumentException, IllegalStateException, IOException, SQLException, NoSuchAlgorithmException {
        XmlSerializer serializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        // Declares UTF-8 with standalone="no".
        serializer.startDocument(DEFAULT_CHARSET, false);
        // Turns on indented output, so the hashed text includes the indentation whitespace.
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        serializer.startTag(null, "layer_list");

        serializeLayer(serializer, metaDb, dataTableName);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Flush first so output still pending in the serializer, such as the end of the last tag,
        // is in the writer before its text is read for hashing.
        serializer.flush();
        // Hashes the UTF-8 bytes of the text written up to the end of the layer element.
        byte[] digest = md.digest(writer.toString().getBytes(Charsets.UTF_8));
        StringBuffer digestString = new StringBuffer();
        for (int i=0; i<digest.length; i++){
        	// Each byte becomes exactly two lowercase hex digits: byte -1 gives 0xff + 0x100 =
        	// 0x1ff, "1ff", then "ff"; byte 10 gives 0x10a, "10a", then "0a". A 32-byte digest
        	// yields 64 characters.
        	digestString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }
        // Written after hashing, so this element is not part of the checksummed text.
        serializer.startTag(null, "validation");
        serializer.attribute(null, "check_sum", digestString.toString());
        serializer.endTag(null, "validation");
      
        serializer.endTag(null, "layer_list");

        serializer.endDocument();

        return writer.toString();
    }


    private void serializeLayer(XmlSerializer serializer, MetaDatabaseHelper metaDb, String dataTableName) throws IOException, SQLException {
        // Looks up the layer's row by data_table_name; a matching row is expected to exist, and
        // only the first one returned is used.
        Dao<LayerVector, Long> vectorLayerDao = metaDb.getDaoFor(LayerVector.class);
        QueryBuilder<LayerVector, Long> layerVectorQueryBuilder = vectorLayerDao.queryBuilder();
        Where<LayerVector, Long> where = layerVectorQueryBuilder.where();
        where.eq("data_table_name", dataTableName);
        LayerVector vectorLayer = layerVectorQueryBuilder.queryForFirst();
        final Layer layer = QueryHelper.getLayerForLayerData(metaDb, vectorLayer);

        List<LayerVectorAttribute> attributes = QueryHelper.getAttributesForVectorLayer(metaDb, dataTableName);
        serializer.startTag(null, "layer");
        serializer.attribute(null, "layer_name", dataTableName);
        serializer.attribute(null, "name", layer.getName());
        serializer.attribute(null, "crs", String.valueOf(vectorLayer.getCrs()));
        // The attribute carries the measurement charset from the app properties, which can differ
        // from the UTF-8 the document itself is written in.
        serializer.attribute(null, "character_encoding", AppProperties.getInstance().getMeasurementCharset());

        final LayerVector.SurveyWriteMode mode;
        // Only EXPORT_ONLY maps to READ_ONLY; every other mode, and a null mode (equals on the
        // constant returns false), is written as READ_WRITE.
        if (LayerVector.SurveyWriteMode.EXPORT_ONLY.equals( vectorLayer.getSurveyWriteMode() )) {
            mode = LayerVector.SurveyWriteMode.READ_ONLY;
        } else {
            mode = LayerVector.SurveyWriteMode.READ_WRITE;
        }
        serializer.attribute(null, "survey_write_mode", mode.toString());

        serializer.attribute(null, "style", dataTableName + SLD_EXTENTION);

        // Attributes are written in the order QueryHelper returns them.
        for (LayerVectorAttribute attribute : attributes) {
            serializeAttribute(serializer, attribute);

        }

        serializer.endTag(null, "layer");
    }

    private void serializeAttribute(XmlSerializer serializer, LayerVectorAttribute attribute) throws IOException {
        serializer.startTag(null, "attribute");
        serializer.attribute(null, "name", attribute.getName());
        serializer.attribute(null, "column_name", attribute.getColumnName());
        serializer.attribute(null, "type", attribute.getType());
        // Booleans and numbers are written with String.valueOf, e.g. "true" or "12".
        serializer.attribute(null, "requirement", String.valueOf(attribute.isRequired()));
        serializer.attribute(null, "lenght", String.valueOf(attribute.getLength()));
        serializer.attribute(null, "order_key", String.valueOf(attribute.getOrderKey()));
        // Written only when true, so a missing searchable attribute means false.
        if (attribute.isSearchable()) {
            serializer.attribute(null, "searchable", String.valueOf(attribute.isSearchable()));
        }
        // The type string is resolved to an enum; DICTIONARY and STRING attributes get a nested
        // dictionary element, and other types get none.
        if (LayerVectorAttributeType.getByDefaultName(attribute.getType()) == LayerVectorAttributeType.DICTIONARY) {
            serializeDictionary(serializer, attribute.getDictionary());
        }else if (LayerVectorAttributeType.getByDefaultName(attribute.getType()) == LayerVectorAttributeType.STRING) {
            serializeDictionary(serializer, attribute.getDictionary());
        }

        serializer.endTag(null, "attribute");
    }

    private void serializeDictionary(XmlSerializer serializer, ForeignCollection<LayerVectorAttributeDict> dictionary) throws IOException {
        // An empty collection still yields an empty dictionary element.
        serializer.startTag(null, "dictionary");

        for (LayerVectorAttributeDict dictItem : dictionary) {
            serializeDictValue(serializer, String.valueOf(dictItem.getOrderKey()), dictItem.getValue());
        }

        serializer.endTag(null, "dictionary");
    }

    private void serializeDictValue(XmlSerializer serializer, String orderKey, String value) throws IOException {
        // One element per item, with its order key as text and its value as stored.
        serializer.startTag(null, "dictionary_item");
        serializer.attribute(null, "order_key", orderKey);
        serializer.attribute(null, "value", value);
        serializer.endTag(null, "dictionary_item");
    }

}
