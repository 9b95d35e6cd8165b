/*
 * Maps one position row of an order to an ORMLite entity, with plain getters and setters for every
 * column. Its nr_zlc column has the same name as the order number column of the order entity. No
 * field is declared as an id, so ORMLite operations that need an id cannot be used with this
 * class.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A position of an order. Maps the rn_zlc_poz_odb table through ORMLite.
 */
@DatabaseTable(tableName = RnZlcPozOdb.TABLE_NAME)
public class RnZlcPozOdb {
    public static final String TABLE_NAME = "rn_zlc_poz_odb";
    /**
     * Column names shared with the annotations below; renaming a constant renames the mapped
     * column.
     */
    public static final String NR_ZLC = "nr_zlc";
    public static final String ARODES_INT_NUM = "arodes_int_num";
    public static final String PLAN_POS = "plan_pos";
    public static final String MEASURE_CD = "measure_cd";
    public static final String ACTIVITY_CD = "activity_cd";
    public static final String ILOSC = "ilosc";
    public static final String UNIT_CD = "unit_cd";
    public static final String UWAGA = "uwaga";

    /** NR_ZLC */
    @DatabaseField(columnName = NR_ZLC)
    private Long nrZlc;

    /** ARODES_INT_NUM */
    @DatabaseField(columnName = ARODES_INT_NUM)
    private Integer arodesIntNum;

    /** PLAN_POS */
    @DatabaseField(columnName = PLAN_POS)
    private Long planPos;

    /** MEASURE_CD */
    @DatabaseField(columnName = MEASURE_CD)
    private String measureCd;

    /** ACTIVITY_CD */
    @DatabaseField(columnName = ACTIVITY_CD)
    private String activityCd;

    /** ILOSC */
    @DatabaseField(columnName = ILOSC)
    private Float ilosc;

    /** UNIT_CD */
    @DatabaseField(columnName = UNIT_CD)
    private String unitCd;

    /** UWAGA */
    @DatabaseField(columnName = UWAGA)
    private String uwaga;

    public Long getNrZlc() {
        return nrZlc;
    }

    public void setNrZlc(Long nrZlc) {
        this.nrZlc = nrZlc;
    }

    /**
     * The arodesIntNum field is an Integer, while nrZlc and planPos are Long. Values above
     * 2147483647 therefore fit only the Long columns.
     */
    public Integer getArodesIntNum() {
        return arodesIntNum;
    }

    public void setArodesIntNum(Integer arodesIntNum) {
        this.arodesIntNum = arodesIntNum;
    }

    /**
     * Returns null when the column is empty, because the field is a boxed Long.
     */
    public Long getPlanPos() {
        return planPos;
    }

    public void setPlanPos(Long planPos) {
        this.planPos = planPos;
    }

    public String getMeasureCd() {
        return measureCd;
    }

    public void setMeasureCd(String measureCd) {
        this.measureCd = measureCd;
    }

    public String getActivityCd() {
        return activityCd;
    }

    public void setActivityCd(String activityCd) {
        this.activityCd = activityCd;
    }

    /**
     * The field is a boxed Float, so an empty column comes back as null rather than 0. Check for
     * null before unboxing or doing arithmetic.
     */
    public Float getIlosc() {
        return ilosc;
    }

    /**
     * A Float keeps about seven significant digits, so a quantity such as 12345.678 may not come
     * back exactly as written.
     */
    public void setIlosc(Float ilosc) {
        this.ilosc = ilosc;
    }

    public String getUnitCd() {
        return unitCd;
    }

    public void setUnitCd(String unitCd) {
        this.unitCd = unitCd;
    }

    public String getUwaga() {
        return uwaga;
    }

    public void setUwaga(String uwaga) {
        this.uwaga = uwaga;
    }
}
