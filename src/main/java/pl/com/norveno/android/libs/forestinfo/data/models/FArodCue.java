/*
 * Bean for one f_arod_cue row; ORMLite fills its eight annotated fields from the columns named by
 * the constants. There are only plain accessors, so none of the ordering by rank, lookup of the
 * codes or checking of values happens in this class.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A management cue (guideline) of an arod. Maps the f_arod_cue table through ORMLite.
 */
@DatabaseTable(tableName = FArodCue.TABLE_NAME)
public class FArodCue {
    /**
     * Each constant is both the annotation column name and a name queries can use; changing a
     * value remaps the field.
     */
    public static final String TABLE_NAME = "f_arod_cue";
    public static final String ARODES_INT_NUM = "arodes_int_num";
    public static final String CUE_RANK_ORDER = "cue_rank_order";
    public static final String SITE_NR = "site_nr";
    public static final String MEASURE_CD = "measure_cd";
    public static final String URGENCY = "urgency";
    public static final String CUTTING_NR = "cutting_nr";
    public static final String CUTTING_AREA = "cutting_area";
    public static final String LARGE_TIMBER_PERC = "large_timber_perc";

    /** ARODES_INT_NUM */
    @DatabaseField(columnName = ARODES_INT_NUM)
    private Integer arodesIntNum;

    /** CUE_RANK_ORDER */
    @DatabaseField(columnName = CUE_RANK_ORDER)
    private Integer cueRankOrder;

    /** SITE_NR */
    @DatabaseField(columnName = SITE_NR)
    private Integer siteNr;

    /** MEASURE_CD */
    @DatabaseField(columnName = MEASURE_CD)
    private String measureCd;

    /** URGENCY */
    @DatabaseField(columnName = URGENCY)
    private String urgency;

    /** CUTTING_NR */
    @DatabaseField(columnName = CUTTING_NR)
    private Integer cuttingNr;

    /** CUTTING_AREA */
    @DatabaseField(columnName = CUTTING_AREA)
    private Float cuttingArea;

    /** LARGE_TIMBER_PERC */
    @DatabaseField(columnName = LARGE_TIMBER_PERC)
    private Integer largeTimberPerc;

    public Integer getArodesIntNum() {
        return arodesIntNum;
    }

    public void setArodesIntNum(Integer arodesIntNum) {
        this.arodesIntNum = arodesIntNum;
    }

    /**
     * Null when the column is NULL; the class applies no order, so callers that need cues in rank
     * order must sort by this value or query ordered by cue_rank_order.
     */
    public Integer getCueRankOrder() {
        return cueRankOrder;
    }

    public void setCueRankOrder(Integer cueRankOrder) {
        this.cueRankOrder = cueRankOrder;
    }

    public Integer getSiteNr() {
        return siteNr;
    }

    public void setSiteNr(Integer siteNr) {
        this.siteNr = siteNr;
    }

    public String getMeasureCd() {
        return measureCd;
    }

    public void setMeasureCd(String measureCd) {
        this.measureCd = measureCd;
    }

    /**
     * Kept as raw text; this class does not map or check its values.
     */
    public String getUrgency() {
        return urgency;
    }

    public void setUrgency(String urgency) {
        this.urgency = urgency;
    }

    public Integer getCuttingNr() {
        return cuttingNr;
    }

    public void setCuttingNr(Integer cuttingNr) {
        this.cuttingNr = cuttingNr;
    }

    /**
     * Float wrapper: a NULL area reads as null, and the value carries about seven significant
     * digits.
     */
    public Float getCuttingArea() {
        return cuttingArea;
    }

    public void setCuttingArea(Float cuttingArea) {
        this.cuttingArea = cuttingArea;
    }

    /**
     * The setter accepts any Integer or null without checking its range.
     */
    public Integer getLargeTimberPerc() {
        return largeTimberPerc;
    }

    public void setLargeTimberPerc(Integer largeTimberPerc) {
        this.largeTimberPerc = largeTimberPerc;
    }
}
