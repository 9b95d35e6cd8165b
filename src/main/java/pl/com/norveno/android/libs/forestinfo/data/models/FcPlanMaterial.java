/*
 * Maps one row of fc_plan_material, a material line of a plan position with group and unit codes,
 * an amount, a unit price, a cost and three flags. All fields are ORMLite columns in wrapper
 * types, none marked as id, and the accessors pass values through without checks. Here int_num is
 * declared before plan_pos, which changes only field order and not the mapping, since each field
 * names its own column.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A material of a plan project position. Maps the fc_plan_material table through ORMLite.
 */
@DatabaseTable(tableName = FcPlanMaterial.TABLE_NAME)
public class FcPlanMaterial {
    public static final String TABLE_NAME = "fc_plan_material";
    public static final String INT_NUM = "int_num";
    /**
     * plan_pos is a Long as in the other fc_plan tables, so one position value selects its
     * materials, goals and activities alike.
     */
    public static final String PLAN_POS = "plan_pos";
    public static final String CS_PLAN_GRP_CD = "cs_plan_grp_cd";
    public static final String UNIT_CD = "unit_cd";
    /**
     * mat_amnt, unit_price and cost_amnt are stored separately; this class never multiplies amount
     * by price, so cost_amnt is whatever the row stores.
     */
    public static final String MAT_AMNT = "mat_amnt";
    public static final String ACTUAL_QTY_FL = "actual_qty_fl";
    public static final String UNIT_PRICE = "unit_price";
    public static final String COST_AMNT = "cost_amnt";
    /**
     * The three _fl columns are Strings kept exactly as stored, so any test on them compares text.
     */
    public static final String MAT_KIND_FL = "mat_kind_fl";
    public static final String TAG_ACT_FL = "tag_act_fl";

    /** INT_NUM */
    @DatabaseField(columnName = INT_NUM)
    private Long intNum;

    /** PLAN_POS */
    @DatabaseField(columnName = PLAN_POS)
    private Long planPos;

    /** CS_PLAN_GRP_CD */
    @DatabaseField(columnName = CS_PLAN_GRP_CD)
    private String csPlanGrpCd;

    /** UNIT_CD */
    @DatabaseField(columnName = UNIT_CD)
    private String unitCd;

    /** MAT_AMNT */
    @DatabaseField(columnName = MAT_AMNT)
    private Float matAmnt;

    /** ACTUAL_QTY_FL */
    @DatabaseField(columnName = ACTUAL_QTY_FL)
    private String actualQtyFl;

    /** UNIT_PRICE */
    @DatabaseField(columnName = UNIT_PRICE)
    private Float unitPrice;

    /** COST_AMNT */
    @DatabaseField(columnName = COST_AMNT)
    private Float costAmnt;

    /** MAT_KIND_FL */
    @DatabaseField(columnName = MAT_KIND_FL)
    private String matKindFl;

    /** TAG_ACT_FL */
    @DatabaseField(columnName = TAG_ACT_FL)
    private String tagActFl;

    /**
     * Returns null for a NULL int_num, so callers that sort or compare by it must handle null.
     */
    public Long getIntNum() {
        return intNum;
    }

    public void setIntNum(Long intNum) {
        this.intNum = intNum;
    }

    public Long getPlanPos() {
        return planPos;
    }

    public void setPlanPos(Long planPos) {
        this.planPos = planPos;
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

    public Float getMatAmnt() {
        return matAmnt;
    }

    public void setMatAmnt(Float matAmnt) {
        this.matAmnt = matAmnt;
    }

    public String getActualQtyFl() {
        return actualQtyFl;
    }

    public void setActualQtyFl(String actualQtyFl) {
        this.actualQtyFl = actualQtyFl;
    }

    public Float getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Float unitPrice) {
        this.unitPrice = unitPrice;
    }

    public Float getCostAmnt() {
        return costAmnt;
    }

    public void setCostAmnt(Float costAmnt) {
        this.costAmnt = costAmnt;
    }

    public String getMatKindFl() {
        return matKindFl;
    }

    public void setMatKindFl(String matKindFl) {
        this.matKindFl = matKindFl;
    }

    public String getTagActFl() {
        return tagActFl;
    }

    public void setTagActFl(String tagActFl) {
        this.tagActFl = tagActFl;
    }
}
