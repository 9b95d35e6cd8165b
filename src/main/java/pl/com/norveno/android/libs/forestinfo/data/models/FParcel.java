/*
 * Holds one land-registry parcel row: an internal number, four administrative codes, the parcel
 * number, its area, two register numbers and free additional info. Every field is an annotated
 * column that ORMLite reads and writes directly, and the class adds no logic of its own. The
 * internal number is not marked as id, so ORMLite's id-based DAO calls do not apply. Rows are
 * selected with column queries, for example on parcel_int_num, which the land-use table also
 * carries.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A land-registry parcel. Maps the f_parcel table through ORMLite.
 */
@DatabaseTable(tableName = FParcel.TABLE_NAME)
public class FParcel {
    public static final String TABLE_NAME = "f_parcel";
    /**
     * Shares its name and Long type with FParcelLandUse.PARCEL_INT_NUM, so a parcel's land-use
     * rows can be matched on this value.
     */
    public static final String PARCEL_INT_NUM = "parcel_int_num";
    public static final String COUNTY_CD = "county_cd";
    public static final String DISTRICT_CD = "district_cd";
    public static final String MUNICIPALITY_CD = "municipality_cd";
    public static final String COMMUNITY_CD = "community_cd";
    /**
     * parcel_nr is text, so sorting on it follows string order, with "12" before "9".
     */
    public static final String PARCEL_NR = "parcel_nr";
    public static final String PARCEL_AREA = "parcel_area";
    public static final String DIST_COURT_REG_NR = "dist_court_reg_nr";
    public static final String LAND_REGISTER_NR = "land_register_nr";
    public static final String PARCEL_ADD_INFO = "parcel_add_info";

    /** PARCEL_INT_NUM */
    @DatabaseField(columnName = PARCEL_INT_NUM)
    private Long parcelIntNum;

    /** COUNTY_CD */
    @DatabaseField(columnName = COUNTY_CD)
    private String countyCd;

    /** DISTRICT_CD */
    @DatabaseField(columnName = DISTRICT_CD)
    private String districtCd;

    /** MUNICIPALITY_CD */
    @DatabaseField(columnName = MUNICIPALITY_CD)
    private String municipalityCd;

    /** COMMUNITY_CD */
    @DatabaseField(columnName = COMMUNITY_CD)
    private String communityCd;

    /** PARCEL_NR */
    @DatabaseField(columnName = PARCEL_NR)
    private String parcelNr;

    /** PARCEL_AREA */
    @DatabaseField(columnName = PARCEL_AREA)
    private Float parcelArea;

    /** DIST_COURT_REG_NR */
    @DatabaseField(columnName = DIST_COURT_REG_NR)
    private String distCourtRegNr;

    /** LAND_REGISTER_NR */
    @DatabaseField(columnName = LAND_REGISTER_NR)
    private String landRegisterNr;

    /** PARCEL_ADD_INFO */
    @DatabaseField(columnName = PARCEL_ADD_INFO)
    private String parcelAddInfo;

    public Long getParcelIntNum() {
        return parcelIntNum;
    }

    public void setParcelIntNum(Long parcelIntNum) {
        this.parcelIntNum = parcelIntNum;
    }

    public String getCountyCd() {
        return countyCd;
    }

    public void setCountyCd(String countyCd) {
        this.countyCd = countyCd;
    }

    public String getDistrictCd() {
        return districtCd;
    }

    public void setDistrictCd(String districtCd) {
        this.districtCd = districtCd;
    }

    public String getMunicipalityCd() {
        return municipalityCd;
    }

    public void setMunicipalityCd(String municipalityCd) {
        this.municipalityCd = municipalityCd;
    }

    public String getCommunityCd() {
        return communityCd;
    }

    public void setCommunityCd(String communityCd) {
        this.communityCd = communityCd;
    }

    public String getParcelNr() {
        return parcelNr;
    }

    public void setParcelNr(String parcelNr) {
        this.parcelNr = parcelNr;
    }

    /**
     * Boxed Float, so a NULL column comes back as null. A float keeps about seven significant
     * digits, so the area is the nearest float value and not an exact decimal.
     */
    public Float getParcelArea() {
        return parcelArea;
    }

    public void setParcelArea(Float parcelArea) {
        this.parcelArea = parcelArea;
    }

    /**
     * Register numbers are plain strings with no format check. Whatever the database holds is
     * returned as it is.
     */
    public String getDistCourtRegNr() {
        return distCourtRegNr;
    }

    public void setDistCourtRegNr(String distCourtRegNr) {
        this.distCourtRegNr = distCourtRegNr;
    }

    public String getLandRegisterNr() {
        return landRegisterNr;
    }

    public void setLandRegisterNr(String landRegisterNr) {
        this.landRegisterNr = landRegisterNr;
    }

    public String getParcelAddInfo() {
        return parcelAddInfo;
    }

    public void setParcelAddInfo(String parcelAddInfo) {
        this.parcelAddInfo = parcelAddInfo;
    }
}
