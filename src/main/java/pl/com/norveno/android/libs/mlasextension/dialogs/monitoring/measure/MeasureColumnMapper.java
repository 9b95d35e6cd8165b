package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the app's column names to the column names of the exported files, read from a raw XML
 * resource: &lt;columns&gt;&lt;column name="app" mapped="export"/&gt;&lt;/columns&gt;.
 * A column without an entry keeps its name.
 */
public class MeasureColumnMapper {

    private final Map<String, String> columns = new HashMap<String, String>();

    public MeasureColumnMapper(Context context, int rawRes) throws IOException, XmlPullParserException {
        InputStream in = context.getResources().openRawResource(rawRes);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "column".equals(parser.getName())) {
                    columns.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "mapped"));
                }
                event = parser.next();
            }
        } finally {
            in.close();
        }
    }

    public String getMappedColumn(String column) {
        String mapped = columns.get(column);
        return mapped == null ? column : mapped;
    }
}
