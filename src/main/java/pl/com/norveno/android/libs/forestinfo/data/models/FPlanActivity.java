/*
 * Holds one activity row of a plan position: activity and unit codes, two flag columns, an amount,
 * a cost, a diff code and an exp factor percentage, all persisted by ORMLite. Next to these it
 * carries six unannotated fields, planInfo and five Done values, that live only in memory. Loading
 * a row leaves them null and saving ignores them, so anything that fills them must do so after the
 * row is read. No field is marked as id, and several rows may share one plan_pos.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An activity of a plan position, planned (tag_act_fl R) or done (M). Maps the f_plan_activity table through ORMLite.
 */
@DatabaseTable(tableName = FPlanActivity.TABLE_NAME)
public class FPlanActivity {
    public static final String TABLE_NAME = "f_plan_activity";
    public static final String PLAN_POS = "plan_pos";
    /**
     * int_num is not flagged as id, so ORMLite's queryForId, and its update and delete by id, do
     * not work on this table.
     */
    public static final String INT_NUM = "int_num";
    public static final String ACTIVITY_CD = "activity_cd";
    public static final String UNIT_CD = "unit_cd";
    public static final String RELEVANT_ACT_FL = "relevant_act_fl";
    /**
     * The flag is held as the raw column string. Comparisons against it are case-sensitive String
     * tests, so "r" and "R" differ.
     */
    public static final String TAG_ACT_FL = "tag_act_fl";
    public static final String ACT_AMNT = "act_amnt";
    public static final String COST_AMNT = "cost_amnt";
    public static final String DIFF_CD = "diff_cd";
    public static final String EXP_FACTOR_PERC = "exp_factor_perc";

    /** PLAN_POS */
    @DatabaseField(columnName = PLAN_POS)
    private Long planPos;

    /** INT_NUM */
    @DatabaseField(columnName = INT_NUM)
    private Long intNum;

    /** ACTIVITY_CD */
    @DatabaseField(columnName = ACTIVITY_CD)
    private String activityCd;

    /** UNIT_CD */
    @DatabaseField(columnName = UNIT_CD)
    private String unitCd;

    /** RELEVANT_ACT_FL */
    @DatabaseField(columnName = RELEVANT_ACT_FL)
    private String relevantActFl;

    /** TAG_ACT_FL */
    @DatabaseField(columnName = TAG_ACT_FL)
    private String tagActFl;

    /** ACT_AMNT */
    @DatabaseField(columnName = ACT_AMNT)
    private Float actAmnt;

    /** COST_AMNT */
    @DatabaseField(columnName = COST_AMNT)
    private Float costAmnt;

    /** DIFF_CD */
    @DatabaseField(columnName = DIFF_CD)
    private String diffCd;

    /** EXP_FACTOR_PERC */
    @DatabaseField(columnName = EXP_FACTOR_PERC)
    private Float expFactorPerc;

    /**
     * Unannotated, so ORMLite never loads or saves it. It reads null on each loaded row until
     * setPlanInfo is called.
     */
    private Float planInfo;

    /**
     * The Done fields match actAmnt, costAmnt, diffCd, expFactorPerc and planInfo in name and
     * type, but they are in memory only. Writing them changes nothing in f_plan_activity, and
     * saving the object writes only the annotated fields.
     */
    private Float actAmntDone;

    private Float costAmntDone;

    private String diffCdDone;

    private Float expFactorPercDone;

    private Float planInfoDone;

    public Long getPlanPos() {
        return planPos;
    }

    public void setPlanPos(Long planPos) {
        this.planPos = planPos;
    }

    public Long getIntNum() {
        return intNum;
    }

    public void setIntNum(Long intNum) {
        this.intNum = intNum;
    }

    public String getActivityCd() {
        return activityCd;
    }

    public void setActivityCd(String activityCd) {
        this.activityCd = activityCd;
    }

    public String getUnitCd() {
        return unitCd;
    }

    public void setUnitCd(String unitCd) {
        this.unitCd = unitCd;
    }

    public String getRelevantActFl() {
        return relevantActFl;
    }

    public void setRelevantActFl(String relevantActFl) {
        this.relevantActFl = relevantActFl;
    }

    public String getTagActFl() {
        return tagActFl;
    }

    public void setTagActFl(String tagActFl) {
        this.tagActFl = tagActFl;
    }

    /**
     * Boxed, so it returns null for a NULL column. Arithmetic on it needs a null check first to
     * avoid NullPointerException on unboxing.
     */
    public Float getActAmnt() {
        return actAmnt;
    }

    public void setActAmnt(Float actAmnt) {
        this.actAmnt = actAmnt;
    }

    public Float getCostAmnt() {
        return costAmnt;
    }

    public void setCostAmnt(Float costAmnt) {
        this.costAmnt = costAmnt;
    }

    public String getDiffCd() {
        return diffCd;
    }

    public void setDiffCd(String diffCd) {
        this.diffCd = diffCd;
    }

    public Float getExpFactorPerc() {
        return expFactorPerc;
    }

    /**
     * Stored as given, with no check on the value's range.
     */
    public void setExpFactorPerc(Float expFactorPerc) {
        this.expFactorPerc = expFactorPerc;
    }

    public Float getPlanInfo() {
        return planInfo;
    }

    public void setPlanInfo(Float planInfo) {
        this.planInfo = planInfo;
    }

    public Float getActAmntDone() {
        return actAmntDone;
    }

    public void setActAmntDone(Float actAmntDone) {
        this.actAmntDone = actAmntDone;
    }

    public Float getCostAmntDone() {
        return costAmntDone;
    }

    public void setCostAmntDone(Float costAmntDone) {
        this.costAmntDone = costAmntDone;
    }

    public String getDiffCdDone() {
        return diffCdDone;
    }

    public void setDiffCdDone(String diffCdDone) {
        this.diffCdDone = diffCdDone;
    }

    public Float getExpFactorPercDone() {
        return expFactorPercDone;
    }

    public void setExpFactorPercDone(Float expFactorPercDone) {
        this.expFactorPercDone = expFactorPercDone;
    }

    public Float getPlanInfoDone() {
        return planInfoDone;
    }

    public void setPlanInfoDone(Float planInfoDone) {
        this.planInfoDone = planInfoDone;
    }
}
