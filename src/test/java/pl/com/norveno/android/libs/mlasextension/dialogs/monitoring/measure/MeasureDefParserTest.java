/*
 * Checks MeasureDefParser.parseFile on a small UTF-8 XML file with two layer elements. The first
 * layer has two attribute children, one of them with two value entries, plus one mattribute; the
 * second layer is empty. The assertions cover the layer fields, the mapping of the type strings
 * "point" and "LINE" to enum values, and the rule that mattribute elements go to getMAttributes
 * and are not counted among getAttributes.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * The monitoring definition file downloaded from the server gives the layers to import, with
 * their attributes, dictionaries and observation (monitoring) attributes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeasureDefParserTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsLayersAttributesAndDictionaries() throws Exception {
        File def = tmp.newFile("measures.def");
        // The writer encodes in UTF-8 to match the encoding named in the XML declaration.
        Writer w = new OutputStreamWriter(new FileOutputStream(def), "UTF-8");
        // Edge cases in the input: the second value has an empty kod, WYS has an empty
        // visible_name, and drogi has an empty group; the test only requires that these still
        // parse.
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<measures>"
                + "<layer name=\"gniazda\" file=\"gniazda.shp\" group=\"Ptaki\" visible_name=\"Gniazda\" type=\"point\">"
                + "<attribute name=\"GATUNEK\" type=\"string\" length=\"30\" visible_name=\"Gatunek\">"
                + "<value id=\"1\" kod=\"BOC\"/><value id=\"2\" kod=\"\"/></attribute>"
                + "<attribute name=\"WYS\" type=\"double\" length=\"10\" visible_name=\"\"/>"
                + "<mattribute name=\"STAN\" type=\"string\" length=\"20\" visible_name=\"Stan\"/>"
                + "</layer>"
                + "<layer name=\"drogi\" file=\"drogi.shp\" group=\"\" visible_name=\"Drogi\" type=\"LINE\"/>"
                + "</measures>");
        // Closing flushes the writer before the parser reads the file.
        w.close();

        ArrayList<MeasureDefLayer> layers = new MeasureDefParser().parseFile(def);

        assertEquals(2, layers.size());
        MeasureDefLayer nests = layers.get(0);
        assertEquals("gniazda", nests.name);
        assertEquals("gniazda.shp", nests.file);
        assertEquals("Ptaki", nests.group);
        assertEquals(LayerVector.LayerVectorType.POINT, nests.type);
        // Two means GATUNEK and WYS; the mattribute STAN is kept in a separate list.
        assertEquals(2, nests.getAttributes().size());
        MeasureDefLayerAttribute species = nests.getAttributes().get(0);
        assertEquals(LayerVectorAttributeType.STRING, species.type);
        assertEquals(30, species.length);
        assertEquals(2, species.getValues().size());
        assertEquals("BOC", species.getValues().get(0).kod);
        // Value ids are kept as strings, and the entry is kept even though its kod is empty.
        assertEquals("2", species.getValues().get(1).id);
        assertEquals(1, nests.getMAttributes().size());
        assertEquals("STAN", nests.getMAttributes().get(0).name);
        // The upper-case "LINE" is expected to map just as the lower-case "point" did above.
        assertEquals(LayerVector.LayerVectorType.LINE, layers.get(1).type);
        assertEquals(0, layers.get(1).getAttributes().size());
    }
}
