/*
 * Maps one row of fc_plan_goal, a goal line of a plan position with group and unit codes, a tag
 * flag, a quantity, a cost and detail text. Every field is an ORMLite column held in a wrapper
 * type, so NULLs read back as null, and none is the id, so rows are reached by querying plan_pos
 * and int_num rather than by id.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A product (goal) of a plan project position. Maps the fc_plan_goal table through ORMLite.
 */
@DatabaseTable(tableName = FcPlanGoal.TABLE_NAME)
public class FcPlanGoal {
    public static final String TABLE_NAME = "fc_plan_goal";
    /**
     * Same plan_pos column name and Long type as the other fc_plan tables, which lets queries
     * filter all of them by one position value.
     */
    public static final String PLAN_POS = "plan_pos";
    public static final String INT_NUM = "int_num";
    public static final String CS_PLAN_GRP_CD = "cs_plan_grp_cd";
    public static final String UNIT_CD = "unit_cd";
    public static final String TAG_ACT_FL = "tag_act_fl";
    /**
     * mat_qty and cost_amnt are independent Float columns; no total or unit cost is computed from
     * them in this class.
     */
    public static final String MAT_QTY = "mat_qty";
    public static final String COST_AMNT = "cost_amnt";
    /**
     * Free text read and written unchanged; null when the column is NULL.
     */
    public static final String DETAIL_INFO = "detail_info";

    /** PLAN_POS */
    @DatabaseField(columnName = PLAN_POS)
    private Long planPos;

    /** INT_NUM */
    @DatabaseField(columnName = INT_NUM)
    private Long intNum;

    /** CS_PLAN_GRP_CD */
    @DatabaseField(columnName = CS_PLAN_GRP_CD)
    private String csPlanGrpCd;

    /** UNIT_CD */
    @DatabaseField(columnName = UNIT_CD)
    private String unitCd;

    /** TAG_ACT_FL */
    @DatabaseField(columnName = TAG_ACT_FL)
    private String tagActFl;

    /** MAT_QTY */
    @DatabaseField(columnName = MAT_QTY)
    private Float matQty;

    /** COST_AMNT */
    @DatabaseField(columnName = COST_AMNT)
    private Float costAmnt;

    /** DETAIL_INFO */
    @DatabaseField(columnName = DETAIL_INFO)
    private String detailInfo;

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

    public String getCsPlanGrpCd() {
        return csPlanGrpCd;
    }

    public void setCsPlanGrpCd(String csPlanGrpCd) {
        this.csPlanGrpCd = csPlanGrpCd;
    }

    public String getUnitCd() {
        return unitCd;
    }

    public void setUnitCd(String unitCd) {
        this.unitCd = unitCd;
    }

    public String getTagActFl() {
        return tagActFl;
    }

    public void setTagActFl(String tagActFl) {
        this.tagActFl = tagActFl;
    }

    public Float getMatQty() {
        return matQty;
    }

    public void setMatQty(Float matQty) {
        this.matQty = matQty;
    }

    public Float getCostAmnt() {
        return costAmnt;
    }

    public void setCostAmnt(Float costAmnt) {
        this.costAmnt = costAmnt;
    }

    public String getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(String detailInfo) {
        this.detailInfo = detailInfo;
    }
}
