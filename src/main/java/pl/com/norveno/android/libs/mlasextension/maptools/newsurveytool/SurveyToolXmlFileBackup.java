/*
 * Keeps the state of a survey in fields and rewrites the whole backup file from them through write
 * each time initFile or an update method is called. write does nothing until initFile has supplied
 * a guid and a layer, so earlier updates are only held in memory. loadFromFile reads the file back
 * on its own, without using the instance's fields. deleteFile resets the fields and removes the
 * file.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.os.Parcel;
import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Keeps the survey in progress in an XML file, rewritten on every change, so that a survey cut
 * short (crash, killed app) can be restored. The vertices with their metadata are kept as one
 * base64 parcel.
 */
public class SurveyToolXmlFileBackup {

    /**
     * A fixed name in the app's files directory, so only one backup exists at a time and a new
     * survey overwrites it.
     */
    private static final String BACKUP_FILE_NAME = "survey_backup.xml";
    private static final String ROOT = "survey";
    private static final String ATTRIBUTE = "attribute";
    private static final String COORDINATES = "coordinates";

    private String guid;
    private int srid;
    private String layer;
    private Map<String, String> attributes = new HashMap<String, String>();
    private ListOfSurveyCoordinatesWithMeta coordinates;

    public static File getBackupFile() {
        return new File(MapComponent.getInstance().getAppContext().getFilesDir(), BACKUP_FILE_NAME);
    }

    public static boolean backupFileExists() {
        return getBackupFile().exists();
    }

    public static void deleteBackupFile() {
        getBackupFile().delete();
    }

    /**
     * Starts the backup. Until it is called with a non-null guid and layer, the update methods do
     * not reach the file.
     */
    public void initFile(String guid, int srid, String layer) {
        this.guid = guid;
        this.srid = srid;
        this.layer = layer;
        write();
    }

    public void updateAttributes(List<LayerAttributeValue> values) {
        // Replaces the whole map, so attributes missing from values are dropped. A null list
        // leaves no attributes, and for duplicate names the last value wins.
        attributes = new HashMap<String, String>();
        if (values != null) {
            for (LayerAttributeValue v : values) {
                attributes.put(v.getAttrName(), v.getAttrTextValue());
            }
        }
        write();
    }

    public void updateGeometry(ListOfSurveyCoordinatesWithMeta coordinates) {
        // Keeps the list as given; it is turned into bytes only inside write.
        this.coordinates = coordinates;
        write();
    }

    public void deleteFile() {
        // Clearing guid and layer makes any later write do nothing until initFile is called again.
        guid = null;
        layer = null;
        attributes = new HashMap<String, String>();
        coordinates = null;
        deleteBackupFile();
    }

    /**
     * @return the content, null when the file cannot be read
     */
    public XmlFileBackupContent loadFromFile() {
        File file = getBackupFile();
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                String fGuid = null;
                String fLayer = null;
                int fCrs = 0;
                Map<String, String> fAttributes = new HashMap<String, String>();
                ListOfSurveyCoordinatesWithMeta fCoordinates = new ListOfSurveyCoordinatesWithMeta();
                int event = parser.getEventType();
                // Walks the pull events. The root tag supplies the guid, layer and crs, each
                // attribute tag adds one name/value pair, and the coordinates tag supplies the
                // base64 parcel.
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        if (ROOT.equals(parser.getName())) {
                            fGuid = parser.getAttributeValue(null, "guid");
                            fLayer = parser.getAttributeValue(null, "layer");
                            String crs = parser.getAttributeValue(null, "crs");
                            // A missing crs reads as 0. A non-numeric crs throws, which is caught
                            // below and makes the method return null.
                            fCrs = crs == null ? 0 : Integer.parseInt(crs);
                        } else if (ATTRIBUTE.equals(parser.getName())) {
                            // An attribute element without a value attribute is stored with a null
                            // value, because getAttributeValue returns null for an absent
                            // attribute.
                            fAttributes.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
                        } else if (COORDINATES.equals(parser.getName())) {
                            // nextText reads up to the end tag. An empty coordinates element
                            // leaves the empty list created above instead of null.
                            String text = parser.nextText();
                            if (text != null && text.length() > 0) {
                                fCoordinates = unmarshall(Base64.decode(text, Base64.NO_WRAP));
                            }
                        }
                    }
                    event = parser.next();
                }
                // Returned even when guid or layer is missing; XmlFileBackupContent.isValid tells
                // the caller whether the backup can be used.
                return new XmlFileBackupContent(fGuid, fCrs, fLayer, fAttributes, fCoordinates);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void write() {
        if (guid == null || layer == null) {
            return;
        }
        try {
            // Opening the stream truncates the file, so each write replaces the previous backup as
            // a whole.
            OutputStream out = new FileOutputStream(getBackupFile());
            try {
                XmlSerializer s = Xml.newSerializer();
                s.setOutput(out, "UTF-8");
                s.startDocument("UTF-8", true);
                s.startTag(null, ROOT);
                s.attribute(null, "guid", guid);
                s.attribute(null, "layer", layer);
                s.attribute(null, "crs", String.valueOf(srid));
                for (Map.Entry<String, String> e : attributes.entrySet()) {
                    // Entries with a null name are skipped. A null value is written without a
                    // value attribute and reads back as null.
                    if (e.getKey() == null) {
                        continue;
                    }
                    s.startTag(null, ATTRIBUTE);
                    s.attribute(null, "name", e.getKey());
                    if (e.getValue() != null) {
                        s.attribute(null, "value", e.getValue());
                    }
                    s.endTag(null, ATTRIBUTE);
                }
                s.startTag(null, COORDINATES);
                // Null coordinates give an empty element, which loadFromFile reads back as an
                // empty list.
                if (coordinates != null) {
                    s.text(Base64.encodeToString(marshall(coordinates), Base64.NO_WRAP));
                }
                s.endTag(null, COORDINATES);
                s.endTag(null, ROOT);
                s.endDocument();
                s.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] marshall(ListOfSurveyCoordinatesWithMeta list) {
        Parcel p = Parcel.obtain();
        try {
            list.writeToParcel(p, 0);
            // Copies the bytes out before finally returns the pooled Parcel.
            return p.marshall();
        } finally {
            p.recycle();
        }
    }

    private static ListOfSurveyCoordinatesWithMeta unmarshall(byte[] bytes) {
        Parcel p = Parcel.obtain();
        try {
            p.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so it is reset to 0 before
            // CREATOR reads the list.
            p.setDataPosition(0);
            return ListOfSurveyCoordinatesWithMeta.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }
}
