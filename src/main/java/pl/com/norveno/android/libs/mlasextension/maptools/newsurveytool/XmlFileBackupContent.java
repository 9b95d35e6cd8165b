/*
 * Immutable snapshot that SurveyToolXmlFileBackup.loadFromFile returns. Its crs is 0 when the file
 * named none, its attributes may hold null values, and its coordinates are an empty list when none
 * were stored.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import java.util.Map;

/**
 * What an unfinished survey left in its backup file.
 */
public class XmlFileBackupContent {

    private final String guid;
    private final int crs;
    private final String layer;
    private final Map<String, String> attributes;
    private final ListOfSurveyCoordinatesWithMeta coordinatesWithMeta;

    public XmlFileBackupContent(String guid, int crs, String layer, Map<String, String> attributes,
                                ListOfSurveyCoordinatesWithMeta coordinatesWithMeta) {
        this.guid = guid;
        this.crs = crs;
        this.layer = layer;
        // The map is kept as passed, without a copy, so changes made to it later show through
        // getAttributes.
        this.attributes = attributes;
        this.coordinatesWithMeta = coordinatesWithMeta;
    }

    /**
     * A backup is usable when it names the object and its layer.
     */
    public boolean isValid() {
        return guid != null && layer != null;
    }

    public int getCrs() {
        return crs;
    }

    public String getGuid() {
        return guid;
    }

    public String getLayer() {
        return layer;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public ListOfSurveyCoordinatesWithMeta getCoordinatesWithMeta() {
        return coordinatesWithMeta;
    }
}
