/*
 * Bean for one f_arod_phenomena row, with nine annotated fields that ORMLite maps to the columns
 * named by the constants. Each row holds an arod number, a rank order, several code strings, a
 * flag, an area and a count. The class only stores these values and does no lookup, validation or
 * ordering.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A phenomenon noted in an arod. Maps the f_arod_phenomena table through ORMLite.
 */
@DatabaseTable(tableName = FArodPhenomena.TABLE_NAME)
public class FArodPhenomena {
    /**
     * Each constant is both the annotation column name and a name for queries; changing a value
     * remaps the field.
     */
    public static final String TABLE_NAME = "f_arod_phenomena";
    public static final String ARODES_INT_NUM = "arodes_int_num";
    public static final String PHEN_RANK_ORDER = "phen_rank_order";
    public static final String PHENOMENA_CD = "phenomena_cd";
    public static final String SPECIES_CD = "species_cd";
    public static final String PLANT_CD = "plant_cd";
    public static final String NATURE_MON_FL = "nature_mon_fl";
    public static final String LOCATION_CD = "location_cd";
    public static final String PHEN_AREA = "phen_area";
    public static final String PHEN_NUM = "phen_num";

    /** ARODES_INT_NUM */
    @DatabaseField(columnName = ARODES_INT_NUM)
    private Integer arodesIntNum;

    /** PHEN_RANK_ORDER */
    @DatabaseField(columnName = PHEN_RANK_ORDER)
    private Integer phenRankOrder;

    /** PHENOMENA_CD */
    @DatabaseField(columnName = PHENOMENA_CD)
    private String phenomenaCd;

    /** SPECIES_CD */
    @DatabaseField(columnName = SPECIES_CD)
    private String speciesCd;

    /** PLANT_CD */
    @DatabaseField(columnName = PLANT_CD)
    private String plantCd;

    /** NATURE_MON_FL */
    @DatabaseField(columnName = NATURE_MON_FL)
    private String natureMonFl;

    /** LOCATION_CD */
    @DatabaseField(columnName = LOCATION_CD)
    private String locationCd;

    /** PHEN_AREA */
    @DatabaseField(columnName = PHEN_AREA)
    private Float phenArea;

    /** PHEN_NUM */
    @DatabaseField(columnName = PHEN_NUM)
    private Integer phenNum;

    public Integer getArodesIntNum() {
        return arodesIntNum;
    }

    public void setArodesIntNum(Integer arodesIntNum) {
        this.arodesIntNum = arodesIntNum;
    }

    /**
     * Null on a NULL column; nothing here sorts by this value or keeps it unique within an arod.
     */
    public Integer getPhenRankOrder() {
        return phenRankOrder;
    }

    public void setPhenRankOrder(Integer phenRankOrder) {
        this.phenRankOrder = phenRankOrder;
    }

    /**
     * Codes are stored as raw strings; translating them to labels is not done here.
     */
    public String getPhenomenaCd() {
        return phenomenaCd;
    }

    public void setPhenomenaCd(String phenomenaCd) {
        this.phenomenaCd = phenomenaCd;
    }

    public String getSpeciesCd() {
        return speciesCd;
    }

    public void setSpeciesCd(String speciesCd) {
        this.speciesCd = speciesCd;
    }

    public String getPlantCd() {
        return plantCd;
    }

    public void setPlantCd(String plantCd) {
        this.plantCd = plantCd;
    }

    /**
     * The flag is kept as a String, not a Boolean, so callers compare its text, and it is null
     * when the column is NULL.
     */
    public String getNatureMonFl() {
        return natureMonFl;
    }

    public void setNatureMonFl(String natureMonFl) {
        this.natureMonFl = natureMonFl;
    }

    public String getLocationCd() {
        return locationCd;
    }

    public void setLocationCd(String locationCd) {
        this.locationCd = locationCd;
    }

    /**
     * phenArea and phenNum are separate wrappers, and either may be null regardless of the other.
     */
    public Float getPhenArea() {
        return phenArea;
    }

    public void setPhenArea(Float phenArea) {
        this.phenArea = phenArea;
    }

    /**
     * Integer count; the setter stores any value, negatives included, without checking.
     */
    public Integer getPhenNum() {
        return phenNum;
    }

    public void setPhenNum(Integer phenNum) {
        this.phenNum = phenNum;
    }
}
