package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Typ atrybutu warstwy wektorowej.
 * <p>
 * The flags drive how a survey row is written: an attribute that is not a general one is set from
 * its value; a hidden one that can be edited (MOD_DATE) is filled in on every save; one that
 * cannot be edited is filled in once, when the row is inserted. Point attributes are filled in
 * from the GPS fix and shown.
 * </p>
 */
public enum LayerVectorAttributeType {
    UUID("guid", true, false, false, false),
    STRING(null, false, true, true, false),
    INTEGER(null, false, true, true, false),
    DOUBLE(null, false, true, true, false),
    PHOTO("photo", false, true, true, true),
    MOVIE("movie", false, true, true, true),
    RECORD("record", false, true, true, true),
    CREATE_DATE("add_date", true, false, false, false),
    MOD_DATE("mod_date", true, false, true, false),
    USER("user_name", true, false, false, false),
    SURVEY_METHOD("surveytype", true, false, false, false),
    HASH("hash", true, false, false, false),
    POINT("Geometry", false, false, true, false),
    LINESTRING("Geometry", false, false, true, false),
    POLYGON("Geometry", false, false, true, false),
    DATE(null, false, true, true, false),
    TIME(null, false, true, true, false),
    DICTIONARY(null, false, true, true, false),
    AUTONUMBER(null, false, true, true, false),
    MULTILINESTRING("Geometry", false, false, true, false),
    MULTIPOLYGON("Geometry", false, false, true, false),
    LATITUDE(null, false, true, true, false),
    LONGITUDE(null, false, true, true, false),
    X_PROJECT(null, false, true, true, false),
    Y_PROJECT(null, false, true, true, false),
    HEIGHT_ABOVE_SEA_LEVEL(null, false, true, true, false),
    HEIGHT_OF_GEOID(null, false, true, true, false),
    HRMS(null, false, true, true, false),
    VRMS(null, false, true, true, false),
    PDOP(null, false, true, true, false),
    FIXED_SATS(null, false, true, true, false);

    /**
     * Fixed column name, or null for types whose column the user names. The multimedia types name
     * the columns the monitoring layers are given for their attachments.
     */
    public final String defaultName;

    /** Position in {@link #values()}, used to pass a type as an int. */
    public final int index;

    public final boolean generealAttribute;

    public final boolean visible;

    public final boolean canBeEdited;

    public final boolean isMultimedia;

    LayerVectorAttributeType(String defaultName, boolean generealAttribute, boolean visible, boolean canBeEdited,
                             boolean isMultimedia) {
        this.defaultName = defaultName;
        this.index = ordinal();
        this.generealAttribute = generealAttribute;
        this.visible = visible;
        this.canBeEdited = canBeEdited;
        this.isMultimedia = isMultimedia;
    }

    public boolean isAutoNumber() {
        return this == AUTONUMBER;
    }

    /**
     * True for types whose length is fixed by the type; only text typed in by the user (STRING,
     * DICTIONARY) takes a length from the layer definition.
     */
    public boolean hasConstansDefaultType() {
        return this != STRING && this != DICTIONARY;
    }

    public static LayerVectorAttributeType getAttibuteType(int index) {
        return values()[index];
    }

    /**
     * Finds a type by its fixed column name (e.g. "guid" gives UUID), or else by its own name (e.g.
     * "DICTIONARY"). The geometry column name matches no type, as it says nothing of the geometry
     * type.
     */
    public static LayerVectorAttributeType getByDefaultName(String name) {
        if (name == null) {
            return null;
        }
        for (LayerVectorAttributeType type : values()) {
            if (type.defaultName != null && !isGeometryAttribute(type) && type.defaultName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        for (LayerVectorAttributeType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * @return a new list of the attributes every survey layer has
     */
    public static List<LayerVectorAttributeType> getGeneralAttributes() {
        List<LayerVectorAttributeType> result = new ArrayList<LayerVectorAttributeType>();
        for (LayerVectorAttributeType type : values()) {
            if (type.generealAttribute) {
                result.add(type);
            }
        }
        return result;
    }

    /**
     * True for attributes the app fills in itself: the general ones, the geometry and the point
     * attributes.
     */
    public static boolean isGeneralAttribute(LayerVectorAttribute attribute) {
        LayerVectorAttributeType type = attribute.getTypeEnum();
        return type != null && (type.generealAttribute || isGeometryAttribute(type) || isPointAttribute(type));
    }

    public static boolean isGeometryAttribute(LayerVectorAttributeType type) {
        return type == POINT || type == LINESTRING || type == POLYGON || type == MULTILINESTRING
                || type == MULTIPOLYGON;
    }

    public static boolean isMultimediaAttribute(LayerVectorAttributeType type) {
        return type != null && type.isMultimedia;
    }

    /**
     * True for the attributes that describe the measured point (position and GPS quality).
     */
    public static boolean isPointAttribute(LayerVectorAttributeType type) {
        return type != null && Arrays.asList(LATITUDE, LONGITUDE, X_PROJECT, Y_PROJECT, HEIGHT_ABOVE_SEA_LEVEL,
                HEIGHT_OF_GEOID, HRMS, VRMS, PDOP, FIXED_SATS).contains(type);
    }

    /**
     * DBF field type of the attribute in an exported shapefile: 'N' for numbers, 'C' for text.
     */
    public static char getDbfType(LayerVectorAttributeType type) {
        if (type == null) {
            return 'C';
        }
        switch (type) {
            case INTEGER:
            case DOUBLE:
            case AUTONUMBER:
            case LATITUDE:
            case LONGITUDE:
            case X_PROJECT:
            case Y_PROJECT:
            case HEIGHT_ABOVE_SEA_LEVEL:
            case HEIGHT_OF_GEOID:
            case HRMS:
            case VRMS:
            case PDOP:
            case FIXED_SATS:
                return 'N';
            default:
                return 'C';
        }
    }
}
