/*
 * Maps one row of rn_zest_poz_odb, a position of a compilation linked by nr_zst, with an activity
 * code, two quantities each with its own unit code, an st_trudnosci value, a remark and a
 * percentage factor. All fields are ORMLite columns in wrapper types, so NULLs read as null, none
 * is marked as id, and the accessors copy values without conversion.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A position of a compilation. Maps the rn_zest_poz_odb table through ORMLite.
 */
@DatabaseTable(tableName = RnZestPozOdb.TABLE_NAME)
public class RnZestPozOdb {
    public static final String TABLE_NAME = "rn_zest_poz_odb";
    /**
     * nr_zst has the same column name and Long type as in rn_zest_odb, so the positions of one
     * compilation are found by querying this column with that compilation's number.
     */
    public static final String NR_ZST = "nr_zst";
    /**
     * plan_pos is mapped as Integer in this class, so getPlanPos returns an Integer, not a Long.
     */
    public static final String PLAN_POS = "plan_pos";
    public static final String ACTIVITY_CD = "activity_cd";
    /**
     * ilosc_place and ilosc_plan are separate Float columns with separate unit codes; this class
     * does no unit conversion between them.
     */
    public static final String ILOSC_PLACE = "ilosc_place";
    public static final String ILOSC_PLAN = "ilosc_plan";
    public static final String PLACE_UNIT_CD = "place_unit_cd";
    public static final String PLAN_UNIT_CD = "plan_unit_cd";
    /**
     * Integer wrapper, null when the column is NULL.
     */
    public static final String ST_TRUDNOSCI = "st_trudnosci";
    /**
     * Free-text column returned as stored.
     */
    public static final String UWAGA = "uwaga";
    /**
     * Returned exactly as read; no scaling is applied here.
     */
    public static final String EXP_FACTOR_PERC = "exp_factor_perc";

    /** NR_ZST */
    @DatabaseField(columnName = NR_ZST)
    private Long nrZst;

    /** PLAN_POS */
    @DatabaseField(columnName = PLAN_POS)
    private Integer planPos;

    /** ACTIVITY_CD */
    @DatabaseField(columnName = ACTIVITY_CD)
    private String activityCd;

    /** ILOSC_PLACE */
    @DatabaseField(columnName = ILOSC_PLACE)
    private Float iloscPlace;

    /** ILOSC_PLAN */
    @DatabaseField(columnName = ILOSC_PLAN)
    private Float iloscPlan;

    /** PLACE_UNIT_CD */
    @DatabaseField(columnName = PLACE_UNIT_CD)
    private String placeUnitCd;

    /** PLAN_UNIT_CD */
    @DatabaseField(columnName = PLAN_UNIT_CD)
    private String planUnitCd;

    /** ST_TRUDNOSCI */
    @DatabaseField(columnName = ST_TRUDNOSCI)
    private Integer stTrudnosci;

    /** UWAGA */
    @DatabaseField(columnName = UWAGA)
    private String uwaga;

    /** EXP_FACTOR_PERC */
    @DatabaseField(columnName = EXP_FACTOR_PERC)
    private Float expFactorPerc;

    public Long getNrZst() {
        return nrZst;
    }

    public void setNrZst(Long nrZst) {
        this.nrZst = nrZst;
    }

    public Integer getPlanPos() {
        return planPos;
    }

    public void setPlanPos(Integer planPos) {
        this.planPos = planPos;
    }

    public String getActivityCd() {
        return activityCd;
    }

    public void setActivityCd(String activityCd) {
        this.activityCd = activityCd;
    }

    public Float getIloscPlace() {
        return iloscPlace;
    }

    public void setIloscPlace(Float iloscPlace) {
        this.iloscPlace = iloscPlace;
    }

    public Float getIloscPlan() {
        return iloscPlan;
    }

    public void setIloscPlan(Float iloscPlan) {
        this.iloscPlan = iloscPlan;
    }

    public String getPlaceUnitCd() {
        return placeUnitCd;
    }

    public void setPlaceUnitCd(String placeUnitCd) {
        this.placeUnitCd = placeUnitCd;
    }

    public String getPlanUnitCd() {
        return planUnitCd;
    }

    public void setPlanUnitCd(String planUnitCd) {
        this.planUnitCd = planUnitCd;
    }

    public Integer getStTrudnosci() {
        return stTrudnosci;
    }

    public void setStTrudnosci(Integer stTrudnosci) {
        this.stTrudnosci = stTrudnosci;
    }

    public String getUwaga() {
        return uwaga;
    }

    public void setUwaga(String uwaga) {
        this.uwaga = uwaga;
    }

    public Float getExpFactorPerc() {
        return expFactorPerc;
    }

    public void setExpFactorPerc(Float expFactorPerc) {
        this.expFactorPerc = expFactorPerc;
    }
}
