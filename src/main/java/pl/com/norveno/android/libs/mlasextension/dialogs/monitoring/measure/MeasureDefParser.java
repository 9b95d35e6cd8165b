/*
 * Parses a definition file in one forward pass of an XmlPullParser and returns the layers in
 * document order. Two cursors, the open layer and the open attribute, decide where each start
 * tag's data goes: attribute and mattribute elements attach to the open layer, and value elements
 * attach to the open attribute. Matching end tags clear the cursors, so such elements outside an
 * open parent are ignored. The input stream is closed in finally, whether parsing succeeds or
 * throws.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

/**
 * Reads the monitoring definition file (measures.def):
 * <pre>
 * &lt;measures&gt;
 *   &lt;layer name="" file="x.shp" group="" visible_name="" type="POINT|LINE|POLYGON"&gt;
 *     &lt;attribute name="" type="TEXT" length="50" visible_name=""&gt;&lt;value id="" kod=""/&gt;&lt;/attribute&gt;
 *     &lt;mattribute name="" type="TEXT" length="50" visible_name=""/&gt;
 *   &lt;/layer&gt;
 * &lt;/measures&gt;
 * </pre>
 */
public class MeasureDefParser {

    private static final String LAYER = "layer";
    private static final String ATTRIBUTE = "attribute";
    private static final String M_ATTRIBUTE = "mattribute";
    private static final String VALUE = "value";

    public ArrayList<MeasureDefLayer> parseFile(File file) throws XmlPullParserException, IOException {
        InputStream in = new FileInputStream(file);
        try {
            XmlPullParser parser = Xml.newPullParser();
            // The encoding is given explicitly, so the file is read as UTF-8 regardless of any
            // declaration the parser might otherwise use.
            parser.setInput(in, "UTF-8");
            ArrayList<MeasureDefLayer> layers = new ArrayList<MeasureDefLayer>();
            // The current layer; null outside a layer element.
            MeasureDefLayer layer = null;
            // The current attribute or mattribute; null outside one.
            MeasureDefLayerAttribute attribute = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (LAYER.equals(tag)) {
                        layer = new MeasureDefLayer();
                        layer.name = parser.getAttributeValue(null, "name");
                        layer.file = parser.getAttributeValue(null, "file");
                        layer.group = parser.getAttributeValue(null, "group");
                        layer.visible_name = parser.getAttributeValue(null, "visible_name");
                        String type = parser.getAttributeValue(null, "type");
                        // The type is matched case-insensitively. A missing type leaves null, and
                        // an unknown one throws IllegalArgumentException out of parseFile.
                        layer.type = type == null ? null : LayerVector.LayerVectorType.valueOf(type.toUpperCase(Locale.ENGLISH));
                        // The layer is added when it opens, so attributes appended to it
                        // afterwards appear in the returned list.
                        layers.add(layer);
                    } else if (layer != null && (ATTRIBUTE.equals(tag) || M_ATTRIBUTE.equals(tag))) {
                        // A missing length becomes 0. A non-numeric length throws
                        // NumberFormatException out of parseFile.
                        String length = parser.getAttributeValue(null, "length");
                        attribute = new MeasureDefLayerAttribute(parser.getAttributeValue(null, "name"),
                                parser.getAttributeValue(null, "type"),
                                length == null ? 0 : Integer.parseInt(length),
                                parser.getAttributeValue(null, "visible_name"));
                        (ATTRIBUTE.equals(tag) ? layer.getAttributes() : layer.getMAttributes()).add(attribute);
                    } else if (attribute != null && VALUE.equals(tag)) {
                        // Values attach to whichever attribute is open, so an mattribute may carry
                        // a dictionary too. For example, layer → mattribute → two values gives one
                        // mAttributes entry with two values.
                        attribute.getValues().add(new MeasureDefLayerAttributeValue(
                                parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "kod")));
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    if (LAYER.equals(tag)) {
                        // A self-closing tag also produces an END_TAG event, so the cursor is
                        // cleared even for an empty layer.
                        layer = null;
                    } else if (ATTRIBUTE.equals(tag) || M_ATTRIBUTE.equals(tag)) {
                        // Clearing the attribute cursor makes value elements after the closing tag
                        // ignored.
                        attribute = null;
                    }
                }
                event = parser.next();
            }
            return layers;
        } finally {
            in.close();
        }
    }
}
