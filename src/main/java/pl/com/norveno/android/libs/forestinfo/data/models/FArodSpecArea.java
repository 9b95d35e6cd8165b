/*
 * Bean for one f_arod_spec_area row, with seven annotated fields that ORMLite maps to the columns
 * named by the constants. A row holds an arod number, an order value, two code strings, an area, a
 * year and a count. No value is checked, derived or sorted here; the accessors only store and
 * return.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A special area (PNSW) of an arod. Maps the f_arod_spec_area table through ORMLite.
 */
@DatabaseTable(tableName = FArodSpecArea.TABLE_NAME)
public class FArodSpecArea {
    /**
     * Each constant serves both the annotations and queries; changing a value maps the field to
     * another column.
     */
    public static final String TABLE_NAME = "f_arod_spec_area";
    public static final String ARODES_INT_NUM = "arodes_int_num";
    public static final String AROD_SPAREA_ORDER = "arod_sparea_order";
    public static final String SPECIAL_AREA_CD = "special_area_cd";
    public static final String LOCATION_CD = "location_cd";
    public static final String SPECIAL_AREA = "special_area";
    public static final String SPECIAL_AREA_YEAR = "special_area_year";
    public static final String SPECIAL_AREA_NUM = "special_area_num";

    /** ARODES_INT_NUM */
    @DatabaseField(columnName = ARODES_INT_NUM)
    private Integer arodesIntNum;

    /** AROD_SPAREA_ORDER */
    @DatabaseField(columnName = AROD_SPAREA_ORDER)
    private Integer arodSpareaOrder;

    /** SPECIAL_AREA_CD */
    @DatabaseField(columnName = SPECIAL_AREA_CD)
    private String specialAreaCd;

    /** LOCATION_CD */
    @DatabaseField(columnName = LOCATION_CD)
    private String locationCd;

    /** SPECIAL_AREA */
    @DatabaseField(columnName = SPECIAL_AREA)
    private Float specialArea;

    /** SPECIAL_AREA_YEAR */
    @DatabaseField(columnName = SPECIAL_AREA_YEAR)
    private Integer specialAreaYear;

    /** SPECIAL_AREA_NUM */
    @DatabaseField(columnName = SPECIAL_AREA_NUM)
    private Integer specialAreaNum;

    public Integer getArodesIntNum() {
        return arodesIntNum;
    }

    public void setArodesIntNum(Integer arodesIntNum) {
        this.arodesIntNum = arodesIntNum;
    }

    /**
     * The stored order value is neither checked for uniqueness nor used for sorting in this class.
     */
    public Integer getArodSpareaOrder() {
        return arodSpareaOrder;
    }

    public void setArodSpareaOrder(Integer arodSpareaOrder) {
        this.arodSpareaOrder = arodSpareaOrder;
    }

    public String getSpecialAreaCd() {
        return specialAreaCd;
    }

    public void setSpecialAreaCd(String specialAreaCd) {
        this.specialAreaCd = specialAreaCd;
    }

    public String getLocationCd() {
        return locationCd;
    }

    public void setLocationCd(String locationCd) {
        this.locationCd = locationCd;
    }

    /**
     * specialArea is a Float, and specialAreaYear and specialAreaNum are Integers; all are
     * wrappers, so each reads null when its column is NULL, and unboxing without a check throws a
     * NullPointerException.
     */
    public Float getSpecialArea() {
        return specialArea;
    }

    public void setSpecialArea(Float specialArea) {
        this.specialArea = specialArea;
    }

    /**
     * The year is a plain Integer with no range check, not a Date.
     */
    public Integer getSpecialAreaYear() {
        return specialAreaYear;
    }

    public void setSpecialAreaYear(Integer specialAreaYear) {
        this.specialAreaYear = specialAreaYear;
    }

    public Integer getSpecialAreaNum() {
        return specialAreaNum;
    }

    public void setSpecialAreaNum(Integer specialAreaNum) {
        this.specialAreaNum = specialAreaNum;
    }
}
