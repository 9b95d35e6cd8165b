/*
 * Holds one row of the f_subarea table, keyed by arodes_int_num, together with related lists and
 * display values that are not stored in that table. ORMLite fills only the annotated fields; the
 * FArodCategory, FArodStandPec, FArodGoal and FArodProtSite lists, the forest address and the
 * selection id stay at their defaults until other code sets them. Because arodID carries id =
 * true, ORMLite's id-based DAO calls such as queryForId work on this class with the arod number as
 * key, so that number must be unique per row. All accessors are plain reads and writes.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.List;

/**
 * Description of a subarea (arod). Maps the f_subarea table through ORMLite.
 */
@DatabaseTable(tableName = FSubarea.TABLE_NAME)
public class FSubarea {
    public static final String TABLE_NAME = "f_subarea";
    /**
     * Stored in the arodID field, which is the ORMLite id, so this column is the key for id
     * lookups, updates and deletes.
     */
    public static final String ARODES_INT_NUM = "arodes_int_num";
    public static final String AREA_TYPE_CD = "area_type_cd";
    public static final String STAND_STRUCT_CD = "stand_struct_cd";
    public static final String SILVICULTURE_CD = "silviculture_cd";
    public static final String SUB_AREA = "sub_area";
    public static final String SITE_TYPE_CD = "site_type_cd";
    public static final String MOISTURE_CD = "moisture_cd";
    public static final String DEGRADATION_CD = "degradation_cd";
    public static final String VEG_COVER_CD = "veg_cover_cd";
    public static final String SOIL_SUBTYPE_CD = "soil_subtype_cd";
    public static final String SOIL_KIND_CD = "soil_kind_cd";
    public static final String ROTATION_AGE = "rotation_age";

    /** ARODES_INT_NUM */
    @DatabaseField(id = true, columnName = ARODES_INT_NUM)
    private Integer arodID;

    /** AREA_TYPE_CD */
    @DatabaseField(columnName = AREA_TYPE_CD)
    private String areaTypeCd;

    /** STAND_STRUCT_CD */
    @DatabaseField(columnName = STAND_STRUCT_CD)
    private String standStructCd;

    /** SILVICULTURE_CD */
    @DatabaseField(columnName = SILVICULTURE_CD)
    private String silvicultureCd;

    /** SUB_AREA */
    @DatabaseField(columnName = SUB_AREA)
    private Float subArea;

    /** SITE_TYPE_CD */
    @DatabaseField(columnName = SITE_TYPE_CD)
    private String siteTypeCd;

    /** MOISTURE_CD */
    @DatabaseField(columnName = MOISTURE_CD)
    private String moistureCd;

    /** DEGRADATION_CD */
    @DatabaseField(columnName = DEGRADATION_CD)
    private String degradationCd;

    /** VEG_COVER_CD */
    @DatabaseField(columnName = VEG_COVER_CD)
    private String vegCoverCd;

    /** SOIL_SUBTYPE_CD */
    @DatabaseField(columnName = SOIL_SUBTYPE_CD)
    private String soilSubtypeCd;

    /** SOIL_KIND_CD */
    @DatabaseField(columnName = SOIL_KIND_CD)
    private String soilKindCd;

    /** ROTATION_AGE */
    @DatabaseField(columnName = ROTATION_AGE)
    private Integer rotationAge;

    /**
     * Not annotated, so ORMLite never reads or writes it; it stays null until set, and the getter
     * hands back the same list object, so changes a caller makes to it show in this instance.
     */
    private List<FArodCategory> arodCategories;

    private List<FArodStandPec> arodStandPecs;

    private List<FArodGoal> arodGoals;

    /**
     * Like the other lists: ignored by ORMLite and returned without copying.
     */
    private List<FArodProtSite> arodProtSite;

    /**
     * Not a column of f_subarea; filled by whoever builds the object, null otherwise.
     */
    private String addressForest;

    /**
     * Primitive and unmapped, so it reads 0 until setSelectionID is called, and an unset value
     * cannot be told apart from a set value of 0.
     */
    private int selectionID;

    public Integer getArodID() {
        return arodID;
    }

    public void setArodID(Integer arodID) {
        this.arodID = arodID;
    }

    public String getAreaTypeCd() {
        return areaTypeCd;
    }

    public void setAreaTypeCd(String areaTypeCd) {
        this.areaTypeCd = areaTypeCd;
    }

    public String getStandStructCd() {
        return standStructCd;
    }

    public void setStandStructCd(String standStructCd) {
        this.standStructCd = standStructCd;
    }

    public String getSilvicultureCd() {
        return silvicultureCd;
    }

    public void setSilvicultureCd(String silvicultureCd) {
        this.silvicultureCd = silvicultureCd;
    }

    /**
     * Float wrapper, so a NULL sub_area gives null here; unboxing it in arithmetic would throw
     * NullPointerException.
     */
    public Float getSubArea() {
        return subArea;
    }

    public void setSubArea(Float subArea) {
        this.subArea = subArea;
    }

    public String getSiteTypeCd() {
        return siteTypeCd;
    }

    public void setSiteTypeCd(String siteTypeCd) {
        this.siteTypeCd = siteTypeCd;
    }

    public String getMoistureCd() {
        return moistureCd;
    }

    public void setMoistureCd(String moistureCd) {
        this.moistureCd = moistureCd;
    }

    public String getDegradationCd() {
        return degradationCd;
    }

    public void setDegradationCd(String degradationCd) {
        this.degradationCd = degradationCd;
    }

    public String getVegCoverCd() {
        return vegCoverCd;
    }

    public void setVegCoverCd(String vegCoverCd) {
        this.vegCoverCd = vegCoverCd;
    }

    public String getSoilSubtypeCd() {
        return soilSubtypeCd;
    }

    public void setSoilSubtypeCd(String soilSubtypeCd) {
        this.soilSubtypeCd = soilSubtypeCd;
    }

    public String getSoilKindCd() {
        return soilKindCd;
    }

    public void setSoilKindCd(String soilKindCd) {
        this.soilKindCd = soilKindCd;
    }

    public Integer getRotationAge() {
        return rotationAge;
    }

    public void setRotationAge(Integer rotationAge) {
        this.rotationAge = rotationAge;
    }

    /**
     * Returns null when no list has been assigned, not an empty list.
     */
    public List<FArodCategory> getArodCategories() {
        return arodCategories;
    }

    public void setArodCategories(List<FArodCategory> arodCategories) {
        this.arodCategories = arodCategories;
    }

    public List<FArodStandPec> getArodStandPecs() {
        return arodStandPecs;
    }

    public void setArodStandPecs(List<FArodStandPec> arodStandPecs) {
        this.arodStandPecs = arodStandPecs;
    }

    public List<FArodGoal> getArodGoals() {
        return arodGoals;
    }

    public void setArodGoals(List<FArodGoal> arodGoals) {
        this.arodGoals = arodGoals;
    }

    public List<FArodProtSite> getArodProtSite() {
        return arodProtSite;
    }

    public void setArodProtSite(List<FArodProtSite> arodProtSite) {
        this.arodProtSite = arodProtSite;
    }

    public String getAddressForest() {
        return addressForest;
    }

    public void setAddressForest(String addressForest) {
        this.addressForest = addressForest;
    }

    public int getSelectionID() {
        return selectionID;
    }

    public void setSelectionID(int selectionID) {
        this.selectionID = selectionID;
    }
}
