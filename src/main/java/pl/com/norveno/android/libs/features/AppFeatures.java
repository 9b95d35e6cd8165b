/*
 * Holds one process-wide map from feature key to AppFeatureState, filled once from an XML resource
 * by initInstance and then only read. getInstance returns null until initInstance has run, and
 * later initInstance calls keep the first map. Each public accessor asks stateOf for one fixed
 * key, and stateOf turns an absent key into DISABLED.
 */
package pl.com.norveno.android.libs.features;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pl.com.norveno.android.libs.R;

/**
 * The feature states of this edition, read once from the app's own configuration
 * (res/xml/app_features.xml: one &lt;feature name="..." state="ENABLED|READ_ONLY|DISABLED"/&gt; a
 * feature). A feature the configuration does not name is DISABLED.
 */
public final class AppFeatures {

    private static final String TAG = AppFeatures.class.getSimpleName();
    /**
     * Set once under the class lock in initInstance; getInstance only reads it.
     */
    private static AppFeatures instance;

    private final Map<String, AppFeatureState> states;

    private AppFeatures(Map<String, AppFeatureState> states) {
        this.states = states;
    }

    public static synchronized void initInstance(Context context) {
        if (instance == null) {
            // Only the application context is used for reading, and no context is stored.
            instance = new AppFeatures(readStates(context.getApplicationContext()));
        }
    }

    /**
     * Null before initInstance, so callers must have run it first.
     */
    public static AppFeatures getInstance() {
        return instance;
    }

    /**
     * Walks the XML pull events up to END_DOCUMENT; only start tags named feature are used, and a
     * repeated name keeps its last state.
     */
    private static Map<String, AppFeatureState> readStates(Context context) {
        Map<String, AppFeatureState> result = new HashMap<String, AppFeatureState>();
        XmlResourceParser parser = context.getResources().getXml(R.xml.app_features);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "feature".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    String state = parser.getAttributeValue(null, "state");
                    // The state text must match a constant name exactly, e.g. READ_ONLY; an
                    // unknown or missing value makes valueOf throw, nothing here catches it, so
                    // initInstance fails and leaves instance null.
                    result.put(name, AppFeatureState.valueOf(state));
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            // After a parse or read error the entries read before it are kept; features after it
            // count as DISABLED.
            Log.e(TAG, "Invalid features configuration", e);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read features configuration", e);
        } finally {
            // The parser is released on every path, also when valueOf throws.
            parser.close();
        }
        return result;
    }

    private AppFeatureState stateOf(String feature) {
        AppFeatureState state = states.get(feature);
        return state == null ? AppFeatureState.DISABLED : state;
    }

    /**
     * Each accessor below looks up its key exactly as written and case-sensitively, e.g.
     * dXFImport, so a name spelled DXFImport in the XML leaves the feature DISABLED.
     */
    public AppFeatureState stateOfAdditionalPointAttributes() {
        return stateOf("additionalPointAttributes");
    }

    public AppFeatureState stateOfAdvancedGpsReceiver() {
        return stateOf("advancedGpsReceiver");
    }

    public AppFeatureState stateOfAppUpdates() {
        return stateOf("appUpdates");
    }

    public AppFeatureState stateOfCacheDownload() {
        return stateOf("cacheDownload");
    }

    public AppFeatureState stateOfDXFImport() {
        return stateOf("dXFImport");
    }

    public AppFeatureState stateOfDropboxSupport() {
        return stateOf("dropboxSupport");
    }

    public AppFeatureState stateOfGeoPackage() {
        return stateOf("geoPackage");
    }

    public AppFeatureState stateOfGroupRasterImport() {
        return stateOf("groupRasterImport");
    }

    public AppFeatureState stateOfLayerImportValidation() {
        return stateOf("layerImportValidation");
    }

    public AppFeatureState stateOfMapLayerAttributes() {
        return stateOf("mapLayerAttributes");
    }

    public AppFeatureState stateOfMapLayersStyles() {
        return stateOf("mapLayersStyles");
    }

    public AppFeatureState stateOfMapPicker() {
        return stateOf("mapPicker");
    }

    public AppFeatureState stateOfMockBroadcast() {
        return stateOf("mockBroadcast");
    }

    public AppFeatureState stateOfMoniotoringSurveys() {
        return stateOf("moniotoringSurveys");
    }

    public AppFeatureState stateOfNotesExchange() {
        return stateOf("notesExchange");
    }

    public AppFeatureState stateOfOnlineLayers() {
        return stateOf("onlineLayers");
    }

    public AppFeatureState stateOfRasterLayers() {
        return stateOf("rasterLayers");
    }

    public AppFeatureState stateOfSurveyEncoding() {
        return stateOf("surveyEncoding");
    }

    public AppFeatureState stateOfSurveyLayerAttributes() {
        return stateOf("surveyLayerAttributes");
    }

    public AppFeatureState stateOfSurveyLayerStyles() {
        return stateOf("surveyLayerStyles");
    }

    public AppFeatureState stateOfSurveys() {
        return stateOf("surveys");
    }

    public AppFeatureState stateOfTCloudAccess() {
        return stateOf("tCloudAccess");
    }

    public AppFeatureState stateOfVectorLayers() {
        return stateOf("vectorLayers");
    }

    public AppFeatureState stateOfSurveyValidationInAttrTable() {
        return stateOf("surveyValidationInAttrTable");
    }

}
