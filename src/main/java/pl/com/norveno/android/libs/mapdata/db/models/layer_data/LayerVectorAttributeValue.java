package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Typy kolumn, długości i wartości generowane dla atrybutów warstw pomiarowych.
 */
public final class LayerVectorAttributeValue {

    /** Format of CREATE_DATE and MOD_DATE values. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private LayerVectorAttributeValue() {
    }

    /**
     * SQL column type of the attribute, with UNIQUE for the survey guid.
     */
    public static String getAttributeDbType(LayerVectorAttributeType type) {
        return getAttributeDbType(type, true);
    }

    /**
     * @param withConstraints false leaves UNIQUE out
     */
    public static String getAttributeDbType(LayerVectorAttributeType type, boolean withConstraints) {
        switch (type) {
            case UUID:
                return withConstraints ? "TEXT UNIQUE" : "TEXT";
            case INTEGER:
            case AUTONUMBER:
            case FIXED_SATS:
                return "INTEGER";
            case DOUBLE:
            case LATITUDE:
            case LONGITUDE:
            case X_PROJECT:
            case Y_PROJECT:
            case HEIGHT_ABOVE_SEA_LEVEL:
            case HEIGHT_OF_GEOID:
            case HRMS:
            case VRMS:
            case PDOP:
                return "DOUBLE";
            // survey lines and polygons are stored as multi geometries (the importer casts them
            // with CastToMulti), whether the shapefile held single or multi ones
            case LINESTRING:
                return "MULTILINESTRING";
            case POLYGON:
                return "MULTIPOLYGON";
            case POINT:
            case MULTILINESTRING:
            case MULTIPOLYGON:
                return type.name();
            default:
                return "TEXT";
        }
    }

    public static int getAttributeDefaultLength(LayerVectorAttributeType type) {
        switch (type) {
            case UUID:
                return 36;
            case CREATE_DATE:
            case MOD_DATE:
                return 19;
            case DATE:
                return 10;
            case TIME:
                return 8;
            case INTEGER:
            case AUTONUMBER:
            case FIXED_SATS:
                return 10;
            case DOUBLE:
            case LATITUDE:
            case LONGITUDE:
            case X_PROJECT:
            case Y_PROJECT:
            case HEIGHT_ABOVE_SEA_LEVEL:
            case HEIGHT_OF_GEOID:
            case HRMS:
            case VRMS:
            case PDOP:
                return 20;
            case POINT:
            case LINESTRING:
            case POLYGON:
            case MULTILINESTRING:
            case MULTIPOLYGON:
                return 0;
            default:
                return 254;
        }
    }

    /**
     * Value the app writes for an attribute it fills in itself: the guid (a new one when guid is
     * null), the current time for dates, the user's name; empty text otherwise.
     */
    public static String getAttributeValue(LayerVectorAttributeType type, String guid) {
        switch (type) {
            case UUID:
                return guid != null ? guid : java.util.UUID.randomUUID().toString();
            case CREATE_DATE:
            case MOD_DATE:
                return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(new Date());
            case USER:
                return getUserName();
            default:
                return "";
        }
    }

    /**
     * The login of the measurement server when one is set, else the device model.
     */
    private static String getUserName() {
        AppProperties properties = AppProperties.getInstance();
        String login = properties == null ? null : properties.getMeasurementServerLoginCredentials();
        return StringUtils.isNullOrEmpty(login) ? Build.MODEL : login;
    }
}
