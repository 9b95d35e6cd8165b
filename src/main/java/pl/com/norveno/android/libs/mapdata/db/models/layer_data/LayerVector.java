/*
 * Maps one row of layer_vector, the vector kind of LayerData, and carries two enums used with it.
 * The row names the geometry table, its coordinate system and geometry type, and whether the layer
 * takes surveys. It also holds figures and attribution text stored with it. Its attributes come
 * from layer_vector_attribute as a lazy collection sorted by order_key. The editable flag and
 * SurveyWriteMode together decide, through canBeEdited and canBeExported, what may be done with
 * the layer's surveys.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

/**
 * Warstwa wektorowa: tabela z geometrią w bazie wektorowej i opis jej atrybutów.
 */
@DatabaseTable(tableName = "layer_vector")
public class LayerVector extends LayerData {

    public enum LayerVectorType {
        POINT, LINE, POLYGON;

        /**
         * "POINT"/"MULTIPOINT" give POINT, "LINESTRING"/"MULTILINESTRING" LINE and
         * "POLYGON"/"MULTIPOLYGON" POLYGON; anything else gives null.
         */
        public static LayerVectorType fromGeneralLayerType(String type) {
            if (type == null) {
                return null;
            }
            String upper = type.toUpperCase(Locale.ENGLISH);
            // The checks look for substrings and run in this order. "MULTIPOINT" hits POINT, and
            // "MULTILINESTRING" hits LINE before any later check.
            if (upper.contains("POINT")) {
                return POINT;
            } else if (upper.contains("LINE")) {
                return LINE;
            } else if (upper.contains("POLYGON")) {
                return POLYGON;
            }
            return null;
        }
    }

    /**
     * What may be done with the surveys of an editable layer.
     */
    public enum SurveyWriteMode {
        READ_ONLY, READ_WRITE, EXPORT_ONLY;

        /**
         * @return the mode of the name, or null for null or an unknown name
         */
        public static SurveyWriteMode nullableValueOf(String name) {
            if (name == null) {
                return null;
            }
            try {
                // valueOf is case sensitive, so "read_write" gives null, just as an unknown name
                // does.
                return valueOf(name);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "data_table_name")
    private String dataTableName;

    @DatabaseField(columnName = "crs")
    private int crs;

    /** Geometry type, e.g. "POLYGON". */
    @DatabaseField(columnName = "type")
    private String type;

    /** True for survey layers. */
    @DatabaseField(columnName = "editable")
    private boolean editable;

    @DatabaseField(columnName = "measure_group")
    private String measureGroup;

    @DatabaseField(columnName = "avg_geometry_points")
    private double avgGeometryPoints;

    @DatabaseField(columnName = "avg_geometry_size")
    private double avgGeometrySize;

    @DatabaseField(columnName = "attribution")
    private String attribution;

    /**
     * The enum is stored by its constant name, so renaming a constant changes which stored values
     * match it.
     */
    @DatabaseField(columnName = "survey_write_mode", dataType = DataType.ENUM_STRING)
    private SurveyWriteMode surveyWriteMode;

    /**
     * Each read iterates the rows in ascending order_key of layer_vector_attribute.
     */
    @ForeignCollectionField(eager = false, orderColumnName = "order_key")
    private transient ForeignCollection<LayerVectorAttribute> attributes;

    public LayerVector() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public Layer.LayerType getLayerType() {
        return Layer.LayerType.VECTOR;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    public void setDataTableName(String dataTableName) {
        this.dataTableName = dataTableName;
    }

    public int getCrs() {
        return crs;
    }

    public void setCrs(int crs) {
        this.crs = crs;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getMeasureGroup() {
        return measureGroup;
    }

    public void setMeasureGroup(String measureGroup) {
        this.measureGroup = measureGroup;
    }

    public double getAvgGeometryPoints() {
        return avgGeometryPoints;
    }

    public void setAvgGeometryPoints(double avgGeometryPoints) {
        this.avgGeometryPoints = avgGeometryPoints;
    }

    public double getAvgGeometrySize() {
        return avgGeometrySize;
    }

    public void setAvgGeometrySize(double avgGeometrySize) {
        this.avgGeometrySize = avgGeometrySize;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public SurveyWriteMode getSurveyWriteMode() {
        return surveyWriteMode;
    }

    public void setSurveyWriteMode(SurveyWriteMode surveyWriteMode) {
        this.surveyWriteMode = surveyWriteMode;
    }

    /**
     * @return the attributes in order_key order; empty for a layer not loaded from the database
     */
    public List<LayerVectorAttribute> getAttributes() {
        // Copies the lazy collection, which runs a query on each call, into a new list that can be
        // changed freely.
        return attributes == null ? new ArrayList<LayerVectorAttribute>()
                : new ArrayList<LayerVectorAttribute>(attributes);
    }

    /**
     * Surveys may be added and changed: an editable layer in READ_WRITE mode (or with no mode).
     */
    public boolean canBeEdited() {
        // Both conditions must hold. Editable with EXPORT_ONLY gives false, and a layer that is
        // not editable gives false whatever its mode.
        return editable && canBeEdited(surveyWriteMode);
    }

    public static boolean canBeEdited(SurveyWriteMode mode) {
        // A null mode counts as READ_WRITE.
        return mode == null || mode == SurveyWriteMode.READ_WRITE;
    }

    public boolean canBeExported() {
        // Editable with READ_ONLY gives false. Editable with null, READ_WRITE or EXPORT_ONLY gives
        // true.
        return editable && canBeExported(surveyWriteMode);
    }

    public static boolean canBeExported(SurveyWriteMode mode) {
        return mode == null || mode == SurveyWriteMode.READ_WRITE || mode == SurveyWriteMode.EXPORT_ONLY;
    }

    @Override
    public String toString() {
        // Returns the geometry table name, which may be null.
        return dataTableName;
    }
}
