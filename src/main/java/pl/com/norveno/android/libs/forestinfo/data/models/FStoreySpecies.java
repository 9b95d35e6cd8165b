/*
 * Maps one row of the f_storey_species table to a plain object that ORMLite fills and writes
 * through its annotated fields, with one getter and setter per column and no logic between them.
 * The public string constants name the columns, so the annotations and any query built elsewhere
 * share one spelling. No field is marked as id, so rows are reached by queries on the column
 * constants rather than by ORMLite's id-based calls such as queryForId, update or delete of one
 * object. Numeric columns use wrapper types, so a NULL in the database arrives as null rather than
 * zero.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A species of an arod storey. Maps the f_storey_species table through ORMLite.
 */
@DatabaseTable(tableName = FStoreySpecies.TABLE_NAME)
public class FStoreySpecies {
    public static final String TABLE_NAME = "f_storey_species";
    public static final String ARODES_INT_NUM = "arodes_int_num";
    public static final String STOREY_CD = "storey_cd";
    public static final String SPECIES_CD = "species_cd";
    public static final String PART_CD = "part_cd";
    public static final String SPECIES_AGE = "species_age";
    public static final String BHD = "bhd";
    public static final String HEIGHT = "height";
    public static final String SITE_CLASS_CD = "site_class_cd";
    public static final String TECHN_QUALITY_CD = "techn_quality_cd";
    public static final String VOLUME = "volume";
    public static final String SPECIES_RANK_ORDER = "species_rank_order";

    /** ARODES_INT_NUM */
    @DatabaseField(columnName = ARODES_INT_NUM)
    private Integer arodesIntNum;

    /** STOREY_CD */
    @DatabaseField(columnName = STOREY_CD)
    private String storeyCd;

    /** SPECIES_CD */
    @DatabaseField(columnName = SPECIES_CD)
    private String speciesCd;

    /** PART_CD */
    @DatabaseField(columnName = PART_CD)
    private String part;

    /** SPECIES_AGE */
    @DatabaseField(columnName = SPECIES_AGE)
    private Integer speciesAge;

    /** BHD */
    @DatabaseField(columnName = BHD)
    private Integer bhd;

    /** HEIGHT */
    @DatabaseField(columnName = HEIGHT)
    private Float height;

    /** SITE_CLASS_CD */
    @DatabaseField(columnName = SITE_CLASS_CD)
    private String siteClassCd;

    /** TECHN_QUALITY_CD */
    @DatabaseField(columnName = TECHN_QUALITY_CD)
    private String technQualityCd;

    /** VOLUME */
    @DatabaseField(columnName = VOLUME)
    private Float volume;

    /** SPECIES_RANK_ORDER */
    @DatabaseField(columnName = SPECIES_RANK_ORDER)
    private Integer speciesRankOrder;

    public Integer getArodesIntNum() {
        return arodesIntNum;
    }

    public void setArodesIntNum(Integer arodesIntNum) {
        this.arodesIntNum = arodesIntNum;
    }

    public String getStoreyCd() {
        return storeyCd;
    }

    public void setStoreyCd(String storeyCd) {
        this.storeyCd = storeyCd;
    }

    public String getSpeciesCd() {
        return speciesCd;
    }

    public void setSpeciesCd(String speciesCd) {
        this.speciesCd = speciesCd;
    }

    /**
     * The part_cd column is held in a field named part, so its accessors drop the Cd suffix that
     * the other code columns keep.
     */
    public String getPart() {
        return part;
    }

    public void setPart(String part) {
        this.part = part;
    }

    public Integer getSpeciesAge() {
        return speciesAge;
    }

    public void setSpeciesAge(Integer speciesAge) {
        this.speciesAge = speciesAge;
    }

    public Integer getBhd() {
        return bhd;
    }

    public void setBhd(Integer bhd) {
        this.bhd = bhd;
    }

    public Float getHeight() {
        return height;
    }

    public void setHeight(Float height) {
        this.height = height;
    }

    public String getSiteClassCd() {
        return siteClassCd;
    }

    public void setSiteClassCd(String siteClassCd) {
        this.siteClassCd = siteClassCd;
    }

    public String getTechnQualityCd() {
        return technQualityCd;
    }

    public void setTechnQualityCd(String technQualityCd) {
        this.technQualityCd = technQualityCd;
    }

    public Float getVolume() {
        return volume;
    }

    public void setVolume(Float volume) {
        this.volume = volume;
    }

    /**
     * Returns the stored rank order as is; nothing in this class sorts species by it, so callers
     * needing that order sort the list or order their query by SPECIES_RANK_ORDER.
     */
    public Integer getSpeciesRankOrder() {
        return speciesRankOrder;
    }

    public void setSpeciesRankOrder(Integer speciesRankOrder) {
        this.speciesRankOrder = speciesRankOrder;
    }
}
