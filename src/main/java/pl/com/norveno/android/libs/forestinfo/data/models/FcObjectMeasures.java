/*
 * Maps one row of fc_object_measures, linking an object reference to a plan position with its
 * year, type, measure code and flags, and adds one derived value for display. All columns are
 * ORMLite-managed wrappers, so NULLs arrive as null, and no field is the id. getPlanPosToDisplay
 * is the only method with logic: it strips the base part from planPos using the shared Constants
 * threshold and returns the rest as text.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import pl.com.norveno.android.libs.forestinfo.Constants;

/**
 * One measure (plan position) of an arod in the plan project. Maps the fc_object_measures table through ORMLite.
 */
@DatabaseTable(tableName = FcObjectMeasures.TABLE_NAME)
public class FcObjectMeasures {
    public static final String TABLE_NAME = "fc_object_measures";
    public static final String OBJECT_REF = "object_ref";
    public static final String PLAN_POS = "plan_pos";
    public static final String PLAN_YEAR = "plan_year";
    public static final String PLAN_TYPE_CD = "plan_type_cd";
    public static final String MEASURE_CD = "measure_cd";
    /**
     * The flag columns are mapped as String, so their stored text is passed through without any
     * Boolean conversion.
     */
    public static final String ACTUAL_QTY_FL = "actual_qty_fl";
    public static final String MEASURE_DONE_FL = "measure_done_fl";
    /**
     * int_num_base is held separately from plan_pos; getPlanPosToDisplay does not read it but
     * relies on the Constants threshold instead.
     */
    public static final String INT_NUM_BASE = "int_num_base";

    /** OBJECT_REF */
    @DatabaseField(columnName = OBJECT_REF)
    private Integer objectRef;

    /** PLAN_POS */
    @DatabaseField(columnName = PLAN_POS)
    private Long planPos;

    /** PLAN_YEAR */
    @DatabaseField(columnName = PLAN_YEAR)
    private Integer planYear;

    /** PLAN_TYPE_CD */
    @DatabaseField(columnName = PLAN_TYPE_CD)
    private String planTypeCd;

    /** MEASURE_CD */
    @DatabaseField(columnName = MEASURE_CD)
    private String measureCd;

    /** ACTUAL_QTY_FL */
    @DatabaseField(columnName = ACTUAL_QTY_FL)
    private String actualQtyFl;

    /** MEASURE_DONE_FL */
    @DatabaseField(columnName = MEASURE_DONE_FL)
    private String measureDoneFl;

    /** INT_NUM_BASE */
    @DatabaseField(columnName = INT_NUM_BASE)
    private Long intNumBase;

    public Integer getObjectRef() {
        return objectRef;
    }

    public void setObjectRef(Integer objectRef) {
        this.objectRef = objectRef;
    }

    public Long getPlanPos() {
        return planPos;
    }

    public void setPlanPos(Long planPos) {
        this.planPos = planPos;
    }

    public Integer getPlanYear() {
        return planYear;
    }

    public void setPlanYear(Integer planYear) {
        this.planYear = planYear;
    }

    public String getPlanTypeCd() {
        return planTypeCd;
    }

    public void setPlanTypeCd(String planTypeCd) {
        this.planTypeCd = planTypeCd;
    }

    public String getMeasureCd() {
        return measureCd;
    }

    public void setMeasureCd(String measureCd) {
        this.measureCd = measureCd;
    }

    public String getActualQtyFl() {
        return actualQtyFl;
    }

    public void setActualQtyFl(String actualQtyFl) {
        this.actualQtyFl = actualQtyFl;
    }

    public String getMeasureDoneFl() {
        return measureDoneFl;
    }

    public void setMeasureDoneFl(String measureDoneFl) {
        this.measureDoneFl = measureDoneFl;
    }

    public Long getIntNumBase() {
        return intNumBase;
    }

    public void setIntNumBase(Long intNumBase) {
        this.intNumBase = intNumBase;
    }

    /**
     * The plan position without its base part (10^10 times the RDLP and forest district code):
     * the local number shown to the user.
     */
    public String getPlanPosToDisplay() {
        // Guards the unboxing on the next line, which would throw NullPointerException for a null
        // planPos.
        if (planPos == null) {
            return null;
        }
        // Keeps only the remainder below Constants.intNumBaseThreshold: a value of k times the
        // threshold plus r becomes the text of r, and a value already below the threshold comes
        // back unchanged; Java's % keeps the sign, so a negative planPos gives a negative
        // remainder.
        return String.valueOf(planPos % Constants.intNumBaseThreshold);
    }
}
