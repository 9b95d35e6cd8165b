/*
 * Holds one information line of a plan position: a subsystem number, an info type code, a unit
 * code and the info value, all mapped by ORMLite with no added logic. The value is kept as text,
 * so numeric info arrives as a string and must be parsed by whoever reads it.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An information line of a plan position. Maps the f_plan_info table through ORMLite.
 */
@DatabaseTable(tableName = FPlanInfo.TABLE_NAME)
public class FPlanInfo {
    public static final String TABLE_NAME = "f_plan_info";
    public static final String PLAN_POS = "plan_pos";
    public static final String SUBSYS_INT_NUM = "subsys_int_num";
    public static final String INFO_TYPE_CD = "info_type_cd";
    public static final String UNIT_CD = "unit_cd";
    public static final String INFO = "info";

    /** PLAN_POS */
    @DatabaseField(columnName = PLAN_POS)
    private Long planPos;

    /** SUBSYS_INT_NUM */
    @DatabaseField(columnName = SUBSYS_INT_NUM)
    private Long subsysIntNum;

    /** INFO_TYPE_CD */
    @DatabaseField(columnName = INFO_TYPE_CD)
    private String infoTypeCd;

    /** UNIT_CD */
    @DatabaseField(columnName = UNIT_CD)
    private String unitCd;

    /** INFO */
    @DatabaseField(columnName = INFO)
    private String info;

    public Long getPlanPos() {
        return planPos;
    }

    public void setPlanPos(Long planPos) {
        this.planPos = planPos;
    }

    /**
     * Like every field here, it is not flagged as id, so rows are found only by column queries.
     */
    public Long getSubsysIntNum() {
        return subsysIntNum;
    }

    public void setSubsysIntNum(Long subsysIntNum) {
        this.subsysIntNum = subsysIntNum;
    }

    public String getInfoTypeCd() {
        return infoTypeCd;
    }

    public void setInfoTypeCd(String infoTypeCd) {
        this.infoTypeCd = infoTypeCd;
    }

    public String getUnitCd() {
        return unitCd;
    }

    public void setUnitCd(String unitCd) {
        this.unitCd = unitCd;
    }

    /**
     * Returns the raw column text, or null when the column is NULL. No trimming or conversion
     * happens here.
     */
    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
