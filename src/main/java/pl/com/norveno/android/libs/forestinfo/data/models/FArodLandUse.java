/*
 * Bean for one f_arod_land_use row that ties a parcel number and a shape number to an arod number
 * and an area; ORMLite fills it through the annotated fields, and the class has only plain
 * accessors.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The part of a parcel land use that lies in an arod. Maps the f_arod_land_use table through ORMLite.
 */
@DatabaseTable(tableName = FArodLandUse.TABLE_NAME)
public class FArodLandUse {
    /**
     * Column names used by the annotations and available to queries; changing a value remaps the
     * field.
     */
    public static final String TABLE_NAME = "f_arod_land_use";
    public static final String PARCEL_INT_NUM = "parcel_int_num";
    public static final String SHAPE_NR = "shape_nr";
    public static final String ARODES_INT_NUM = "arodes_int_num";
    public static final String AROD_LAND_USE_AREA = "arod_land_use_area";

    /** PARCEL_INT_NUM */
    @DatabaseField(columnName = PARCEL_INT_NUM)
    private Long parcelIntNum;

    /** SHAPE_NR */
    @DatabaseField(columnName = SHAPE_NR)
    private String shapeNr;

    /** ARODES_INT_NUM */
    @DatabaseField(columnName = ARODES_INT_NUM)
    private Integer arodesIntNum;

    /** AROD_LAND_USE_AREA */
    @DatabaseField(columnName = AROD_LAND_USE_AREA)
    private Float arodLandUseArea;

    /**
     * parcelIntNum is a Long while arodesIntNum is an Integer, so code that compares these with
     * keys from other tables must use matching types: Long.equals(Integer) is false even for equal
     * numbers.
     */
    public Long getParcelIntNum() {
        return parcelIntNum;
    }

    public void setParcelIntNum(Long parcelIntNum) {
        this.parcelIntNum = parcelIntNum;
    }

    public String getShapeNr() {
        return shapeNr;
    }

    public void setShapeNr(String shapeNr) {
        this.shapeNr = shapeNr;
    }

    public Integer getArodesIntNum() {
        return arodesIntNum;
    }

    public void setArodesIntNum(Integer arodesIntNum) {
        this.arodesIntNum = arodesIntNum;
    }

    /**
     * Float area; it is null when the column is NULL.
     */
    public Float getArodLandUseArea() {
        return arodLandUseArea;
    }

    public void setArodLandUseArea(Float arodLandUseArea) {
        this.arodLandUseArea = arodLandUseArea;
    }
}
