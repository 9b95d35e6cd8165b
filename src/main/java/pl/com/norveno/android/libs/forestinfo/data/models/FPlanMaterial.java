/*
 * Holds one row of f_plan_material mapped by ORMLite, with no field marked as the id. It also
 * carries fields that are not persisted: the info values and three "Done" figures. These stay null
 * until their setters are called. getPow and getPowDone format an info value next to the ratio of
 * an amount to it, for the planned and done figures respectively. Each returns null when either
 * input is missing.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import android.annotation.SuppressLint;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FPlanMaterial.TABLE_NAME)
public class FPlanMaterial {
    public static final String TABLE_NAME = "f_plan_material";
    public static final String INT_NUM = "int_num";
    public static final String PLAN_POS = "plan_pos";
    public static final String CS_PLAN_GRP_CD = "cs_plan_grp_cd";
    public static final String UNIT_CD = "unit_cd";
    public static final String MAT_AMNT = "mat_amnt";
    public static final String ACTUAL_QTY_FL = "actual_qty_fl";
    public static final String UNIT_PRICE = "unit_price";
    public static final String COST_AMNT = "cost_amnt";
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

    private Float powInfo;
    private Integer swiadInfo;
    private String wiezbaInfo;

    /**
     * Done counterparts of matAmnt, costAmnt and powInfo; getPowDone reads matAmntDone and
     * powInfoDone.
     */
    private Float matAmntDone;
    private Float costAmntDone;
    private Float powInfoDone;

    public Float getCostAmnt() {
        return costAmnt;
    }

    public void setCostAmnt(Float costAmnt) {
        this.costAmnt = costAmnt;
    }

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

    public Float getPowInfo() {
        return powInfo;
    }

    public void setPowInfo(Float powInfo) {
        this.powInfo = powInfo;
    }

    public Integer getSwiadInfo() {
        return swiadInfo;
    }

    public void setSwiadInfo(Integer swiadInfo) {
        this.swiadInfo = swiadInfo;
    }

    public String getWiezbaInfo() {
        return wiezbaInfo;
    }

    public void setWiezbaInfo(String wiezbaInfo) {
        this.wiezbaInfo = wiezbaInfo;
    }

    public Float getMatAmntDone() {
        return matAmntDone;
    }

    public void setMatAmntDone(Float matAmntDone) {
        this.matAmntDone = matAmntDone;
    }

    public Float getCostAmntDone() {
        return costAmntDone;
    }

    public void setCostAmntDone(Float costAmntDone) {
        this.costAmntDone = costAmntDone;
    }

    public Float getPowInfoDone() {
        return powInfoDone;
    }

    public void setPowInfoDone(Float powInfoDone) {
        this.powInfoDone = powInfoDone;
    }

    /**
     * The lint warning is suppressed, but %.2f still follows the device's default locale, so the
     * ratio may print as "1,50" rather than "1.50". The %s value uses Float.toString and always
     * has a dot.
     */
    @SuppressLint("DefaultLocale")
    public String getPow() {
        // Both values must be present, otherwise null is returned rather than a partial string.
        // Example: powInfo 2.0 and matAmnt 3.0 give "2.0 (1.50)".
        if (powInfo != null && matAmnt != null) {
            // Float division does not throw on zero: a powInfo of 0 gives "Infinity", or "NaN"
            // when matAmnt is also 0, inside the parentheses.
            return String.format("%s (%.2f)", powInfo, matAmnt / powInfo);
        } else {
            return null;
        }
    }

    @SuppressLint("DefaultLocale")
    public String getPowDone() {
        // Same rule as getPow, applied to the done figures; either one being null yields null.
        if (powInfoDone != null && matAmntDone != null) {
            return String.format("%s (%.2f)", powInfoDone, matAmntDone / powInfoDone);
        } else {
            return null;
        }
    }
}
