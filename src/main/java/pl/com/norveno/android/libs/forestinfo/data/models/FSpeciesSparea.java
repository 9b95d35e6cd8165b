/*
 * Holds one species row of a special area: arodes_int_num, arod_sparea_order, the species code,
 * its age and its rank order. All five are ORMLite columns with plain accessors. The integer
 * fields are boxed, so NULL columns read as null.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A species of a special area. Maps the f_species_sparea table through ORMLite.
 */
@DatabaseTable(tableName = FSpeciesSparea.TABLE_NAME)
public class FSpeciesSparea {
    public static final String TABLE_NAME = "f_species_sparea";
    /**
     * Neither arodes_int_num nor arod_sparea_order is marked as id, so ORMLite treats no column as
     * a key and id-based DAO calls do not apply.
     */
    public static final String ARODES_INT_NUM = "arodes_int_num";
    public static final String AROD_SPAREA_ORDER = "arod_sparea_order";
    public static final String SPECIES_CD = "species_cd";
    public static final String SP_AGE = "sp_age";
    public static final String SP_RANK_ORDER = "sp_rank_order";

    /** ARODES_INT_NUM */
    @DatabaseField(columnName = ARODES_INT_NUM)
    private Integer arodesIntNum;

    /** AROD_SPAREA_ORDER */
    @DatabaseField(columnName = AROD_SPAREA_ORDER)
    private Integer arodSpareaOrder;

    /** SPECIES_CD */
    @DatabaseField(columnName = SPECIES_CD)
    private String speciesCd;

    /** SP_AGE */
    @DatabaseField(columnName = SP_AGE)
    private Integer spAge;

    /** SP_RANK_ORDER */
    @DatabaseField(columnName = SP_RANK_ORDER)
    private Integer spRankOrder;

    public Integer getArodesIntNum() {
        return arodesIntNum;
    }

    public void setArodesIntNum(Integer arodesIntNum) {
        this.arodesIntNum = arodesIntNum;
    }

    public Integer getArodSpareaOrder() {
        return arodSpareaOrder;
    }

    public void setArodSpareaOrder(Integer arodSpareaOrder) {
        this.arodSpareaOrder = arodSpareaOrder;
    }

    public String getSpeciesCd() {
        return speciesCd;
    }

    public void setSpeciesCd(String speciesCd) {
        this.speciesCd = speciesCd;
    }

    public Integer getSpAge() {
        return spAge;
    }

    public void setSpAge(Integer spAge) {
        this.spAge = spAge;
    }

    /**
     * Returns the rank order as stored, with no sorting done here. A null rank must be handled
     * before unboxing to avoid NullPointerException.
     */
    public Integer getSpRankOrder() {
        return spRankOrder;
    }

    public void setSpRankOrder(Integer spRankOrder) {
        this.spRankOrder = spRankOrder;
    }
}
