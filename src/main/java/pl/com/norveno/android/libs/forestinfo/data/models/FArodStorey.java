/*
 * Bean for one f_arod_storey row, with seven annotated fields that ORMLite maps to the columns
 * named by the constants. A row holds an arod number, three string codes, a numeric quality code,
 * a density index and a rank order. The accessors only store and return values; there is no
 * validation or derivation.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A storey of an arod. Maps the f_arod_storey table through ORMLite.
 */
@DatabaseTable(tableName = FArodStorey.TABLE_NAME)
public class FArodStorey {
    /**
     * Each constant is both the annotation column name and a name for queries; changing a value
     * remaps the field.
     */
    public static final String TABLE_NAME = "f_arod_storey";
    public static final String ARODES_INT_NUM = "arodes_int_num";
    public static final String STOREY_CD = "storey_cd";
    public static final String MIXTURE_CD = "mixture_cd";
    public static final String DENSITY_CD = "density_cd";
    public static final String SILV_QUALITY_CD = "silv_quality_cd";
    public static final String STANDDENSITY_INDEX = "standdensity_index";
    public static final String STOREY_RANK_ORDER = "storey_rank_order";

    /** ARODES_INT_NUM */
    @DatabaseField(columnName = ARODES_INT_NUM)
    private Integer arodesIntNum;

    /** STOREY_CD */
    @DatabaseField(columnName = STOREY_CD)
    private String storeyCd;

    /** MIXTURE_CD */
    @DatabaseField(columnName = MIXTURE_CD)
    private String mixtureCd;

    /** DENSITY_CD */
    @DatabaseField(columnName = DENSITY_CD)
    private String densityCd;

    /** SILV_QUALITY_CD */
    @DatabaseField(columnName = SILV_QUALITY_CD)
    private Integer silvQualityCd;

    /** STANDDENSITY_INDEX */
    @DatabaseField(columnName = STANDDENSITY_INDEX)
    private Float standdensityIndex;

    /** STOREY_RANK_ORDER */
    @DatabaseField(columnName = STOREY_RANK_ORDER)
    private Integer storeyRankOrder;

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

    public String getMixtureCd() {
        return mixtureCd;
    }

    public void setMixtureCd(String mixtureCd) {
        this.mixtureCd = mixtureCd;
    }

    public String getDensityCd() {
        return densityCd;
    }

    public void setDensityCd(String densityCd) {
        this.densityCd = densityCd;
    }

    /**
     * silvQualityCd is an Integer while the other codes are Strings, so it compares numerically
     * and reads null, not 0, for a NULL column.
     */
    public Integer getSilvQualityCd() {
        return silvQualityCd;
    }

    public void setSilvQualityCd(Integer silvQualityCd) {
        this.silvQualityCd = silvQualityCd;
    }

    /**
     * Float index; it is null on a NULL column and carries about seven significant digits.
     */
    public Float getStanddensityIndex() {
        return standdensityIndex;
    }

    public void setStanddensityIndex(Float standdensityIndex) {
        this.standdensityIndex = standdensityIndex;
    }

    /**
     * This class applies no ordering; callers wanting storeys in rank order must sort by this
     * value or query ordered by storey_rank_order.
     */
    public Integer getStoreyRankOrder() {
        return storeyRankOrder;
    }

    public void setStoreyRankOrder(Integer storeyRankOrder) {
        this.storeyRankOrder = storeyRankOrder;
    }
}
